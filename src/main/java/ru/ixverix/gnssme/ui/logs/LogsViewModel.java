/*
 * Holds log lines in a copy-on-write list that can be read while other threads append, beside a
 * LiveData that publishes a line list.
 */
package ru.ixverix.gnssme.ui.logs;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogsViewModel extends ViewModel {
    public final CopyOnWriteArrayList<String> lines = new CopyOnWriteArrayList<>();
    public final MutableLiveData<List<String>> log = new MutableLiveData<>();
}
