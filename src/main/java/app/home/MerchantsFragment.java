/*
 * Shows the merchants web page in a WebView under a toolbar with back navigation. A WebViewClient
 * shows one shared loading dialog at each page start and dismisses it when the page finishes. It
 * also routes every link: mailto links open an email sender, addresses ending in "pdf" load behind
 * the pdf_url prefix, and all others load in the same WebView.
 */
package app.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dravalor.capitec.masterpass.R;

import app.core.AppHelper;
import app.core.LoadingDialog;

public class MerchantsFragment extends Fragment {

    View rootView;
    TextView titleView;
    private LoadingDialog loadingDialog;


    private void popBack(View view){
        getActivity().getSupportFragmentManager().popBackStack();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_merchant, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        AppCompatActivity activity=(AppCompatActivity)getActivity();
        // The hosting activity must be an AppCompatActivity for the cast and the support action
        // bar calls.
        activity.setSupportActionBar(toolbar);

        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        titleView = toolbar.findViewById(R.id.titleToolbar);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.our_merchants);
        toolbar.setNavigationOnClickListener(this::popBack);

        WebView webView = rootView.findViewById(R.id.merchantWebView);

        //enable JavaScript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //Load the webpage
        webView.loadUrl(getString(R.string.our_merchants_url));

        webSettings.setUseWideViewPort(true);
        //Force links and redirects to open in the WebView instead of in a browser
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // One loading dialog is kept and shown again for every page start, including
                // redirects, so the next page finish dismisses it.
                if(!getActivity().isFinishing()) {
                    // The dialog is created lazily once and reused for later page loads.
                    if(loadingDialog == null)
                        loadingDialog = new LoadingDialog(getActivity());
                    // The second argument is true only when the wallet_id resource is "CAPITEC".
                    loadingDialog.showLoading(getString(R.string.loading), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Dismissal happens only while the activity is alive; any exception it throws
                    // is printed and ignored.
                    if(AppHelper.isActivityAlive(getActivity()))
                        loadingDialog.dismissDialog();
                }catch(Exception e){e.printStackTrace();}
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("mailto:")){
                    Intent mEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(mEmail);
                }else if(url.endsWith("pdf")){
                    // Any address ending in "pdf" is appended to the pdf_url resource, and that
                    // combined address is loaded in the WebView.
                    view.loadUrl(getString(R.string.pdf_url) + url);
                }else
                    view.loadUrl(url);
                // Returning true for every URL means the WebView never navigates on its own; each
                // link goes through the branches above.
                return true;
            }
        });

        return rootView;
    }

}
