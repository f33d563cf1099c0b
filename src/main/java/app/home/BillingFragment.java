/*
 * Lists the session's cached billing addresses and lets the user act on one through a context
 * menu: make it the default, edit it in another screen, or delete it on the server after
 * confirming. onCreateView builds the list, and onResume or a finished action rebuilds it from
 * SessionCache so it matches the cache. A tap stores the address in selectedAddress before the
 * menu opens, and the menu, the handlers and RemoveAddressTask all read that field. Removal runs
 * off the main thread and its result updates the cache, sends the user to the password screen, or
 * shows a snackbar.
 */
package app.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SessionCache;
import app.core.AppHelper;
import app.ui.adapters.BillingAddressAdapter;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.BillingAddressActivity;
import com.dravalor.masterpasslibrary.EnterPasswordActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ProfileTabsActivity;

import java.util.ArrayList;

import app.payment.model.BillingAddress;
import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;

public class BillingFragment extends Fragment   {

    /**
     * Replaced on every refresh; refreshList does nothing while this is still null.
     */
    private static BillingAddressAdapter adapter;
    private LinearLayout emptyView;
    private RecyclerView recyclerView;
    /**
     * Holds the same list object as SessionCache.billingAddresses, not a copy, and adapter
     * positions index into it.
     */
    private ArrayList<BillingAddress> addresses;
    /**
     * Points at the fragment whose view was created most recently.
     */
    public static BillingFragment instance;
    /**
     * Set by an item tap and read by the context menu, the menu handlers and RemoveAddressTask, so
     * a tap must come before any of them.
     */
    private BillingAddress selectedAddress;
    private BillingAddressAdapter.OnItemClickListener itemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         instance=this;
        View view = inflater.inflate(R.layout.fragment_billing_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvBilling);
        emptyView = (LinearLayout)view.findViewById(R.id.noBillingLayout);
         addresses = SessionCache.billingAddresses;
        adapter = new BillingAddressAdapter(addresses);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        itemClickListener = new BillingAddressAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View itemView, int position) {
                // The address is stored before the menu opens because onCreateContextMenu puts its
                // alias in the menu header.
                selectedAddress = addresses.get(position);
                itemView.showContextMenu();
            }
        };
        adapter.setOnItemClickListener(itemClickListener);
        // Registering the list sends context-menu creation to this fragment's onCreateContextMenu.
        registerForContextMenu(recyclerView);
        return view;

    }

    @Override
    public void onResume() {
        // Rebuilding before super.onResume means that, after BillingAddressActivity returns, the
        // list shows changes already in the cache.
        refreshList();
        super.onResume();

    }

    private void refreshList(){
        // Before onCreateView has run, the views and adapter are unset, so nothing is rebuilt.
        if (adapter !=  null){
            addresses = SessionCache.billingAddresses;
            // A new adapter replaces the old one, so the click listener must be attached again or
            // taps would stop opening the menu.
            adapter = new BillingAddressAdapter(addresses);
            adapter.setOnItemClickListener(itemClickListener);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            registerForContextMenu(recyclerView);
            // The empty-state layout appears only when the cached list has zero entries, and only
            // this refresh path sets it.
            emptyView.setVisibility((addresses.isEmpty() ? View.VISIBLE  :View.GONE));
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Depends on selectedAddress having been set by a tap; for an alias "Home" the header
        // reads "Action for: Home".
        menu.setHeaderTitle("Action for: "+selectedAddress.alias);
        // All three items share group 1 and the id v.getId(), so handleContextItemSelected tells
        // them apart by title text alone; a renamed title needs a matching change to its equals
        // check.
        menu.add(1, v.getId(), 0, "Set Default");
        menu.add(1, v.getId(), 0, "Update");
        menu.add(1, v.getId(), 0, "Remove");

    }
    /**
     * Returns false only for a group-1 item with an unknown title; handled items and items from
     * other groups return true.
     */
    public boolean handleContextItemSelected(MenuItem item) {

        if (item.getGroupId() == 1) {
            if (item.getTitle().equals("Remove")) {

                AlertDialog.Builder removeAddress = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
                // Both buttons share one listener, but only the positive button starts the
                // removal; the negative button just closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                new RemoveAddressTask().execute();
                                break;
                        }
                    }
                };
                removeAddress.setTitle("Remove billing address "+selectedAddress.alias).setMessage("Confirm removing this Billing Address").setPositiveButton(getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            } else if (item.getTitle().equals("Update")) {
                Intent intent = new Intent(getActivity(), BillingAddressActivity.class);
                intent.putExtra("billingListId", selectedAddress.id);
                startActivity(intent);
            } else if(item.getTitle().equals("Set Default")){

                // Stores the chosen address id under config key 3, then rebuilds the list.
                CardDatabase.setConfigValue(3, selectedAddress.id);
                refreshList();
            }
            else {
                return false;
            }
        }
        return true;
    }


    /**
     * Deletes selectedAddress on the server in the background while a non-cancellable loading
     * dialog is shown.
     */
    class RemoveAddressTask extends AsyncTask<Void, Void, PaymentProto.Response> {
        private AlertDialog progressDialog;
        /**
         * Holds the exception caught in doInBackground; it stays null when the call returns
         * normally.
         */
        private Exception error;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
            builder.setView(R.layout.loading_dialog);
            builder.setTitle("Removing Shipping Address");
            builder.setCancelable(false);
            progressDialog= builder.create();
            progressDialog.show();
        }


        @Override
        protected PaymentProto.Response doInBackground(Void... params) {
            try {
                // Reads selectedAddress when the task runs, so a different tap before this point
                // changes which address is deleted.
                return HomeActivity.sessionData.deleteBilling(selectedAddress.id);
            } catch (SessionExpiredException e) {
                error = e;
                return null;
            } catch (NetworkException e) {
                error = e;
                return null;
            } catch (ServerException e) {
                error = e;
                return null;
            } catch (ApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(PaymentProto.Response response) {
            // Any exception thrown while dismissing is printed and ignored, so the result is still
            // handled.
            if(progressDialog.isShowing()){
                try{progressDialog.dismiss();}catch (Exception e){e.printStackTrace();}
            }
            if (error instanceof SessionExpiredException) {
                // A new task is passed because an AsyncTask instance can be executed only once.
                AppHelper.showRetryPrompt(getActivity(), new RemoveAddressTask());
            } else if (response != null) {
                // Code 1 removes locally, code 3 clears "authed" and opens the password screen
                // while the fragment is still attached, and any other code shows a generic error.
                if (response.getCode() == PaymentProto.Response.ResultCode.SUCCESS)
                {
                    // Updates the cache before refreshList, because the rebuilt list reads from
                    // SessionCache.
                    SessionCache.removeBillingAddress(selectedAddress.id);
                    SessionCache.refreshBillingSummaries();
                    ProfileTabsActivity.showSnackbar("Removed Billing Address", Snackbar.LENGTH_INDEFINITE);
                    refreshList();
                }else if(response.getCode() == PaymentProto.Response.ResultCode.PASSWORD_REQUIRED && getActivity() != null){
                    AppHelper.saveBoolean(getActivity(),"authed", false);
                    Intent intent = new Intent(getActivity(), EnterPasswordActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
                else {
                    ProfileTabsActivity.showSnackbar("Error, Please try again", Snackbar.LENGTH_INDEFINITE);
                }
            }
            else {
                // Reached when the network, server or API call failed, since those errors leave
                // the response null.
                ProfileTabsActivity.showSnackbar("Error, Please try again", Snackbar.LENGTH_INDEFINITE);
            }
        }

    }
}
