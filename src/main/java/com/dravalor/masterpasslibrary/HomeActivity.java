/*
 * Runs the app's main screen: a tabbed pager (home, receipts, cards, plus pay-bills and prepaid
 * tabs when the session's menus have entries), a navigation drawer and a floating button whose
 * icon and action follow the selected tab. onCreate builds the views and tabs first, then calls
 * handlePayload, which acts on a stored notification payload and starts the install-referrer
 * connection. The connection's callback reads the referrer, stores its code and return URL, and
 * hands them to openInstallReferrerQuery. The static fields current, contentLayout and sessionData
 * let other classes reach this screen's dialog context, its snackbar host and the payment session.
 * ShortcutSettings is filled from remote config by applyRemoteConfig and read later by homeOffers.
 */
package com.dravalor.masterpasslibrary;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.dravalor.capitec.masterpass.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import app.core.AppHelper;
import app.core.TabsPagerAdapter;
import app.home.PrepaidMenuFragment;
import app.home.PayBillsMenuFragment;
import app.home.CardListFragment;
import app.home.HomeTabFragment;
import app.home.MenuListFragment;
import app.home.ReceiptListFragment;
import app.payment.api.PaymentClient;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SessionCache;

/**
 * Main screen holding the home, receipts and cards tabs, plus optional pay-bills and prepaid tabs.
 * Also receives the install-referrer callbacks through onInstallReferrerSetupFinished and
 * onInstallReferrerServiceDisconnected.
 */
public class HomeActivity extends AppCompatActivity implements InstallReferrerStateListener {

    /**
     * Static so other screens can reach the session. onCreate restores it through
     * AppHelper.initApp only when it is still null.
     */
    public static PaymentClient sessionData;
    /**
     * Set in onCreate before anything else uses it. showAddCardPrompt builds its dialog on this
     * reference, and it keeps pointing at the most recently created instance.
     */
    public static HomeActivity current;

    /**
     * Snackbar host for the static showMessage, showError and showInfo. It is assigned in onCreate
     * after setContentView, so those helpers need a created HomeActivity before they can show
     * anything.
     */
    private static CoordinatorLayout contentLayout;

    private TabLayout tabLayout;
    private TabsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;

    private ReceiptListFragment receiptsFragment;
    private HomeTabFragment homeFragment;

    private FloatingActionButton floatingActionButton;

    private TextView titleText;
    private ImageButton addCardButton;

    /**
     * Built and connected only in handlePayload, and only while the "installReferrerRead" flag is
     * false. processInstallReferrer reads from it, so that method must run only after the
     * connection reports OK.
     */
    private InstallReferrerClient referrerClient;

    /**
     * Taken from the launching intent's "from" extra, or the home string when there is none. In
     * the CAPITEC wallet it decides which tab onCreate selects first.
     */
    private String fromScreen;
    private ImageView toolbarImage;

    /**
     * Static holders for the home-banner shortcut. applyRemoteConfig writes them and homeOffers
     * reads them. Until applyRemoteConfig runs with a non-null remote config they keep their empty
     * initial values, and homeOffers then matches neither category and does nothing.
     */
    private static class ShortcutSettings {
        static String shortcutValue = "";
        static String shortcutCategory = "";
        static String shortcutType = "";
        static String shortcutText = "";
    }

    /**
     * Picks the menu URL for the current gateway. Environment 0 reads "live_menu_url" and any
     * other environment reads "test_menu_url". If that value is empty it falls back to the
     * unprefixed "menu_url". It returns null only when both values are empty.
     */
    private String buildRemoteMenuUrl(String clientToken) {
        String gatewayPrefix;
        if (AppHelper.gateway.getEnvironment() == 0) { //live
            gatewayPrefix = "live_";
        } else { //test
            gatewayPrefix = "test_";
        }
        String baseUrl = AppHelper.remoteConfig.getString(gatewayPrefix + "menu_url");
        if ("".equals(baseUrl))
            baseUrl = AppHelper.remoteConfig.getString("menu_url");

        if (!"".equals(baseUrl)) {
            // Every occurrence of the client_token_replace string resource is replaced by the
            // session key. For example, a configured URL containing that placeholder once comes
            // back with the key in its place and the rest of the URL unchanged.
            baseUrl = baseUrl.replace(getString(R.string.client_token_replace), clientToken);
            return baseUrl;
        }
        return null;
    }

