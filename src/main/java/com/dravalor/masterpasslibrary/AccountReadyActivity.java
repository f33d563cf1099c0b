package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dravalor.capitec.masterpass.R;

/**
 * Welcome screen for a new user: offers to add a card or to go on to the home screen. The
 * "isNewUser" preference is left to the home screen, which reads it after this one.
 */
public class AccountReadyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_ready);
    }

    /**
     * Button click handler; opens the add-card screen.
     */
    public void addCard(View view) {
        Intent intent = new Intent(this, AddCardActivity.class);
        intent.putExtra("from", getString(R.string.home));
        intent.putExtra("intx", false);
        startActivity(intent);
        // Finished as the add-card screen opens, so Back from there skips this welcome screen.
        finish();
    }

    /**
     * Button click handler; closes the screen.
     */
    public void close(View view) {
        finish();
    }
}
