/*
 * Robolectric tests of MainActivity's shell. A launch with nobody signed in keeps home on page 0
 * and starts LoginActivity for a result. The two tab buttons switch the ViewPager page and restyle
 * the chosen tab as bold, and the contacts tab also takes the selected colour.
 */
package com.oblero.mobilefibre.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTest {

    @Test
    public void launchWithNobodySignedInShowsHomeAndStartsLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper's queued work so the login start has been issued before it is
        // looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.image_profile));
        ViewPager pager = activity.findViewById(R.id.content_frame);
        assertEquals(0, pager.getCurrentItem());
        ShadowActivity.IntentForResult started;
        // Started activities without a component, such as implicit intents, are skipped until an
        // explicit start is found.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.intent.getComponent() == null);
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The login must be started with AuthManager.REQUEST_AUTH_CODE as its request code.
        assertEquals(AuthManager.REQUEST_AUTH_CODE, started.requestCode);
    }

    @Test
    public void tabButtonsSwitchPagesAndBoldTheSelectedTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.content_frame);
        Button recent = activity.findViewById(R.id.recent_tab_button);
        Button contacts = activity.findViewById(R.id.contacts_tab_button);
        contacts.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Contacts is page 1 and recent is page 0.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(isBold(contacts));
        assertTrue(!isBold(recent));
        assertEquals(activity.getResources().getColor(R.color.tabSelected), contacts.getCurrentTextColor());
        recent.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(isBold(recent));
        assertTrue(!isBold(contacts));
    }

    private static boolean isBold(TextView view) {
        // Bold counts as either fake-bold paint or a typeface whose style includes BOLD, so either
        // way of bolding the tab passes.
        return view.getPaint().isFakeBoldText() || view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }
}