    /**
     * Runs from onInstallReferrerSetupFinished once the connection is OK. The referrer is parsed
     * into key/value pairs, and the "code" and "returnUrl" values are saved encrypted so
     * openInstallReferrerQuery can pick them up. A parse failure is caught and logged, so nothing
     * is stored in that case.
     */
    private void processInstallReferrer() throws RemoteException {
        String installReferrer = referrerClient.getInstallReferrer().getInstallReferrer();
        Log.i("MP-APP", "TEST");
        Log.i("MP-APP", "===============================================================================");
        Log.i("MP-APP", String.valueOf(installReferrer));

        if (installReferrer != null) {
            try {
                // A referrer that arrives URL-encoded as a whole is decoded once to reach its
                // separators. Its values are decoded after splitting, so encoded '&' or '=' inside
                // them stay part of the value.
                String decodedURL = installReferrer.contains("=") ? installReferrer : URLDecoder.decode(installReferrer, "UTF-8");
                Log.i("MP-APP", decodedURL);
                Map<String, String> mapIntent = parseQueryParams(decodedURL);
                Log.i("MP-APP", mapIntent.toString());

                // Each key is saved only when present. A referrer carrying just "code" leaves any
                // earlier "installReferrerUrl" value untouched.
                if(mapIntent.get("code") != null) {
                  Log.i("MP-APP", "InstallReceiver: code is: " + mapIntent.get("code"));
                  AppHelper.saveEncryptedString(this, "installReferrerCode", mapIntent.get("code"));
                }
                if(mapIntent.get("returnUrl") != null) {
                  Log.i("MP-APP", "InstallReceiver: returnl Url is: " + mapIntent.get("returnUrl"));
                  AppHelper.saveEncryptedString(this, "installReferrerUrl", mapIntent.get("returnUrl"));
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        // Set after the try block, so a referrer that failed to parse is still marked as read.
        // handlePayload then never opens the connection again.
        AppHelper.saveBoolean(this, "installReferrerRead", true);

        // Consumes the code stored just above right away, instead of waiting for the next
        // handlePayload call.
        openInstallReferrerQuery();
    }

    /**
     * Both this check and closeDrawer use the left edge, while the toolbar opens the drawer with
     * GravityCompat.START. The null check covers calls that arrive before onCreate has found the
     * layout.
     */
    private boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Splits "a=1&b=2" into {a=1, b=2} and URL-decodes each key and value. A later duplicate key
     * overwrites an earlier one. A pair with no '=' or an empty value makes pair.nextToken() throw
     * NoSuchElementException. A '=' inside a value cuts the value at that point.
     */
    private static Map<String, String> parseQueryParams(String query) throws UnsupportedEncodingException {
        Map<String, String> queryParams = new HashMap<>();

        StringTokenizer pairs = new StringTokenizer(query, "&");
        while(pairs.hasMoreTokens()) {
            StringTokenizer pair = new StringTokenizer(pairs.nextToken(), "=");
            queryParams.put(URLDecoder.decode(pair.nextToken(), "UTF-8"), URLDecoder.decode(pair.nextToken(), "UTF-8"));
        }

        return queryParams;
    }

    /**
     * Launches QueryActivity with the "InstallReferrer" method when an encrypted referrer code is
     * stored. It is called from handlePayload on every onCreate and from processInstallReferrer.
     */
    private void openInstallReferrerQuery() {
        String code = AppHelper.getSecureValue(this, "installReferrerCode");

        if(!code.isEmpty()) {
            // The code is removed before the activity starts, so later calls find it empty and do
            // not launch the query twice.
            AppHelper.removeStoredValue(this, "installReferrerCode", true);

            Intent queryintent = new Intent(this, QueryActivity.class);
            queryintent.putExtra("code", code);
            queryintent.putExtra("method", "InstallReferrer");

            String returnUrl = AppHelper.getSecureValue(this, "installReferrerUrl");
            Log.i("MP-APP", "returnlUrl is: " + returnUrl);
            // The return URL is attached as "callbackUrl" and cleared only when a code was also
            // present. A stored URL with no code stays in storage.
            if(!returnUrl.isEmpty()) {
               queryintent.putExtra("callbackUrl", returnUrl);
               AppHelper.removeStoredValue(this, "installReferrerUrl", true);
            }

            startActivity(queryintent);
        }
    }

    /**
     * Dispatches one stored notification payload by its action type, matched case-insensitively.
     * MESSAGE shows the data in a dialog. QR and URL ask before opening QueryActivity or a
     * browser. RECEIPT opens that receipt. Any other type shows "type: data" in a snackbar. After
     * the payload it handles pending install-referrer work.
     */
    private void handlePayload() {
        String type = AppHelper.getSecureValue(this, "payloadAction");

        String idStr = AppHelper.getSecureValue(this, "idNotification");
        int idNot = 1;
        // With no stored id, notification 1 is cancelled. A stored id must be a decimal integer
        // string, because anything else makes Integer.parseInt throw NumberFormatException.
        if (!idStr.isEmpty()) {
            idNot = Integer.parseInt(idStr);
        }

        final String data = AppHelper.getSecureValue(this, "payloadData");
        final String message = AppHelper.getSecureValue(this, "notificationMessage");

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The notification is cancelled before the payload check, so it is cleared even when no
        // action or data is stored.
        notificationManager.cancel(idNot);

        // A payload needs both an action and data. If either is missing or empty, nothing is shown
        // and neither value is removed.
        if (type != null && data != null && !type.isEmpty() && !data.isEmpty()) {
            Runnable showPrompt = null;
            if (type.equalsIgnoreCase("MESSAGE")) {
                showPrompt = new Runnable() {
                    public void run() {
                        // The check skips the dialog when the activity is already finishing, since
                        // a dialog needs a live window to attach to.
                        if (!HomeActivity.this.isFinishing()) {
                            new AlertDialog.Builder(HomeActivity.this, R.style.AppCompatAlertDialogStyle).setMessage(data).setTitle(HomeActivity.this.getString(R.string.app_name)).setPositiveButton(HomeActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).show();
                        }
                    }
                };
                runOnUiThread(showPrompt);
            } else if (type.equalsIgnoreCase("QR")) {
                showPrompt = new java.lang.Runnable() {
                    public void run() {
                        if (!HomeActivity.this.isFinishing()) {
                            AlertDialog.Builder dialogMessage = new AlertDialog.Builder(HomeActivity.this, R.style.AppCompatAlertDialogStyle);
                            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // BUTTON_POSITIVE is "Proceed". Cancel
                                    // uses the same listener and does nothing.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        Intent queryIntent = new Intent(HomeActivity.this, QueryActivity.class);
                                        queryIntent.putExtra("code", data);
                                        queryIntent.putExtra("method", "PUSH");
                                        HomeActivity.this.startActivity(queryIntent);
                                    }
                                }
                            };
                            dialogMessage.setTitle(HomeActivity.this.getString(R.string.app_name)).setMessage(message).setPositiveButton("Proceed", clickListener).setNegativeButton(HomeActivity.this.getString(R.string.cancel), clickListener).setCancelable(false).show();
                        }
                    }
                };
                runOnUiThread(showPrompt);
            } else if (!type.equalsIgnoreCase("URL")) {
                if (type.equalsIgnoreCase("RECEIPT")) {
                    Intent receiptIntent = new Intent(this, ReceiptActivity.class);
                    // The data must be a decimal long receipt id. Otherwise Long.parseLong throws
                    // before the activity starts.
                    receiptIntent.putExtra("receiptId", Long.parseLong(data));
                    startActivity(receiptIntent);
                } else {
                    showMessage(type + ": " + data, 0);
                }
            } else {
                showPrompt = new java.lang.Runnable() {
                    public void run() {
                        if (!HomeActivity.this.isFinishing()) {
                            AlertDialog.Builder dialogMessage = new AlertDialog.Builder(HomeActivity.this, R.style.AppCompatAlertDialogStyle);
                            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // The data is percent-decoded before parsing, so a URL
                                        // stored in encoded form opens as a normal link.
                                        Intent linkIntent = new Intent("android.intent.action.VIEW", Uri.parse(Uri.decode(data)));
                                        HomeActivity.this.startActivity(linkIntent);
                                    }
                                }
                            };
                            dialogMessage.setTitle(HomeActivity.this.getString(R.string.app_name)).setMessage(message).setPositiveButton("Proceed", clickListener).setNegativeButton(HomeActivity.this.getString(R.string.cancel), clickListener).setCancelable(false).show();
                        }
                    }
                };
                runOnUiThread(showPrompt);
            }

            // Only the action and data are cleared. "notificationMessage" and "idNotification"
            // stay stored, and the next payload overwrites them.
            AppHelper.removeStoredValue(this, "payloadAction", true);
            AppHelper.removeStoredValue(this, "payloadData", true);
        }

        // Runs whether or not a payload was handled, so a code saved by an earlier referrer read
        // is still launched.
        openInstallReferrerQuery();

        // Starts the install-referrer connection. Its result arrives in onInstallReferrerSetupFinished.
        // The referrer stays the same for the whole install, so it is read once.
        if (!AppHelper.getBoolean2(this, "installReferrerRead")) {
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(this);
        }
    }

    /**
     * Does nothing when remote config is null. It toggles and labels the drawer's remote menu item
     * and loads the shortcut settings under the live_ or test_ prefix, chosen the same way as in
     * buildRemoteMenuUrl.
     */
    private void applyRemoteConfig() {
        if (AppHelper.remoteConfig != null) {
            if (AppHelper.remoteConfig.getBoolean("show_menu_url")) {
                navigationView.getMenu().findItem(R.id.remote_menu).setVisible(true);
                // The title is upper-cased, so a menu_text of "Offers" shows as "OFFERS". The star
                // icon is set only when menu_icon is exactly "star". Otherwise the item keeps the
                // icon it already has.
                navigationView.getMenu().findItem(R.id.remote_menu).setTitle(AppHelper.remoteConfig.getString("menu_text").toUpperCase());
                if (AppHelper.remoteConfig.getString("menu_icon").equals("star")) {
                    navigationView.getMenu().findItem(R.id.remote_menu).setIcon(R.drawable.star);
                }
            } else {
                navigationView.getMenu().findItem(R.id.remote_menu).setVisible(false);
            }

            String gatewayPrefix;
            if (AppHelper.gateway.getEnvironment() == 0) { //live
                gatewayPrefix = "live_";
            } else { //test
                gatewayPrefix = "test_";
            }

            //Shortcuts Settings
            ShortcutSettings.shortcutValue = AppHelper.remoteConfig.getString(gatewayPrefix + "shortcut_value_v1");
            ShortcutSettings.shortcutCategory = AppHelper.remoteConfig.getString(gatewayPrefix + "shortcut_category_v1");
            ShortcutSettings.shortcutType = AppHelper.remoteConfig.getString(gatewayPrefix + "shortcut_type_v1");
            ShortcutSettings.shortcutText = AppHelper.remoteConfig.getString(gatewayPrefix + "shortcut_text_v1");

            // The banner is shown only when both the value and the type are non-empty. The text
            // may be empty, and it is passed through unchanged.
            if (!ShortcutSettings.shortcutValue.equals("") && !ShortcutSettings.shortcutType.equals(""))
                homeFragment.showBanner(true, ShortcutSettings.shortcutText);
        }
    }

    /**
     * Moves the pager directly. Any position above 0 also calls AppHelper.leaveHomeTab, the same
     * rule that onTabSelected applies.
     */
    private void showTab(int pos) {
        viewPager.setCurrentItem(pos);
        if(pos > 0)
            AppHelper.leaveHomeTab(HomeActivity.this);
    }

    private void showAddCardPrompt() {
        // Uses the static current reference as the dialog context. "Yes" opens AddCardActivity
        // with from set to home and intx false, and "Skip" only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(current, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.want_to_add_card)).setTitle(getString(R.string.success_register)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(HomeActivity.this, AddCardActivity.class);
                intent.putExtra("intx", false);
                intent.putExtra("from", getString(R.string.home));
                startActivity(intent);
                dialog.dismiss();
            }
        }).setNegativeButton("Skip", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * The length value is passed straight to AppHelper, so callers use Snackbar length constants
     * such as Snackbar.LENGTH_SHORT. handlePayload passes 0.
     */
    public static void showMessage(String msg, int length) {
        AppHelper.showSnackbar(contentLayout, msg, length);
    }

    public static void showError(String msg, int length) {
        AppHelper.showErrorSnackbar(contentLayout, msg, length);
    }

    public static void showInfo(String msg, int length) {
        AppHelper.showInfoSnackbar(contentLayout, msg, length);
    }

    /**
     * The change is posted to the UI thread, so callers on any thread can toggle a drawer item.
     * The item must exist in the menu, because findItem returns null for an unknown id.
     */
    private void setMenuItemVisible(final boolean visible, final int menuItemId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigationView.getMenu().findItem(menuItemId).setVisible(visible);
            }
        });
    }

    /**
     * Guards against adding the pay-bills tab twice to the same adapter.
     */
    private boolean payBillsShown = false;

    /**
     * Added after the three fixed tabs, so this tab sits at position 3.
     */
    private void addPayBillsTab()
    {
        if(!payBillsShown) {
            Bundle arguments = new Bundle();
            arguments.putStringArray("menutype", new String[]{"ACCOUNTS"});

            Fragment fragmentAccounts = new PayBillsMenuFragment();
            fragmentAccounts.setArguments(arguments);
            pagerAdapter.addFragment(fragmentAccounts, getString(R.string.pay_bills));

            payBillsShown = true;
        }
    }

    private boolean prepaidShown = false;

    /**
     * Added after pay-bills when both exist. This tab is then at position 4, and at position 3
     * when pay-bills is absent.
     */
    private void addPrepaidTab()
    {
        if(!prepaidShown) {
            Bundle arguments = new Bundle();
            arguments.putStringArray("menutype", new String[]{"PREPAID"});

            Fragment fragmentPrepaid = new PrepaidMenuFragment();
            fragmentPrepaid.setArguments(arguments);

            pagerAdapter.addFragment(fragmentPrepaid, getString(R.string.prepaid));

            prepaidShown = true;
        }
    }

    private void closeDrawer()
    {
        if(drawerLayout != null)
            drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode != 5) {
            receiptsFragment.refresh(receiptsFragment.getContext());
        }
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "from" extra selects the starting tab in the CAPITEC wallet further down.
        if(getIntent().getStringExtra("from") != null)
            fromScreen = getIntent().getStringExtra("from");
        else
            fromScreen = getString(R.string.home);

        setContentView(R.layout.activity_main);
        // Set right after the layout is inflated, so that AppHelper.initApp and the dialogs shown
        // below already see this instance.
        current = this;

        ProductDialogActivity.isShowing = false;
        // A session that is still set is reused, so recreating this screen does not start the app
        // setup again.
        if (sessionData == null) {
            AppHelper.initApp(this);
        }

        contentLayout = findViewById(R.id.main_content2);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden. The toolbar's own titleToolbar and imgToolbar views show
        // the title instead, and they are switched per tab in onTabSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleText = toolbar.findViewById(R.id.titleToolbar);
        addCardButton = toolbar.findViewById(R.id.toolbar_add_card);
        toolbarImage = toolbar.findViewById(R.id.imgToolbar);

        navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer);

        boolean lightMenu = "light".equalsIgnoreCase(getString(R.string.nav_menu_color));
        boolean capitec = "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id));

        // The white icon is used for a light drawer theme or for the CAPITEC wallet. Every other
        // case gets the black icon.
        toolbar.setNavigationIcon(lightMenu || capitec ? R.drawable.ic_menu_white_24dp : R.drawable.ic_menu_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddCardFromToolbar();
            }
        });

        // isNewUser defaults to true when the preference is missing. CAPITEC users go to
        // AccountReadyActivity. Other new users see the add-card prompt only when no card is
        // stored.
        if(isNewUser(this)) {
            if("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                Intent addCardIntent = new Intent(this, AccountReadyActivity.class);
                addCardIntent.putExtra("from", getString(R.string.home));
                startActivity(addCardIntent);
            } else if(CardDatabase.getCards().size() == 0) {
                showAddCardPrompt();
            }
        }

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Every branch closes the drawer when it is done, except the donations branch.
                boolean closeDrawer = true;

                int itemId = menuItem.getItemId();

                if (itemId == R.id.nav_menu_home) {
                    showTab(0);
                    menuItem.setChecked(true);
                } else if (menuItem.getItemId() == R.id.nav_menu_profile_management) {
                    // Allow navigation only if not already in progress
                    if (!AppHelper.idle) {
                        showMessage("Busy processing, please wait", 0);
                        drawerLayout.closeDrawers();
                        return false;
                    }

                    //Check if User create password or not
                    Intent toProfile;
                    // A config value of 0 sends the user to PasswordActivity. Otherwise the stored
                    // "authed" flag chooses between the profile tabs and the password entry
                    // screen.
                    if (CardDatabase.getConfigValue(6) == 0)
                        toProfile = new Intent(HomeActivity.this, PasswordActivity.class);
                    else {
                        if (AppHelper.getBoolean2(HomeActivity.this, "authed"))
                            toProfile = new Intent(HomeActivity.this, ProfileTabsActivity.class);
                        else
                            toProfile = new Intent(HomeActivity.this, EnterPasswordActivity.class);
                    }
                    startActivity(toProfile);
                } else if (menuItem.getItemId() == R.id.nav_menu_merchant_finder) {
                    // Any failure while parsing or starting the browser intent, such as no app
                    // handling VIEW, is reported with the browser_not_found error snackbar.
                    try {
                        Intent merchantFinderIntent = new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.remoteConfig.getString("about_us_url")));
                        startActivity(merchantFinderIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showError(getString(R.string.browser_not_found), Snackbar.LENGTH_SHORT);
                    }
                } else if (menuItem.getItemId() == R.id.nav_menu_terms) {
                    Intent termsAndConditions = new Intent(HomeActivity.this, TermsActivity.class);
                    startActivity(termsAndConditions);
                } else if (menuItem.getItemId() == R.id.system_state) {
                    Intent systemState = new Intent(HomeActivity.this, QueryActivity.class);
                    systemState.putExtra("code", QueryActivity.switchCode);
                    startActivity(systemState);
                } else if (menuItem.getItemId() == R.id.nav_menu_contact_us) {
                    Intent contactApp = new Intent(HomeActivity.this, Contact_UsActivity.class);
                    startActivity(contactApp);
                } else if (menuItem.getItemId() == R.id.remote_menu) {
                    // The session key is inserted into the URL by buildRemoteMenuUrl. The
                    // "menu_show_webview" flag then decides whether the URL opens in
                    // GenericWebviewActivity or in an outside app.
                    String clientToken = HomeActivity.sessionData.getSessionKey();
                    Intent remoteMenuActivity;
                    if (AppHelper.remoteConfig.getBoolean("menu_show_webview")) {
                        remoteMenuActivity = new Intent(HomeActivity.this, GenericWebviewActivity.class);
                        remoteMenuActivity.putExtra("URL", buildRemoteMenuUrl(clientToken));
                        startActivity(remoteMenuActivity);
                    } else {
                        remoteMenuActivity = new Intent("android.intent.action.VIEW", Uri.parse(buildRemoteMenuUrl(clientToken)));
                        startActivity(remoteMenuActivity);
                    }
                } else if (menuItem.getItemId() == R.id.donations_menu) {
                    // The drawer stays open behind the donations MenuActivity.
                    closeDrawer = false;
                    Intent donationsMenuActivity = new Intent(HomeActivity.this, MenuActivity.class);
                    donationsMenuActivity.putExtra("menuType", "DONATIONS");
                    donationsMenuActivity.putExtra("level", "main");
                    startActivity(donationsMenuActivity);
                }

                if (closeDrawer)
                    drawerLayout.closeDrawers();
                // Returning true marks the chosen item as selected in the drawer.
                return true;
            }
        });

        viewPager = findViewById(R.id.tabanim_viewpager);
        // Tab order comes from the order of addFragment calls: home is 0, receipts 1 and cards 2.
        // receiptsFragment and homeFragment are kept as fields for later calls.
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        receiptsFragment = new ReceiptListFragment();

        homeFragment = new HomeTabFragment();
        pagerAdapter.addFragment(homeFragment, getString(R.string.home));
        pagerAdapter.addFragment(receiptsFragment, getString(R.string.receipts));
        pagerAdapter.addFragment(new CardListFragment(), getString(R.string.cards));

        // With no cached menus, no optional tab is added and the donations item keeps its
        // visibility from the menu resource.
        if(SessionCache.getMenus() != null)
        {
            if(SessionCache.getMenus().getAccountsCount() > 0)
            {
                addPayBillsTab();
            }

            if(SessionCache.getMenus().getPrepaidCount() > 0)
            {
                addPrepaidTab();
            }

            if(SessionCache.getMenus().getDonationsCount() > 0)
            {
                setMenuItemVisible(true, R.id.donations_menu);
            }
            else {
                setMenuItemVisible(false, R.id.donations_menu);
            }
        }

        // The adapter is attached only after every tab has been added, so the pager starts with
        // its full list of pages.
        viewPager.setAdapter(pagerAdapter);

        floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setImageResource(R.drawable.ic_photo_camera_black_24dp);
        floatingActionButton.show();

        // The button starts as the camera scanner, matching the home tab that is selected by
        // default.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanCode(v);
            }
        });

        tabLayout = findViewById(R.id.tabanim_tabs);
        tabLayout.setupWithViewPager(viewPager);

        //Special case for the wallet with its own toolbar layout
        if("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            if(fromScreen.equalsIgnoreCase(getString(R.string.adding_new_card))) {
                // The tab strip indicator and the pager are moved separately, so both show index
                // 2.
                tabLayout.setScrollPosition(2, 0, true);

                viewPager.setCurrentItem(2);

                // If there are cards at this stage, we can show the button
                showAddCardButtonIfCards();
            }

            if(fromScreen.equalsIgnoreCase(getString(R.string.home))) {
                tabLayout.setScrollPosition(0, 0, true);

                viewPager.setCurrentItem(0);

                toolbarImage.setVisibility(View.VISIBLE);
                addCardButton.setVisibility(View.GONE);
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // setCurrentItem is called only when the pager is not already on the tab, which
                // avoids repeating a move that has just happened.
                if(viewPager.getCurrentItem() != tab.getPosition()) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                // The button is hidden first, then shown again only for tabs 0, 1 and 2. Tabs 3
                // and 4 and any higher tab leave it hidden.
                floatingActionButton.hide();

                if (tab.getPosition() == 0) {
                    if("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        titleText.setVisibility(View.GONE);
                        toolbarImage = toolbar.findViewById(R.id.imgToolbar);
                        toolbarImage.setVisibility(View.VISIBLE);
                        addCardButton.setVisibility(View.GONE);
                    }

                    floatingActionButton.setImageResource(R.drawable.ic_photo_camera_black_24dp);
                    floatingActionButton.show();
                    // Tab 0 reuses the shared fabListener field, while tabs 1 and 2 get a new
                    // listener on each selection.
                    floatingActionButton.setOnClickListener(fabListener);
                } else if (tab.getPosition() == 1) {
                    if("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        toolbarImage.setVisibility(View.GONE);
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(R.string.receipts);
                        addCardButton.setVisibility(View.GONE);
                    }

                    floatingActionButton.setImageResource(R.drawable.baseline_search_black_24);
                    floatingActionButton.show();
                    floatingActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            receiptsFragment.startSearch();
                        }
                    });
                } else if (tab.getPosition() == 2) {
                    if("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        toolbarImage.setVisibility(View.GONE);
                        addCardButton.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(R.string.bank_card);
                        // If there are cards, we can show the button
                        showAddCardButtonIfCards();
                    }

                    floatingActionButton.setImageResource(R.drawable.ic_library_add_black_24dp);
                    floatingActionButton.show();
                    floatingActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAddCardScreen();
                        }
                    });
                } else if(tab.getPosition() == 3) {
                    if("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(R.string.pay_bills);
                        toolbarImage.setVisibility(View.GONE);
                        addCardButton.setVisibility(View.GONE);
                    }
                } else if(tab.getPosition() == 4) {
                    if("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(R.string.prepaid);
                        toolbarImage.setVisibility(View.GONE);
                        addCardButton.setVisibility(View.GONE);
                    }
                } else {
                    floatingActionButton.hide();
                }

                // Leaving home by tab triggers AppHelper.leaveHomeTab, the same rule as showTab.
                if(tab.getPosition() > 0)
                    AppHelper.leaveHomeTab(HomeActivity.this);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        // Environment 1 shows the system_state drawer item, titled with the installed version name
        // and code. Any other environment hides it.
        long thisGatewayId = AppHelper.gateway.getEnvironment();
        MenuItem item = navigationView.getMenu().findItem(R.id.system_state);
        if (thisGatewayId == 1L) {
            item.setVisible(true);
            String version;
            int versionCode = 0;
            PackageManager manager = getPackageManager();
            PackageInfo info;
            try {
                info = manager.getPackageInfo(getPackageName(), 0);
                version = info.versionName;
                // If the package lookup fails, the title reads "N/A" with version code 0.
                versionCode = manager.getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                version = "N/A";
            }

            navigationView.getMenu().findItem(R.id.system_state).setTitle("TEST - Version: " + version + ", Version Code: " + versionCode);
        } else {
            item.setVisible(false);
        }

        AppHelper.styleTabs(this, tabLayout);

        // Runs after the views are found, because the unknown-type case uses showMessage and needs
        // contentLayout.
        handlePayload();

        // Runs last, because it touches navigationView and homeFragment, which are assigned above.
        applyRemoteConfig();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one scanCode uses for the camera permission. When the user grants
        // it, the scan is retried. A denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanCode(null);
                    return;
                }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The floating button is rebuilt for the tab selected on resume. Tab 0 shows the scanner,
        // tab 2 shows add-card, and every other tab, including receipts, hides it.
        if (tabLayout.getSelectedTabPosition() == 0) {
            floatingActionButton.setImageResource(R.drawable.ic_photo_camera_black_24dp);
            floatingActionButton.show();
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanCode(v);
                }
            });
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            floatingActionButton.hide();
        } else if (tabLayout.getSelectedTabPosition() == 2) {
            floatingActionButton.setImageResource(R.drawable.ic_library_add_black_24dp);
            floatingActionButton.show();
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAddCardScreen();
                }
            });
        }else {
            floatingActionButton.hide();
        }

        // Refreshes the pager after returning from other screens. The null check covers a call
        // before the adapter exists.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        // One ValidationActivity is started for each pending payment, passing its amount as
        // "cardId" and its label as "validationMethod". The list is not cleared here.
        ArrayList<PaymentProto.Payment> pendings = SessionCache.pendingCards;
        if (pendings.size() > 0) {
            for(PaymentProto.Payment payment : pendings){
                Intent bankAccountIntent = new Intent(this, ValidationActivity.class);
                bankAccountIntent.putExtra("cardId", payment.getAmount());
                bankAccountIntent.putExtra("validationMethod", payment.getLabel());
                startActivity(bankAccountIntent);
            }
        }
    }

    public void scanCode(View view) {
        // Without the camera permission it requests the permission with code 1 and returns. The
        // scan then restarts from onRequestPermissionsResult. The view argument is never read, so
        // a null view is fine.
        int rc = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
            return;
        }

        Intent i;

        Bundle firebaseData = new Bundle();
        // Both branches open ScanActivity. Only the isAndroidGoDevice flag in the logged event
        // differs.
        if (AppHelper.isAndroidGoDevice(this)) {
            firebaseData.putBoolean("isAndroidGoDevice", true);
            i = new Intent(this, ScanActivity.class);
        } else {
            firebaseData.putBoolean("isAndroidGoDevice", false);
            i = new Intent(this, ScanActivity.class);
        }

        startActivity(i);

        // The scan event is logged after the scanner has started.
        AppHelper.logEvent(this,
                getString(R.string.firebase_event_Initiate_Scan),
                firebaseData);
    }

    /**
     * Opened from the cards-tab floating button. It sends the adding_new_card "from" value that
     * this screen's onCreate checks when the screen is launched again.
     */
    public void openAddCardScreen(){
        Intent add_credit_card = new Intent(this,AddCardActivity.class);
        add_credit_card.putExtra("from",getString(R.string.adding_new_card));
        add_credit_card.putExtra("intx", false);
        startActivity(add_credit_card);
    }

    /**
     * Builds the same intent as openAddCardScreen and is wired to the toolbar's add-card button.
     */
    public void openAddCardFromToolbar(){
        Intent add_credit_card = new Intent(this,AddCardActivity.class);
        add_credit_card.putExtra("from",getString(R.string.adding_new_card));
        add_credit_card.putExtra("intx", false);
        startActivity(add_credit_card);
    }

    /**
     * A single listener instance that tab 0 in onTabSelected reinstalls.
     */
    private View.OnClickListener fabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            scanCode(view);
        }
    };

    /**
     * Only ever makes the button visible. Hiding it is left to the tab listener and onCreate.
     */
    public void showAddCardButtonIfCards() {
        if(CardDatabase.getCards().size() > 0) {
            addCardButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing "isNewUser" key reads as true, so a user counts as new until something stores
     * false.
     */
    public boolean isNewUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("isNewUser", true);
    }

    public void delayedSetBarVisible(final boolean visible){
        // The Handler binds to the calling thread's looper, so this must be called on a thread
        // that has one. The visibility change runs 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBarVisible(visible);
            }
        }, 500);

    }

    public void setBarVisible(boolean visible) {
        // GONE removes the tab strip and toolbar from the layout, so the content takes their
        // space. It does not just make them invisible.
        tabLayout.setVisibility(visible?View.VISIBLE:View.GONE);
        toolbar.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // OK is treated as a successful referrer connection. Any other code is ignored.
        if(responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                processInstallReferrer();
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    /**
     * Logs the shortcut click, then routes by shortcutCategory. MENU opens MenuActivity at
     * category level and sets MenuListFragment.menuOpened. LOOKUP runs a MANUAL query with
     * shortcutValue as the code. Any other category returns without starting anything.
     */
    public void homeOffers(View view) {
        Bundle data = new Bundle();
        data.putBoolean("Promotion_Clicked", true);

        AppHelper.logEvent(this,
                getString(R.string.firebase_event_Home_Screen_Shortcut),
                data);

        Intent promotionIntent;

        if (ShortcutSettings.shortcutCategory.equals("MENU")) {
            MenuListFragment.menuOpened = true;
            promotionIntent = new Intent(this, MenuActivity.class);
            promotionIntent.putExtra("menuId", ShortcutSettings.shortcutValue);
            promotionIntent.putExtra("menuType", ShortcutSettings.shortcutType);
            promotionIntent.putExtra("level", "category");
        } else if (ShortcutSettings.shortcutCategory.equals("LOOKUP")) {
            promotionIntent = new Intent(this, QueryActivity.class);
            promotionIntent.putExtra("code", ShortcutSettings.shortcutValue);
            promotionIntent.putExtra("method", "MANUAL");
        }else
            return;

        startActivity(promotionIntent);
    }
}
