/*
 * Opens the bills, prepaid and donations menus, either from home's tabs or by launching
 * MenuActivity with menuType and level extras. It clicks list rows until a row leads to a lookup
 * in QueryActivity, a sub-menu or a web link. Rows that lead to a lookup or a link store the
 * merchant's name in the merchantName preference.
 */
package app.home;

import static app.home.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.MenuActivity;
import com.dravalor.masterpasslibrary.QueryActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.host.HostLauncher;
import app.testsupport.AppTest;

/** Jobs H32-H33 and the menu screen: bills, prepaid and donations menus down to a lookup, a link or a sub-menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends AppTest {

    private HomeActivity home;

    /**
     * Selects the tab, then returns the menuList of the first fragment whose class is exactly type
     * (subclasses are skipped) and whose view exists; any other outcome throws AssertionError.
     */
    private RecyclerView tabMenu(int tab, Class<? extends Fragment> type) {
        ((TabLayout) home.findViewById(R.id.tabanim_tabs)).getTabAt(tab).select();
        HostLauncher.runUntil(() -> true, 0);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type && f.getView() != null) return f.getView().findViewById(R.id.menuList);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(MenuActivity menu) {
        return menu.findViewById(R.id.menuList);
    }

    @Test
    public void billsMenuOpensCategoryThenLooksUpTheBillAndPrepaidMenuLooksUpAirtime() throws Exception {
        register("27821");
        prefs().edit().putBoolean("isNewUser", false).commit();
        // MenuActivity is followed so the category menu is brought up and can be clicked, while
        // QueryActivity is only recorded.
        follow(HomeActivity.class, MenuActivity.class);
        home = launch(HomeActivity.class);
        RecyclerView bills = tabMenu(3, PayBillsMenuFragment.class);
        assertEquals(2, bills.getAdapter().getItemCount()); // the top level only
        // Row 1 (Utilities) is a sub-menu, so it opens MenuActivity at category level instead of a
        // lookup.
        clickRow(bills, 1); // Utilities: a sub-menu
        Intent category = awaitStarted(MenuActivity.class);
        assertEquals("ACCOUNTS", category.getStringExtra("menuType"));
        assertEquals("category", category.getStringExtra("level"));
        assertTrue(MenuListFragment.menuOpened);

        // awaitStarted only sees the intent; this waits for the followed activity itself to be on
        // top.
        until(() -> top() instanceof MenuActivity);
        MenuActivity menu = (MenuActivity) top();
        assertEquals(2, list(menu).getAdapter().getItemCount()); // City Water, Electricity
        // Row 0 (City Water) looks up BILL000001 with method MENU, passes its image URL and stores
        // its name.
        clickRow(list(menu), 0);
        Intent lookup = awaitStarted(QueryActivity.class);
        assertEquals("BILL000001", lookup.getStringExtra("code"));
        assertEquals("MENU", lookup.getStringExtra("method"));
        assertTrue(lookup.getStringExtra("vasImageUrl").endsWith("/img/water.png"));
        assertEquals("City Water", prefs().getString("merchantName", ""));

        // The up item finishes the category menu.
        shadowOf(menu).clickMenuItem(android.R.id.home);
        assertTrue(menu.isFinishing());

        RecyclerView prepaid = tabMenu(4, PrepaidMenuFragment.class);
        assertEquals(2, prepaid.getAdapter().getItemCount()); // Airtime, Electricity
        // Cleared so awaitStarted below cannot match the earlier BILL000001 lookup.
        HostLauncher.started.clear();
        clickRow(prepaid, 0);
        assertEquals("AIRTIME001", awaitStarted(QueryActivity.class).getStringExtra("code"));
        assertEquals("Airtime", prefs().getString("merchantName", ""));
    }

    @Test
    public void donationsGoDownToAWebLink() throws Exception {
        register("27821");
        follow(MenuActivity.class);
        // The same extras the home drawer's donations item sends.
        Intent main = new Intent(app(), MenuActivity.class).putExtra("menuType", "DONATIONS").putExtra("level", "main");
        MenuActivity donations = launch(MenuActivity.class, main);
        assertEquals(1, list(donations).getAdapter().getItemCount());
        // Charities is a product-level menu, so the row opens another MenuActivity instead of a
        // lookup.
        clickRow(list(donations), 0); // Charities: a product-level menu
        Intent product = awaitStarted(MenuActivity.class);
        assertEquals("product", product.getStringExtra("level"));
        assertEquals("DONATIONS", product.getStringExtra("menuType"));

        // Waits until the product menu has replaced the donations screen on top.
        until(() -> top() != donations);
        MenuActivity charities = (MenuActivity) top();
        assertEquals(1, list(charities).getAdapter().getItemCount());
        // A product-level row with a link opens ACTION_VIEW on its donate URL and stores its name.
        clickRow(list(charities), 0);
        assertTrue(lastStarted(Intent.ACTION_VIEW).getDataString().endsWith("/donate/childrens-fund"));
        assertEquals("Children's Fund", prefs().getString("merchantName", ""));
    }
}
