/*
 * Shows the terms of use and the privacy policy as two tabs of a pager under a custom toolbar that
 * carries the terms-and-conditions title. afterCreate finds the pager and fills it with the terms
 * page and then the policy page. It then binds the tab strip to the pager and, if the intent has a
 * "section" extra, opens the matching page.
 */
package com.raldeto.ponds.skinadvisorlive.gui.activity.terms;

import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.StringsManager;
import com.raldeto.ponds.skinadvisorlive.gui.UiUtils;
import com.raldeto.ponds.skinadvisorlive.gui.activity.common.BaseToolbarActivity;
import com.raldeto.ponds.skinadvisorlive.gui.activity.terms.fragment.PolicyFragment;
import com.raldeto.ponds.skinadvisorlive.gui.activity.terms.fragment.TermsFragment;
import com.raldeto.ponds.skinadvisorlive.gui.adapter.ViewPagerAdapter;

public class TermsAndPolicyActivity extends BaseToolbarActivity {

    private ViewPager viewPager;

    public TermsAndPolicyActivity() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_terms_and_policy;
    }

    @Override
    public boolean hasCustomToolbar() {
        return true;
    }

    @Nullable
    @Override
    public String getScreenTitle() {
        return StringsManager.getAsString(R.string.terms_and_conditions);
    }

    /**
     * This override is empty, so the screen does nothing when the base class asks for a location
     * check.
     */
    @Override
    protected void checkLocationStatus() {
    }

    @Override
    public void afterCreate() {
        super.afterCreate();
        viewPager = findViewById(R.id.terms_viewPager);
        // The adapter must be set before setupWithViewPager below, because the tab layout builds
        // its tabs from the pager's adapter.
        setupViewPager();

        TabLayout tabLayout = findViewById(R.id.terms_tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        UiUtils.setupTabs(getLayoutInflater(), tabLayout);

        // "terms" selects page 0 and "privacy" selects page 1, following the order of addFragment
        // in setupViewPager. Any other value, or no extra, leaves the pager on its default page.
        if (getIntent().hasExtra("section")) {
            switch (getIntent().getStringExtra("section")) {
                case "terms":
                    viewPager.setCurrentItem(0);
                    break;
                case "privacy":
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    }

    private void setupViewPager() {
        // The order of the addFragment calls fixes the page indexes that afterCreate switches on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TermsFragment(), StringsManager.getAsString(R.string.terms_of_use_title));
        adapter.addFragment(new PolicyFragment(), StringsManager.getAsString(R.string.privacy_policy_title));
        viewPager.setAdapter(adapter);
    }
}
