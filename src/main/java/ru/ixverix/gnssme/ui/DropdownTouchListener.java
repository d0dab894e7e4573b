/*
 * Decides whether a touch on a preference row lands inside that row's dropdown container, using
 * the holder passed in at construction as the lookup target.
 */
package ru.ixverix.gnssme.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import ru.ixverix.gnssme.R;

/**
 * One listener class whose behaviour is chosen by kind. Kind 0, the only one, needs a
 * PreferenceViewHolder target; a mismatched target throws ClassCastException.
 */
public final class DropdownTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public DropdownTouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (kind) {
            case 0:
                PreferenceViewHolder holder = (PreferenceViewHolder) target;
                View clickableContainer = holder.findViewById(R.id.dropdown_container);
                if (clickableContainer != null) {
                    int[] containerLocation = new int[2];
                    clickableContainer.getLocationOnScreen(containerLocation);

                    int[] viewLocation = new int[2];
                    view.getLocationOnScreen(viewLocation);

                    float x = event.getRawX();
                    float y = event.getRawY();

                    // The container's rectangle is built from its on-screen origin and size and
                    // compared with raw screen coordinates, edges included; a container at (100,
                    // 200) sized 50 by 40 spans x 100 to 150 and y 200 to 240, so a touch at (120,
                    // 230) is within it.
                    int containerLeft = containerLocation[0];
                    int containerRight = containerLeft + clickableContainer.getWidth();
                    int containerTop = containerLocation[1];
                    int containerBottom = containerTop + clickableContainer.getHeight();

                    boolean isWithinBounds = x >= containerLeft && x <= containerRight &&
                            y >= containerTop && y <= containerBottom;

                    if (isWithinBounds) {
                        return false;
                    }
                }
                break;
        }

        // Every path returns false, so the touch is never consumed and the view's own click
        // handling runs.
        return false;
    }
}
