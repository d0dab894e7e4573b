/*
 * Builds the information screen: it inflates the layout, resolves the update button, the link text
 * and the version text in that order, fills them in and returns the layout root. If any of the
 * three is absent it throws, naming the first one not found.
 */
package ru.ixverix.gnssme.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBindings;

import ru.ixverix.gnssme.GNSSmeApplication;
import ru.ixverix.gnssme.R;

public class InfoFragment extends Fragment {

	@Nullable
	@Override
	public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_info, container, false);

		// Resolve the required child views; the id of the first missing one is reported
		int missingId = R.id.buttonCheckUpdates;
		Button buttonCheckUpdates = (Button) ViewBindings.findChildViewById(view, R.id.buttonCheckUpdates);
		if (buttonCheckUpdates != null) {
			missingId = R.id.textTg;
			TextView textTg = (TextView) ViewBindings.findChildViewById(view, R.id.textTg);
			if (textTg != null) {
				missingId = R.id.textVersion;
				TextView textVersion = (TextView) ViewBindings.findChildViewById(view, R.id.textVersion);
				if (textVersion != null) {
					// The cast requires the layout's root to be a ScrollView.
					ScrollView root = (ScrollView) view;

					textVersion.setText(getResources().getString(R.string.text_version, "0.4.07", 52));

					GNSSmeApplication application = (GNSSmeApplication) requireContext().getApplicationContext();
					buttonCheckUpdates.setOnClickListener(v -> application.checkForUpdate());

					String href = String.format("<a href=\"%1$s\">%2$s</a>",
							getString(R.string.text_tg_url), getString(R.string.text_tg_txt));
					Spanned spanned = Html.fromHtml(href, Html.FROM_HTML_MODE_LEGACY);
					// LinkMovementMethod makes the anchor in the text respond to taps; without it
					// the link would render but not open.
					textTg.setMovementMethod(LinkMovementMethod.getInstance());
					textTg.setText(spanned);

					return root;
				}
			}
		}
		String resourceName = view.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}
}
