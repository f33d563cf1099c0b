/*
 * Shows the session's cached shipping addresses and offers Set Default, Update and Remove for a
 * tapped address through a context menu. A tap stores the address in selectedAddress and opens the
 * menu. onCreateContextMenu reads that field for its header and adds the three items in group 2,
 * and handleMenuAction dispatches on their titles. Remove asks for confirmation, then runs
 * RemoveAddressTask, which deletes the address through HomeActivity.sessionData off the main
 * thread. On success it drops the address from SessionCache and rebuilds the list through
 * refreshList.
 */
package app.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.EnterPasswordActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ProfileTabsActivity;
import com.dravalor.masterpasslibrary.ShippingAddressActivity;

import java.util.ArrayList;

import app.core.AppHelper;
import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;
import app.proto.PaymentProto;
import app.payment.model.ShippingAddress;
import app.storage.CardDatabase;
import app.storage.SessionCache;
import app.ui.adapters.ShippingAddressAdapter;

public class ShippingListFragment extends Fragment {

    /**
     * Static handle set to the latest instance in onCreateView.
     */
    public static ShippingListFragment instance;
    /**
     * Static and first set in onCreateView; refreshList does nothing until it is non-null.
     */
    private static ShippingAddressAdapter shippingAdapter;
    /**
     * Kept so that refreshList can attach the same tap handler to each rebuilt adapter.
     */
    private ShippingAddressAdapter.OnAddressClickListener itemClickListener;
    /**
     * Set by each tap before the context menu opens; the menu header, all three actions and
     * RemoveAddressTask read it.
     */
    private ShippingAddress selectedAddress;
    private ArrayList<ShippingAddress> addresses;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;

    private void refreshList(Context context) {
        if (shippingAdapter != null) {
            // We reset the data to the set after it changed and update the adapter
            addresses = SessionCache.shippingAddresses;
            shippingAdapter = new ShippingAddressAdapter(getActivity(), addresses);
            shippingAdapter.setOnItemClickListener(itemClickListener);
            recyclerView.setAdapter(shippingAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            registerForContextMenu(recyclerView);

            // The empty layout is shown only when the cached list has no entries.
            if (!addresses.isEmpty()) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the three context items by matching their titles. Returns true for items outside
     * group 2, false for an unknown title inside group 2, and true otherwise.
     */
    public boolean handleMenuAction(MenuItem item) {
        // Check for the correct group
        if (item.getGroupId() == 2) {
            // Determine the appropriate action to perform
            Intent intent;
            boolean success = true;
            // Titles are compared as plain strings, so they must equal exactly what
            // onCreateContextMenu adds.
            if (item.getTitle().equals("Remove")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        if (choice == DialogInterface.BUTTON_POSITIVE) {
                            new RemoveAddressTask().execute();
                        }
                    }
                };
                // The dialog title names the address by alias. Both buttons share one listener,
                // and only the positive one starts the removal.
                builder.setTitle("Remove Shipping address " + selectedAddress.alias)
                        .setMessage("Confirm removing this Shipping Address")
                        .setPositiveButton(getString(R.string.yes), listner)
                        .setNegativeButton(getString(R.string.no), listner)
                        .show();
            } else if (item.getTitle().equals("Update")) {
                // Allow editing of the shipping address
                intent = new Intent(getActivity(), ShippingAddressActivity.class);
                // ShippingAddressActivity receives the address id under the shippingListId key.
                intent.putExtra("shippingListId", selectedAddress.id);
                startActivity(intent);
            } else if (item.getTitle().equals("Set Default")) {

                // Stores the address id under config key 4, then rebuilds the list.
                CardDatabase.setConfigValue(4, selectedAddress.id);
                refreshList(getActivity());
            } else {
                success = false;
            }

            return success;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Set the context menu title to the following
        menu.setHeaderTitle("Action for: " + selectedAddress.alias);

        // All three items use group 2, which handleMenuAction checks for, with the clicked view's
        // id as item id.
        menu.add(2, v.getId(), 0, "Set Default");
        menu.add(2, v.getId(), 0, "Update");
        menu.add(2, v.getId(), 0, "Remove");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        View rootView = inflater.inflate(R.layout.fragment_shipping_list, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvShipping);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.noShippingLayout);

        addresses = SessionCache.shippingAddresses;
        shippingAdapter = new ShippingAddressAdapter(getActivity(), addresses);
        recyclerView.setAdapter(shippingAdapter);
        itemClickListener = new ShippingAddressAdapter.OnAddressClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedAddress = addresses.get(position);
                view.showContextMenu();
            }
        };
        shippingAdapter.setOnItemClickListener(itemClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Registering the list lets view.showContextMenu in the tap handler reach
        // onCreateContextMenu.
        registerForContextMenu(recyclerView);

        return rootView;
    }

    @Override
    public void onResume() {
        // onCreateView leaves the empty layout untouched, so this refresh sets its visibility;
        // later resumes pick up any change to the cached list.
        refreshList(getActivity());

        super.onResume();
    }

    // Removes the selected shipping address in the background
    class RemoveAddressTask extends AsyncTask<Void, Void, PaymentProto.Response> {
        private AlertDialog progressDialog;
        private Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setView(R.layout.loading_dialog);
            builder.setTitle("Removing Shipping Address");
            // Not cancelable, so the user waits until the background call finishes.
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        }

        @Override
        protected PaymentProto.Response doInBackground(Void... voids) {

            try {
                // Uses the address selected before the task started. Any of the four caught
                // exception types is kept in error, and null is returned.
                return HomeActivity.sessionData.deleteShipping(selectedAddress.id);

            } catch (SessionExpiredException ex) {
                error = ex;
            } catch (NetworkException ex) {
                error = ex;
            } catch (ServerException ex) {
                error = ex;
            } catch (ApiException ex) {
                error = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.Response resp) {
            // A failure to dismiss is printed and ignored so that the result is still handled.
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // A session expiry offers a retry with a new task object, since an AsyncTask instance
            // can execute only once. Other caught failures leave resp null and fall through to the
            // generic error message.
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(getActivity(), new RemoveAddressTask());
            } else if (resp != null) {
                // Result 1 removes the address from the cache and refreshes; result 3, while the
                // fragment is still attached, clears the authed flag and sends the user to
                // password entry, closing this activity.
                if (resp.getCode() == PaymentProto.Response.ResultCode.SUCCESS) {
                    // SessionCache is updated before refreshList so that the rebuilt list no
                    // longer contains the address.
                    SessionCache.removeShippingAddress(selectedAddress.id);
                    SessionCache.refreshShippingSummaries();
                    ProfileTabsActivity.showSnackbar("Removed Shipping Address", Snackbar.LENGTH_INDEFINITE);
                    refreshList(getActivity());
                } else if (resp.getCode() == PaymentProto.Response.ResultCode.PASSWORD_REQUIRED && getActivity() != null) {
                    AppHelper.saveBoolean(getActivity(), "authed", false);
                    Intent intent = new Intent(getActivity(), EnterPasswordActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    ProfileTabsActivity.showSnackbar("Error, Please try again", Snackbar.LENGTH_INDEFINITE);
                }
            } else {
                // Reached for every caught exception other than session expiry, since each one
                // leaves resp null.
                ProfileTabsActivity.showSnackbar("Error, Please try again", Snackbar.LENGTH_INDEFINITE);
            }

        }

    }

}
