package com.dravalor.masterpasslibrary;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dravalor.capitec.masterpass.R;

/**
 * Shows the card-added success layout. Its button handler closes the screen.
 */
public class SuccessCardActivity extends AppCompatActivity {
    /**
     * Read from the "from" extra in onCreate and not used again in this class.
     */
    private String source;

    /**
     * Bound by name as a click handler, so the View parameter must stay.
     */
    public void navigateToCardScreen(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getIntent().getStringExtra("from");
        setContentView(R.layout.activity_success_card);
    }
}
