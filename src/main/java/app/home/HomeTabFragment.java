/*
 * Shows the home tab, with an underlined link that opens a ManualCodeDialog and a banner button
 * whose visibility and text come from showBanner. showBanner may be called before or after the
 * view exists. It stores the flag and text in fields, and onCreateView replays them once the
 * button has been found.
 */
package app.home;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravalor.capitec.masterpass.R;

public class HomeTabFragment extends Fragment {

    private View rootView;
    private Button justForYouButton;
    private String bannerText;
    private boolean bannerVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_new, container, false);
        justForYouButton = (Button) rootView.findViewById(R.id.btnJustForYou);

        if (bannerVisible) {
            showJustForYouButton();
        }

        TextView manualLink = rootView.findViewById(R.id.manual_link);
        manualLink.setPaintFlags(manualLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        manualLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ManualCodeDialog(getActivity()).show();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        // Clears any error shown on the manual code field when the tab pauses. findViewById
        // returns null when this view tree holds no view with that id, hence the check.
        EditText field = (EditText) rootView.findViewById(R.id.manualCode);

        if (field != null) {
            field.setError(null);
        }
        super.onPause();
    }

    private void showJustForYouButton() {
        justForYouButton.setVisibility(View.VISIBLE);
        // An empty text keeps whatever label the button already has instead of blanking it.
        if (!bannerText.equals("")) {
            justForYouButton.setText(bannerText);
        }
    }

    public void showBanner(Boolean showBanner, String text) {
        this.bannerVisible = showBanner;
        this.bannerText = text;
        // Before onCreateView the button is still null, so only the two fields change here and
        // onCreateView applies them later.
        if (showBanner && justForYouButton != null) {
            showJustForYouButton();
        } else if (justForYouButton != null) {
            justForYouButton.setVisibility(View.GONE);
        }
    }
}
