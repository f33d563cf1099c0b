package com.dravalor.masterpasslibrary;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dravalor.capitec.masterpass.R;

/**
 * Failure twin of SuccessCardActivity: tells the user the card could not be added.
 */
public class FailedCardActivity extends AppCompatActivity {

    /**
     * Layout click handler that just closes the screen.
     */
    public void navigateToCardScreen(View view) {
        // Nothing is retried; finishing returns to the screen that started this one.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failed_card);
    }
}
