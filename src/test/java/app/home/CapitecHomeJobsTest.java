/*
 * Robolectric tests of the CAPITEC home screen check what it shows after registration and where
 * each tap leads. They cover merchant logos, recent receipts, service cards, the voucher tutorial
 * and the more menu. Started activities are checked through awaitStarted or lastStarted, and
 * in-place screens through the fragment in fragmentContainer. Each test sets the home field by
 * launching the activity, and the view and shown helpers read from it. The isNewUser preference is
 * written before launch because the screen reads it as it opens.
 */
package app.home;

import static app.home.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.AccountReadyActivity;
import com.dravalor.masterpasslibrary.CapitecHomeActivity;
import com.dravalor.masterpasslibrary.Contact_UsActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;
import com.dravalor.masterpasslibrary.ScanActivity;
import com.dravalor.masterpasslibrary.TermsActivity;
import com.dravalor.masterpasslibrary.VoucherAmountActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.host.HostLauncher;
import app.testsupport.AppTest;

/** Jobs H21-H31: the CAPITEC home screen and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class CapitecHomeJobsTest extends AppTest {

    /**
     * Null until a test launches home, so view and shown throw if they are called first.
     */
    private CapitecHomeActivity home;

    /** Registers a user of the prefix's wallet and opens the CAPITEC home as the start-up does. */
    private void openHome(String prefix, boolean newUser) throws Exception {
        register(prefix);
        // commit writes the flag synchronously, so it is stored before launch reads it.
        prefs().edit().putBoolean("isNewUser", newUser).commit();
        follow(CapitecHomeActivity.class);
        home = launch(CapitecHomeActivity.class);
        // The merchant list becomes visible only after its logos load, so this marks home as
        // ready.
        until(() -> home.findViewById(R.id.merchant_recyclerview).getVisibility() == View.VISIBLE);
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private <T extends View> T view(int id) {
        return home.findViewById(id);
    }

    @Test
    public void opensWithMerchantsReceiptsServicesAndVoucherTutorial() throws Exception {
        register("27821");
        saveReceipt(9001, "Corner Coffee");
        saveReceipt(9002, "Harbour Grill");
        follow(CapitecHomeActivity.class);
        home = launch(CapitecHomeActivity.class);

        // The account-ready screen is started with the home string as its from extra.
        assertEquals(getString(R.string.home), awaitStarted(AccountReadyActivity.class).getStringExtra("from"));
        assertTrue(shown() instanceof HomeFragment);
        assertSame(home, CapitecHomeActivity.instance);
        until(() -> view(R.id.merchant_recyclerview).getVisibility() == View.VISIBLE);
        RecyclerView merchants = view(R.id.merchant_recyclerview);
        assertEquals(4, merchants.getAdapter().getItemCount()); // the "light.png" logos only
        assertEquals(View.GONE, view(R.id.merchantLoadingView).getVisibility());

        RecyclerView recent = view(R.id.rvCards);
        assertEquals(2, recent.getAdapter().getItemCount());
        assertTrue(HostLauncher.visibleText(row(recent, 0)).contains("Harbour Grill")); // newest first
        assertEquals(View.VISIBLE, view(R.id.view_receipts).getVisibility());
        assertEquals(View.GONE, view(R.id.noTransactionView).getVisibility());
        for (int id : new int[]{R.id.buy_voucher, R.id.buy_airtime_card, R.id.pay_bills_card}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals(View.VISIBLE, view(R.id.newFeature).getVisibility());
        // The test never set isNewUser, and the default of true in the read means this false value
        // must have been written by home.
        assertFalse(prefs().getBoolean("isNewUser", true));

        // first launch with vouchers: the tutorial, whose last page offers the vouchers
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial instanceof AlertDialog && tutorial.isShowing());
        ViewPager pager = tutorial.findViewById(R.id.vpVoucherTutorial);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 2 is the last of three, and only that page shows the button that opens the
        // vouchers.
        pager.setCurrentItem(2, false);
        until(() -> tutorial.findViewById(R.id.btnShowVoucher).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tutorial.findViewById(R.id.tvSkip).getVisibility());
        click(tutorial.findViewById(R.id.btnShowVoucher));
        assertFalse(tutorial.isShowing());
        // Choosing the vouchers stores cardType voucher and then switches the container to the
        // card list.
        assertEquals("voucher", prefs().getString("cardType", ""));
        until(() -> shown() instanceof CardListFragment);
    }

    @Test
    public void noReceiptsShowsPlaceholderUntilOneArrives() throws Exception {
        openHome("27829", false);
        assertEquals(View.VISIBLE, view(R.id.noTransactionView).getVisibility());
        assertEquals(View.GONE, view(R.id.view_receipts).getVisibility());
        assertNull(ShadowDialog.getLatestDialog()); // no vouchers, no tutorial

        // a payment elsewhere stores a receipt; the user comes back to home
        follow(CapitecHomeActivity.class, Contact_UsActivity.class);
        openMore();
        // Row 6 is the last of the seven more options, the contact screen.
        click(row(popup().getContentView().findViewById(R.id.moreOptionRecyclerView), 6).findViewById(R.id.title));
        until(() -> top() instanceof Contact_UsActivity);
        saveReceipt(9101, "Book Corner");
        // Finishing the contact screen returns to home, which must reload its receipts and now
        // show the stored one.
        top().finish();
        until(() -> top() == home && view(R.id.noTransactionView).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.view_receipts).getVisibility());
        assertEquals(1, ((RecyclerView) view(R.id.rvCards)).getAdapter().getItemCount());
    }

    @Test
    public void merchantArrowsPageAndStopAtTheEnds() throws Exception {
        openHome("27829", false);
        RecyclerView merchants = view(R.id.merchant_recyclerview);
        androidx.recyclerview.widget.LinearLayoutManager strip =
                (androidx.recyclerview.widget.LinearLayoutManager) merchants.getLayoutManager();
        // runUntil with a condition that is already true runs pending work once, so the scroll is
        // laid out before positions are read.
        merchants.scrollToPosition(3);
        HostLauncher.runUntil(() -> true, 0);
        assertEquals(2, strip.findFirstCompletelyVisibleItemPosition());
        click(view(R.id.leftMove)); // one step back from the third logo stops at the first
        assertTrue(view(R.id.leftMove).isClickable());
        click(view(R.id.rightMove));
        // Stepping right from the first logo reaches the end region, so the right arrow stops
        // being clickable.
        assertFalse(view(R.id.rightMove).isClickable()); // near the end the right arrow greys out
        merchants.scrollToPosition(0);
        HostLauncher.runUntil(() -> true, 0);
        click(view(R.id.leftMove));
        // At the first logo the left arrow stops being clickable.
        assertFalse(view(R.id.leftMove).isClickable());
    }

    @Test
    public void recentReceiptOpensAndReloadsOnReturn() throws Exception {
        register("27829");
        prefs().edit().putBoolean("isNewUser", false).commit();
        saveReceipt(9201, "City Water");
        follow(CapitecHomeActivity.class);
        home = launch(CapitecHomeActivity.class);
        clickRow(view(R.id.rvCards), 0);
        Intent receipt = awaitStarted(ReceiptActivity.class);
        assertEquals(9201L, receipt.getLongExtra("receiptId", 0));

        saveReceipt(9202, "Corner Coffee");
        // Delivering a result for the receipt intent makes home reload, so the receipt saved
        // meanwhile brings the list to two rows.
        shadowOf(home).receiveResult(receipt, 4, null);
        until(() -> ((RecyclerView) view(R.id.rvCards)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void serviceCardsOpenScanVoucherAirtimeAndBills() throws Exception {
        openHome("27821", false);
        click(view(R.id.scan_to_pay_card)); // the host grants the camera when asked
        awaitStarted(ScanActivity.class);
        // Each service card stores its own vasType before opening its screen.
        assertEquals(getString(R.string.qr_payment), prefs().getString("vasType", ""));

        click(view(R.id.buy_voucher));
        awaitStarted(VoucherAmountActivity.class);
        assertEquals(getString(R.string.pay_with_card), prefs().getString("vasType", ""));

        click(view(R.id.buy_airtime_card));
        until(() -> shown() instanceof PrepaidMenuFragment && shown().getView() != null);
        assertEquals(getString(R.string.buy_airtime_data), prefs().getString("vasType", ""));
        // Both menu fragments list two entries.
        assertEquals(2, ((RecyclerView) shown().getView().findViewById(R.id.menuList)).getAdapter().getItemCount());
        // Popping the fragment returns to home so the next service card can be clicked.
        home.getSupportFragmentManager().popBackStackImmediate();

        click(view(R.id.pay_bills_card));
        until(() -> shown() instanceof PayBillsMenuFragment && shown().getView() != null);
        assertEquals(getString(R.string.pay_your_bills), prefs().getString("vasType", ""));
        View bills = shown().getView();
        assertEquals(2, ((RecyclerView) bills.findViewById(R.id.menuList)).getAdapter().getItemCount());
        // Only the CAPITEC build is checked for the bills toolbar title and the Up button
        // returning to home.
        if (capitec()) {
            assertEquals(getString(R.string.pay_bills), ((android.widget.TextView) bills.findViewById(R.id.titleToolbar)).getText().toString());
            androidx.appcompat.widget.Toolbar bar = bills.findViewById(R.id.toolbar);
            for (int i = 0; i < bar.getChildCount(); i++) {
                if (bar.getChildAt(i) instanceof android.widget.ImageButton) click(bar.getChildAt(i)); // Up
            }
            until(() -> shown() instanceof HomeFragment);
        }
    }

    @Test
    public void viewReceiptsLinkOpensTheReceiptList() throws Exception {
        register("27829");
        prefs().edit().putBoolean("isNewUser", false).commit();
        saveReceipt(9301, "Harbour Grill");
        follow(CapitecHomeActivity.class);
        home = launch(CapitecHomeActivity.class);
        click(view(R.id.view_receipts));
        until(() -> shown() instanceof ReceiptListFragment);
    }

    @Test
    public void moreListOpensEachOption() throws Exception {
        openHome("27821", false);
        // The remote config URL is set before the loop because option 4 opens it through an
        // ACTION_VIEW intent.
        remoteConfig("about_us_url", "http://127.0.0.1:8090/terms");
        String[] options = home.getResources().getStringArray(R.array.more_options);
        assertEquals(7, options.length);

        // Each row index maps to one of three kinds of outcome: an intent action string, a
        // Fragment class shown in the container, or an activity class to be started. The loop
        // branches on the kind.
        Object[][] expected = {
                {0, CardListFragment.class}, {1, VoucherAmountActivity.class}, {2, ReceiptListFragment.class},
                {3, MerchantsFragment.class}, {4, Intent.ACTION_VIEW}, {5, TermsActivity.class}, {6, Contact_UsActivity.class}};
        for (Object[] e : expected) {
            openMore();
            RecyclerView rows = popup().getContentView().findViewById(R.id.moreOptionRecyclerView);
            assertEquals(7, rows.getAdapter().getItemCount());
            click(row(rows, (Integer) e[0]).findViewById(R.id.title));
            if (e[1] instanceof String) {
                assertEquals("http://127.0.0.1:8090/terms", lastStarted((String) e[1]).getDataString());
            } else if (Fragment.class.isAssignableFrom((Class<?>) e[1])) {
                until(() -> ((Class<?>) e[1]).isInstance(shown()));
                // Popping the fragment returns to home so the next openMore finds the bottom
                // navigation.
                home.getSupportFragmentManager().popBackStackImmediate();
            } else {
                awaitStarted((Class<?>) e[1]);
            }
        }
        // Visiting the card list through the more menu stores cardType card, in contrast to
        // voucher from the tutorial.
        assertEquals("card", prefs().getString("cardType", ""));
    }

    private void openMore() {
        BottomNavigationView nav = view(R.id.bottomNavigationView);
        ViewGroup menu = (ViewGroup) nav.getChildAt(0);
        // The item views are reached by child index, so this depends on BottomNavigationView's
        // internal layout. Index 2 is the third item.
        View moreImage = ((ViewGroup) ((ViewGroup) menu.getChildAt(2)).getChildAt(0)).getChildAt(0);
        click(moreImage);
        until(() -> popup() != null && popup().isShowing());
    }

    private static PopupWindow popup() {
        // Returns the most recent popup window Robolectric recorded for the application, which is
        // the more menu after openMore.
        return shadowOf(app()).getLatestPopupWindow();
    }

    @Test
    public void merchantsPageLoadsAndRoutesMailAndPdfLinks() throws Exception {
        openHome("27829", false);
        openMore();
        click(row(popup().getContentView().findViewById(R.id.moreOptionRecyclerView), 3).findViewById(R.id.title));
        until(() -> shown() instanceof MerchantsFragment && shown().getView() != null);
        WebView web = shown().getView().findViewById(R.id.merchantWebView);
        assertEquals(getString(R.string.our_merchants_url), shadowOf(web).getLastLoadedUrl());

        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // A mailto link is handled by the client, which returns true and starts ACTION_SENDTO.
        // step lets that start happen before it is checked.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:shops@example.com"));
        step();
        assertEquals("mailto:shops@example.com", lastStarted(Intent.ACTION_SENDTO).getDataString());
        client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8090/list.pdf");
        // A pdf link is not loaded directly but through the pdf_url prefix with the link appended.
        assertEquals(getString(R.string.pdf_url) + "http://127.0.0.1:8090/list.pdf", shadowOf(web).getLastLoadedUrl());

        // Two page starts, with only the second reaching onPageFinished, must leave no loading
        // dialog showing.
        client.onPageStarted(web, "http://127.0.0.1:8090/merchants", null);
        client.onPageStarted(web, "http://127.0.0.1:8090/merchants/", null); // redirected before it finished
        client.onPageFinished(web, "http://127.0.0.1:8090/merchants/");
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    private static String getString(int id) {
        return app().getString(id);
    }
}
