package ru.ixverix.gnssme.ui;

import android.content.DialogInterface;

/**
 * Button listener that dismisses the dialog. Every kind, unknown ones included, does the same.
 */
public final class DialogDismissListener
        implements DialogInterface.OnClickListener {

    /**
     * Every kind dismisses, so the kind is not kept.
     */
    public DialogDismissListener(int kind) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
