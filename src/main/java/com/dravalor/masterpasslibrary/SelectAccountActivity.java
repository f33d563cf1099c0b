/*
 * Lets the user choose which account pays for a product passed in as the "product" ResponseBean
 * extra. Tapping a row stores the account id in selectedAccountId and runs AccountSelectTask. The
 * task sends the product code, that id and the product's vas profile id through
 * HomeActivity.sessionData.selectAccount. A response with a first detail is rebuilt into a new
 * ResponseBean and opened in ProductDialogActivity, which closes this screen. A response without
 * one, or a failure, shows an alert titled with the merchant name and leaves the list open for
 * another choice.
 */
package com.dravalor.masterpasslibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import app.model.Account;
import app.proto.PaymentProto;
import app.payment.error.SessionExpiredException;
import app.core.AppHelper;
import app.ui.adapters.AccountAdapter;

import java.util.List;

public class SelectAccountActivity extends AppCompatActivity {

    /**
     * Kept for the task: the request fields and the merchant name used in dialog titles all come
     * from here.
     */
    private ResponseBean product;
    private List<Account> accounts;
    /**
     * Set on each tap before the task starts; a retried task sends whatever value this holds at
     * that time.
     */
    private String selectedAccountId;

    /**
     * The alert cannot be cancelled by back or outside taps; the OK button only closes it, since
     * AlertDialog buttons dismiss their dialog by default.
     */
    private void showInvalidCode(String message, String title) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        TextView title = (TextView) findViewById(R.id.menuTitle);

        Intent intent = getIntent();
        product = (ResponseBean) intent.getExtras().get("product");
        // The adapter and the click handler share this list, so a tapped position maps to the same
        // account.
        accounts = product.getAccountList();

        title.setText("Please select an account to pay");

        AccountAdapter adapter = new AccountAdapter(accounts, product.getCurrency());
        RecyclerView accountList = (RecyclerView) findViewById(R.id.menuList);
        accountList.setAdapter(adapter);
        adapter.setOnAccountClickListener(new AccountAdapter.AccountClickListener() {
            @Override
            public void onAccountClick(int position) {
                Account account = accounts.get(position);
                selectedAccountId = account.getId();

                new AccountSelectTask().execute();
            }
        });

        accountList.setLayoutManager(new LinearLayoutManager(this));

    }

    class AccountSelectTask extends AsyncTask<Void, Void, PaymentProto.LookupResponse> {
        private Exception error;
        private AlertDialog loadingDialog;

        @Override
        protected PaymentProto.LookupResponse doInBackground(Void... voids) {
            try {
                PaymentProto.LookupResponse result = HomeActivity.sessionData.selectAccount(product.getCode(), selectedAccountId, product.getVasProfileId(), null);
                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure is kept in error and null is returned; only a session expiry is
                // handled separately in onPostExecute, and every other failure reaches the network
                // error alert.
                error = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.LookupResponse result) {
            if (AppHelper.isActivityAlive(SelectAccountActivity.this)) {
                if (loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (error instanceof SessionExpiredException) {
                // A fresh task is needed because an AsyncTask runs only once; it reuses the
                // current selectedAccountId.
                AppHelper.showRetryPrompt(SelectAccountActivity.this, new AccountSelectTask());
                return;
            }

            if (result != null) {
                if (result.hasFirstDetail()) {
                    //Continue product flow...
                    ResponseBean product = AppHelper.buildResponse(result.getFirstDetail());

                    Intent i = new Intent(SelectAccountActivity.this, ProductDialogActivity.class);
                    i.putExtra("product", product);
                    startActivity(i);
                    finish();
                } else {
                    //No detail returned, show the message instead
                    showInvalidCode(result.getName(), SelectAccountActivity.this.product.getMerchantName());
                }
            } else {
                showInvalidCode(getString(R.string.network_error), SelectAccountActivity.this.product.getMerchantName());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppHelper.isActivityAlive(SelectAccountActivity.this)) {
                // A plain AlertDialog with the loading layout serves as the progress indicator and
                // is kept in loadingDialog so onPostExecute can close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(SelectAccountActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setView(R.layout.loading_dialog);
                builder.setTitle("Contacting " + product.getMerchantName());
                builder.setCancelable(false);

                loadingDialog = builder.create();
                loadingDialog.show();
            }
        }
    }
}
