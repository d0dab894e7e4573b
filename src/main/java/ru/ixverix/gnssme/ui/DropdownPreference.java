/*
 * Shows a preference row with a read-only dropdown whose labels and stored values come from two
 * parallel string arrays named in the preference's XML attributes. The constructors load the
 * arrays through init, and onGetDefaultValue captures the XML default. Each bind attaches an
 * adapter, shows the label whose value is persisted and wires taps on the row, the container and
 * the field to open the list. A selection updates the shown text, notifies the change listener and
 * then writes the matching value to preferences.
 */
package ru.ixverix.gnssme.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;

import ru.ixverix.gnssme.R;

public class DropdownPreference extends Preference {

    public AutoCompleteTextView autoCompleteTextView;
    public ArrayList<String> entries;
    /**
     * Parallel to entries: the value at a given index is what gets persisted when the label at the
     * same index is chosen.
     */
    public ArrayList<String> entryValues;
    /**
     * The preference XML's android:defaultValue, set by onGetDefaultValue while the superclass
     * constructor runs, so the field has no initializer.
     */
    private String defaultValue;

    public DropdownPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public DropdownPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DropdownPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public DropdownPreference(@NonNull Context context) {
        super(context);
        // This constructor skips init, so entries and entryValues stay null and onBindViewHolder
        // never attaches an adapter.
        setWidgetLayoutResource(R.layout.preference_dropdown_widget);
    }

    public final void init(Context context, AttributeSet attrs) {
        setWidgetLayoutResource(R.layout.preference_dropdown_widget);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DropdownPreference);
            // Indexes 0 and 1 are positions in the DropdownPreference styleable; getResourceId
            // returns 0 when an attribute is absent, which leaves the matching list null.
            int entriesResourceId = typedArray.getResourceId(0, 0);
            int entryValuesResourceId = typedArray.getResourceId(1, 0);

            if (entriesResourceId != 0) {
                String[] entriesArray = getContext().getResources().getStringArray(entriesResourceId);
                entries = new ArrayList<>();
                for (String entry : entriesArray) {
                    entries.add(entry);
                }
            }

            if (entryValuesResourceId != 0) {
                String[] entryValuesArray = getContext().getResources().getStringArray(entryValuesResourceId);
                entryValues = new ArrayList<>();
                for (String entryValue : entryValuesArray) {
                    entryValues.add(entryValue);
                }
            }

            typedArray.recycle();
        }
    }

    @Override
    public final void onBindViewHolder (PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View itemView = holder.itemView;

        itemView.setBackgroundResource(0);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);

        if (titleView != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            int primaryColor = a.getColor(0, 0xFF000000);
            a.recycle();
            titleView.setTextColor(primaryColor);
            if (summaryView != null && summaryView.getText().length() == 0) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                params.topMargin = 0;
                titleView.setLayoutParams(params);
            }
        }

        if (summaryView != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
            int secondaryColor = a.getColor(0, 0xFF808080);
            a.recycle();
            summaryView.setTextColor(secondaryColor);
        }

        View dropdownView = holder.findViewById(R.id.autoCompleteTextView);
        if (dropdownView instanceof AutoCompleteTextView) {
            autoCompleteTextView = (AutoCompleteTextView) dropdownView;
            ImageView arrowIcon = (ImageView) holder.findViewById(R.id.arrow_icon);
            if (arrowIcon == null) {
                View view = (View) autoCompleteTextView.getParent();
                if (view instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) view;
                    // Looks for an arrow icon among the siblings; nothing is done with it
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View child = linearLayout.getChildAt(i);
                        if (child instanceof ImageView) {
                            break;
                        }
                    }
                }
            }

            // The list is only built when both arrays were loaded; otherwise the field gets no
            // adapter and shows no label.
            if (entries != null && entryValues != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_dropdown_item_1line, entries);
                autoCompleteTextView.setAdapter(adapter);

                // The persisted value falls back to the XML default, then to an empty string, and
                // its position in entryValues picks the label. For example, with values [a, b, c]
                // and entries [A, B], a stored c gives index 2, which fails the size check, so no
                // label is shown; an unmatched value gives -1 and is likewise skipped.
                String persistedValue = getPersistedString(defaultValue != null ? defaultValue : "");
                int index = entryValues.indexOf(persistedValue);
                if (index >= 0 && index < entries.size()) {
                    autoCompleteTextView.setText(entries.get(index), false);
                }

                TypedArray secondaryAttrs = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
                int secondaryColor = secondaryAttrs.getColor(0, 0xFF808080);
                secondaryAttrs.recycle();

                autoCompleteTextView.setTextColor(secondaryColor);

                // The clicked position indexes both lists, so they must be equally long or the
                // value lookup throws. The change listener is called before the value is
                // persisted.
                autoCompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
                    String selectedEntry = entries.get(position);
                    String selectedValue = entryValues.get(position);

                    autoCompleteTextView.setText(selectedEntry, false);
                    callChangeListener(selectedValue);
                    persistString(selectedValue);
                });

                // Making the field non-focusable keeps it from taking text input, so a tap opens
                // the list instead of starting an edit.
                autoCompleteTextView.setFocusable(false);
                autoCompleteTextView.setClickable(true);

                View clickableContainer = holder.findViewById(R.id.dropdown_container);
                if (clickableContainer != null) {
                    clickableContainer.setClickable(true);
                    clickableContainer.setFocusable(true);
                    clickableContainer.setOnClickListener(v -> {
                        autoCompleteTextView.showDropDown();
                    });

                    clickableContainer.setOnTouchListener((v, event) -> {
                        // Asking the parent not to intercept keeps a scrolling ancestor from
                        // taking over the gesture on the container; returning false lets the click
                        // listener still fire.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    });
                }

                autoCompleteTextView.setOnClickListener(v -> autoCompleteTextView.showDropDown());
            }
        }

        // The row as a whole is clickable too, so a tap anywhere on it opens the list once a field
        // has been bound.
        itemView.setClickable(true);
        itemView.setFocusable(true);
        itemView.setOnClickListener(v -> {
            if (autoCompleteTextView != null) {
                autoCompleteTextView.showDropDown();
            }
        });

        // Kind 0 tells the listener that its target is this holder.
        itemView.setOnTouchListener(new DropdownTouchListener(0, holder));
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // The same string is kept for the bind step's fallback and handed back to the superclass.
        return defaultValue = a.getString(index);
    }

    @Override
    public final void onSetInitialValue(Object defaultValue) {
        if (defaultValue == null) {
            TypedArray attributesArray = getContext().obtainStyledAttributes(new int[]{android.R.attr.defaultValue});
            String defaultVal = attributesArray.getString(0);
            attributesArray.recycle();
            defaultValue = getPersistedString(defaultVal != null ? defaultVal : "");
        } else {
            // A non-null default from the superclass is written straight to preferences as a
            // string.
            persistString((String) defaultValue);
        }
    }

    @Override
    public final void onClick() {
        // Clicks routed through the preference framework also open the list, and do nothing before
        // the first bind.
        if (autoCompleteTextView != null) {
            autoCompleteTextView.showDropDown();
        }
    }
}
