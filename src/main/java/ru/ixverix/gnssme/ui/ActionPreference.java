/*
 * Renders a preference row whose row ignores taps, while a button and an info icon inside it
 * forward clicks to two optional callbacks. Callers may assign the callbacks through the setters
 * or the public fields at any time, because the click lambdas read the fields when a click
 * happens, not when the row is bound. Each bind recolours the title and summary from the current
 * theme and removes the title's top margin when there is no summary text.
 */
package ru.ixverix.gnssme.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ru.ixverix.gnssme.R;

/**
 * Preference row with an action button and an info icon. Callers set the two listeners, and
 * either may stay null.
 */
public class ActionPreference extends Preference {
    public interface OnButtonClickListener {
        void onClick();
    }

    public interface OnInfoIconClickListener {
        void onClick();
    }

    public OnButtonClickListener onButtonClickListener;

    public OnInfoIconClickListener onInfoIconClickListener;

    public final void setOnButtonClickListener(OnButtonClickListener listener) {
        onButtonClickListener = listener;
    }

    public final void setOnInfoIconClickListener(OnInfoIconClickListener listener) {
        onInfoIconClickListener = listener;
    }

    public ActionPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ActionPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ActionPreference(@NonNull Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The whole row is made non-clickable so taps on it do nothing; only the button and the
        // icon bound below respond.
        holder.itemView.setClickable(false);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);

        if (titleView != null) {
            // The theme colour is looked up on every bind, opaque black is used if the attribute
            // does not resolve, and the TypedArray must be recycled after reading.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            int primaryColor = a.getColor(0, 0xFF000000);
            a.recycle();
            titleView.setTextColor(primaryColor);
            if (summaryView != null && summaryView.getText().length() == 0) {
                // With an empty summary the title's top margin is dropped so the title sits alone
                // in the row; the cast requires the title's parent to be a LinearLayout.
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

        Button button = (Button) holder.findViewById(R.id.action_button);
        if (button != null) {
            button.setText(R.string.setting_button_instruction);
            button.setOnClickListener(v -> {
                // A null listener makes the click a no-op.
                if (onButtonClickListener != null) {
                    onButtonClickListener.onClick();
                }
            });
        }

        ImageView infoIcon = (ImageView) holder.findViewById(R.id.info_icon);
        if (infoIcon != null) {
            infoIcon.setOnClickListener(v -> {
                if (onInfoIconClickListener != null) {
                    onInfoIconClickListener.onClick();
                }
            });
        }
    }
}
