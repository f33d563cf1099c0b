/*
 * Drives the home activity under Robolectric through the HomeHost helpers. Each test registers a
 * user whose wallet depends on the number prefix, and uses follow() to pick which activities the
 * host brings up. It then launches home, acts on its tabs, drawer items, FAB, banner or
 * manual-code dialog, and checks the intents that awaitStarted/lastStarted find in
 * HostLauncher.started. The state home reads on creation must be set before the launch: the
 * isNewUser preference, remote config values, the gateway and the AppHelper flags.
 */
package app.home;

import static app.home.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.AccountReadyActivity;
import com.dravalor.masterpasslibrary.AddCardActivity;
import com.dravalor.masterpasslibrary.Contact_UsActivity;
import com.dravalor.masterpasslibrary.EnterPasswordActivity;
import com.dravalor.masterpasslibrary.GenericWebviewActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.MenuActivity;
import com.dravalor.masterpasslibrary.PasswordActivity;
import com.dravalor.masterpasslibrary.ProfileTabsActivity;
import com.dravalor.masterpasslibrary.QueryActivity;
import com.dravalor.masterpasslibrary.ScanActivity;
import com.dravalor.masterpasslibrary.TermsActivity;
import com.dravalor.masterpasslibrary.ValidationActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppHelper;
import app.host.HostLauncher;
import app.storage.SessionCache;
import payment.PaymentGateway;
import app.testsupport.AppTest;

