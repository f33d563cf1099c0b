/*
 * Takes a payment code typed by hand and, once it holds at least ten characters, starts the query
 * activity with that code and the method "MANUAL", then closes; shorter input shows a required
 * error and keeps focus on the field.
 */
package app.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.QueryActivity;

import app.core.AppHelper;

class ManualCodeDialog extends Dialog implements android.view.View.OnClickListener {

    private EditText manualCodeInput;
    private Context context;


    /**
     * The context is kept to launch the query activity and read strings; when a view has focus on
     * submit it is also cast to HomeActivity, so the dialog must then be opened from that
     * activity.
     */
    public ManualCodeDialog(Context context) {
        super(context);
        this.context  = context;
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Enter code Manual");
        setContentView(R.layout.fragment_dialog_qr_manaul);
        manualCodeInput = findViewById(R.id.manualCode);
        Button cancelButton = findViewById(R.id.cancel_btn);
        Button submitButton = findViewById(R.id.submit_btn);

        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });

        // The watcher leaves the text unchanged; the length rule is only enforced on submit.
        manualCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (manualCodeInput.getText().length() == 10) {
                    return;
                }
                manualCodeInput.getText().length();
            }
        });
    }


    private void dismissDialog() {
        dismiss();
    }

    private void onSubmitClicked() {
        if (getCurrentFocus() != null) {
            AppHelper.hideKeyboard((HomeActivity) context);
        }
        manualCodeInput = findViewById(R.id.manualCode);
        // Example: a nine-character entry fails this check and the dialog stays open; ten or more
        // characters pass, with no upper limit enforced here.
        if (manualCodeInput.getText().length() < 10) {
            manualCodeInput.setError(context.getString(R.string.required));
            manualCodeInput.requestFocus();
            return;
        }
        // The activity is started from the stored context rather than the dialog, and the dialog
        // is dismissed only after the launch.
        Intent intent = new Intent(context, QueryActivity.class);
        intent.putExtra("code", manualCodeInput.getText().toString());
        intent.putExtra("method", "MANUAL");
        context.startActivity(intent);
        dismiss();
    }
}
