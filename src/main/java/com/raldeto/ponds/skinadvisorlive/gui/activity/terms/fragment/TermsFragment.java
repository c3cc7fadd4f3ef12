/*
 * Terms of use page: it inflates the layout shared with the policy page and puts the terms-of-use
 * content string into that layout's text view.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.terms.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;

public class TermsFragment extends Fragment {
    private ViewGroup root = null;

    public TermsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // root is kept in a field, so the view is inflated and filled once per fragment instance
        // and later calls return that same view.
        if (root == null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_terms_and_policy, container, false);

            TextView tvText = root.findViewById(R.id.terms_section_text);
            tvText.setText(StringsManager.getString(R.string.terms_of_use_content));
        }

        return root;
    }
}
