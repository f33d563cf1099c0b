/*
 * Builds three tabs in a fixed order: contact details at 0, billing at 1 and shipping at 2. The
 * add-address button is tied to the tab on show, and the same indexes decide which address screen
 * addAddress opens. Context menu picks are routed through the static instance fields of the two
 * list fragments. The activity publishes itself in a static field so showSnackbar can reach it
 * from elsewhere, and onDestroy clears that field.
 */
package com.dravalor.masterpasslibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dravalor.capitec.masterpass.R;

import app.core.AppHelper;
import app.core.TabsPagerAdapter;
import app.home.BillingFragment;
import app.home.ContactFormFragment;
import app.home.ShippingListFragment;

/**
 * The profile: contact details, billing addresses and shipping addresses as tabs, opened on the
 * tab of the "profile_tab" extra. The address lists' context menus arrive here and are handed to
 * the list that added them (group 1 billing, group 2 shipping).
 */
public class ProfileTabsActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only by the same activity; showSnackbar checks it
     * with AppHelper.isActivityAlive before use.
     */
    public static Activity instance;

    private ViewPager viewPager;
    private Button addButton;

    /**
     * Shows a message on the open profile screen; nothing is shown when it is not open.
     */
    public static void showSnackbar(String message, int duration) {
        if (AppHelper.isActivityAlive(instance)) {
            AppHelper.showSnackbar(instance.findViewById(R.id.profile_content), message, duration);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_profile_tabs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        ((TextView) findViewById(R.id.titleToolbar)).setText(R.string.profile_title);

        addButton = (Button) findViewById(R.id.addAddress);
        viewPager = (ViewPager) findViewById(R.id.profileViewPager);
        TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        // The order of addFragment sets the tab indexes that addAddress, updateAddButton and
        // onContextItemSelected rely on, so reordering the tabs means changing all of them.
        pagerAdapter.addFragment(new ContactFormFragment(), getString(R.string.contact_details));
        pagerAdapter.addFragment(new BillingFragment(), getString(R.string.billing));
        pagerAdapter.addFragment(new ShippingListFragment(), getString(R.string.shipping));
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.profileTabs)).setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateAddButton(position);
            }
        });

        // Opens on the contact tab (0) when the extra is absent.
        viewPager.setCurrentItem(getIntent().getIntExtra("profile_tab", 0));
        // onPageSelected is not guaranteed to fire for the starting page, so the button is set
        // here as well.
        updateAddButton(viewPager.getCurrentItem());
    }

    private void updateAddButton(int position) {
        // Hidden on the contact tab and shown on both address tabs.
        addButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
    }

    public void addAddress(View v) {
        // Tab 0 has no add action; the button is hidden there.
        if (viewPager.getCurrentItem() == 1) {
            startActivity(new Intent(this, BillingAddressActivity.class));
        } else if (viewPager.getCurrentItem() == 2) {
            startActivity(new Intent(this, ShippingAddressActivity.class));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 1 items belong to the billing list and group 2 items to the shipping list; when
        // the matching fragment instance is null, the item falls through to the default handling.
        if (item.getGroupId() == 1 && BillingFragment.instance != null) {
            return BillingFragment.instance.handleContextItemSelected(item);
        } else if (item.getGroupId() == 2 && ShippingListFragment.instance != null) {
            return ShippingListFragment.instance.handleMenuAction(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer profile screen may already have replaced instance, so only the screen that set
        // it clears it.
        if (instance == this)
            instance = null;
    }
}
