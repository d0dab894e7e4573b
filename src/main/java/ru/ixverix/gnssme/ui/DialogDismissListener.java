package ru.ixverix.gnssme.ui;

import android.content.DialogInterface;

/**
 * Button listener that dismisses the dialog. Every kind, unknown ones included, does the same.
 */
public final class DialogDismissListener
        implements DialogInterface.OnClickListener {

    private final int kind;

    public DialogDismissListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
