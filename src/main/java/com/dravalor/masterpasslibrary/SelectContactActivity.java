/*
 * Reads the device's contacts that have a phone number off the main thread, groups them by first
 * letter and shows them in a sectioned list with an A–Z index strip and a search box. onCreate
 * binds the views and toolbar, then calls loadContacts. That task shows a blocking progress
 * dialog, fills the shared contacts field in the background, then on the UI thread builds the
 * adapter from groupByInitial, adds the index letters and reveals the search box. Typing passes
 * the text to the adapter's filter, and tapping an index letter scrolls via scrollToSection, both
 * through the adapter assigned when loading finishes.
 */
package com.dravalor.masterpasslibrary;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;

import app.core.AppHelper;
import app.model.ContactEntry;
import app.ui.adapters.ContactSectionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectContactActivity extends AppCompatActivity {
    /**
     * Filled by the background task, which returns this same list object, so onPostExecute's
     * parameter and this field refer to the same entries.
     */
    private ArrayList<ContactEntry> contacts = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayout sectionIndexLayout;
    private EditText searchEditText;
    private TextView toolbarTitle;

    /**
     * The index letter currently shown in bold; null until the first tap on a letter that has a
     * section.
     */
    private TextView selectedLetterView;
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    private AlertDialog progressDialog;
    /**
     * Assigned only in onPostExecute, and only when loading returned a list.
     */
    ContactSectionAdapter adapter;


    /**
     * Contacts are keyed by the upper-cased first character of the name. Names that are empty or
     * start with a digit or a symbol fall into no group and are never listed.
     */
    public static Map<Character, List<ContactEntry>> groupByInitial(ArrayList<ContactEntry> contacts) {
        Map<Character, List<ContactEntry>> groupedContacts = new HashMap<>();

        for (ContactEntry contact : contacts) {
            if (TextUtils.isEmpty(contact.getName())) {
                continue;
            }
            // For example "anna" gives key 'A'. Because Character.isLetter accepts any alphabet,
            // "émile" gives 'É', a key separate from 'E'.
            char initial = Character.toUpperCase(contact.getName().charAt(0)); // get the first letter

            if (Character.isLetter(initial)) { // check if the initial is a letter
                // Each group keeps the input order, so contacts queried by display name stay
                // sorted within a group. The HashMap itself has no key order.
                if (groupedContacts.containsKey(initial)) {
                    groupedContacts.get(initial).add(contact);
                } else {
                    List<ContactEntry> contactList = new ArrayList<>();
                    contactList.add(contact);
                    groupedContacts.put(initial, contactList);
                }
            }
        }

        return groupedContacts;
    }

    /**
     * Adds all 26 letters whether or not a group exists for them. A letter with no section does
     * nothing when tapped, because scrollToSection skips a position of -1. This is called once,
     * after a successful load.
     */
    private void addSectionIndex() {
        for (char c = 'A'; c <= 'Z'; c++) {
            TextView tv = new TextView(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            tv.setText(String.valueOf(c));
            tv.setTextColor(getResources().getColor(R.color.scrollSectionColor));
            tv.setTextSize(14);
            tv.setPadding(4, 1, 4, 1);
            tv.setTypeface(ResourcesCompat.getFont(this, R.font.lexend_medium));
            tv.setOnClickListener(this::onSectionClicked);
            sectionIndexLayout.addView(tv);
        }
    }

    //Scroll to Section Function
    private void onSectionClicked(View v) {
        TextView tv = (TextView) v;
        // Each index TextView holds one letter set in addSectionIndex, so the first character is
        // that letter.
        char section = tv.getText().charAt(0);
        scrollToSection(section, tv);
    }

    //EditText Search On Focus Change
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        searchEditText.setBackgroundResource(hasFocus ? R.drawable.bg_box_focused : R.drawable.bg_box_normal);
    }

    //EditText Search On Editor Action Listener
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is consumed. It hides the keyboard and drops focus,
        // which also resets the box background through the focus listener. Other actions return
        // false and get default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            searchEditText.clearFocus();
            return true;
        }
        return false;
    }


    //Scroll To Selected Section
    private void scrollToSection(char section, View v) {
        // When the adapter reports -1, the highlight and scroll position are both left unchanged.
        int position = adapter.getPositionForSection(section);
        if (position != -1) {
            // The previous letter goes back to medium before the new one turns bold, so at most
            // one letter is bold.
            if (selectedLetterView != null) {
                selectedLetterView.setTypeface(ResourcesCompat.getFont(this, R.font.lexend_medium));
            }
            selectedLetterView = (TextView) v;
            selectedLetterView.setTypeface(ResourcesCompat.getFont(this, R.font.lexend_bold));

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // An offset of 0 puts the section's first row at the top of the list.
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        recyclerView = findViewById(R.id.contactRecyclerView);
        sectionIndexLayout = findViewById(R.id.sectionIndexLayout);
        searchEditText = findViewById(R.id.searchContact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbarTitle = toolbar.findViewById(R.id.titleToolbar);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(R.string.contact_list);

        setSupportActionBar(toolbar);
        // The framework title is hidden because the toolbar's own titleToolbar TextView shows the
        // title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts the asynchronous load. The listeners below are attached right away, while the
        // adapter is only set once the task finishes.
        loadContacts();

        searchEditText.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change filters again using the whole current text, not just the
                // changed characters.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        searchEditText.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));

    }

    private void loadContacts() {
        // onPreExecute and onPostExecute run on the UI thread. doInBackground runs on a worker
        // thread.
        new AsyncTask<Void, Void, ArrayList<ContactEntry>>() {
            @Override
            protected ArrayList<ContactEntry> doInBackground(Void... voids) {
                Cursor cursor = null;
                try {
                    Uri uri = ContactsContract.Contacts.CONTENT_URI;
                    // A null projection fetches all columns. Sorting by display name orders the
                    // collected list alphabetically by that name.
                    cursor = getContentResolver().query(uri, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
                    // With zero rows the code falls through to return null, so onPostExecute
                    // builds no list.
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                            // Rows are skipped if either column is absent from the cursor.
                            if (idIndex >= 0 && nameIndex >= 0) {
                                String id = cursor.getString(idIndex);
                                String name = cursor.getString(nameIndex);

                                Uri phoneUri = CommonDataKinds.Phone.CONTENT_URI;
                                // One extra query runs per contact. The selection is built by
                                // concatenating the contact id.
                                Cursor phoneCursor = getContentResolver().query(phoneUri, null, CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

                                int phoneNumberIndex = phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                                // Only the first phone row is used, so a contact with several
                                // numbers appears once. A contact with no number is left out.
                                if (phoneNumberIndex >= 0 && phoneCursor.moveToFirst()) {
                                    String phoneNumber = phoneCursor.getString(phoneNumberIndex);

                                    contacts.add(new ContactEntry(name, phoneNumber));
                                }
                                phoneCursor.close();
                            }
                        }
                        return contacts;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Reached when the cursor is empty or any exception was caught.
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<ContactEntry> contacts) {
                if(contacts != null) {
                    // Groups the field rather than the parameter. Both are the same list.
                    Map<Character, List<ContactEntry>> groupedContacts = groupByInitial(SelectContactActivity.this.contacts);
                    recyclerView.setLayoutManager(new LinearLayoutManager(SelectContactActivity.this));
                    adapter = new ContactSectionAdapter(SelectContactActivity.this, groupedContacts);

                    recyclerView.setAdapter(adapter);
                    addSectionIndex();
                    searchEditText.setVisibility(View.VISIBLE);
                }
                // Dismissed whether or not contacts were loaded.
                progressDialog.dismiss();
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The dialog is built only when AppHelper.isActivityAlive reports true for this
                // activity.
                if (AppHelper.isActivityAlive(SelectContactActivity.this)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SelectContactActivity.this, R.style.AppCompatDarkAlertDialog);
                    ViewGroup viewGroup = findViewById(android.R.id.content);
                    // The content view is passed so the dialog layout's parameters resolve, but
                    // attachToRoot is false, so only the dialog holds the view.
                    View dialogView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.transaction_validation_dialog, viewGroup, false);

                    TextView title = dialogView.findViewById(R.id.title);
                    title.setText(R.string.hold_a_second);

                    alertBuilder.setView(dialogView);
                    // Non-cancelable, so the user cannot dismiss it before the load finishes.
                    alertBuilder.setCancelable(false);

                    progressDialog = alertBuilder.create();
                    progressDialog.show();
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //user clicked on back button
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow, enabled in onCreate, just closes this screen.
            finish();
            return true;
        }
        //or other icon
        return super.onOptionsItemSelected(item);
    }


}
