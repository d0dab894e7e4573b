package ru.ixverix.gnssme.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import ru.ixverix.gnssme.PrimaryActivity;
import ru.ixverix.gnssme.R;

/**
 * One listener for several preferences, with kind picking the action. As a change listener it
 * always returns true, so the preference keeps newValue. As a click listener of the quick restart
 * row, 0 shows the instruction and 3 its short note.
 */
public final class SettingsFragmentChangeListener implements androidx.preference.Preference.OnPreferenceChangeListener,
        ActionPreference.OnButtonClickListener, ActionPreference.OnInfoIconClickListener {
    private final int kind;
    private final SettingsFragment fragment;

    public SettingsFragmentChangeListener(SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick() {
        fragment.showInfoDialog(fragment.getString(R.string.quick_restart_title),
                fragment.getString(kind == 0 ? R.string.quick_restart_instruction : R.string.quick_restart_info));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 1:
                if (fragment.getActivity() instanceof PrimaryActivity) {
                    PrimaryActivity pActivity = (PrimaryActivity) fragment.getActivity();
                    // newValue must be a String. The preference stores it only after this returns,
                    // so the new theme is passed on directly instead of read back.
                    String newTheme = (String) newValue;

                    // Get current color scheme
                    SharedPreferences prefs = pActivity.getSharedPreferences(
                            android.preference.PreferenceManager.getDefaultSharedPreferencesName(pActivity),
                            Context.MODE_PRIVATE);
                    // "red" is used when no scheme has been saved yet.
                    String currentColorScheme = prefs.getString("color_scheme", "red");

                    pActivity.applyNewThemeImmediately(newTheme, currentColorScheme);
                }
                break;
            // Every kind other than 1 takes newValue as a color scheme.
            default:
                String newColorScheme = (String) newValue;

                // Save color scheme to preferences
                if (fragment.getContext() != null) {
                    android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(fragment.requireContext());
                    // Written here because the preference itself persists only after this method
                    // returns. apply() updates the in-memory values at once.
                    prefs.edit()
                            .putString("color_scheme", newColorScheme)
                            .apply();

                    // Apply new theme
                    if (fragment.getActivity() instanceof PrimaryActivity) {
                        PrimaryActivity pActivity = (PrimaryActivity) fragment.getActivity();
                        String currentTheme = android.preference.PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
                                .getString("theme", "MODE_NIGHT_FOLLOW_SYSTEM");
                        pActivity.applyNewThemeImmediately(currentTheme, newColorScheme);
                    }
                }
                break;
        }
        return true;
    }
}
