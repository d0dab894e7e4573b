/*
 * Keeps a device address string in a ViewModel so UI observers can share it.
 */
package ru.ixverix.gnssme.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DeviceAddressViewModel extends ViewModel {
    /**
     * Holds null until set; observers are notified only after setValue or postValue.
     */
    public final MutableLiveData<String> deviceAddress = new MutableLiveData<String>();

}
