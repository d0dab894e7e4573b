package ru.ixverix.gnssme.ui;

import android.content.DialogInterface;

/**
 * Button listener that dismisses the dialog. Every classId, unknown ones included, does the same.
 */
public final class DialogDismissListener
        implements DialogInterface.OnClickListener {

    private final int classId;

    public DialogDismissListener(int id) {
        this.classId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (classId) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            case 2:
                dialog.dismiss();
                break;
            case 3:
                dialog.dismiss();
                break;
            case 4:
                dialog.dismiss();
                break;
            case 5:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
