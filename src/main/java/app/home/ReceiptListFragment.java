/*
 * Lists the receipts stored in CardDatabase in reverse storage order. The user can search them by
 * submitting a query, or select receipts by long press and delete them after confirming. Search
 * and selection both run as support action modes that share the single actionMode field, so only
 * one can be open at a time. Each callback's onDestroyActionMode clears that field and restores
 * either the HomeActivity bar or the fragment's own toolbar, chosen by the wallet_id string.
 * loadReceipts and refresh rebuild the static adapter from a fresh list, which drops any
 * selection, and updateEmptyState then toggles the empty-state layout and the search button.
 */
package app.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.StatusBarHelper;
import app.model.Receipt;
import app.storage.CardDatabase;
import app.ui.adapters.ReceiptAdapter;

public class ReceiptListFragment extends Fragment {

    /**
     * Static handle to the most recently created view of this fragment, set in onCreateView and
     * never cleared here.
     */
    public static ReceiptListFragment instance;
    /**
     * Static, so it is shared by every instance. Each load replaces it, and refresh treats a
     * non-null value as a sign that the list has been built at least once.
     */
    private static ReceiptAdapter receiptAdapter;
    /**
     * Non-null only between onAttach and onDestroy; refresh checks it so that a call on a
     * destroyed fragment does nothing.
     */
    private Context context;
    private ActionMode actionMode;
    private View rootView;
    private LinearLayout noReceiptsLayout;
    private ArrayList<Receipt> receipts;
    private ReceiptDeleteCallback actionModeCallback;// We need to know whether the user is searching or not
    /**
     * Set by startSearch and cleared when the search action mode ends; while it is true, a long
     * press does not start selection.
     */
    private boolean searchActive = false;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageButton searchButton;
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            loadReceipts(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing does nothing; the list only changes when a query is submitted, through
            // loadReceipts.
            return true;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        instance = this;

        rootView = inflater.inflate(R.layout.fragment_receipt_list_new, container, false);

        noReceiptsLayout = (LinearLayout) rootView.findViewById(R.id.noReceiptsLayout);

        // Initialise the action mode callback
        actionModeCallback = new ReceiptDeleteCallback();

        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar setup below runs for one wallet id only. For any other id, searchButton and
        // toolbarTitle stay null and the HomeActivity bar is used instead, which is why later code
        // checks the same string before touching either.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            toolbar.setVisibility(View.VISIBLE);
            compatActivity.setSupportActionBar(toolbar);
            compatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            compatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            compatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbarTitle = (TextView) toolbar.findViewById(R.id.titleToolbar);
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(R.string.transaction_history);
            searchButton = (ImageButton) toolbar.findViewById(R.id.toolbar_add_card);
            searchButton.setImageResource(R.drawable.ic_search);
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(this::onSearchClicked);
            toolbar.setNavigationOnClickListener(this::onBackClicked);
        }

