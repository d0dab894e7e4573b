/*
 * A dialog click handler that, for any button, redraws the fragment's connection list while its
 * view and adapter still exist.
 */
package ru.ixverix.gnssme.ui.wifi

import android.content.DialogInterface

class WiFiListFragmentRefreshListener(val fragment: WiFiListFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (fragment.binding != null && fragment.binding!!.viewItems.adapter != null) {
            fragment.binding!!.viewItems.adapter!!.notifyDataSetChanged()
        }
    }
}
