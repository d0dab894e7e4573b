package ru.ixverix.gnssme.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

/**
 * Sizes a dialog's window once it is shown. kind picks the width and which AlertDialog class
 * the dialog must be; any other class makes the cast throw. Height always wraps content.
 */
public final class DialogShowListener
        implements DialogInterface.OnShowListener {

    private final int kind;
    private final Dialog dialog;
    private final Fragment fragment;

    public DialogShowListener(Fragment fragment, Dialog alertDialog, int kind) {
        this.kind = kind;
        this.dialog = alertDialog;
        this.fragment = fragment;
    }   

    @Override
    public final void onShow(DialogInterface dialogInterface) {

        Window window;

        switch (kind) {
            case 0:
                // Kind 0 expects an android.app.AlertDialog and uses 70% width, e.g. a 1080 px
                // screen gives 756 px.
                window = ((AlertDialog) dialog).getWindow();
                if (window != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    // Throws if the fragment is no longer attached to an activity.
                    fragment.requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    int desiredWidth = (int) (metrics.widthPixels * 0.7);
                    window.setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                }
                break;
            // Kind 1 expects the same dialog class, centered at 90% width, e.g. 1080 px gives 972
            // px.
            case 1: 
                window = ((AlertDialog) dialog).getWindow();
                    if (window != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        fragment.requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        
                        int desiredWidth = (int) (metrics.widthPixels * 0.9);
                        window.setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                        window.setGravity(android.view.Gravity.CENTER);
                    }
                break;
            default: 
                // Other kinds require an androidx.appcompat AlertDialog.
                window = ((androidx.appcompat.app.AlertDialog) dialog).getWindow();
                    if (window != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        fragment.requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        int desiredWidth = (int) (metrics.widthPixels * 0.9);
                        window.setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                        window.setGravity(android.view.Gravity.CENTER);
                    }
                break;
        }
    }
}
