/*
 * Robolectric tests cover the home screen's receipt tab and ReceiptActivity. openReceipts
 * registers a wallet and delinks three cards so the backend holds three receipts, syncs them into
 * CardDatabase, then opens HomeActivity on tab 1 and sets list to ReceiptListFragment.instance.
 * Tests read rows through rows and count, and reach the list's action mode by reflection. They
 * check selection, deletion after confirmation, search filtering, and which result codes make the
 * home screen refresh. CardDatabase.getReceipts is ordered oldest first while the list shows
 * newest first, so database index 2 matches screen row 0.
 */
package app.receipts;

import static app.receipts.ScreenHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.core.CardUtils;
import app.home.ReceiptListFragment;
import app.host.HostLauncher;
import app.model.Card;
import app.model.Receipt;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.ui.adapters.ReceiptAdapter;
import app.testsupport.AppTest;

/** Jobs R1-R8, R10: the receipt list, a receipt, selecting and deleting, searching, refreshing. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest extends AppTest {

    private HomeActivity home;
    private ReceiptListFragment list;
    /**
     * Ids of the wallet's non-voucher cards, in CardDatabase order; openReceipts delinks the first
     * two, and tests that need one more receipt delink the third.
     */
    private final List<Long> cardIds = new ArrayList<>();

    /** A user whose backend holds three receipts (a failed one, then two cards removed), synced, on the receipts tab. */
    private void openReceipts() throws Exception {
        register("27821");
        for (Card c : CardDatabase.getCards()) if (!"Voucher".equals(c.product)) cardIds.add(c.cardId);
        // This first delink gives the oldest receipt, which the list shows as failed with the
        // title Card not found; the two real cards give Card removed receipts.
        HomeActivity.sessionData.delinkCard(999999L);
        HomeActivity.sessionData.delinkCard(cardIds.get(0));
        HomeActivity.sessionData.delinkCard(cardIds.get(1));
        CardUtils.syncAccount(app());
        // isNewUser is cleared before HomeActivity launches, so it starts as it would for a
        // returning user.
        app().getSharedPreferences(app().getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putBoolean("isNewUser", false).commit();
        // Limits the activity starts that HostLauncher follows to these two classes.
        HostLauncher.follow = c -> c == HomeActivity.class || c == ReceiptActivity.class;
        home = launch(HomeActivity.class, intent(HomeActivity.class));
        ((TabLayout) home.findViewById(R.id.tabanim_tabs)).getTabAt(1).select();
        HostLauncher.runUntil(() -> true, 0);
        list = ReceiptListFragment.instance;
    }

    private RecyclerView rows() {
        return list.getView().findViewById(R.id.rvReceipts);
    }

    private int count() {
        return rows().getAdapter().getItemCount();
    }

    private ActionMode mode() {
        // actionMode is a private field of the fragment; it is null when neither selection nor
        // search mode is active.
        return ReflectionHelpers.getField(list, "actionMode");
    }

    private static int statusIcon(View row) {
        ImageView status = row.findViewById(R.id.imgStatus);
        // One build variant sets the status icon as the background and the other as the drawable;
        // the resource id it was created from identifies the icon.
        Drawable d = capitec() ? status.getBackground() : status.getDrawable();
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void syncedReceiptsShowNewestFirstWithDateTitleAmountAndStatus() throws Exception {
        openReceipts();
        assertEquals(3, count());
        View newest = row(rows(), 0);
        View oldest = row(rows(), 2);
        assertEquals("Card removed", text(newest, R.id.tvReceiptTitle));
        assertEquals("Card not found", text(oldest, R.id.tvReceiptTitle));
        assertEquals(capitec() ? R.drawable.transaction_success_icon : R.drawable.receipt_successful_light, statusIcon(newest));
        assertEquals(capitec() ? R.drawable.transaction_failed_icon : R.drawable.receipt_fail_light, statusIcon(oldest));
        String dateLine = CardDatabase.getReceipts().get(2).getPreview2();
        String[] words = dateLine.split(" ");
        // One variant shows only the first two space-separated words of the stored date line, the
        // other the whole line.
        assertEquals(capitec() ? words[0] + " " + words[1] : dateLine, text(newest, R.id.tvReceiptDate));
        assertEquals("Card", text(newest, R.id.tvReceiptType));
        // Card receipts carry no amount, so the amount view stays invisible.
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.tvAmount).getVisibility());
        assertEquals(View.GONE, list.getView().findViewById(R.id.noReceiptsLayout).getVisibility());
    }

    @Test
    public void openingAReceiptShowsItsHtmlAndReturnsFour() throws Exception {
        openReceipts();
        long newestId = CardDatabase.getReceipts().get(2).getReceiptId();
        click(row(rows(), 0));
        ReceiptActivity receipt = awaitTop(ReceiptActivity.class);
        assertEquals(newestId, receipt.getIntent().getLongExtra("receiptId", 0));
        WebView web = receipt.findViewById(R.id.receiptView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Card removed"));
        // Opening a receipt sets result code 4, which the refresh test shows makes the home list
        // reload.
        assertEquals(4, shadowOf(receipt).getResultCode());
    }

    @Test
    public void receiptNotStoredYetIsFetchedAndAnUnknownOneCloses() throws Exception {
        openReceipts();
        // The header id of the new delink names a receipt the backend has but the device has not
        // stored yet.
        long pushed = HomeActivity.sessionData.delinkCard(cardIds.get(2)).getHeader().getId();
        assertNull(CardDatabase.getReceipt(pushed));
        ReceiptActivity receipt = launch(ReceiptActivity.class, intent(ReceiptActivity.class).putExtra("receiptId", pushed));
        WebView web = receipt.findViewById(R.id.receiptView);
        until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Card removed"));

        // With no receiptId extra the screen finds no receipt, so it shows the not-found toast and
        // finishes.
        ReceiptActivity unknown = launch(ReceiptActivity.class, intent(ReceiptActivity.class));
        until(unknown::isFinishing);
        assertEquals(app().getString(R.string.receipt_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectedReceiptsAreDeletedAfterConfirmingAndStayGone() throws Exception {
        openReceipts();
        assertTrue(row(rows(), 0).performLongClick());
        // The action mode title counts the selected rows.
        assertEquals("1", mode().getTitle().toString());
        click(row(rows(), 2));
        click(row(rows(), 1));
        // Rows 0 and 2 stay selected, while row 1 is tapped twice, so the count is 2.
        click(row(rows(), 1)); // a second tap unselects
        assertEquals("2", mode().getTitle().toString());
        assertNull(lastStarted(ReceiptActivity.class)); // taps select while selecting

        mode().getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling keeps all three receipts and the selection mode.
        click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(3, count());
        assertNotNull(mode());

        mode().getMenu().performIdentifierAction(R.id.action_delete, 0);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming deletes the newest and oldest receipts, ends selection mode and leaves the
        // middle Card removed receipt; onResume reloads and still shows one.
        assertNull(mode());
        assertEquals(1, count());
        assertEquals("Card removed", text(row(rows(), 0), R.id.tvReceiptTitle));
        list.onResume();
        assertEquals(1, count());
        List<Receipt> stored = CardDatabase.getReceipts();
        assertEquals(1, stored.size());

        assertTrue(row(rows(), 0).performLongClick()); // the last one too: the empty state shows
        mode().getMenu().performIdentifierAction(R.id.action_delete, 0);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.noReceiptsLayout).getVisibility());
    }

    @Test
    public void searchFiltersByTextAndLeavingShowsAll() throws Exception {
        openReceipts();
        // a purchase receipt saved by the payment screens; search looks at the date line and its type
        CardUtils.saveRecord(CardUtils.toRecord(PaymentProto.Record.newBuilder().setId(1).setTitle("Corner Coffee")
                .setDescription("<p>Corner Coffee</p>").setTimestamp("1 Jan 2026 09:00 - Purchase")
                .setReference("R 35.00").setStatus("SUCCESS").build(), true));
        list.onResume();
        // The saved purchase joins the three synced receipts, making four.
        assertEquals(4, count());
        click(home.findViewById(R.id.fab));
        SearchView search = (SearchView) mode().getMenu().findItem(R.id.action_search).getActionView();
        // Only the purchase's date line contains Purchase, so one row remains.
        search.setQuery("Purchase", true);
        assertEquals(1, count());
        assertEquals("Corner Coffee", text(row(rows(), 0), R.id.tvReceiptTitle));
        assertEquals("R 35.00", text(row(rows(), 0), R.id.tvAmount));
        row(rows(), 0).performLongClick(); // no selection while searching
        assertEquals(0, ((ReceiptAdapter) rows().getAdapter()).getSelectedCount());
        search.setQuery("no such receipt", true);
        assertEquals(0, count());
        // A query that matches nothing empties the list and shows the empty state.
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.noReceiptsLayout).getVisibility());
        mode().finish();
        HostLauncher.runUntil(() -> true, 0);
        // Ending the search mode restores all four rows and hides the empty state.
        assertEquals(4, count());
        assertEquals(View.GONE, list.getView().findViewById(R.id.noReceiptsLayout).getVisibility());
        if (capitec()) assertEquals(View.VISIBLE, list.getView().findViewById(R.id.toolbar_add_card).getVisibility());
    }

    @Test
    public void homeRefreshesTheListOnAReceiptResultButNotOnFive() throws Exception {
        openReceipts();
        click(row(rows(), 0));
        Intent opened = awaitStarted(ReceiptActivity.class);
        HomeActivity.sessionData.delinkCard(cardIds.get(2));
        CardUtils.syncAccount(app());
        // Result 5 leaves the list at three even though a fourth receipt was synced; result 4
        // reloads it to four.
        shadowOf(home).receiveResult(opened, 5, null);
        assertEquals(3, count());
        shadowOf(home).receiveResult(opened, 4, null);
        assertEquals(4, count());
    }
}
