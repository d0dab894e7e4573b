package ru.ixverix.gnssme.ui.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import ru.ixverix.gnssme.R;

public class WiFiEditFragment extends Fragment {

    /**
     * The connection tapped in WiFiListFragment, handed over once; null opens a new entry.
     */
    public static WiFiSettings.Connection editItem;

    /**
     * Filled from editItem or the fragment arguments in onCreate before onCreateView reads it.
     */
    public final WiFiSettings.Connection con = new WiFiSettings.Connection();

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final var args = getArguments();
        // Without arguments the connection keeps an empty SSID and password, so the form opens as
        // a new entry with the SSID field editable.
        if (args != null) {
            con.setSSID(args.getString("ssid", ""));
            con.setPassword(args.getString("password", ""));
        }
        if (editItem != null) {
            con.setSSID(editItem.getSSID());
            con.setPassword(editItem.getPassword());
            editItem = null;
        }
    }

    @Override
    public final View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup group, @Nullable final Bundle savedInstanceState) {
        var root = inflater.inflate(R.layout.fragment_wifi_edit, group, false);

        // look up the required views, failing on the first one that is missing
        Button buttonSave = ViewBindings.findChildViewById(root, R.id.button_save);
        if (buttonSave == null) throw missingView(root, R.id.button_save);
        TextInputLayout textPassword = ViewBindings.findChildViewById(root, R.id.textPassword);
        if (textPassword == null) throw missingView(root, R.id.textPassword);
        TextInputLayout textSSID = ViewBindings.findChildViewById(root, R.id.textSSID);
        if (textSSID == null) throw missingView(root, R.id.textSSID);

        // Each TextInputLayout must wrap an EditText, or this throws.
        var ssid = Objects.requireNonNull(textSSID.getEditText());
        var pass = Objects.requireNonNull(textPassword.getEditText());

        // initialize values
        ssid.setText(con.getSSID());
        ssid.setEnabled(con.getSSID().isEmpty()); // disable editing SSID for existing connections
        pass.setText(con.getPassword());

        // Checks run in order and stop at the first failure: an empty SSID is reported before the
        // password. A password needs at least 8 characters, so "1234567" is rejected. Errors are
        // cleared only when both pass.
        buttonSave.setOnClickListener(v -> {
            // save connection settings and inform that we have done
            var b = new Bundle();
            var nssid = ssid.getText().toString();
            var npass = pass.getText().toString();

            if (nssid.isEmpty()) {
                textSSID.setError(getString(R.string.err_value_not_provided));
            } else if (npass.length() < 8) {
                textPassword.setError(getString(R.string.err_value_too_short));
            } else {
                textSSID.setError(null);
                textPassword.setError(null);
                b.putString("ssid", nssid);
                b.putString("password", npass);

                // The result goes to the parent fragment manager under "wifi_result" with keys
                // "ssid" and "password", before this fragment is popped through the NavController.
                var fm = getParentFragmentManager();
                fm.setFragmentResult("wifi_result", b);
                NavHostFragment.findNavController(this).popBackStack();
            }
        });

        // The root of fragment_wifi_edit must be a LinearLayout, or this cast throws.
        return (LinearLayout) root;
    }

    /**
     * The message uses the full resource name, e.g. "<package>:id/button_save".
     */
    private static NullPointerException missingView(final View root, final int id) {
        return new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
}
