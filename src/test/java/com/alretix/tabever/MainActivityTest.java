/*
 * Exercises MainActivity's sign-in handling and its four tabs. It also covers the Setting tab's
 * counter, ads and logout, and the move to the Setting tab when the counter falls below zero.
 * Sign-in is set up through EvernoteSignInStandIn, and a fresh launch shows the counter at 200.
 */
package com.alretix.tabever;

import android.graphics.Paint;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSignInStandIn;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    /**
     * Checks the count and the English titles in order, so tab index 3 is Setting and index 1 is
     * List.
     */
    private static void assertTabs(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.main_tab_layout);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Search", "List", "Create", "Setting"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        }
    }

    @Test
    public void startSignedOutSignsInAndBuildsTabsOnSuccess() {
        // Built without signing in, so start-up fails sign-in: a login_error toast appears and
        // tabLayout stays null.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String error = activity.getString(R.string.login_error);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.tabLayout);

        EvernoteSignInStandIn.signIn(activity, standIn);
        // Called directly with true after signIn; the tabs are expected only after this call.
        activity.onLoginFinished(true);
        assertEquals("Login OK", ShadowToast.getTextOfLatestToast());
        assertTabs(activity);
    }

    @Test
    public void startSignedInShowsTabsAndSignsInAgainOnRestartWhenLoggedOut() {
        // The controller is built before signIn but set up after it, so onCreate already sees a
        // signed-in session.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        EvernoteSignInStandIn.signIn(RuntimeEnvironment.getApplication(), standIn);
        activity = controller.setup().get();
        assertTabs(activity);
        assertNull(ShadowToast.getTextOfLatestToast());

        MainActivity.sEvernoteSession.logOut();
        // Restarting after logOut makes the activity check the session again and show login_error.
        controller.pause().stop().restart();
        String error = activity.getString(R.string.login_error);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingTabShowsCounterTextAndAds() {
        launchSignedIn();
        TextView counter = activity.findViewById(R.id.setting_couter);
        // Shown as counter: 200 with the underline paint flag set.
        assertEquals("counter: 200", counter.getText().toString());
        assertTrue((counter.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertTrue(((TextView) activity.findViewById(R.id.setting_alert)).getText().toString()
                .startsWith("You can use searching notes"));

        activity.findViewById(R.id.setting_ads_button).performClick();
        assertEquals("Now loading ads.", ShadowToast.getTextOfLatestToast());

        // A reward adds 100, and closing the banner below hides it and adds another 100.
        activity.onRewarded(null);
        assertEquals("counter: 300", counter.getText().toString());

        AdView banner = activity.findViewById(R.id.adView);
        banner.getAdListener().onAdClosed();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("counter: 400", counter.getText().toString());

        // Switching to Japanese resources and launching again checks the translated alert text.
        RuntimeEnvironment.setQualifiers("ja");
        launchSignedIn();
        assertTrue(((TextView) activity.findViewById(R.id.setting_alert)).getText().toString()
                .startsWith("カウンターの回数だけ"));
    }

    @Test
    public void logoutLogsOutAndFinishes() {
        launchSignedIn();
        activity.findViewById(R.id.setting_logout_button).performClick();
        assertFalse(MainActivity.sEvernoteSession.isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countDownBelowZeroSelectsSettingTab() {
        launchSignedIn();
        // The counter lives in private preferences named pref under the key counter. From 0, one
        // search takes it to -1, and click's wait ends because -1 is below 0.
        activity.getSharedPreferences("pref", MainActivity.MODE_PRIVATE).edit().putInt("counter", 0).commit();
        search("");
        assertEquals(-1, PreferenceHandle.getCounter());
        // Once the counter is below zero, the activity selects tab 3, Setting.
        assertEquals(3, activity.tabLayout.getSelectedTabPosition());
    }
}
