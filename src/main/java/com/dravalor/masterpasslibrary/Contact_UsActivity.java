/*
 * Shows the support screen and passes its two contact actions to other apps: the phone number goes
 * into the dialer and the address into a mail composer, both read from string resources. The
 * toolbar's home button closes the screen.
 */
package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravalor.capitec.masterpass.R;

/**
 * Support contact details; the phone number opens the dialer and the address the mail app.
 */
public class Contact_UsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView titleView = toolbar.findViewById(R.id.titleToolbar);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.contact_us);
    }

    /**
     * Click handler of the phone number.
     */
    public void callSupport(View view) {
        // ACTION_DIAL only fills in the number and the user still places the call, so no call
        // permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.support_phone))));
    }

    /**
     * Click handler of the e-mail address.
     */
    public void emailSupport(View view) {
        // SENDTO with a mailto: URI narrows the choice to apps that handle e-mail.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email))));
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
