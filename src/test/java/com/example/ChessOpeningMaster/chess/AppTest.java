/*
 * Robolectric tests that start MainActivity through TestApp and check the menu's buy and about
 * dialogs, the rating prompt, interstitial ad timing and soft-keyboard hiding. The rating prompt's
 * state lives in the "apprater" shared preferences: startWithPrompt seeds them so that the next
 * start is the third launch, three days after the first, and the prompt should appear. For the ad
 * test, a Robolectric shadow stands in for the ads SDK's interstitial and records its listener and
 * call counts in static fields, so the test fires the load and close callbacks itself. Cooldowns
 * are passed by advancing the main looper's clock, not by waiting in real time.
 */
package com.example.ChessOpeningMaster.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ChessOpeningMasterFree.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

/** Menu dialogs, rating prompt, ads, soft keyboard. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * One day in milliseconds, used to backdate the stored first-launch time.
     */
    private static final long DAY = 86400000L;

    /** "go pro" opens the store page and dismisses; "about" dismisses. */
    @Test
    public void goProAndAboutDialogs() {
        MainActivity activity = TestApp.start();
        shadowOf(activity).clickMenuItem(R.id.goPro);
        TestApp.idle();
        AlertDialog buy = TestApp.dialog();
        buy.findViewById(R.id.goToStore).performClick();
        // The check reads the next started activity, so each store click is checked once, in the
        // order the clicks happen.
        assertStoreIntent(activity, "com.ChessOpeningMasterPro");
        buy.findViewById(R.id.dismissBuyMenu).performClick();
        TestApp.idle();
        assertFalse(buy.isShowing());

        shadowOf(activity).clickMenuItem(R.id.about);
        TestApp.idle();
        AlertDialog about = TestApp.dialog();
        about.findViewById(R.id.dismissAboutMenu).performClick();
        TestApp.idle();
        assertFalse(about.isShowing());
    }

    /** Third start, three days on: YES, then RATE NOW opens the store and stops prompts. */
    @Test
    public void ratingYesThenRateNow() {
        MainActivity activity = startWithPrompt();
        // The first POSITIVE is YES on the "do you like" prompt; the second, on the review dialog
        // that follows, is RATE NOW.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please leave a review and let us know why! :)", title(TestApp.dialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertStoreIntent(activity, "com.ChessOpeningMasterFree");
        // Once this flag is true, later starts show no prompt.
        assertTrue(prefs().getBoolean("dontshowagain", false));
    }

    /** With no app for the store link, RATE NOW and the store button leave the app running. */
    @Test
    public void storeLinksWithoutStoreApp() {
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent, which is the case of a device with no store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = startWithPrompt();
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("dontshowagain", false));
        shadowOf(activity).clickMenuItem(R.id.goPro);
        TestApp.idle();
        TestApp.dialog().findViewById(R.id.goToStore).performClick();
        // The buy dialog is still up, so the failed store launch left the activity running.
        assertTrue(TestApp.dialog().isShowing());
    }

    /** NO leads to the feedback dialog, whose OK stops prompts. */
    @Test
    public void ratingNoThenFeedback() {
        startWithPrompt();
        // NEUTRAL is the NO button of the first prompt.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(" :( Why not? ", title(TestApp.dialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("dontshowagain", false));
    }

    /** The third start, under two days after the first, shows no prompt. */
    @Test
    public void noRatingPromptBeforeTwoDays() {
        // No first-launch date is seeded, so all three starts fall within moments of one another,
        // well under two days.
        for (int i = 0; i < 3; i++) {
            TestApp.start();
        }
        assertEquals(3, prefs().getLong("launch_count", 0));
        assertNull(TestApp.dialog());
    }

    /** An ad shows once it has loaded and the three-minute cooldown is over. */
    @Test
    @Config(shadows = ShadowInterstitialAd.class, instrumentedPackages = "com.google.android.gms.ads")
    public void adShowsAfterCooldown() {
        MainActivity activity = TestApp.start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Reporting the ad as loaded right after start leaves the cooldown unfinished, so the tab
        // change below shows nothing.
        ShadowInterstitialAd.listener.onAdLoaded();
        tabs.getTabAt(2).select();
        assertEquals(0, ShadowInterstitialAd.shows);

        // After three minutes and one second the cooldown has passed, and the next tab change
        // shows the loaded ad.
        waitThreeMinutes();
        tabs.getTabAt(0).select();
        assertEquals(1, ShadowInterstitialAd.shows);

        // Closing the ad asks for the next one; until it loads, no ad shows.
        ShadowInterstitialAd.listener.onAdClosed();
        // One load at start plus one after the close makes 2.
        assertEquals(2, ShadowInterstitialAd.loads);
        waitThreeMinutes();
        tabs.getTabAt(1).select();
        // The new ad has not reported loaded yet, so shows stays at 1 even after the cooldown.
        assertEquals(1, ShadowInterstitialAd.shows);

        ShadowInterstitialAd.listener.onAdLoaded();
        // The explorer's restart button is also a point where a ready ad shows.
        TestApp.click(activity, R.id.btnRestartE);
        assertEquals(2, ShadowInterstitialAd.shows);
    }

    /** Showing the quiz page, then the explorer page, hides the soft keyboard. */
    @Test
    public void shownPageHidesKeyboard() {
        MainActivity activity = TestApp.start();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The keyboard is shown again before each page change, so every check starts from a
        // visible keyboard.
        for (int page : new int[] {0, 1}) {
            imm.showSoftInput(activity.findViewById(R.id.searchViewQ), 0);
            assertTrue(shadowOf(imm).isSoftInputVisible());
            pager.setCurrentItem(page);
            TestApp.idle();
            assertFalse("page " + page, shadowOf(imm).isSoftInputVisible());
        }
    }

    private static MainActivity startWithPrompt() {
        // With the count at 2 and the first launch three days back, the start below is the third
        // launch and past the two-day wait; commit writes synchronously, so the start reads these
        // values.
        prefs().edit().putLong("launch_count", 2)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit();
        MainActivity activity = TestApp.start();
        assertEquals("Do you like Chess Opening Master?", title(TestApp.dialog()));
        return activity;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    private static void press(int button) {
        TestApp.dialog().getButton(button).performClick();
        TestApp.idle();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static void assertStoreIntent(MainActivity activity, String app) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + app, intent.getDataString());
    }

    private static void waitThreeMinutes() {
        // One extra second makes the elapsed time strictly longer than three minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3).plusSeconds(1));
    }

    /** The ads SDK's interstitial, with nothing fetched: the test reports loads and closes. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * Static, because Robolectric makes a shadow for each ad object while the test reads these
         * values without holding one; they are shared by all shadowed ads.
         */
        static AdListener listener;
        static int loads;
        static int shows;

        @Implementation
        protected void setAdListener(AdListener adListener) {
            // Keeping the listener lets the test call onAdLoaded and onAdClosed by hand.
            listener = adListener;
        }

        @Implementation
        protected void loadAd(AdRequest request) {
            // Only counts the request: nothing is fetched and no callback follows unless the test
            // makes one.
            loads++;
        }

        @Implementation
        protected void show() {
            shows++;
        }
    }
}