/** Jobs H1-H18: the tabbed home screen, its drawer, tabs, FAB and shortcut banner. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityJobsTest extends AppTest {

    /**
     * Set by openHome or directly in a test; view(), drawerItem() and selectTab() all read it, so
     * it must be assigned before any of them is called.
     */
    private HomeActivity home;

    /**
     * Clearing isNewUser with a synchronous commit() before the launch keeps the add-card offer
     * that newUserIsOfferedToAddACard expects out of the way; follow(HomeActivity.class) makes
     * every screen home starts only recorded, not brought up.
     */
    private void openHome(String prefix) throws Exception {
        register(prefix);
        prefs().edit().putBoolean("isNewUser", false).commit();
        follow(HomeActivity.class);
        home = launch(HomeActivity.class);
    }

    /**
     * The result is inferred from the assignment target, so a mismatched view type fails with
     * ClassCastException where the caller stores it.
     */
    private <T extends View> T view(int id) {
        return home.findViewById(id);
    }

    /**
     * Runs the navigation item's action as a tap would, then lets the app run once, as click()
     * does, so an activity it starts is recorded before the caller awaits it.
     */
    private void drawerItem(int id) {
        NavigationView nav = view(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        HostLauncher.runUntil(() -> true, 0);
    }

    /**
     * getTabAt returns null past the last tab, so a position of 5 or more on the five-tab home
     * screen fails here.
     */
    private void selectTab(int position) {
        ((TabLayout) view(R.id.tabanim_tabs)).getTabAt(position).select();
        HostLauncher.runUntil(() -> true, 0);
    }

    @Test
    public void opensWithTabsAndTheBackendsMenus() throws Exception {
        // Prefix 27821 gives a backend with accounts and prepaid menus, hence five tabs instead of
        // fewer.
        openHome("27821");
        assertSame(home, HomeActivity.current);
        TabLayout tabs = view(R.id.tabanim_tabs);
        String[] titles = {"home", "receipts", "cards", "pay_bills", "prepaid"};
        assertEquals(5, tabs.getTabCount()); // the backend has accounts and prepaid menus
        for (int i = 0; i < titles.length; i++) {
            // Resolves each string resource by name so titles compare against the displayed text
            // in the order home, receipts, cards, pay_bills, prepaid.
            int id = home.getResources().getIdentifier(titles[i], "string", home.getPackageName());
            assertEquals(home.getString(id), tabs.getTabAt(i).getText().toString());
        }
        NavigationView nav = view(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.donations_menu).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.system_state).isVisible()); // live gateway
        // Hidden because register() pushed show_menu_url as false.
        assertFalse(nav.getMenu().findItem(R.id.remote_menu).isVisible());
    }

    @Test
    public void newUserIsOfferedToAddACard() throws Exception {
        // Without openHome, isNewUser is left as register() set it.
        register("27829"); // no cards
        // AccountReadyActivity is followed as well so one build's welcome screen is actually
        // brought up and can be clicked.
        follow(HomeActivity.class, AccountReadyActivity.class);
        home = launch(HomeActivity.class);
        // Which build is under test comes from the wallet_id string: one opens the welcome screen,
        // the other shows an AlertDialog whose positive button accepts.
        if (capitec()) {
            AccountReadyActivity ready = (AccountReadyActivity) top();
            assertEquals(home.getString(R.string.home), ready.getIntent().getStringExtra("from"));
            click(ready.findViewById(R.id.btnAddCard));
        } else {
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt instanceof AlertDialog && prompt.isShowing());
            click(((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE));
        }
        // Both paths must end in AddCardActivity with "from" set to the home string; intx defaults
        // to true here, so a missing extra fails.
        Intent add = awaitStarted(AddCardActivity.class);
        assertEquals(home.getString(R.string.home), add.getStringExtra("from"));
        assertFalse(add.getBooleanExtra("intx", true));
        assertTrue(!prefs().contains("isNewUser") || prefs().getBoolean("isNewUser", false)); // nothing cleared the flag yet
    }

    @Test
    public void drawerOpensAndBackClosesItFirst() throws Exception {
        openHome("27829");
        Toolbar toolbar = view(R.id.toolbar);
        // Clicks each ImageButton child of the toolbar except toolbar_add_card, which reaches the
        // drawer toggle without needing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton
                    && toolbar.getChildAt(i).getId() != R.id.toolbar_add_card) click(toolbar.getChildAt(i));
        }
        DrawerLayout drawer = view(R.id.drawer);
        // The drawer opens over several frames, so isDrawerOpen would still be false without
        // sliding.
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back must close the open drawer and leave the activity running.
        home.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(home.isFinishing());
    }

    /** Draws frames while the drawer slides, as the screen would. */
    private static void slide(DrawerLayout drawer) {
        // 40 frames of 25 ms advance one second of main-looper time, and computeScroll lets the
        // drawer take its next settle step each frame.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        openHome("27821");
        // Moving to tab 2 first makes the check that the home item returns the pager to item 0
        // meaningful.
        selectTab(2);
        drawerItem(R.id.nav_menu_home);
        assertEquals(0, ((ViewPager) view(R.id.tabanim_viewpager)).getCurrentItem());

        drawerItem(R.id.nav_menu_profile_management); // no profile password yet
        awaitStarted(PasswordActivity.class);

        // Set before the tap; the merchant finder item opens an ACTION_VIEW intent carrying this
        // URL.
        remoteConfig("about_us_url", "http://127.0.0.1:8090/merchants");
        drawerItem(R.id.nav_menu_merchant_finder);
        assertEquals("http://127.0.0.1:8090/merchants", lastStarted(Intent.ACTION_VIEW).getDataString());

        drawerItem(R.id.nav_menu_terms);
        awaitStarted(TermsActivity.class);
        drawerItem(R.id.nav_menu_contact_us);
        awaitStarted(Contact_UsActivity.class);

        // These are the same extras donationsGoDownToAWebLink launches the donations menu with.
        drawerItem(R.id.donations_menu);
        Intent donations = awaitStarted(MenuActivity.class);
        assertEquals("DONATIONS", donations.getStringExtra("menuType"));
        assertEquals("main", donations.getStringExtra("level"));
    }

    @Test
    public void profileAsksForThePasswordUnlessSignedInAndWaitsForTheSync() throws Exception {
        openHome("27823"); // a profile password exists
        follow(HomeActivity.class);
        // While AppHelper.idle is false, the profile item starts nothing; the three taps then give
        // nothing, EnterPasswordActivity (idle, not authed), and ProfileTabsActivity once "authed"
        // is saved true.
        AppHelper.idle = false;
        drawerItem(R.id.nav_menu_profile_management);
        assertTrue(HostLauncher.started.isEmpty()); // busy syncing
        AppHelper.idle = true;
        drawerItem(R.id.nav_menu_profile_management);
        awaitStarted(EnterPasswordActivity.class);
        AppHelper.saveBoolean(home, "authed", true);
        drawerItem(R.id.nav_menu_profile_management);
        awaitStarted(ProfileTabsActivity.class);
    }

    @Test
    public void remoteConfigShowsMenuItemAndShortcutBanner() throws Exception {
        register("27821");
        prefs().edit().putBoolean("isNewUser", false).commit();
        // Same base URL, with the second argument 1; the assertions below expect the test_
        // shortcut keys and a TEST system_state item to take effect.
        AppHelper.gateway = new PaymentGateway(AppHelper.gateway.getBaseUrl(), 1); // test gateway
        // Pushed before the launch so home reads them on creation; menu_text "offers" is shown as
        // "OFFERS", and {client_token} is replaced by the session key, e.g.
        // ".../vouchers?token={client_token}" becomes ".../vouchers?token=" plus the key.
        remoteConfig("show_menu_url", true, "menu_text", "offers", "menu_icon", "star", "menu_show_webview", true,
                "test_menu_url", "http://127.0.0.1:8090/vouchers?token={client_token}",
                "test_shortcut_value_v1", "COFFEE0001", "test_shortcut_category_v1", "LOOKUP",
                "test_shortcut_type_v1", "ACCOUNTS", "test_shortcut_text_v1", "Coffee deal");
        follow(HomeActivity.class);
        home = launch(HomeActivity.class);

        NavigationView nav = view(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.remote_menu).isVisible());
        assertEquals("OFFERS", nav.getMenu().findItem(R.id.remote_menu).getTitle().toString());
        drawerItem(R.id.remote_menu);
        assertEquals("http://127.0.0.1:8090/vouchers?token=" + HomeActivity.sessionData.getSessionKey(),
                awaitStarted(GenericWebviewActivity.class).getStringExtra("URL"));

        assertTrue(nav.getMenu().findItem(R.id.system_state).getTitle().toString().startsWith("TEST - Version: "));
        drawerItem(R.id.system_state);
        Intent state = awaitStarted(QueryActivity.class);
        // The system-state item opens a lookup with QueryActivity.switchCode and no method extra.
        assertEquals(QueryActivity.switchCode, state.getStringExtra("code"));
        assertNull(state.getStringExtra("method"));

        // A LOOKUP shortcut shows test_shortcut_text_v1 on the banner and opens QueryActivity with
        // the shortcut value as code and method MANUAL, the same extras a typed code gets.
        Button banner = view(R.id.btnJustForYou);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Coffee deal", banner.getText().toString());
        click(banner);
        Intent lookup = awaitStarted(QueryActivity.class);
        assertEquals("COFFEE0001", lookup.getStringExtra("code"));
        assertEquals("MANUAL", lookup.getStringExtra("method"));

        // Home is launched again so it reads the new values; a MENU category makes the banner open
        // MenuActivity at category level with the value M10 as menuId.
        remoteConfig("test_shortcut_category_v1", "MENU", "test_shortcut_value_v1", "M10");
        home = launch(HomeActivity.class);
        click(view(R.id.btnJustForYou));
        Intent menu = awaitStarted(MenuActivity.class);
        assertEquals("M10", menu.getStringExtra("menuId"));
        assertEquals("ACCOUNTS", menu.getStringExtra("menuType"));
        assertEquals("category", menu.getStringExtra("level"));
        assertTrue(MenuListFragment.menuOpened);
    }

    @Test
    public void eachTabSetsItsFabAction() throws Exception {
        openHome("27821");
        FloatingActionButton fab = view(R.id.fab);
        click(fab); // tab 0: scan; the host grants the camera when asked
        awaitStarted(ScanActivity.class);

        // On the cards tab the FAB and the toolbar add-card button both open AddCardActivity with
        // "from" set to adding_new_card, unlike the new-user path's home string.
        selectTab(2);
        assertEquals(View.VISIBLE, fab.getVisibility());
        for (View add : new View[] {fab, view(R.id.toolbar_add_card)}) { // the tab's FAB, then the toolbar's button
            // lastStarted returns the last match, so without clearing, the first click's intent
            // would satisfy the second awaitStarted at once.
            HostLauncher.started.clear();
            click(add);
            Intent card = awaitStarted(AddCardActivity.class);
            assertEquals(home.getString(R.string.adding_new_card), card.getStringExtra("from"));
            assertFalse(card.getBooleanExtra("intx", true));
        }

        selectTab(3);
        // The FAB is polled rather than checked once, since its visibility need not change within
        // the same step as the tab selection.
        until(() -> fab.getVisibility() != View.VISIBLE);

        selectTab(1);
        until(() -> fab.getVisibility() == View.VISIBLE);
        click(fab);
        // On the receipts tab the FAB opens search; only in one build does that set the toolbar to
        // GONE.
        if (!capitec()) assertEquals(View.GONE, view(R.id.toolbar).getVisibility()); // search hides the bars
    }

    @Test
    public void manualCodeIsCheckedThenLookedUp() throws Exception {
        openHome("27829");
        click(view(R.id.manual_link));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.manualCode);
        // "COFFEE" (6 characters) is rejected with a field error and the dialog stays open;
        // "COFFEE0001" (10 characters) passes and is looked up with method MANUAL.
        code.setText("COFFEE");
        click(dialog.findViewById(R.id.submit_btn));
        assertNotNull(code.getError()); // too short
        assertTrue(dialog.isShowing());
        code.setText("COFFEE0001");
        click(dialog.findViewById(R.id.submit_btn));
        Intent lookup = awaitStarted(QueryActivity.class);
        assertEquals("COFFEE0001", lookup.getStringExtra("code"));
        assertEquals("MANUAL", lookup.getStringExtra("method"));
    }

    @Test
    public void pendingCardsAskForValidationOnReturn() throws Exception {
        openHome("27822"); // cards waiting for their validation
        // Prefix 27822 leaves pending cards in SessionCache after the sync.
        assertFalse(SessionCache.pendingCards.isEmpty());
        // Nothing is clicked: the validation screen is started without any further action once
        // home is up.
        Intent validation = awaitStarted(ValidationActivity.class);
        // The extras carry the first pending card's getAmount() and getLabel() values.
        assertEquals(SessionCache.pendingCards.get(0).getAmount(), validation.getLongExtra("cardId", 0));
        assertEquals(SessionCache.pendingCards.get(0).getLabel(), validation.getStringExtra("validationMethod"));
    }
}
