/*
 * Lists one level of a cached menu tree and routes a picked entry to a lookup screen, an external
 * viewer, or a deeper level of this same screen. onCreate reads the menu type, level and parent id
 * from the intent, picks the matching list from SessionCache.getMenus and keeps the entries
 * belonging to that parent in shownItems. The adapter shows that list and onItemClicked indexes it
 * by position. Deeper levels are new MenuActivity instances that carry the same menuType.
 */
package com.dravalor.masterpasslibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;

import java.util.ArrayList;
import java.util.List;

import app.home.MenuListFragment;
import app.proto.PaymentProto;
import app.storage.SessionCache;
import app.ui.adapters.MenuAdapter;

/**
 * One level of a bill, prepaid, donations or personal menu. "main" lists the top entries (country
 * "0", or every entry when none has it); "category" and "product" list the entries whose country
 * is the "menuId" of the MENU or CAT_MENU entry that was picked.
 */
public class MenuActivity extends AppCompatActivity {

    private final List<PaymentProto.MenuEntry> shownItems = new ArrayList<>();
    /**
     * Used when the intent has no "menuType"; it picks both the title and the list.
     */
    private String menuType = "ACCOUNTS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (getIntent().getStringExtra("menuType") != null)
            menuType = getIntent().getStringExtra("menuType");
        String level = getIntent().getStringExtra("level");
        String menuId = getIntent().getStringExtra("menuId");

        TextView titleView = toolbar.findViewById(R.id.titleToolbar);
        titleView.setVisibility(View.VISIBLE);
        // Only PREPAID and DONATIONS get their own title; ACCOUNTS, PERSONAL and any other type
        // show the bills title.
        if ("PREPAID".equalsIgnoreCase(menuType)) {
            titleView.setText(R.string.prepaid);
        } else if ("DONATIONS".equalsIgnoreCase(menuType)) {
            titleView.setText(R.string.donations);
        } else {
            titleView.setText(R.string.pay_bills);
        }

        // Stays null when nothing is cached or the type is none of the four known ones, and the
        // list then shows nothing.
        List<PaymentProto.MenuEntry> menuItems = null;
        if (SessionCache.getMenus() != null) {
            if ("ACCOUNTS".equalsIgnoreCase(menuType)) {
                menuItems = SessionCache.getMenus().getAccountsList();
            } else if ("PREPAID".equalsIgnoreCase(menuType)) {
                menuItems = SessionCache.getMenus().getPrepaidList();
            } else if ("DONATIONS".equalsIgnoreCase(menuType)) {
                menuItems = SessionCache.getMenus().getDonationsList();
            } else if ("PERSONAL".equalsIgnoreCase(menuType)) {
                menuItems = SessionCache.getMenus().getPersonalList();
            }
        }

        if (menuItems != null) {
            // An entry's getCountry holds its parent id. Example: with entries whose country is
            // "0", "0" and "5", the main level shows the first two, and picking a MENU entry whose
            // city is "5" opens a category level showing the third. A missing menuId below the
            // main level matches nothing.
            String parent = "main".equalsIgnoreCase(level) ? "0" : menuId;
            for (PaymentProto.MenuEntry item : menuItems) {
                if (item.getCountry().equalsIgnoreCase(parent))
                    shownItems.add(item);
            }
            // The fallback applies to the main level only; an empty category or product level
            // stays empty.
            if (shownItems.isEmpty() && "main".equalsIgnoreCase(level))
                shownItems.addAll(menuItems);
        }

        MenuAdapter adapter = new MenuAdapter(this, shownItems);
        RecyclerView menuList = findViewById(R.id.menuList);
        menuList.setLayoutManager(new LinearLayoutManager(this));
        menuList.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClicked);
    }

    private void onItemClicked(View view, int position) {
        // The position indexes shownItems, the same list given to the adapter.
        PaymentProto.MenuEntry item = shownItems.get(position);

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The picked entry's name is saved before routing, whichever branch runs next.
        editor.putString("merchantName", item.getName());
        editor.apply();

        Intent intent;
        // getEmail holds the entry's action, matched ignoring case; an entry with none of the four
        // known actions only shows its name in a toast.
        if ("LOOKUP".equalsIgnoreCase(item.getEmail())) {
            intent = new Intent(this, QueryActivity.class);
            intent.putExtra("code", item.getPhone());
            intent.putExtra("vasImageUrl", item.getStreet());
            intent.putExtra("method", "MENU");
            startActivity(intent);
        } else if ("WEB".equalsIgnoreCase(item.getEmail())) {
            // For WEB entries getPhone holds the address opened with ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getPhone())));
        } else if ("MENU".equalsIgnoreCase(item.getEmail())) {
            intent = new Intent(this, MenuActivity.class);
            // getCity holds the id the next level filters on; MENU opens a category level and also
            // sets MenuListFragment.menuOpened, while CAT_MENU below opens a product level without
            // setting it.
            intent.putExtra("menuId", item.getCity());
            intent.putExtra("menuType", menuType);
            intent.putExtra("level", "category");
            startActivity(intent);
            MenuListFragment.menuOpened = true;
        } else if ("CAT_MENU".equalsIgnoreCase(item.getEmail())) {
            intent = new Intent(this, MenuActivity.class);
            intent.putExtra("menuId", item.getCity());
            intent.putExtra("menuType", menuType);
            intent.putExtra("level", "product");
            startActivity(intent);
        } else {
            Toast.makeText(this, item.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
