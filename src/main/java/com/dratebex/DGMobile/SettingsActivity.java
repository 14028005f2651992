/*
 * Shows the app's settings and keeps the "app_running" preference true from onResume until
 * onPause. On non-xlarge screens, onPostCreate inserts a toolbar and builds one flat list: general
 * settings, notification settings and a version entry. On xlarge screens, onBuildHeaders loads
 * headers instead, and NotificationPreferenceFragment fills each pane according to its whichheader
 * argument. While the activity is resumed, it listens for preference changes so it can enable or
 * disable the notification sub-settings.
 */
package com.dratebex.DGMobile;

import app.dratebex.ColorIds;
import app.dratebex.MenuIds;
import app.dratebex.StringIds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import java.util.List;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of
 * application settings. On screens smaller than xlarge, settings are presented
 * as a single list. On xlarge screens, settings are split by category, with
 * category headers.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Shared by every bound preference; returning true from updatePreferenceSummary lets the
     * framework store the new value.
     */
    private static final Preference.OnPreferenceChangeListener summaryChangeListener =
        (preference, value) -> {
            return updatePreferenceSummary(preference, value);
        };

    /**
     * Calls the listener once with the stored string so the summary shows the current value before
     * any change; an unset key passes "".
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryChangeListener);
        summaryChangeListener.onPreferenceChange(preference,
            PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    private static boolean isSinglePane(Context context) {
        return !isXLargeScreen(context);
    }

    /**
     * Masks out the size bits of screenLayout; the size constants ascend, so a size above xlarge
     * also counts.
     */
    private static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Finishes the activity, returning to whatever activity is below it in the back stack, unlike
     * the home item handled in onOptionsItemSelected.
     */
    private void navigateUp(View v) {
        finish();
    }

    /**
     * For a list preference, the summary is the label matching the value; if the value is the
     * third entry (index 2), entries[2] is shown, and an unknown value (index -1) clears the
     * summary. For a ringtone preference, an empty value means silent, a URI that resolves to no
     * ringtone clears the summary, and otherwise the ringtone's title is shown.
     */
    private static boolean updatePreferenceSummary(Preference preference, Object value) {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(prefIndex >= 0
                ? listPreference.getEntries()[prefIndex] : null);

        } else if (preference instanceof RingtonePreference) {
            if (TextUtils.isEmpty(stringValue)) {
                preference.setSummary(StringIds.ringtoneSilentSummary);

            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                if (ringtone == null) {
                    preference.setSummary(null);
                } else {
                    preference.setSummary(ringtone.getTitle(preference.getContext()));
                }
            }
        } else {
            preference.setSummary(stringValue);
        }
        return true;
    }

    /**
     * apply() writes the flag in the background, so lifecycle callbacks are not blocked by disk
     * I/O.
     */
    private void setAppRunning(boolean val)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("app_running", val);
        editor.apply();
    }

    private void initPlaceholder()
    {}

    /**
     * The order of these steps sets the layout: general items, then the notifications category
     * header, then the notification items, so the header sits between the two groups. The version
     * entry is appended last. Multi-pane screens skip all of this because headers and fragments
     * supply the content.
     */
    private void buildPreferenceScreen()
    {
        if (!isSinglePane(this))
            return;

        addPreferencesFromResource(ColorIds.generalPreferences);
        PreferenceCategory notificationsHeader = new PreferenceCategory(this);
        notificationsHeader.setTitle(StringIds.notificationsCategoryTitle);
        getPreferenceScreen().addPreference(notificationsHeader);

        addPreferencesFromResource(ColorIds.notificationPreferences);
        PreferenceCategory versionHeader = new PreferenceCategory(this);
        versionHeader.setTitle(StringIds.versionCategoryTitle);
        getPreferenceScreen().addPreference(versionHeader);

        Preference versionInfo = new Preference(this);
        versionInfo.setTitle(getString(StringIds.versionTitlePrefix) + " version 0.3.5.0" );
        getPreferenceScreen().addPreference(versionInfo);
    }

    /**
     * Only the nested fragment class may be instantiated by name; any other fragment name is
     * rejected.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Single-pane screens get no headers, so buildPreferenceScreen can fill the list directly.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        if (!isSinglePane(this)) {
            loadHeadersFromResource(ColorIds.preferenceHeaders, target);
        }
    }

    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        initPlaceholder();
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeScreen(this) && !isSinglePane(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar home item goes to the parent activity rather than just finishing.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregisters the listener registered in onResume, so changes made while paused do not
        // touch this screen.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        setAppRunning(false);

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Climbs three parents from the list view to the LinearLayout that holds the screen
        // content; the cast throws if the framework layout is different. The toolbar is inserted
        // at index 0 so it sits above the list.
        ViewGroup root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(MenuIds.settingsToolbar, root, false);
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(
            v -> {
                navigateUp(v);
            }
        );
        buildPreferenceScreen();

        // With readAgain false, XML defaults are written only if they have never been applied
        // before, so values the user has already saved are kept.
        PreferenceManager.setDefaultValues(this, ColorIds.generalPreferences, false);
        PreferenceManager.setDefaultValues(this, ColorIds.notificationPreferences, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAppRunning(true);

        // Registered after the flag is set; it stays paired with the unregister call in onPause.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // In multi-pane mode, the notification preferences live in a fragment rather than on this
        // screen, so they are not looked up here.
        if (!isSinglePane(this))
            return;

        // The changed key is ignored; all four toggles are re-read each time, and each defaults to
        // true when unset.
        boolean cc = sharedPreferences.getBoolean(getString(StringIds.ccNotificationKey), true);
        boolean mc = sharedPreferences.getBoolean(getString(StringIds.mcNotificationKey), true);
        boolean tt = sharedPreferences.getBoolean(getString(StringIds.ttNotificationKey), true);
        boolean im = sharedPreferences.getBoolean(getString(StringIds.imNotificationKey), true);

        // Ringtone, vibrate and interval are disabled only when all four toggles are off; for
        // example, cc, mc and tt off with im on leaves them enabled.
        if (!cc && !mc && !tt && !im) {
            findPreference(getString(StringIds.notificationRingtoneKey)).setEnabled(false);
            findPreference(getString(StringIds.notificationVibrateKey)).setEnabled(false);
            findPreference(getString(StringIds.notificationIntervalKey)).setEnabled(false);
        } else {
            findPreference(getString(StringIds.notificationRingtoneKey)).setEnabled(true);
            findPreference(getString(StringIds.notificationVibrateKey)).setEnabled(true);
            findPreference(getString(StringIds.notificationIntervalKey)).setEnabled(true);
        }
    }

    /**
     * This fragment shows either the notification or the general preferences,
     * depending on the "whichheader" argument.
     */
    public static class NotificationPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Needs a non-null arguments bundle; a missing or unknown whichheader value leaves the
            // fragment empty.
            String which = getArguments().getString("whichheader");

            if ("notifications".equals(which)) {
                addPreferencesFromResource(ColorIds.notificationPreferences);

                // This fragment is used only in multi-pane mode, which is when the interval and
                // ringtone summaries get bound to their values.
                if (!isSinglePane(getActivity())) {
                    bindPreferenceSummaryToValue(findPreference(getString(StringIds.notificationIntervalKey)));
                    bindPreferenceSummaryToValue(findPreference(getString(StringIds.notificationRingtoneKey)));
                }
            } else if ("general".equals(which)) {
                addPreferencesFromResource(ColorIds.generalPreferences);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
        }
    }
}
