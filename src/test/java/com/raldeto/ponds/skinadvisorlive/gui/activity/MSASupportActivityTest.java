package com.raldeto.ponds.skinadvisorlive.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldeto.ponds.skinadvisorlive.AppState;
import com.raldeto.ponds.skinadvisorlive.R;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MSASupportActivityTest {

    @Rule
    public final AppState app = new AppState();

    @Test
    public void drawerOpensSupportWhichHandsTheEmailAndTheCultureToTheHelpScreens() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.nav_btSupport).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(MSASupportActivity.class.getName(), next.getComponent().getClassName());
        MSASupportActivity support = Robolectric.buildActivity(MSASupportActivity.class, next).setup().get();

        int[] buttons = {R.id.support_btKnowledge, R.id.support_btContactUs, R.id.support_btTickets};
        Class<?>[] screens = {SupportActivity.class, ContactZendeskActivity.class, RequestActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            support.findViewById(buttons[i]).performClick();
            Intent help = shadowOf(support).getNextStartedActivity();
            assertEquals(screens[i].getName(), help.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), help).setup().get();
            String shown = ((TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString();
            assertTrue(shown, shown.contains("email: " + AppState.EMAIL));
            assertTrue(shown, shown.contains("locale: en_IN"));
            assertTrue(shown, shown.contains("tags: [en_IN]"));
        }
    }
}
