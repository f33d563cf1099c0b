/*
 * Holds process-wide static state that the screens share: the gateway, the payment client stored
 * on HomeActivity.sessionData, the remote config, and the featureFlag, idle and upgradeTried
 * flags. initApp must run before anything that uses the gateway or the client. It opens the card
 * database and rebuilds both from resources and the secure legacy device id. initialize then syncs
 * the account and moves the splash or registration screen on. getGuidInfo marks an upgrade as
 * tried, and together with featureFlag this makes the next initApp drop the legacy id. The
 * remaining helpers are stateless: secure and plain preference values, keyboard, tabs, snackbars,
 * retry dialogs, analytics, card acceptance, product conversion and callback URLs.
 */
package app.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.RegisterActivity;
import com.dravalor.masterpasslibrary.SplashActivity;
import com.dravalor.masterpasslibrary.data.ResponseBean;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.model.Account;
import app.model.AmountOptions;
import app.model.Card;
import app.model.ExtraInput;
import app.net.HttpClient;
import app.payment.api.PaymentClient;
import app.payment.model.AppInfo;
import app.payment.model.DeviceIdentity;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SecurityDataStore;
import payment.PaymentGateway;
import secure.SecureStorage;

/**
 * The app's shared state and helpers: start-up and session, secure values, flags, dialogs and
 * snackbars, analytics, and the payment rules the screens share.
 */
public class AppHelper {

    private static final String TAG = "AppHelper";
    /**
     * This platform name is passed to every PaymentClient that initApp builds.
     */
    private static final String PLATFORM = "ANDROID";
    /** Identity stored by an older app version; while present the device id must be upgraded. */
    private static final String LEGACY_DEVICE_KEY = "deviceGuid";

    /**
     * It is replaced on each initApp call, so any reference held elsewhere may point to an older
     * instance.
     */
    public static PaymentGateway gateway;
    public static FirebaseRemoteConfig remoteConfig;
    /** Set when the backend refused to upgrade the device id: carry on with the current one. */
    public static boolean featureFlag;
    /** False only while initialize syncs the account. */
    public static boolean idle = true;

    /**
     * It is private and only getGuidInfo sets it, so once true it stays true for the life of the
     * process. Every later initApp then deletes the legacy id.
     */
    private static boolean upgradeTried;

