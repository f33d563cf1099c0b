/*
 * Lets the user pick the default card from CardDatabase, marking which cards the caller accepts
 * through the acceptedCards, acceptedPayments and onUs extras. onResume rebuilds the list each
 * time the screen shows, so changes to stored cards appear when the user returns. Tapping an
 * accepted card stores it as the default and finishes. onCreate publishes the activity in the
 * static instance field, through which other screens call showMessageAndValidate. Back and the Up
 * button both just finish.
 */
package com.dravalor.masterpasslibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;

import java.util.ArrayList;
import java.util.List;

import app.core.AppHelper;
import app.model.Card;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SessionCache;
import app.ui.adapters.CardAdapter;

public class SelectCardActivity extends AppCompatActivity {
    /**
     * Set in onCreate; RelinkCardActivity's task checks it for null before calling
     * showMessageAndValidate.
     */
    public static SelectCardActivity instance;

    private RecyclerView cardList;
    private List<Card> cards;
    private String acceptedCards;
    private String acceptedPayments;
    private boolean onUs;
    private CoordinatorLayout mainContent;
    /**
     * Static, so it outlives the activity; refreshCards treats a non-null value as a sign that
     * onResume has already set up cardList.
     */
    private static CardAdapter cardAdapter;
    /**
     * Reused by every filterVouchers call, which clears it first, so the returned list is this
     * same object.
     */
    private List<Card> filteredCards = new ArrayList<>();

    private List<Card> filterVouchers(List<Card> rawcards) {
        filteredCards.clear();
        // Cards whose product matches the voucher string, ignoring case, are dropped; all others
        // are kept in their original order.
        for (Card cd : rawcards) {
            // product must not be null, or this call throws.
            if (!cd.product.equalsIgnoreCase(getString(R.string.voucher)))
                filteredCards.add(cd);
        }
        return filteredCards;
    }

    private void closeScreen() {
        finish();
    }

    public void addCard(View add) {
        Intent intent = new Intent(this, AddCardActivity.class);
        intent.putExtra("intx", true);
        startActivity(intent);
    }

    public void showMessageAndValidate(String message, int duration) {
        try {
            // Opens one ValidationActivity per pending payment, passing its amount as "cardId" and
            // its label as "validationMethod"; an empty list goes straight to the snackbar.
            ArrayList<PaymentProto.Payment> payments = SessionCache.pendingCards;
            if (payments.size() > 0) {
                for (PaymentProto.Payment payment : payments) {
                    Intent validationScreen = new Intent(this, ValidationActivity.class);
                    validationScreen.putExtra("cardId", payment.getAmount());
                    validationScreen.putExtra("validationMethod", payment.getLabel());
                    startActivity(validationScreen);
                }
            }

            // The empty listener still gives the snackbar a Dismiss button, since a Snackbar
            // closes itself when its action is clicked.
            Snackbar.make(findViewById(android.R.id.content), message, duration)
                    .setAction("Dismiss", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .show();
        } catch (Exception ex) {
            // Any exception, such as a null pendingCards list, is logged, and the snackbar is then
            // not shown.
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_card);
        instance = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        acceptedCards = getIntent().getStringExtra("acceptedCards");
        acceptedPayments = getIntent().getStringExtra("acceptedPayments");
        // onUs defaults to true when the caller omits it.
        onUs = getIntent().getBooleanExtra("onUs", true);
        mainContent = findViewById(R.id.main_content2);

        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            closeScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        cardList = (RecyclerView) findViewById(R.id.rvSelectCards);
        cards = CardDatabase.getCards();

        // Vouchers are filtered out only for the wallet matching this literal, and only when the
        // caller set isBuyingVoucher.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            boolean isBuyingVoucher = getIntent().getBooleanExtra("isBuyingVoucher", false);
            if (isBuyingVoucher) {
                cards = filterVouchers(cards);
            }
        }
        cardAdapter = new CardAdapter(this, cards, acceptedCards, acceptedPayments, onUs, true);
        cardList.setAdapter(cardAdapter);
        cardAdapter.setOnCardClickListener(new CardAdapter.CardClickListener() {
            @Override
            public void onCardClick(View view, int position) {
                // cards is the same list given to the adapter, so the position indexes the card
                // shown; taps on unaccepted cards are ignored and the screen stays open.
                Card selectedCard = cards.get(position);
                if (!AppHelper.isCardAccepted(selectedCard, acceptedCards, acceptedPayments)) {
                    return;
                }

                CardDatabase.setDefaultCard(selectedCard.cardId);
                finish();
            }
        });
        cardList.setLayoutManager(new LinearLayoutManager(this));
        super.onResume();
    }

    public void refreshCards(Context context) {
        if (cardAdapter != null) {
            // Rebuilds the adapter from CardDatabase.getCards() with the current accept settings;
            // this runs only when an adapter already exists.
            cardAdapter = new CardAdapter(context, CardDatabase.getCards(), acceptedCards, acceptedPayments, onUs, true);
            cardList.setAdapter(cardAdapter);
            cardList.setLayoutManager(new LinearLayoutManager(this));
        }
    }
}
