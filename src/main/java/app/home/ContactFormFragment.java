/*
 * Shows a form for a contact's first name, last name, email and country, and saves it through
 * HomeActivity.sessionData.updateContact on a background task. onCreateView loads the country
 * codes and the contact cached in SessionCache. onResume binds the views, fills the form from that
 * contact and shows either the update or the create button. The save task shows a blocking
 * progress dialog while it runs. On success it caches the contact and switches the form to update
 * mode. A session-expired error hands a fresh task to a retry prompt.
 */
package app.home;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.EnterPasswordActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ProductDialogActivity;
import com.dravalor.masterpasslibrary.ProfileTabsActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.proto.PaymentProto;
import app.storage.SessionCache;
import app.core.AppHelper;
import app.ui.adapters.StringSpinnerAdapter;

import app.payment.model.Contact;

import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

public class ContactFormFragment extends Fragment{

    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private Spinner country;

    private View rootView;

    /**
     * createContact and updateContact set this before each save, and onPostExecute reads it to
     * decide whether the new contact takes its id from the response.
     */
    private boolean isUpdate = true;
    private Contact contact;
    private Button updateButton;
    private Button createButton;

    private String[] countryCodes;

    /**
     * Set in onCreateView; the save task uses it to reach the hosting activity.
     */
    public static ContactFormFragment instance;

    /**
     * Checks the fields in order and stops at the first failure, so only one error shows at a
     * time. Names must be 1 to 44 characters; the email must match the pattern and be under 45
     * characters. For example, a 45-character first name flags firstName and leaves the other
     * fields unchecked.
     */
    private boolean validateForm(){
        View focusView = null;

        if(firstName.getText().length() <1){
            firstName.setError("Please enter a first name");
            focusView = firstName;
        }else if (firstName.getText().length() >= 45){
            firstName.setError("Please enter less than 45 characters");
            focusView = firstName;
        } else if(lastName.getText().length() <1){
            lastName.setError("Please enter a last name");
            focusView = lastName;
        } else if (lastName.getText().length() >= 45){
            lastName.setError("Please enter less than 45 characters");
            focusView = lastName;
        }else{
            Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
            Matcher matcher = pattern.matcher(email.getText().toString());
            if(!matcher.matches()) {
                email.setError("Please enter a valid email");
                focusView = email;
            }else if(email.getText().length()>=45){
                email.setError("Please enter less than 45 characters");
                focusView = email;
            } else {
                return  true;
            }
        }
        // focusView is never null here, because every failing branch assigns it.
        focusView.requestFocus();
        return false;
    }
    public void createContact(){
        isUpdate = false;
        if(!validateForm()){
            return;
        }
        // A new object replaces whatever contact was loaded, so a created contact starts with no
        // id.
        contact = new Contact();
        contact.firstName = firstName.getText().toString();
        contact.lastName = lastName.getText().toString();
        contact.email = email.getText().toString();
        // The spinner's item id is used as an index into countryCodes. This relies on the adapter
        // returning positions as ids and on the countries and countries_code arrays lining up.
        contact.countryCode = countryCodes[(int) country.getSelectedItemId()];
        AppHelper.hideKeyboard(getActivity());
        new ContactSaveTask().execute();
    }

    /**
     * Edits the loaded contact in place, so the contact must be non-null. The update button is
     * shown only when a contact was loaded or after a save succeeded.
     */
    public void updateContact(){
        isUpdate = true;
        if(!validateForm()){
            return;
        }
        // This object is the one held in SessionCache.contact when the form was loaded from the
        // cache, so the cached copy changes before the save completes.
        contact.firstName = firstName.getText().toString();
        contact.lastName = lastName.getText().toString();
        contact.email = email.getText().toString();
        contact.countryCode = countryCodes[(int) country.getSelectedItemId()];
        AppHelper.hideKeyboard(getActivity());
        new ContactSaveTask().execute();
    }

