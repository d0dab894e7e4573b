/*
 * Builds the settings screen from the preferences XML, removes the list's dividers and item
 * spacing, and attaches listeners to the preferences found by key. Theme and color scheme changes
 * go to SettingsFragmentChangeListener with kinds 1 and 2, and default_fragment accepts any value.
 * The quick restart row's button and info icon call back into showInfoDialog through kinds 0 and
 * 3. showInfoDialog builds an AlertDialog with an icon-and-title header and an HTML message, and
 * DialogShowListener sizes it once it is shown.
 */
package ru.ixverix.gnssme.ui;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.ixverix.gnssme.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be loaded before the findPreference calls below, or each lookup
        // returns null and no listener is attached.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Remove all dividers and item offsets from the list
        RecyclerView listView = getListView();
        // getListView can be null here, and then the list keeps its default decorations.
        if (listView != null) {
            // Removing index 0 until the count is zero clears every decoration; with two
            // decorations this loop runs twice.
            while (listView.getItemDecorationCount() > 0) {
                listView.removeItemDecorationAt(0);
            }
            listView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                           @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    // Zero offsets on every side leave no gap between rows.
                    outRect.set(0, 0, 0, 0);
                }
            });
        }

        final DropdownPreference themePreference = findPreference("theme");
        if (themePreference != null) {
            // Kind 1 applies the chosen theme together with the stored color scheme.
            themePreference.setOnPreferenceChangeListener(new SettingsFragmentChangeListener(this, 1));
        }

        final DropdownPreference defaultFragmentPreference = findPreference("default_fragment");
        if (defaultFragmentPreference != null) {
            // Returning true with no other action lets the preference store the new value as it
            // is.
            defaultFragmentPreference.setOnPreferenceChangeListener((preference, newValue) -> true);
        }
        final DropdownPreference colorSchemePreference = findPreference("color_scheme");
        if (colorSchemePreference != null) {
            // Kind 2 stores the new scheme and reapplies it with the stored theme.
            colorSchemePreference.setOnPreferenceChangeListener(new SettingsFragmentChangeListener(this, 2));
        }

        final ActionPreference quickRestartInfo = findPreference("quick_restart_info");
        if (quickRestartInfo != null) {
            // Both listeners show a dialog under the quick restart title; kind 0 shows the
            // instruction text and kind 3 the short note.
            quickRestartInfo.setOnButtonClickListener(new SettingsFragmentChangeListener(this, 0));
            quickRestartInfo.setOnInfoIconClickListener(new SettingsFragmentChangeListener(this, 3));
        }

    }

    public final void showInfoDialog(String title, String message) {
        // The fragment must be attached, because requireActivity below throws when it is detached.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        // Any exception while building or showing the dialog is logged, and no dialog appears;
        // callers are never told.
        try {
            // Create custom title with icon
            LinearLayout titleLayout = new LinearLayout(requireActivity());
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            titleLayout.setGravity(Gravity.CENTER_VERTICAL);
            // These padding values are raw pixels, so the gap shrinks on denser screens.
            titleLayout.setPadding(40, 40, 40, 0);

            // Add info icon
            android.widget.ImageView icon = new android.widget.ImageView(requireActivity());
            icon.setImageResource(R.drawable.icon_info);

            // Set icon color
            int colorToUse = Color.RED; // fallback color

            // Check if fragment is attached before accessing requireActivity()
            if (isAdded() && getActivity() != null) {
                // The icon is tinted with the theme's colorSecondary, and red is used if the theme
                // does not define it.
                TypedArray ta = requireActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.colorSecondary});
                colorToUse = ta.getColor(0, Color.RED);
                ta.recycle();
            }

            icon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);

            // Set icon size and margins
            int iconSize = (int) (48 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.setMargins(0, 0, 30, 0);
            icon.setLayoutParams(iconParams);

            // Set title text
            TextView titleText = new TextView(requireActivity());
            titleText.setText(title);
            titleText.setTextSize(26);
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

            // Add views to layout
            titleLayout.addView(icon);
            titleLayout.addView(titleText);

            // Create message view
            TextView messageView = new TextView(requireActivity());
            // The message is parsed as HTML, so tags in the string render as formatting rather
            // than as text.
            messageView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            messageView.setPadding(40, 20, 40, 25);
            messageView.setTextSize(24);

            AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                    .setCustomTitle(titleLayout)
                    .setView(messageView)
                    .setPositiveButton("Понятно", (d, which) -> d.dismiss())
                    .create();

            // Kind 0 sets the window to 70% of the screen width once shown.
            dialog.setOnShowListener(new DialogShowListener(this, dialog, 0));
            // Showing the dialog fires the show listener set above, which resizes the window only
            // after it exists.
            dialog.show();
        } catch (Exception e) {
            Log.e("SettingsFragment", "Error showing info dialog", e);
        }
    }
}
