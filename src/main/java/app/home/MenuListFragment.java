/*
 * Lists one category of menu entries from the cached SessionCache menus, chosen by the "menutype"
 * argument: accounts, prepaid, donations or personal. If any entries have country "0", only those
 * are shown; otherwise all are shown. Tapping an entry stores its name in shared preferences and
 * routes on its email field to a lookup screen, a browser or a deeper MenuActivity level. The
 * static menuOpened flag is raised when a MENU entry opens and cleared when the fragment resumes.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.MenuActivity;
import com.dravalor.masterpasslibrary.QueryActivity;

import java.util.List;
import java.util.Objects;
import java.util.Vector;

import app.proto.PaymentProto;
import app.storage.SessionCache;
import app.ui.adapters.MenuAdapter;

public class MenuListFragment extends Fragment {

    private List<PaymentProto.MenuEntry> menuItems = null;
    /**
     * Cleared at each onCreateView so that recreating the view does not add the same entries
     * twice.
     */
    private final List<PaymentProto.MenuEntry> filteredItems = new Vector<>();
    /**
     * Stays "ACCOUNTS" when no arguments are given.
     */
    private String menuType = "ACCOUNTS";
    public static boolean menuOpened;

    /**
     * Navigation handler for the toolbar; it pops the fragment back stack.
     */
    private void popBack(View view){
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * When the filtered list is not empty the adapter shows filteredItems, so position indexes
     * that list. Otherwise it indexes the full menuItems list. Either pick stores the merchant
     * name.
     */
    private void onItemClicked(View view, int position){
        PaymentProto.MenuEntry item;
        if(filteredItems.size() > 0){
             item = filteredItems.get(position);
        }else {
            item = menuItems.get(position);
        }
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("merchantName",  item.getName());
        editor.apply();
        Intent intent;
        // Entry fields carry routing data here: email holds the action type, phone holds a code or
        // URL, street holds an image URL and city holds a menu id.
        if("LOOKUP".equalsIgnoreCase(item.getEmail())){
            intent = new Intent(getActivity(), QueryActivity.class);
            intent.putExtra("code",item.getPhone());
            intent.putExtra("vasImageUrl", item.getStreet());
            intent.putExtra("method","MENU");
            startActivity(intent);
        }else if("WEB".equalsIgnoreCase(item.getEmail())){
            // For WEB entries the phone field is parsed as the address to open.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getPhone()));
            startActivity(browserIntent);
        }else if("MENU".equalsIgnoreCase(item.getEmail())){
            intent = new Intent(getActivity(), MenuActivity.class);
            intent.putExtra("menuId", item.getCity());
            intent.putExtra("menuType", menuType);
            intent.putExtra("level", "category");
            startActivity(intent);
            // Only a MENU entry raises menuOpened; onResume clears it.
            menuOpened = true;
        } else if("CAT_MENU".equalsIgnoreCase(item.getEmail())){
            intent = new Intent(getActivity(), MenuActivity.class);
            intent.putExtra("menuId", item.getCity());
            intent.putExtra("menuType", menuType);
            intent.putExtra("level", "product");
            startActivity(intent);
        } else{
            // An unknown action type only shows the entry name in a toast.
            Toast.makeText(getActivity(), item.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.bill_prepaid_payment, container, false);

        Bundle bundle = getArguments();
        filteredItems.clear();
        if(bundle != null)
            menuType = bundle.getStringArray("menutype")[0];

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        androidx.appcompat.widget.Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar is set up only when the wallet_id resource is "CAPITEC". Titles are set only
        // for the PREPAID and ACCOUNTS types.
        if("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id) )&& activity !=null) {
            toolbar.setVisibility(View.VISIBLE);
            activity.setSupportActionBar(toolbar);
            Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

            TextView titleView = toolbar.findViewById(R.id.titleToolbar);
            titleView.setVisibility(View.VISIBLE);
            if ("PREPAID".equalsIgnoreCase(menuType)) {
                titleView.setText(R.string.prepaid);
            } else if("ACCOUNTS".equalsIgnoreCase(menuType)){
                titleView.setText(R.string.pay_bills);
            }
            toolbar.setNavigationOnClickListener(this::popBack);
        }
        if(SessionCache.getMenus() != null) {
            // A null type is treated as accounts. An unknown type leaves menuItems null, so no
            // list is shown.
            if(menuType == null || "ACCOUNTS".equalsIgnoreCase(menuType)){
                menuItems = SessionCache.getMenus().getAccountsList();
            }else if ("PREPAID".equalsIgnoreCase(menuType)) {
                menuItems = SessionCache.getMenus().getPrepaidList();
            }else if ("DONATIONS".equalsIgnoreCase(menuType)) {
                menuItems = SessionCache.getMenus().getDonationsList();
            }else if ("PERSONAL".equalsIgnoreCase(menuType)) {
                menuItems = SessionCache.getMenus().getPersonalList();
            }
        }

        if (menuItems != null ) {
            for (int i = 0; i < menuItems.size(); i++) {
                menuItems.get(i).getCountry();
                // For example, entries with countries "0", "27" and "0" give two shown items. If
                // no entry has "0", filteredItems stays empty and the full list is used.
                if ("0".equalsIgnoreCase(menuItems.get(i).getCountry())) {
                    filteredItems.add(menuItems.get(i));
                }
            }
            MenuAdapter adapter;
            // This choice must match the one in onItemClicked, so that click positions index the
            // list on screen.
            if(filteredItems != null && filteredItems.size() > 0){
                adapter = new MenuAdapter(getActivity(), filteredItems);
            }else {
                adapter = new MenuAdapter(getActivity(), menuItems);
            }
            final RecyclerView menuList = rootView.findViewById(R.id.menuList);
            menuList.setAdapter(adapter);
            adapter.setOnItemClickListener(this::onItemClicked);

            final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

            menuList.setLayoutManager(mLayoutManager);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button does the same as the toolbar navigation.
        if(item.getItemId() == android.R.id.home){
            requireActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen resets the flag raised by opening a MENU entry.
        menuOpened = false;
    }
}