        // An empty term loads every receipt rather than searching.
        loadReceipts("");

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context = null;
    }

    @Override
    public void onResume() {
        // Reloading here discards any search result shown before the pause and picks up any change
        // made in storage meanwhile.
        loadReceipts("");

        super.onResume();
    }

    /**
     * Hides the search button when there are no receipts (for the toolbar wallet only) and shows
     * the empty-state layout, or the other way round when there are.
     */
    private void updateEmptyState() {
        View hidden = null;
        View shown = noReceiptsLayout;
        // Example: an empty list on the toolbar wallet hides the search button and shows the empty
        // layout, and a non-empty list swaps the two. On the other wallet searchButton is null, so
        // only the layout changes.
        if (receipts.isEmpty()) {
            if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                hidden = searchButton;
            }
        } else {
            hidden = noReceiptsLayout;
            shown = searchButton;
        }
        if (hidden != null) {
            hidden.setVisibility(View.GONE);
        }
        if (shown != null) {
            shown.setVisibility(View.VISIBLE);
        }
    }

    private void deleteSelectedReceipts() {
        List<Integer> selectedItemPositions = receiptAdapter.getSelectedItems();
        int currPos;
        // Walks the selected positions from last to first. When that list is ascending, each
        // removal leaves the positions still to be visited unchanged: with positions 1 and 3,
        // removing 3 first keeps item 1 at index 1.
        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
            currPos = selectedItemPositions.get(i);
            // The receipt is read from receipts before removeItem runs, so the id marked deleted
            // belongs to the row being removed.
            CardDatabase.markReceiptDeleted(receipts.get(currPos).getReceiptId());
            receiptAdapter.removeItem(currPos);
        }
        receiptAdapter.notifyDataSetChanged();
        // If every receipt was deleted, the empty layout now appears.
        updateEmptyState();
    }

    private void loadReceipts(String searchTerm) {
        if (searchTerm.length() > 0) {
            // Copying into a new ArrayList lets the reversal below reorder this copy rather than
            // the list CardDatabase returned.
            receipts = new ArrayList<>(CardDatabase.searchReceipts(searchTerm));
        } else {
            receipts = new ArrayList<>(CardDatabase.getReceipts());
        }
        // Flip the data set
        Collections.reverse(receipts);

        // A new adapter per load means selection state from the previous one is gone. The static
        // field is reassigned so the click listener and deleteSelectedReceipts act on this
        // adapter.
        receiptAdapter = new ReceiptAdapter(getActivity(), receipts);
        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rvReceipts);
        recyclerView.setAdapter(receiptAdapter);
        receiptAdapter.setOnItemClickListener(new ReceiptAdapter.OnReceiptClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Once any receipt is selected, a tap toggles selection instead of opening the
                // receipt.
                if (receiptAdapter.getSelectedCount() > 0) {
                    startSelection(position);
                } else {
                    Intent intent = new Intent(getActivity(), ReceiptActivity.class);
                    intent.putExtra("receiptId", receipts.get(position).getReceiptId());
                    // Opens ReceiptActivity with the receipt's id under the receiptId key and
                    // request code 4.
                    startActivityForResult(intent, 4);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (!searchActive) {
                    // We do not want to start action mode again if they are searching
                    startSelection(position);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        updateEmptyState();
    }

    private void startSelection(int position) {
        // Start the action mode
        if (actionMode == null) {
            // Only the first selection creates the delete mode; later calls reuse it and just
            // toggle.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            // Hides whichever bar this wallet uses so that the action mode takes its place;
            // onDestroyActionMode shows it again.
            if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                ((HomeActivity) getActivity()).setBarVisible(false);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }

        updateSelectionCount(position);
    }

    private void onSearchClicked(View v) {
        startSearch();
    }

    private void onBackClicked(View v) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    // We need to reflect on the EditText and set its cursor drawable
    private void setCursorColor(EditText editText) {
        try {
            // The private cursor field has a different name before API level 28, so the name is
            // chosen by SDK version.
            String fieldName = Build.VERSION.SDK_INT < 28 ? "mCursorDrawableRes" : "mDrawableForCursor";
            Field f = TextView.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            // Replacing the cursor drawable with our own
            f.set(editText, R.drawable.cursor);
        } catch (Exception e) {
            // Any reflection failure is printed and ignored, leaving the default cursor while
            // search still works.
            e.printStackTrace();
        }
    }

    private void updateSelectionCount(int position) {
        // Toggles first, then reads the count. If this tap deselected the last item, the count is
        // 0, and finishing the mode runs onDestroyActionMode, which clears selections and nulls
        // actionMode.
        receiptAdapter.toggleSelection(position);

        int count = receiptAdapter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            // The title shows how many receipts are selected, for example "3" after three
            // selections.
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    public void refresh(Context context) {

        // context is null after onDestroy, so a refresh on a destroyed fragment is skipped.
        if (this.context != null) {

            // Nothing is rebuilt until loadReceipts has created an adapter. The rebuild always
            // uses the full list, ignoring any search term.
            if (receiptAdapter != null) {
                // We reset the data to the set after it changed and update the adapter
                receipts = new ArrayList<>(CardDatabase.getReceipts());
                // Flip the order of the receipts
                Collections.reverse(receipts);
                receiptAdapter = new ReceiptAdapter(context, receipts);
                final RecyclerView recyclerView = rootView.findViewById(R.id.rvReceipts);
                recyclerView.setAdapter(receiptAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
            updateEmptyState();
        }
    }

    public void startSearch() {
        // If an action mode is already open, no search mode starts here, though the flag is still
        // set.
        searchActive = true;
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ReceiptSearchCallback());
            if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                ((HomeActivity) getActivity()).setBarVisible(false);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    // The callback for the delete action mode
    private class ReceiptDeleteCallback implements ActionMode.Callback {

        // Called when the action mode is first created
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Inflate the menu xml in the action bar
            if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                // Only the non-toolbar wallet recolours the status bar when the mode opens.
                StatusBarHelper.setStatusBarColor(getActivity(), R.color.primaryDark);
            }

            MenuInflater menuInflater = actionMode.getMenuInflater();
            menuInflater.inflate(R.menu.menu_delete, menu);

            return true;
        }

        // Called when menu buttons are pressed
        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            // Both dialog buttons share one listener, and only the positive choice deletes.
            // Finishing the mode afterwards runs onDestroyActionMode, which clears selections and
            // restores the bar.
            if (menuItem.getItemId() == R.id.action_delete) {
                // Prompt the user to confirm whether they really want to delete the selected receipts
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        if (choice == DialogInterface.BUTTON_POSITIVE) {
                            deleteSelectedReceipts();
                            // Destroy the action mode
                            actionMode.finish();
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.delete_receipt_title));
                builder.setMessage(getString(R.string.delete_multiple_receipt_desc))
                        .setPositiveButton(getString(R.string.yes), listener)
                        .setNegativeButton(getString(R.string.no), listener)
                        .show();
            }

            // The method returns false whether or not the delete item was handled.
            return false;
        }

        // Called when the action mode is killed
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clean up the selections and fields in the adapter
            receiptAdapter.clearAllSelections();
            // Get rid of any existing references
            ReceiptListFragment.this.actionMode = null;
            // Restores the bar hidden in startSelection: the HomeActivity bar after a delay, or
            // the fragment's own toolbar.
            if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                StatusBarHelper.setStatusBarColor(getActivity(), R.color.primaryDark);
                ((HomeActivity) getActivity()).delayedSetBarVisible(true);
            } else {
                toolbar.setVisibility(View.VISIBLE);
            }
        }

        // Called whenever menu items are changed and this action mode is invalidated
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false reports that neither the menu nor the mode was changed.
            return false;
        }
    }

    // The callback for the search action mode
    private class ReceiptSearchCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Inflate the search menu xml in the action bar
            MenuInflater menuInflater = actionMode.getMenuInflater();
            menuInflater.inflate(R.menu.search_menu, menu);

            // Get the search view widget for use
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            // Expanding the view and turning off iconified mode show the query field straight
            // away, without a tap on a search icon.
            searchView.onActionViewExpanded();
            searchView.setMaxWidth(2147483147);
            searchView.setIconifiedByDefault(false);
            // Set the searcher
            searchView.setOnQueryTextListener(searchListener);

            // Change the hint and input text colour
            EditText editText = searchView.findViewById(R.id.search_src_text);
            // Text and hint use the menu text colour on the non-toolbar wallet and white on the
            // toolbar wallet.
            if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                StatusBarHelper.setStatusBarColor(getActivity(), R.color.primaryDark);
                editText.setTextColor(getResources().getColor(R.color.menuTextColour));
                editText.setHintTextColor(getResources().getColor(R.color.menuTextColour));
            } else {
                editText.setTextColor(getResources().getColor(R.color.white));
                editText.setHintTextColor(getResources().getColor(R.color.white));
            }

            // Applied after the colours; if the reflection fails, the cursor keeps its default
            // look.
            setCursorColor(editText);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clear the action mode reference
            ReceiptListFragment.this.actionMode = null;
            // We need to stop searching
            searchActive = false;
            // Leaving search restores the unfiltered list.
            loadReceipts("");
            // Show the tab bar again as well
            if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                StatusBarHelper.setStatusBarColor(getActivity(), R.color.primaryDark);
                ((HomeActivity) getActivity()).delayedSetBarVisible(true);
            } else {
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    }
}
