/*
 * Extends SwitchPreferenceCompat with a custom widget layout and moves click handling and colors
 * under its own control. Each constructor installs the widget layout, so the switch is in place
 * whichever constructor inflation uses. Every bind makes the Switch itself unclickable and gives
 * the whole row a click listener. That listener passes each toggle through callChangeListener
 * before storing it. Title and summary colors come from the current theme on each bind.
 */
package ru.ixverix.gnssme.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import ru.ixverix.gnssme.R;

public class SwitchPreferenceCompatCustom extends SwitchPreferenceCompat {
    public SwitchPreferenceCompatCustom(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The widget layout has to be set before the first bind, so every constructor sets it.
        setWidgetLayoutResource(R.layout.preference_switch_widget); // Кастомизируем switch
    }

    public SwitchPreferenceCompatCustom(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_switch_widget); // Кастомизируем switch
    }

    public SwitchPreferenceCompatCustom(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.preference_switch_widget); // Кастомизируем switch
    }

    public SwitchPreferenceCompatCustom(@NonNull Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_switch_widget); // Кастомизируем switch
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent binds first, so everything set below overrides its defaults.
        super.onBindViewHolder(holder);

        // Находим наш кастомный switch по ID
        View widget = holder.findViewById(R.id.switch_widget);
        if (widget instanceof Switch) {
            Switch switchView = (Switch) widget;

            // Убираем все внутренние обработчики клика
            switchView.setClickable(false);
            switchView.setFocusable(false);

            // Принудительно устанавливаем текущее состояние переключателя
            switchView.setChecked(mChecked);

            // Обработчик на весь элемент настроек
            View rootView = holder.itemView;
            if (rootView != null) {
                // A rejected change leaves both values alone: if the switch is on, a tap proposes
                // false, and a false from the listener keeps it on.
                rootView.setOnClickListener(v -> {
                    boolean newValue = !isChecked();
                    if (callChangeListener(newValue)) {
                        setChecked(newValue);
                        switchView.setChecked(newValue);
                    }
                });
                rootView.setClickable(true);
                rootView.setFocusable(true);
            }
        }

        // Убираем отступ в конце
        ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams) widget.getLayoutParams();
        // Clearing the end margin brings the switch flush with the row's end edge.
        params.setMarginEnd(0);
        widget.setLayoutParams(params);

        // Убираем фон и делаем чистым
        holder.itemView.setBackgroundResource(0);

        // Заголовок (title)
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        // Описание (summary)
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);

        Context context = getContext();
        // Заголовок (title)
        if (titleView != null) {
            // The title uses the theme's primary text color, with black if the attribute is
            // missing.
            TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            int color = ta.getColor(0, Color.BLACK);
            ta.recycle();
            titleView.setTextColor(color);

            // With an empty summary, the title's top margin is removed, so no space is kept for
            // text that is not shown.
            if (summaryView != null && summaryView.getText().length() == 0) {
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                params1.topMargin = 0;
                titleView.setLayoutParams(params1);
            }
        }

        // Описание (summary)
        if (summaryView != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
            // The summary uses the theme's secondary text color, with opaque gray if the attribute
            // is missing.
            int color = ta.getColor(0, 0xFF808080);
            ta.recycle();
            summaryView.setTextColor(color);
        }
    }
}