    /**
     * Opens local storage and builds the gateway and the payment client from the settings. Safe to
     * call again: each call rebuilds both (e.g. after a new endpoint or a device id upgrade).
     */
    public static void initApp(Context context) {
        // The card database is opened before the gateway and the client are built.
        CardDatabase.open(context);

        // The resource must hold an integer; any other text makes parseInt throw
        // NumberFormatException.
        int system = Integer.parseInt(context.getString(R.string.default_system));
        // System 2 takes its base URL from secure storage under "dev_url", which gives "" when
        // unset. Every other system uses the gateway_url resource.
        String baseUrl = system == 2 ? getSecureValue(context, "dev_url") : context.getString(R.string.gateway_url);
        // The gateway gets mode 0 only for system 0. Systems 1 and 2 both get mode 1, so system 2
        // means the dev URL with mode 1.
        gateway = new PaymentGateway(baseUrl, system == 0 ? 0 : 1);

        // This must come before storedIdentity. Once the legacy id is removed, the identity read
        // next is not outdated and the client starts with the current id.
        if (featureFlag || upgradeTried) {
            removeStoredValue(context, LEGACY_DEVICE_KEY, true);
        }
        DeviceIdentity identity = storedIdentity(context);

        // The new client replaces the one on HomeActivity.sessionData. It receives the same base
        // URL as the gateway, plus this package's name and version.
        HomeActivity.sessionData = new PaymentClient(baseUrl, context.getString(R.string.wallet_id), identity,
                new SecurityDataStore(), new HttpClient(), context.getPackageName(), appInfo(context), PLATFORM,
                context.getApplicationContext());
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    /**
     * Syncs the account off the main thread, then moves the screen on: the splash screen to home,
     * the registration screen to home; other screens stay. A failed sync is logged only.
     */
    public static void initialize(final Activity activity) {
        // The flag is reset only on the UI thread, after the navigation step below has run.
        idle = false;
        Runnable sync = new Runnable() {
            @Override
            public void run() {
                try {
                    // Any Exception from the sync is swallowed, so the screen still moves on after
                    // a failed sync.
                    CardUtils.syncAccount(activity);
                } catch (Exception e) {
                    Log.e(TAG, "Account sync failed", e);
                }
                // Navigation is posted to the UI thread, because the sync may have run on a pool
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof SplashActivity) {
                            SplashActivity splash = (SplashActivity) activity;
                            // The splash screen does not go home once leaving the app has been
                            // requested.
                            if (!splash.isExitRequested()) {
                                splash.navigateToHome(activity);
                            }
                        } else if (activity instanceof RegisterActivity) {
                            ((RegisterActivity) activity).goToHome();
                        }
                        idle = true;
                    }
                });
            }
        };
        // On the main thread the sync goes to the AsyncTask pool. On any other thread it runs
        // inline, blocking the caller until the sync ends, and navigation is still posted to the
        // UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(sync);
        } else {
            sync.run();
        }
    }

    /**
     * The outdated identity to upgrade. Once an upgrade was tried the next initApp starts with the
     * current identity, whatever the answer.
     */
    public static DeviceIdentity getGuidInfo(Context context) {
        // The flag is set before the read, so the next initApp removes the legacy id whether or
        // not the upgrade call succeeds.
        upgradeTried = true;
        return storedIdentity(context);
    }

    private static DeviceIdentity storedIdentity(Context context) {
        String legacy = getSecureValue(context, LEGACY_DEVICE_KEY);
        DeviceIdentity identity = new DeviceIdentity();
        // An empty stored value means no legacy id, so outdated is false. Otherwise the same
        // legacy string serves as both deviceId and key.
        identity.outdated = !legacy.isEmpty();
        identity.deviceId = legacy;
        identity.key = legacy;
        return identity;
    }

    private static AppInfo appInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // PackageInfoCompat gives the long version code on every API level.
            return new AppInfo(context.getPackageName(), info.versionName, PackageInfoCompat.getLongVersionCode(info));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the name is sent with version "" and code 0.
            return new AppInfo(context.getPackageName(), "", 0);
        }
    }

    public static void saveEncryptedString(Context context, String key, String value) {
        SecureStorage.putString(key, value, context);
    }

    /** "" when nothing is stored under the key. */
    public static String getSecureValue(Context context, String key) {
        return SecureStorage.getString(key, context, "");
    }

    /** null when nothing is stored under the key. */
    public static String getStoredValue(Context context, String key) {
        return SecureStorage.getString(key, context, null);
    }

    public static void removeStoredValue(Context context, String key, boolean secure) {
        SecureStorage.remove(key, context);
    }

    /** Key under which a card's CVV is stored. */
    public static String buildCvvKey(long cardId) {
        // For example, card id 42 gives "cvv_42".
        return "cvv_" + cardId;
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in the background, while the in-memory preferences see the value
        // at once.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean2(Context context, String key) {
        // A key that was never saved reads as false.
        return preferences(context).getBoolean(key, false);
    }

    private static SharedPreferences preferences(Context context) {
        // The file name comes from a string resource and is private to the app.
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public static boolean isActivityAlive(Activity activity) {
        // A finishing or destroyed activity counts as not alive, as does null.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // When nothing has focus, the decor view still provides a window token to hide the
            // keyboard from.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The input method service can be missing, in which case nothing happens.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Leaving the home tab for another: the keyboard of the home tab's fields goes away. */
    public static void leaveHomeTab(Activity activity) {
        hideKeyboard(activity);
    }

    public static void styleTabs(Activity activity, TabLayout tabLayout) {
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(activity, R.color.colorAccent));
        // With fixed mode and fill gravity, all tabs share the full width equally.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /** Does nothing without a view to show it on. */
    public static void showSnackbar(View view, String message, int length) {
        if (view == null) {
            return;
        }
        Snackbar.make(view, message, length).show();
    }

    public static void showErrorSnackbar(View view, String message, int length) {
        showStyledSnackbar(view, message, length, R.color.snackbar_error);
    }

    public static void showInfoSnackbar(View view, String message, int length) {
        showStyledSnackbar(view, message, length, R.color.snackbar_info);
    }

    private static void showStyledSnackbar(View view, String message, int length, int colorRes) {
        if (view == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(view, message, length);
        // The background takes the given colour resource and the text is always white, so error
        // and info snackbars differ only in background.
        snackbar.setBackgroundTint(ContextCompat.getColor(view.getContext(), colorRes));
        snackbar.setTextColor(ContextCompat.getColor(view.getContext(), android.R.color.white));
        snackbar.show();
    }

    /** A snackbar that stays until its OK action dismisses it. */
    public static void showSnackbarWithAction(View view, String message, int length) {
        if (view == null) {
            return;
        }
        // The snackbar is final so the action listener can dismiss this same instance.
        final Snackbar snackbar = Snackbar.make(view, message, length);
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /** Network error prompt: Retry runs the given (fresh) task, Cancel closes the prompt. */
    public static void showRetryPrompt(Activity activity, AsyncTask<Void, ?, ?> task) {
        showRetry(activity, task, false, true);
    }

    /** As showRetryPrompt; with finishOnCancel, cancelling also closes the screen. */
    public static void showRetryDialog(Activity activity, AsyncTask<Void, ?, ?> task, boolean finishOnCancel) {
        showRetry(activity, task, finishOnCancel, true);
    }

    /** As showRetryDialog, but the prompt can only be left through its buttons. */
    public static void showRetryDialogNonCancelable(Activity activity, AsyncTask<Void, ?, ?> task, boolean finishOnCancel) {
        showRetry(activity, task, finishOnCancel, false);
    }

    private static void showRetry(final Activity activity, final AsyncTask<Void, ?, ?> task,
                                  final boolean finishOnCancel, boolean cancelable) {
        // No dialog is built for an activity that is finishing, destroyed or null.
        if (!isActivityAlive(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.network_error))
                .setMessage(activity.getString(R.string.could_not_send))
                .setCancelable(cancelable)
                .setPositiveButton(activity.getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An AsyncTask can execute only once, so each prompt needs a task that has
                        // not run yet. Retry leaves the screen open.
                        task.execute();
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss() fires the cancel listener. With
                        // finishOnCancel, Cancel therefore closes the screen, as do back and
                        // touching outside when the prompt is cancelable.
                        dialog.cancel();
                    }
                });
        if (finishOnCancel) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }
        builder.show();
    }

    public static void logEvent(Context context, String name, Bundle params) {
        // Each call looks up the analytics instance for the given context.
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }

    public static boolean isAndroidGoDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing activity service counts as not low-RAM.
        return am != null && am.isLowRamDevice();
    }

    /**
     * Whether a product takes the card: both lists are comma-separated and compared without case;
     * an empty or missing list takes any card. acceptedCards lists card schemes, acceptedPayments
     * card products.
     */
    public static boolean isCardAccepted(Card card, String acceptedCards, String acceptedPayments) {
        // Both lists must accept the card. For example, acceptedCards "A, b" with cardType "B"
        // matches "b" after trimming and ignoring case, and a null acceptedPayments accepts any
        // product.
        return listAccepts(acceptedCards, card.cardType) && listAccepts(acceptedPayments, card.product);
    }

    private static boolean listAccepts(String list, String value) {
        // A null, empty or all-blank list places no limit.
        if (list == null || list.trim().isEmpty()) {
            return true;
        }
        // A card without this value fails any non-empty list.
        if (value == null) {
            return false;
        }
        // Each item and the value are trimmed before the case-insensitive compare.
        for (String item : list.split(",")) {
            if (item.trim().equalsIgnoreCase(value.trim())) {
                return true;
            }
        }
        return false;
    }

    /** The product as the screens carry it. Values the product lacks stay unset (null). */
    public static ResponseBean buildResponse(PaymentProto.ProductDetail detail) {
        // Fields guarded by has-checks are left untouched when absent, so the bean keeps its own
        // defaults for them.
        ResponseBean bean = new ResponseBean();
        if (detail.hasAcceptedCards()) {
            bean.setAcceptedCards(detail.getAcceptedCards());
        }
        if (detail.hasAcceptedPayments()) {
            bean.setAcceptedPayments(detail.getAcceptedPayments());
        }
        if (detail.hasAcquirer()) {
            bean.setAcquirer(detail.getAcquirer());
        }
        if (detail.hasAmount()) {
            bean.setAmount(detail.getAmount());
        }
        // amountString is always set, to null when the product lacks it.
        bean.setAmountString(detail.hasAmountString() ? detail.getAmountString() : null);
        if (detail.hasCallbackUrl()) {
            bean.setCallbackUrl(detail.getCallbackUrl());
        }
        if (detail.hasClientToken()) {
            bean.setClientToken(detail.getClientToken());
        }
        if (detail.hasCode()) {
            bean.setCode(detail.getCode());
        }
        if (detail.hasCurrency()) {
            bean.setCurrency(detail.getCurrency());
        }
        if (detail.hasFee()) {
            bean.setFee(detail.getFee());
        }
        if (detail.hasMerchantName()) {
            bean.setMerchantName(detail.getMerchantName());
        }
        if (detail.hasPaRes()) {
            bean.setPaRes(detail.getPaRes());
        }
        if (detail.hasShortDescription()) {
            bean.setShortDescription(detail.getShortDescription());
        }
        if (detail.hasExtraReferenceName()) {
            bean.setExtraReferenceName(detail.getExtraReferenceName());
        }
        if (detail.hasExtraReferenceValue()) {
            bean.setExtraReferenceValue(detail.getExtraReferenceValue());
        }
        if (detail.hasVasInput()) {
            bean.setVasInput(detail.getVasInput());
        }
        if (detail.hasVasInputType()) {
            bean.setVasInputType(detail.getVasInputType());
        }
        if (detail.hasVasInputMessage()) {
            bean.setVasInputMessage(detail.getVasInputMessage());
        }
        if (detail.hasVasImageUrl()) {
            bean.setVasImageUrl(detail.getVasImageUrl());
        }
        if (detail.hasTipFixed()) {
            bean.setTipFixed(detail.getTipFixed());
        }
        if (detail.hasTipPercentage()) {
            bean.setTipPercentage(detail.getTipPercentage());
        }
        if (detail.hasTipAmount()) {
            // The tip amount is converted into a BigDecimal.
            bean.setTipAmount(new BigDecimal(detail.getTipAmount()));
        }
        if (detail.hasVasProfileId()) {
            bean.setVasProfileId(detail.getVasProfileId());
        }
        // These flags and values are copied whether present or not, so an absent one takes the
        // message's default.
        bean.setOnUs(detail.getOnUs());
        bean.setRequestTip(detail.getRequestTip());
        bean.setRequestShipping(detail.getRequestShipping());
        bean.setRequestBilling(detail.getRequestBilling());
        bean.setRequestContact(detail.getRequestContact());
        bean.setRequestPartialPayment(detail.getRequestPartialPayment());
        bean.setMasterpassData(detail.getMasterpassData());
        bean.setSecureCodeId(detail.getSecureCodeId());
        if (detail.hasExtraInput()) {
            PaymentProto.ProductDetail.ExtraInput input = detail.getExtraInput();
            // Empty label, hint, value, pattern and error message strings become null, while type
            // is passed as is.
            bean.setExtraInput(new ExtraInput(emptyToNull(input.getLabel()), input.getType(),
                    emptyToNull(input.getHint()), emptyToNull(input.getValue()), emptyToNull(input.getPattern()),
                    emptyToNull(input.getErrorMessage())));
        }
        if (detail.hasAmountOptions()) {
            PaymentProto.ProductDetail.AmountOptions options = detail.getAmountOptions();
            // The minimum and maximum both become BigDecimal amounts.
            bean.setAmountOptions(new AmountOptions(new BigDecimal(options.getMinimum()),
                    new BigDecimal(options.getMaximum())));
        }
        // With no accounts, the account list stays unset instead of being an empty list.
        if (detail.getAccountsCount() > 0) {
            List<Account> accounts = new ArrayList<>();
            for (PaymentProto.ProductDetail.Account account : detail.getAccountsList()) {
                accounts.add(new Account(account.getId(), account.getName(), account.getNumber(), account.getBalance()));
            }
            bean.setAccountList(accounts);
        }
        return bean;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /** The callback URL with the payment's status and, when known, its transaction id as query parameters. */
    public static String appendStatusParams(String url, String status, Long transactionId) {
        StringBuilder out = new StringBuilder(url);
        // '&' is used when the URL already has a query. For example, "cb?id=1" with status "OK"
        // and id 55 gives "cb?id=1&status=OK&transactionId=55".
        out.append(url.contains("?") ? '&' : '?').append("status=").append(encode(status));
        // The transaction id is omitted entirely when it is null.
        if (transactionId != null) {
            out.append("&transactionId=").append(transactionId);
        }
        return out.toString();
    }

    private static String encode(String value) {
        try {
            // Form encoding turns a space into '+' and other reserved characters into %XX.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is only wrapped as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