    /**
     * Create and update share this task; onPostExecute uses isUpdate to tell them apart.
     */
    class ContactSaveTask extends AsyncTask<Void, Void, PaymentProto.Response> {
        private Exception error;
        private AlertDialog progressDialog;
        @Override
        protected PaymentProto.Response doInBackground(Void... params){
            try {
                // Each of the four caught exception types is stored in error and the task returns
                // null. Other exceptions are not caught.
                return HomeActivity.sessionData.updateContact(contact);
            }catch(SessionExpiredException ex){
                error = ex;
            }catch(NetworkException ex){
                this.error=ex;
            } catch(ServerException ex){
                this.error = ex;
            } catch(ApiException ex){
                this.error = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.Response resp){
            // progressDialog always exists here, because onPreExecute creates it before the
            // background work starts.
            if(progressDialog.isShowing()){
                try {
                    progressDialog.dismiss();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            if(error instanceof SessionExpiredException){
                // An AsyncTask can run only once, so the retry gets a new task, which saves the
                // same contact field.
                AppHelper.showRetryPrompt(getActivity(),new ContactSaveTask());
                return;
            }

            if(resp != null) {
                // Result code 1 counts as success and code 3 sends the user back to password
                // entry; any other code, or a failed call, shows a generic error.
                if (resp.getCode() == PaymentProto.Response.ResultCode.SUCCESS) {
                    // The display name is stored as first and last name joined by a space, e.g.
                    // "Ann Lee".
                    SessionCache.contactName = contact.firstName + " " + contact.lastName;
                    if (!isUpdate) {
                        // Only a newly created contact takes the response timestamp as its id.
                        contact.id = resp.getTimestamp();
                    }
                    SessionCache.contact = contact;
                    ProfileTabsActivity.showSnackbar("Updated Contact Details",Snackbar.LENGTH_INDEFINITE);
                    if (ProductDialogActivity.isShowing) {
                        // When the form was opened from the product dialog, going back closes it
                        // after a successful save.
                        ContactFormFragment.instance.getActivity().onBackPressed();
                    }
                    // After a successful save the form switches to update mode, so the next tap
                    // edits the same contact.
                    updateButton.setVisibility(View.VISIBLE);
                    createButton.setVisibility(View.GONE);
                } else if(resp.getCode() == PaymentProto.Response.ResultCode.PASSWORD_REQUIRED){
                    // Clears the stored "authed" flag, opens password entry and finishes the
                    // current activity.
                    AppHelper.saveBoolean(ContactFormFragment.this.getActivity(), "authed", false);
                    Intent i = new Intent(getActivity(),EnterPasswordActivity.class);
                    startActivity(i);
                    getActivity().finish();
                }else {
                    ProfileTabsActivity.showSnackbar("Error, Please try again",Snackbar.LENGTH_INDEFINITE);
                }
            } else {
                ProfileTabsActivity.showSnackbar("Error, Please try again",Snackbar.LENGTH_INDEFINITE);
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // The dialog can't be cancelled, so it stays up until onPostExecute dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setView(R.layout.loading_dialog);
            builder.setTitle("Updating Contact");
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        }
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState)
    {
        // The static instance is refreshed on every view creation.
        instance =this;
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);


        // Codes are indexed in parallel with the countries list loaded in onResume.
        countryCodes = getResources().getStringArray(R.array.countries_code);
        contact =SessionCache.contact;

        // Initialises the app when the gateway or session data is missing, so the save task has
        // HomeActivity.sessionData to call.
        if(AppHelper.gateway == null || HomeActivity.sessionData  == null)
            AppHelper.initApp(getActivity());
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Views and the adapter are rebuilt on every resume, so the fields are reset from the
        // contact each time.
        firstName = rootView.findViewById(R.id.firstName);
        lastName = rootView.findViewById(R.id.lastName);
        email = rootView.findViewById(R.id.emailAddress);
        country = rootView.findViewById(R.id.country);
        updateButton = rootView.findViewById(R.id.updateButton);
        createButton = rootView.findViewById(R.id.createButton);
        updateButton.setOnClickListener(v -> updateContact());
        createButton.setOnClickListener(v -> createContact());

        String[] countryList = getResources().getStringArray(R.array.countries);
        country.setAdapter( new StringSpinnerAdapter(getActivity(), R.layout.custom_spinner, countryList ));
        if(contact !=null) {
            updateButton.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.GONE);

            firstName.setText(contact .firstName);
            lastName.setText(contact .lastName);
            email.setText(contact .email);
            // The spinner is matched to the contact's country case-insensitively; if no code
            // matches, no selection is made here.
            if(contact.countryCode != null && !contact.countryCode.equals("")) {
                for (int i = 0; i < countryCodes.length; i++) {
                    if (contact.countryCode.equalsIgnoreCase(countryCodes[i])) {
                        country.setSelection(i);
                        break;
                    }
                }
            }else{
                try {
                    // The default index comes from a string resource; if parsing fails, index 159
                    // is used instead.
                    country.setSelection(Integer.parseInt(getString(R.string.default_country_index_full)));
                }catch(Exception ex){
                    ex.printStackTrace();
                    country.setSelection(159);
                }
            }
        }else{
            updateButton.setVisibility(View.GONE);
            createButton.setVisibility(View.VISIBLE);
            try {
                country.setSelection(Integer.parseInt(getString(R.string.default_country_index_full)));
            }catch(Exception ex){
                ex.printStackTrace();
                country.setSelection(159);
            }
        }
        super.onResume();
    }
}
