/*
 * Robolectric tests drive the profile screens the way a user would: typing into forms, tapping
 * buttons, and picking context-menu entries and dialog items. They then check views, SessionCache
 * and CardDatabase config values. Most tests register a wallet and pass the password screen
 * through enterProfile, which stores the opened ProfileTabsActivity in the shared tabs field. They
 * later call reload to start a fresh ProfileTask and check what the next load shows. menuAction,
 * reload and the error checks depend on tabs, so they must run after it is set. Failure cases call
 * loseRegistration first, so the following backend calls fail and the snackbar message is checked.
 */
package app.profile;

import static app.receipts.ScreenHost.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.BillingAddressActivity;
import com.dravalor.masterpasslibrary.EnterPasswordActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.PasswordActivity;
import com.dravalor.masterpasslibrary.ProfileTabsActivity;
import com.dravalor.masterpasslibrary.ShippingAddressActivity;
import com.dravalor.masterpasslibrary.tasks.ProfileTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppHelper;
import app.home.BillingFragment;
import app.home.ContactFormFragment;
import app.home.ShippingListFragment;
import app.host.HostLauncher;
import app.payment.model.BillingAddress;
import app.payment.model.ShippingAddress;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SessionCache;
import app.testsupport.AppTest;

/** Jobs F1-F13: profile password, profile tabs, contact details, billing and shipping addresses. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppTest {

    /**
     * The profile password every test sets or enters: nine characters, so it passes the length
     * check that refuses the five-character value in the create-password test.
     */
    private static final String PASSWORD = "Secret123";
    /**
     * The profile screen opened most recently through the password screen; reload leaves it
     * pointing at the old screen and returns the new one instead.
     */
    private ProfileTabsActivity tabs;

    /** Enters the profile password and waits for the profile on the tab asked for. */
    private void enterProfile(int tab) {
        // profile_tab picks the ViewPager page the profile opens on; the tests use 0 for the
        // contact form, 1 for billing and 2 for shipping.
        EnterPasswordActivity enter = launch(EnterPasswordActivity.class,
                intent(EnterPasswordActivity.class).putExtra("profile_tab", tab));
        type(enter.getWindow().getDecorView(), R.id.password, PASSWORD);
        click(enter.findViewById(R.id.passwordButton));
        // Later helpers build context menus, dispatch menu items and read snackbars on this
        // screen.
        tabs = awaitTop(ProfileTabsActivity.class);
    }

    /**
     * Fragments are reached through their static instance fields, so this is the view of whichever
     * profile screen last created that fragment.
     */
    private View page(Fragment f) {
        return f.getView();
    }

    /** Taps a row (the list opens its context menu) and picks the menu action, as the user does. */
    private void menuAction(Fragment list, RecyclerView rows, int row, String title) {
        // The row is clicked before the menu is built, because the chosen item is dispatched
        // through tabs.onContextItemSelected with no row argument.
        click(row(rows, row));
        ContextMenuBuilder menu = new ContextMenuBuilder(tabs);
        list.onCreateContextMenu(menu, rows, null);
        MenuItem picked = null;
        // Items are matched by title text; if none matches, picked stays null, and if several
        // match, the last one wins.
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) picked = menu.getItem(i);
        // onContextItemSelected must return true, which means the activity handled the item.
        assertTrue(tabs.onContextItemSelected(picked));
        // An always-true condition with 0 is used after each simulated action in these tests, so
        // work it queued runs before the caller inspects state.
        HostLauncher.runUntil(() -> true, 0);
    }

    /** Picks an entry of the "PRE-POPULATE ADDRESS" dialog. */
    private static void prefill(int item) {
        // Relies on the pre-populate offer being the latest dialog, so call this right after the
        // address screen opens and before any other dialog appears.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // performItemClick needs the row's view; the entry's index is passed as both position and
        // id.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        HostLauncher.runUntil(() -> true, 0);
    }

    private static void confirm() {
        // Taps the positive button of the latest dialog: a removal confirmation, or the None
        // choice of the pre-populate offer.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The next profile load, as the password screen starts it; returns the profile it opens. */
    private ProfileTabsActivity reload(int tab) {
        // Repeats what the password screen starts after a correct password, so the values checked
        // afterwards come from a new load rather than from the screen already in memory.
        new ProfileTask(tabs, null, tab).execute();
        // top() != tabs keeps the old profile screen from satisfying the wait.
        until(() -> top() instanceof ProfileTabsActivity && top() != tabs);
        return (ProfileTabsActivity) top();
    }

    @Test
    public void createPasswordChecksLengthAndConfirmationThenOpensProfile() throws Exception {
        // This wallet starts without a password (the contact tests create one for it), so the
        // create-password screen is the way into the profile.
        register("27821");
        PasswordActivity screen = launch(PasswordActivity.class, intent(PasswordActivity.class));
        View form = screen.getWindow().getDecorView();
        // Five characters trigger the too-short error on the password field and no profile is
        // started.
        type(form, R.id.password, "abc12");
        type(form, R.id.confirmPassword, "abc12");
        click(form.findViewById(R.id.passwordButton));
        assertEquals(screen.getString(R.string.password_too_short), error(form, R.id.password).toString());
        type(form, R.id.password, PASSWORD);
        // The length now passes, but the confirmation differs in its last character, so the
        // mismatch error lands on the confirmation field instead.
        type(form, R.id.confirmPassword, "Secret124");
        click(form.findViewById(R.id.passwordButton));
        assertEquals(screen.getString(R.string.password_mismatch), error(form, R.id.confirmPassword).toString());
        assertNull(lastStarted(ProfileTabsActivity.class));

        type(form, R.id.confirmPassword, PASSWORD);
        click(form.findViewById(R.id.passwordButton));
        tabs = awaitTop(ProfileTabsActivity.class);
        // On success the password screen finishes, config value 6 is 1, the authed preference is
        // set, the first page is shown, and the backend accepts the same password.
        assertTrue(screen.isFinishing());
        assertEquals(1, CardDatabase.getConfigValue(6));
        assertTrue(AppHelper.getBoolean2(screen, "authed"));
        assertEquals(0, ((ViewPager) tabs.findViewById(R.id.profileViewPager)).getCurrentItem());
        assertEquals(PaymentProto.Tag.Status.SUCCESS, HomeActivity.sessionData.validatePassword(PASSWORD).getStatus());
    }

    @Test
    public void enteredPasswordOpensTheTabAskedForAndAWrongOneIsRefused() throws Exception {
        // The wallet registered as 27823 is also the starting state of the billing and shipping
        // tests.
        register("27823"); // this wallet has a password, a contact, billing "Home" and shipping "Office"
        EnterPasswordActivity enter = launch(EnterPasswordActivity.class,
                intent(EnterPasswordActivity.class).putExtra("profile_tab", 2));
        View form = enter.getWindow().getDecorView();
        // The empty-password error is asserted at once with no wait, whereas the wrong password
        // below is only refused after an asynchronous check, hence until.
        click(form.findViewById(R.id.passwordButton));
        assertEquals(enter.getString(R.string.password_required), error(form, R.id.password).toString());
        type(form, R.id.password, "Wrong999");
        click(form.findViewById(R.id.passwordButton));
        // The wait needs both a non-null error and the exact invalid-password message, since the
        // field may still be clear while the check runs.
        until(() -> error(form, R.id.password) != null
                && enter.getString(R.string.invalid_password).equals(error(form, R.id.password).toString()));
        assertNull(lastStarted(ProfileTabsActivity.class));

        type(form, R.id.password, PASSWORD);
        click(form.findViewById(R.id.passwordButton));
        tabs = awaitTop(ProfileTabsActivity.class);
        // Tab 2 opens on the shipping page, whose first row shows the wallet's one shipping alias,
        // with the add button visible.
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.profileViewPager)).getCurrentItem());
        RecyclerView rows = page(ShippingListFragment.instance).findViewById(R.id.rvShipping);
        assertEquals("Office", text(row(rows, 0), R.id.alias));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.addAddress).getVisibility());
    }

    @Test
    public void contactDetailsAreCreatedThenUpdatedAndShownAfterTheNextLoad() throws Exception {
        register("27821");
        HomeActivity.sessionData.createPassword(PASSWORD);
        enterProfile(0);
        View form = page(ContactFormFragment.instance);
        assertEquals(View.VISIBLE, form.findViewById(R.id.createButton).getVisibility());
        type(form, R.id.firstName, "Lerato");
        type(form, R.id.lastName, "Dlamini");
        // An address with no dot in its domain is refused on the email field before anything is
        // saved.
        type(form, R.id.emailAddress, "lerato@example");
        click(form.findViewById(R.id.createButton));
        assertNotNull(error(form, R.id.emailAddress));
        type(form, R.id.emailAddress, "lerato@example.com");
        click(form.findViewById(R.id.createButton));
        // The save is asynchronous; SessionCache.contact is filled with a non-zero id when it
        // returns, and contactName is the first and last names joined by one space.
        until(() -> SessionCache.contact != null);
        assertTrue(SessionCache.contact.id != 0);
        assertEquals("Lerato Dlamini", SessionCache.contactName);
        // Once a contact exists, the form shows its update button.
        assertEquals(View.VISIBLE, form.findViewById(R.id.updateButton).getVisibility());

        // Only the last name changes, so the cached name updates to the same first name plus the
        // new last name.
        type(form, R.id.lastName, "Nkosi");
        click(form.findViewById(R.id.updateButton));
        until(() -> "Lerato Nkosi".equals(SessionCache.contactName));

        // The fragment must belong to the new screen, so the fields read below come from the
        // reload and not from the edited form.
        ProfileTabsActivity next = reload(0);
        View shown = page(ContactFormFragment.instance);
        assertSame(next, ContactFormFragment.instance.getActivity());
        assertEquals("Lerato", text(shown, R.id.firstName));
        assertEquals("Nkosi", text(shown, R.id.lastName));
        assertEquals("lerato@example.com", text(shown, R.id.emailAddress));
    }

    @Test
    public void billingAddressesListCreateEditSetDefaultAndRemove() throws Exception {
        register("27823");
        enterProfile(1);
        RecyclerView rows = page(BillingFragment.instance).findViewById(R.id.rvBilling);
        // The wallet starts with one billing address, which carries the default marker.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Home", text(row(rows, 0), R.id.alias));
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.defaultImage).getVisibility());
        // Kept to compare against the fields that the first pre-populate entry fills in.
        BillingAddress home = SessionCache.billingAddresses.get(0);

        click(tabs.findViewById(R.id.addAddress));
        BillingAddressActivity add = awaitTop(BillingAddressActivity.class);
        View form = add.getWindow().getDecorView();
        prefill(0); // "Billing - Home"
        assertEquals(home.line1, text(form, R.id.line1));
        assertEquals(home.city, text(form, R.id.city));
        type(form, R.id.line2, "Suite 4");
        type(form, R.id.postalCode, "EC1A 1BB-00001"); // 14 characters, the most the form takes
        // Lowercase home still clashes with the existing Home, so the uniqueness check ignores
        // letter case.
        type(form, R.id.alias, "home");
        click(form.findViewById(R.id.createButton));
        assertNotNull(error(form, R.id.alias)); // aliases are unique
        type(form, R.id.alias, "Work");
        click(form.findViewById(R.id.createButton));
        until(add::isFinishing);
        // The screen finishes first, then the list grows to two, with the new address appended
        // after the existing one in SessionCache.
        until(() -> rows.getAdapter().getItemCount() == 2);
        BillingAddress work = SessionCache.billingAddresses.get(1);
        assertEquals("Work", work.alias);

        menuAction(BillingFragment.instance, rows, 1, "Set Default");
        // Config value 3 holds the default billing address id, and the default marker moves from
        // the first row to the second.
        assertEquals(work.id, CardDatabase.getConfigValue(3));
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.defaultImage).getVisibility());
        assertNotEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.defaultImage).getVisibility());

        // Update opens the form already filled with the chosen row, shown by its alias.
        menuAction(BillingFragment.instance, rows, 1, "Update");
        BillingAddressActivity edit = awaitTop(BillingAddressActivity.class);
        assertEquals("Work", text(edit.getWindow().getDecorView(), R.id.alias));
        type(edit.getWindow().getDecorView(), R.id.city, "Durban");
        click(edit.findViewById(R.id.updateButton));
        until(edit::isFinishing);

        // Removing the original first row leaves Work as the only row, now at position 0.
        menuAction(BillingFragment.instance, rows, 0, "Remove");
        confirm();
        until(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Work", text(row(rows, 0), R.id.alias));

        // The fresh load proves that the city edit, the 14-character postal code and the removal
        // were all stored.
        reload(1);
        assertEquals(1, SessionCache.billingAddresses.size());
        assertEquals("Work", SessionCache.billingAddresses.get(0).alias);
        assertEquals("Durban", SessionCache.billingAddresses.get(0).city);
        assertEquals("EC1A 1BB-00001", SessionCache.billingAddresses.get(0).postalCode);
    }

    @Test
    public void shippingAddressesWithRecipientListCreateEditSetDefaultAndRemove() throws Exception {
        register("27823");
        enterProfile(2);
        RecyclerView rows = page(ShippingListFragment.instance).findViewById(R.id.rvShipping);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Office", text(row(rows, 0), R.id.alias));

        click(tabs.findViewById(R.id.addAddress));
        ShippingAddressActivity add = awaitTop(ShippingAddressActivity.class);
        View form = add.getWindow().getDecorView();
        prefill(0); // "Billing - Home": the recipient is the profile contact
        assertEquals("Thandi Mokoena", text(form, R.id.recipientName));
        type(form, R.id.alias, "Gym");
        type(form, R.id.line2, "Unit 7");
        type(form, R.id.postalCode, "EC1A 1BB-00002");
        // Four digits are refused as too short before any save.
        type(form, R.id.msisdn, "0821");
        click(form.findViewById(R.id.createButton));
        assertNotNull(error(form, R.id.msisdn)); // too short
        // The dial code is read from the form so the stored phone can be checked against whatever
        // country is selected.
        String dialCode = text(form, R.id.countryCode);
        type(form, R.id.msisdn, "0821234567");
        click(form.findViewById(R.id.createButton));
        until(add::isFinishing);
        until(() -> rows.getAdapter().getItemCount() == 2);
        ShippingAddress gym = SessionCache.shippingAddresses.get(1);
        assertEquals("Gym", gym.alias);
        // The local number's leading 0 is dropped and the dial code is prefixed: 0821234567 is
        // stored as the dial code followed by 821234567.
        assertEquals(dialCode + "821234567", gym.recipientPhone);

        menuAction(ShippingListFragment.instance, rows, 1, "Set Default");
        // Config value 4 holds the default shipping address id.
        assertEquals(gym.id, CardDatabase.getConfigValue(4));
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.defaultImage).getVisibility());

        menuAction(ShippingListFragment.instance, rows, 1, "Update");
        ShippingAddressActivity edit = awaitTop(ShippingAddressActivity.class);
        View editForm = edit.getWindow().getDecorView();
        // In edit mode the recipient phone shows in its own field, holding the stored combined
        // number.
        assertEquals(View.VISIBLE, editForm.findViewById(R.id.recipientPhoneNumber).getVisibility());
        assertEquals(gym.recipientPhone, text(editForm, R.id.recipientPhoneNumber));
        type(editForm, R.id.recipientName, "Sipho Mokoena");
        click(edit.findViewById(R.id.updateButton));
        until(edit::isFinishing);

        menuAction(ShippingListFragment.instance, rows, 0, "Remove");
        confirm();
        until(() -> rows.getAdapter().getItemCount() == 1);

        // The new load confirms the recipient rename and the postal code, and that only the Gym
        // entry remains.
        reload(2);
        assertEquals(1, SessionCache.shippingAddresses.size());
        assertEquals("Gym", SessionCache.shippingAddresses.get(0).alias);
        assertEquals("Sipho Mokoena", SessionCache.shippingAddresses.get(0).recipientName);
        assertEquals("EC1A 1BB-00002", SessionCache.shippingAddresses.get(0).postalCode);
    }

    @Test
    public void contactSaveTheBackendRefusesShowsTheError() throws Exception {
        // register returns the msisdn that loseRegistration needs in order to end this wallet's
        // sessions.
        String msisdn = register("27821");
        HomeActivity.sessionData.createPassword(PASSWORD);
        enterProfile(0);
        View form = page(ContactFormFragment.instance);
        type(form, R.id.firstName, "Lerato");
        type(form, R.id.lastName, "Dlamini");
        type(form, R.id.emailAddress, "lerato@example.com");
        // the device's stored registration is gone and the backend has forgotten its session
        loseRegistration(msisdn);
        click(form.findViewById(R.id.createButton));
        // The failure appears as a snackbar on the profile screen, and no contact is cached.
        until(() -> tabs.findViewById(R.id.snackbar_text) != null);
        assertEquals("Error, Please try again", text(tabs.getWindow().getDecorView(), R.id.snackbar_text));
        assertNull(SessionCache.contact);
    }

    /** The phone lost its stored registration and its session ended: the next calls fail with a network error. */
    private static void loseRegistration(String msisdn) {
        new app.storage.SecurityDataStore().save(app(), new byte[0]);
        app.testsupport.TestBackend.endSessions(msisdn);
    }

    /** The user opens a new-address screen from this one and goes back to it. */
    private static void leaveAndReturn(android.app.Activity screen, int button) {
        // The button opens another screen; finishing whatever is on top brings the original screen
        // back, so callers can check what it kept while hidden.
        click(screen.findViewById(button));
        until(() -> top() != screen);
        top().finish();
        until(() -> top() == screen);
    }

    private static void awaitError(android.app.Activity screen) {
        // Save and removal failures show the same message; pass the screen that ran the failed
        // action, since the snackbar is looked up on it.
        until(() -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals("Error, Please try again", text(screen.getWindow().getDecorView(), R.id.snackbar_text));
    }

    @Test
    public void billingEditsSurviveLeavingTheScreenAndFailedSaveAndRemovalAreReported() throws Exception {
        String msisdn = register("27823");
        enterProfile(1);
        RecyclerView rows = page(BillingFragment.instance).findViewById(R.id.rvBilling);
        // The shared routine runs the checks; only the list, its rows, the form class and the
        // button that opens another screen differ from the shipping case.
        editSurvivesAndFailuresAreReported(msisdn, BillingFragment.instance, rows, BillingAddressActivity.class, R.id.addBillingButton);
    }

    /**
     * Line 2 typed into the first address's form survives leaving the form and coming back; then, with the
     * registration lost, a failed save keeps the form open and a failed removal keeps the row, each with the error.
     */
    private void editSurvivesAndFailuresAreReported(String msisdn, Fragment list, RecyclerView rows,
            Class<? extends android.app.Activity> form, int otherScreenButton) {
        menuAction(list, rows, 0, "Update");
        android.app.Activity edit = awaitTop(form);
        type(edit.getWindow().getDecorView(), R.id.line2, "Suite 4");
        leaveAndReturn(edit, otherScreenButton);
        assertEquals("Suite 4", text(edit.getWindow().getDecorView(), R.id.line2));

        // From here the backend calls fail: the update leaves the form open with the error, so the
        // test finishes it by hand to return to tabs.
        loseRegistration(msisdn);
        click(edit.findViewById(R.id.updateButton));
        awaitError(edit);
        assertFalse(edit.isFinishing());
        edit.finish();
        until(() -> top() == tabs);
        menuAction(list, rows, 0, "Remove");
        confirm();
        awaitError(tabs);
        // Each list starts this routine with one entry, so the count staying at 1 shows the failed
        // removal kept the row.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void shippingEntriesSurviveLeavingTheScreenAndFailedSaveAndRemovalAreReported() throws Exception {
        String msisdn = register("27823");
        enterProfile(2);
        click(tabs.findViewById(R.id.addAddress));
        ShippingAddressActivity add = awaitTop(ShippingAddressActivity.class);
        confirm(); // "None" on the pre-populate offer
        android.widget.Spinner country = add.findViewById(R.id.country);
        // Position 10 is selected so the test can check that the choice survives leaving and
        // returning.
        country.setSelection(10);
        // Dialogs are counted before leaving, to show that returning does not offer pre-populate
        // again.
        int offers = ShadowDialog.getShownDialogs().size();
        leaveAndReturn(add, R.id.addShippingButton);
        assertEquals(10, country.getSelectedItemPosition());
        assertEquals(offers + 1, ShadowDialog.getShownDialogs().size()); // the other screen's offer only
        add.finish();
        until(() -> top() == tabs);

        RecyclerView rows = page(ShippingListFragment.instance).findViewById(R.id.rvShipping);
        editSurvivesAndFailuresAreReported(msisdn, ShippingListFragment.instance, rows, ShippingAddressActivity.class, R.id.addShippingButton);
    }

    @Test
    public void shippingRemovalAnsweredAfterTheListLeftTheScreenDoesNotCrash() throws Exception {
        String msisdn = register("27823");
        enterProfile(2);
        RecyclerView rows = page(ShippingListFragment.instance).findViewById(R.id.rvShipping);
        menuAction(ShippingListFragment.instance, rows, 0, "Remove");
        app.testsupport.TestBackend.endSessions(msisdn); // the new session is not password-checked yet: code 3
        java.util.List<Runnable> removal = new java.util.ArrayList<>();
        // Capturing AsyncTask work in removal holds the removal request, so it can run after the
        // fragment is detached.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(removal::add);
        confirm();
        // the list leaves the screen (as on rotation) before the removal is answered
        tabs.getSupportFragmentManager().beginTransaction().remove(ShippingListFragment.instance).commitNow();
        // The normal executor is restored before the held task runs.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        removal.forEach(Runnable::run);
        HostLauncher.runUntil(() -> true, 0);
        // Passing means the late answer ran without throwing and did not start the password
        // screen.
        assertNull(lastStarted(EnterPasswordActivity.class));
    }
}
