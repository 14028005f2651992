/*
 * Robolectric tests of SettingsActivity's notification preferences. The first test drives the four
 * notification switches through shared preferences and checks that ringtone, vibrate and interval
 * are enabled exactly while one switch is on. The second opens the activity on an xlarge screen
 * directly in NotificationPreferenceFragment and checks the summaries that fragment shows for
 * interval and ringtone.
 */
package com.dratebex.DGMobile;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import app.dratebex.StringIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * switches() indexes this array, so the order decides which key a given number turns on.
     */
    static final int[] SWITCHES = {StringIds.ccNotificationKey, StringIds.mcNotificationKey, StringIds.ttNotificationKey, StringIds.imNotificationKey};

    /** Turns on only switch number on (none when on is 4). */
    static void switches(SettingsActivity a, int on) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(a).edit();
        // All four keys are written on every call, so the previous call's switch is turned back
        // off. For example, on=2 writes false, false, true, false.
        for (int i = 0; i < 4; i++) e.putBoolean(a.getString(SWITCHES[i]), i == on);
        // commit rather than apply, so the write and its change listeners finish before the next
        // assertion reads the preferences.
        e.commit();
    }

    @Test
    public void turningEveryNotificationOffDisablesRingtoneVibrateAndInterval() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Cases 0 to 3 each have exactly one switch on; case 4 has all off and is the only one
        // where the three dependent preferences must be disabled.
        for (int on = 0; on <= 4; on++) {
            switches(a, on);
            for (int k : new int[] {StringIds.notificationRingtoneKey, StringIds.notificationVibrateKey, StringIds.notificationIntervalKey})
                assertEquals("on " + on, on < 4, a.findPreference(a.getString(k)).isEnabled());
        }
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void multiPaneShowsIntervalAndRingtoneSummaries() {
        // These stored values seed the summaries. The empty ringtone string is expected to show as
        // Silent.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("notify_interval", "60").putString("notify_ringtone", "").commit();
        Bundle args = new Bundle();
        args.putString("whichheader", "notifications");
        // EXTRA_SHOW_FRAGMENT makes PreferenceActivity open the notification fragment directly,
        // with the bundle passed as its arguments.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.NotificationPreferenceFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        // The xlarge qualifier gives the large screen on which multi-pane mode is expected.
        assertTrue(a.onIsMultiPane());
        SettingsActivity.NotificationPreferenceFragment f = null;
        // The fragment is found by type; if it is not attached, f stays null and the next line
        // throws a NullPointerException.
        for (Fragment x : a.getFragmentManager().getFragments())
            if (x instanceof SettingsActivity.NotificationPreferenceFragment) f = (SettingsActivity.NotificationPreferenceFragment) x;
        Preference interval = f.findPreference("notify_interval"), ringtone = f.findPreference("notify_ringtone");
        assertEquals("60 minutes", interval.getSummary());
        assertEquals("Silent", ringtone.getSummary());
        // Calling the listener directly stands in for a user's change. It must accept "15" and
        // rewrite the summary at once.
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "15"));
        assertEquals("15 minutes", interval.getSummary());
        // For "7" the summary is expected to become null, while 60 and 15 give minute texts.
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "7");
        assertNull(interval.getSummary());
        // Here, with every switch off, vibrate is expected to stay enabled, unlike the
        // activity-level preferences in the first test.
        switches(a, 4);
        assertTrue(f.findPreference("notify_vibrate").isEnabled());
    }
}
