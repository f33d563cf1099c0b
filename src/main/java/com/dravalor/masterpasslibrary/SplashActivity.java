/*
 * Runs the splash screen, which saves any notification extras, animates the logo, asks for the
 * runtime permissions it needs and then starts a SplashTask. onResume checks the permissions on
 * each resume. It either shows a ConfirmDialog that requests them with code 2, or calls
 * checkDeviceAndConnect once. checkDeviceAndConnect may first show an endpoint dialog or a root
 * warning. Both dialogs can only be left through their one positive button, which starts the task.
 * navigateToHome is public so other code can move from this screen to the home screen for the
 * configured wallet id.
 */
package com.dravalor.masterpasslibrary;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.tasks.SplashTask;

import java.util.ArrayList;
import java.util.List;

import app.core.AppHelper;
import core.RootChecker;
import app.home.ConfirmDialog;

public class SplashActivity extends AppCompatActivity  {
    /**
     * Set to the activity in each onCreate, so it refers to the most recently created splash
     * screen.
     */
    public static SplashActivity instance;
    /**
     * Set only by a back press and read through isExitRequested. It never returns to false within
     * one activity.
     */
    private boolean exitRequested = false;
    /**
     * Keeps checkDeviceAndConnect, and so the SplashTask, to at most one run per activity.
     */
    private boolean connectStarted = false;

    private void setupAnimations() {
        Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha);
        alpha.reset();
        LinearLayout layout = findViewById(R.id.lin_lay);
        String walletId = getResources().getString(R.string.wallet_id);
        // Only the two wallet ids named here get the fading, centred layout. All wallets get the
        // logo translate animation below.
        if (walletId.equalsIgnoreCase("CAPITEC") || walletId.equalsIgnoreCase("SCAN-TO-PAY")) {
            layout.clearAnimation();
            layout.startAnimation(alpha);
            // Replacing the params centres the layout with zero margins. This drops whatever
            // positioning the XML layout gave it.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.setMargins(0, 0, 0, 0);
            layout.setLayoutParams(lp);
        }

        Animation translate = AnimationUtils.loadAnimation(this, R.anim.translate);
        translate.reset();
        ImageView logo = findViewById(R.id.logo);
        logo.clearAnimation();
        logo.startAnimation(translate);
    }


    private void checkDeviceAndConnect() {
        // The app helper is initialised before default_system is read and before any task starts.
        AppHelper.initApp(this);
        //enter development url
        if (2 == Integer.parseInt(getString(R.string.default_system))) {
            final EditText input = new EditText(this);
            String savedUrl = AppHelper.getSecureValue(this, "dev_url");
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // An empty saved value falls back to a built-in default URL, so the field is never
            // blank on first run.
            input.setText(savedUrl.isEmpty() ? "https://staging.example/nix" : savedUrl);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

            DialogInterface.OnClickListener dialogClickListener = (DialogInterface dialog, int which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String text = input.getText().toString();
                    AppHelper.saveEncryptedString(SplashActivity.this, "dev_url", text);
                    // The helper is initialised again after the new URL is saved and before the
                    // task starts.
                    AppHelper.initApp(SplashActivity.this);
                    new SplashTask(SplashActivity.this).execute();
                }
            };

            // The dialog cannot be cancelled and has only a positive button, so pressing Connect
            // is the only way forward.
            alertDialogBuilder.setTitle("Select Endpoint").setView(input).setCancelable(false).setPositiveButton("Connect", dialogClickListener).show();
        } else {
            //check root
            if (!RootChecker.isDeviceRooted()) {
                new SplashTask(this).execute();
            } else {
                // The warning has no negative button and cannot be cancelled, so the only exit
                // from the dialog is continuing, which starts the task.
                new AlertDialog.Builder(this)
                        .setMessage("Your device appears to be Rooted. It can potentially compromise the security of this app. Are you sure you want to continue at own risk?")
                        .setTitle("Security Warning")
                        .setPositiveButton("Yes, continue at own risk", (DialogInterface dialog, int which) -> new SplashTask(SplashActivity.this).execute())
                        .setCancelable(false)
                        .show();
            }
        }

    }


    private void initCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }


    public void navigateToHome(Context context) {
        // The wallet id chooses between CapitecHomeActivity and HomeActivity. The comparison
        // ignores case.
        Intent intent = ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) ? new Intent(context, CapitecHomeActivity.class) : new Intent(context, HomeActivity.class);
        // The extra holds the int resource id of R.string.home, not the string text.
        intent.putExtra("from", R.string.home);
        // NEW_TASK together with CLEAR_TASK makes the home screen the root of a fresh task. Back
        // from home therefore does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void setExitRequested(boolean exitRequested) {
        this.exitRequested = exitRequested;
    }

    public boolean isExitRequested() {
        return exitRequested;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);

    }

    @Override
    public void onBackPressed() {
        setExitRequested(true);
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_splash_new);

        // onNewIntent is called by hand with the launch intent, so extras from a cold-start
        // notification are stored the same way as later ones.
        onNewIntent(getIntent());
        setupAnimations();
        // Each splash launch resets the stored "authed" flag to false.
        AppHelper.saveBoolean(this, "authed", false);
        initCrashlytics();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This reads the intent parameter, so a later onNewIntent stores the new notification's
        // extras rather than those of the launch intent.
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String payloadAction = "";
            String payloadData = "";
            String notificationMessage = "";

            // Each missing key is saved as "", so a notification without that key clears the value
            // stored by an earlier one.
            if (extras.get("payloadAction") != null) {
                payloadAction = extras.get("payloadAction").toString();
            }

            if (extras.get("payloadData") != null) {
                payloadData = extras.get("payloadData").toString();
            }
            if (extras.get("notificationMessage") != null) {
                notificationMessage = extras.get("notificationMessage").toString();
            }
            AppHelper.saveEncryptedString(this, "payloadAction", payloadAction);
            AppHelper.saveEncryptedString(this, "payloadData", payloadData);
            AppHelper.saveEncryptedString(this, "notificationMessage", notificationMessage);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int version = Build.VERSION.SDK_INT;
        // Code 2 matches the request made in onResume's dialog callback. Other codes are ignored.
        switch (requestCode) {
            case 2: {
                // Leave the app unless the first requested permission was granted
                boolean granted = (version > 32 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        || (version < 30 && grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        || (version < 33 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                // Finishing here ends the splash screen without connecting.
                if (!granted) {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each permission counts as held on API levels where it is not requested: write from 30
        // up, read from 33 up, notifications below 33.
        boolean readPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean writePermission = Build.VERSION.SDK_INT >= 30 || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean readPermission = Build.VERSION.SDK_INT >= 33 || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean notificationPermission = Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (readPhone && writePermission && readPermission && notificationPermission) {
            // This runs on the first resume that finds all permissions held. Returning to the
            // activity later does not connect again.
            if (!connectStarted) {
                connectStarted = true;
                checkDeviceAndConnect();
            }
        } else {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessage(getString(R.string.permissionRequest));
            confirmDialog.setCallback(() -> {
                // On API 31 the request carries READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE and
                // READ_EXTERNAL_STORAGE. On API 33 and above it carries READ_PHONE_STATE and
                // POST_NOTIFICATIONS.
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.READ_PHONE_STATE);
                if (Build.VERSION.SDK_INT < 30) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (Build.VERSION.SDK_INT < 33) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                }
                ActivityCompat.requestPermissions(SplashActivity.this, permissions.toArray(new String[permissions.size()]), 2);
            });
            confirmDialog.show();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }


}
