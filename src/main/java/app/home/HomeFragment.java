/*
 * Builds the home screen: it inflates the layout, wires the shortcut cards, the scan button and a
 * rebuilt bottom navigation bar, and fills two lists, recent receipts from CardDatabase and
 * merchant logos fetched by a background task. Each payment shortcut first stores its kind under
 * the "vasType" key in the shared preference file, then opens the scanner, another activity or a
 * replacement fragment in R.id.fragmentContainer. onViewCreated must run before the popup, receipt
 * and tutorial methods, because it sets displayMetrics, the preference editor and the recycler
 * views they use. First-time users who own voucher cards see a one-time voucher tutorial dialog.
 */
package app.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.CapitecHomeActivity;
import com.dravalor.masterpasslibrary.Contact_UsActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;
import com.dravalor.masterpasslibrary.ScanActivity;
import com.dravalor.masterpasslibrary.TermsActivity;
import com.dravalor.masterpasslibrary.VoucherAmountActivity;
import com.dravalor.masterpasslibrary.utils.HeightWrappingViewPager;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import app.core.AppHelper;
import app.core.CardUtils;
import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;
import app.model.Card;
import app.model.Merchant;
import app.model.Receipt;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.storage.SessionCache;
import app.ui.adapters.MerchantAdapter;
import app.ui.adapters.MoreOptionsAdapter;
import app.ui.adapters.ReceiptAdapter;
import app.ui.adapters.VoucherPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HomeFragment extends Fragment {

    View rootView;
    LinearLayout leftMoveButton;
    LinearLayout rightMoveButton;
    ImageView leftMoveImage;
    ImageView rightMoveImage;
    ImageView newFeatureImage;
    CardView scanToPayCard;
    CardView buyAirtimeCard;
    CardView payBillsCard;
    CardView buyVoucherCard;
    TextView viewReceiptsText;
    BottomAppBar bottomAppBar;
    BottomNavigationView bottomNavigation;
    FloatingActionButton scanFab;
    RecyclerView merchantRecycler;
    /**
     * Newest-first copy of the database receipts; the receipt adapter is built on this same list,
     * so a clicked position indexes it directly.
     */
    ArrayList<Receipt> receipts;
    ReceiptAdapter receiptAdapter;
    CardView noTransactionView;
    MerchantAdapter merchantAdapter;
    LinearLayout merchantLoadingView;
    RecyclerView cardsRecycler;
    /**
     * Filled in onViewCreated; showMoreOptionsPopup reads its width, so the popup needs
     * onViewCreated to have run first.
     */
    DisplayMetrics displayMetrics;
    PopupWindow moreOptionsPopup;
    View popupView;
    MoreOptionsAdapter moreOptionsAdapter;
    /**
     * Opened on the same preference file as the editor built inside onViewCreated; the popup menu
     * and the voucher tutorial write the "cardType" and "vasType" keys through it.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * First found in the fragment layout, then replaced by the pager inside the tutorial dialog
     * when that dialog is shown.
     */
    private HeightWrappingViewPager voucherPager;
    private VoucherPagerAdapter voucherPagerAdapter;
    /**
     * Parallel arrays of three resource ids, one entry per tutorial page; the page adapter and the
     * last-page check at position 2 both rely on that length.
     */
    private Integer[] voucherImages;
    private Integer[] voucherTitles;
    private Integer[] voucherMessages;
    private DotsIndicator dotsIndicator;
    private Button showVoucherButton;
    private List<Card> voucherList = new ArrayList<>();
    private TextView skipVoucherButton;
    private AlertDialog voucherDialog;

    /**
     * Inflates without attaching; rootView is kept because onViewCreated and later methods look up
     * views through it rather than through the view passed to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_capitec_home, container, false);
        return rootView;

    }

    /**
     * Request code 1 is the one startQrScan uses for the camera permission; on grant the scan is
     * started again, and on denial nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQrScan(null);
            }
        }
    }

    /**
     * Runs after onViewCreated and again each time the fragment returns to the front, so receipts
     * added by other screens appear; it skips the refresh when the database returns no list, and
     * loadReceipts then reads and reverses the list again itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (CardDatabase.getReceipts() != null) {
            receipts = new ArrayList<>(CardDatabase.getReceipts());
            Collections.reverse(receipts);
            loadReceipts();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The merchant logo fetch starts before any views are looked up; its result is applied in
        // onPostExecute on the main thread, which can only run after this method returns.
        new MerchantLoadTask().execute();
        leftMoveImage = rootView.findViewById(R.id.left_move_img);
        rightMoveImage = rootView.findViewById(R.id.right_move_img);
        newFeatureImage = rootView.findViewById(R.id.newFeature);
        scanToPayCard = rootView.findViewById(R.id.scan_to_pay_card);
        buyVoucherCard = rootView.findViewById(R.id.buy_voucher);
        buyAirtimeCard = rootView.findViewById(R.id.buy_airtime_card);
        payBillsCard = rootView.findViewById(R.id.pay_bills_card);
        noTransactionView = rootView.findViewById(R.id.noTransactionView);
        merchantLoadingView = rootView.findViewById(R.id.merchantLoadingView);
        scanFab = rootView.findViewById(R.id.scan_fab);
        viewReceiptsText = rootView.findViewById(R.id.view_receipts);
        bottomAppBar = rootView.findViewById(R.id.bottomAppBar);
        merchantRecycler = rootView.findViewById(R.id.merchant_recyclerview);
        bottomNavigation = rootView.findViewById(R.id.bottomNavigationView);
        BottomNavigationView navigation = rootView.findViewById(R.id.bottomNavigationView);
        navigation.setBackground(null);

        // Intercepting every event routes it to the listener's empty touch handler, so drags are
        // blocked too and the list moves only through the arrow buttons wired in showMerchants.
        merchantRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Block touch events on the merchant items.
                return true;
            }
        });

        cardsRecycler = rootView.findViewById(R.id.rvCards);
        cardsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Needs cardsRecycler to have its layout manager set first, because loadReceipts assigns
        // the adapter straight away.
        loadReceipts();

        // The menu view is the navigation view's first child; its item views at indexes 0 and 2
        // are rebuilt below with custom images.
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) navigation.getChildAt(0);

        preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        voucherPager = rootView.findViewById(R.id.vpVoucherTutorial);

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;

        // Each custom tab icon is a quarter of the screen width: on a 1080-pixel-wide display that
        // is 270 pixels, with the height wrapping the image.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (0.25 * screenWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout homeItemView = (FrameLayout) bottomNavigationMenuView.getChildAt(0);
        // Removing the item's default children leaves the image added below as its only content;
        // the item at index 2 is treated the same way.
        homeItemView.removeAllViews();
        LinearLayout homeRelLayout = new LinearLayout(getContext());
        FrameLayout.LayoutParams relParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        homeRelLayout.setLayoutParams(relParams);
        ImageView homeImageView = new ImageView(getContext());
        homeImageView.setImageResource(R.drawable.tab_home);
        homeImageView.setLayoutParams(layoutParams);
        homeRelLayout.addView(homeImageView);
        homeItemView.addView(homeRelLayout);

        FrameLayout moreItemView = (FrameLayout) bottomNavigationMenuView.getChildAt(2);
        moreItemView.removeAllViews();
        LinearLayout moreRelLayout = new LinearLayout(getContext());
        moreRelLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView moreImageView = new ImageView(getContext());
        moreImageView.setImageResource(R.drawable.tab_more);
        moreImageView.setLayoutParams(layoutParams);
        moreRelLayout.addView(moreImageView);
        moreItemView.addView(moreRelLayout);

        voucherList = filterVoucherList(CardDatabase.getCards());
        // The new-user flag is cleared right after this check whether or not the tutorial showed,
        // so a first launch without vouchers means the tutorial never appears later.
        if (isNewUser(requireContext()) && voucherList.size() > 0) {
            showVoucherTutorial();
        }

        markNotNewUser(requireContext());//Mark as no longer new user.
        showNewFeatureBadge();//Show New feature badge if eligible

        //Bottom navigation view more option tab clicked
        moreImageView.setOnClickListener(this::onMoreClicked);

        // Same preference file as preferences; this editor is captured by the card and button
        // listeners so each tap records its "vasType" before navigating.
        SharedPreferences sharedPreferencesVAS = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferencesVAS.edit();

        scanToPayCard.setOnClickListener(v -> onQrPaymentClicked(editor, v));

        buyVoucherCard.setOnClickListener(v -> openPayWithCard(editor, v));

        // Shortcut cards are revealed only for menu groups the session reports; with no menus
        // cached they keep the visibility set in the layout.
        if (SessionCache.getMenus() != null) {
            if (SessionCache.getMenus().getVoucherItemsList() != null) {
                buyVoucherCard.setVisibility(View.VISIBLE);
            }
            if (SessionCache.getMenus().getAirtime() != null) {
                buyAirtimeCard.setVisibility(View.VISIBLE);
            }
            if (SessionCache.getMenus().getBills() != null) {
                payBillsCard.setVisibility(View.VISIBLE);
            }
        }

        buyAirtimeCard.setOnClickListener(v -> openAirtimeData(editor, v));

        viewReceiptsText.setOnClickListener(this::openTransactionHistory);

        payBillsCard.setOnClickListener(v -> openPayBills(editor, v));

        //Fab to scan for qr code to make payment
        scanFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the scan-to-pay card's handler, onQrPaymentClicked.
                editor.putString("vasType", getString(R.string.qr_payment));
                editor.apply();

                startQrScan(view);
            }
        });

        ((CapitecHomeActivity) getActivity()).setResultListener(() -> reloadReceipts());
    }

    /**
     * Defaults to true when the key has never been written, so a fresh install counts as new until
     * markNotNewUser runs.
     */
    public boolean isNewUser(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getBoolean("isNewUser", true);
    }

    private void onMoreClicked(View view) {
        showMoreOptionsPopup(view);
    }

    /**
     * Same action as option 1 of the more-options menu, but written through the editor passed in
     * from onViewCreated.
     */
    private void openPayWithCard(SharedPreferences.Editor editor, View view) {
        editor.putString("vasType", getString(R.string.pay_with_card));
        editor.apply();
        Intent intent = new Intent(getActivity(), VoucherAmountActivity.class);
        startActivity(intent);
    }

    public void markNotNewUser(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isNewUser", false);
        editor.apply();
    }

    /**
     * The menu type travels as a one-element string array in the fragment arguments; adding to the
     * back stack lets the back button return to this screen.
     */
    private void openAirtimeData(SharedPreferences.Editor editor, View view) {
        editor.putString("vasType", getString(R.string.buy_airtime_data));
        editor.apply();
        Bundle args = new Bundle();
        args.putStringArray("menutype", new String[]{"PREPAID"});//Use menutype to determine type of menu called on next fragment

        PrepaidMenuFragment prepaidMenuFragment = new PrepaidMenuFragment();
        prepaidMenuFragment.setArguments(args);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, prepaidMenuFragment)
                .addToBackStack(null).commit();
    }

    /**
     * Rebuilds the adapter from scratch on each call and re-registers the click listener; with no
     * receipts the link to the full history is hidden and the empty-state card shown instead.
     */
    public void loadReceipts() {
        receipts = new ArrayList<>(CardDatabase.getReceipts());
        Collections.reverse(receipts);//Display latest receipts first
        receiptAdapter = new ReceiptAdapter(getActivity(), receipts);
        cardsRecycler.setAdapter(receiptAdapter);

        receiptAdapter.setOnItemClickListener((view, position) -> onReceiptClicked(view, position));
        if (receipts.isEmpty()) {
            viewReceiptsText.setVisibility(View.GONE);
            noTransactionView.setVisibility(View.VISIBLE);
        } else {
            viewReceiptsText.setVisibility(View.VISIBLE);
            noTransactionView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts an account sync in the background and opens the full receipt list at once, without
     * waiting for the sync to finish.
     */
    private void openTransactionHistory(View view) {
        new InitTask().execute();
        ReceiptListFragment receiptListFragment = new ReceiptListFragment();
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, receiptListFragment)
                .addToBackStack(null).commit();
    }

    /**
     * Mirrors openAirtimeData, with the menu type "ACCOUNTS" and the bills menu fragment.
     */
    private void openPayBills(SharedPreferences.Editor editor, View view) {
        editor.putString("vasType", getString(R.string.pay_your_bills));
        editor.apply();

        Bundle args = new Bundle();
        args.putStringArray("menutype", new String[]{"ACCOUNTS"});//Use menutype to determine type of menu called on next fragment

        PayBillsMenuFragment newFragment = new PayBillsMenuFragment();
        newFragment.setArguments(args);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, newFragment)
                .addToBackStack(null).commit();
    }

    /**
     * Called from MerchantLoadTask with the filtered list; the arrow listeners capture this call's
     * layout manager, so each call rewires them to the newest list.
     */
    public void showMerchants(List<Merchant> merchantList) {
        merchantAdapter = new MerchantAdapter(getActivity(), merchantList);
        merchantRecycler.setAdapter(merchantAdapter);
        final LinearLayoutManager recyclerManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        merchantRecycler.setLayoutManager(recyclerManager);
        leftMoveButton = rootView.findViewById(R.id.leftMove);
        leftMoveButton.setOnClickListener(view -> onLeftMoveClicked(recyclerManager, view));
        rightMoveButton = rootView.findViewById(R.id.rightMove);
        rightMoveButton.setOnClickListener(view -> onRightMoveClicked(recyclerManager, view));
    }

    private void reloadReceipts() {
        loadReceipts();
    }

    /**
     * Steps back three items from the first fully visible one. Example: first visible 5 scrolls to
     * 2 and enables both arrows; first visible 3 scrolls to 0 and greys out the left arrow; first
     * visible 0 clamps the target to 0 and disables the left arrow again; -1, when no item is
     * fully visible, also clamps to 0 but leaves the arrow enabled.
     */
    private void onLeftMoveClicked(LinearLayoutManager recyclerManager, View view) {
        int firstVisible = recyclerManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == 3) {
            leftMoveButton.setClickable(false);
            leftMoveImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.arrow_disable), PorterDuff.Mode.SRC_IN);
            merchantRecycler.smoothScrollToPosition(firstVisible - 3);
        } else {
            leftMoveButton.setClickable(true);
            leftMoveImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.button_prim), PorterDuff.Mode.SRC_IN);
            rightMoveButton.setClickable(true);
            rightMoveImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.button_prim), PorterDuff.Mode.SRC_IN);
            merchantRecycler.smoothScrollToPosition(Math.max(0, firstVisible - 3));

            // When the list is already at position 0, the step target stays 0 and the left
            // arrow is disabled again.
            if (firstVisible == 0) {
                leftMoveButton.setClickable(false);
                leftMoveImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.arrow_disable), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Disables the right arrow once the last fully visible item is within four of the end, yet the
     * scroll by three always runs. Example: with 10 items and last visible 6, 6 >= 6 greys out the
     * arrow and the list scrolls to 9; last visible 4 enables both arrows and scrolls to 7.
     */
    private void onRightMoveClicked(LinearLayoutManager recyclerManager, View view) {
        int lastVisible = recyclerManager.findLastCompletelyVisibleItemPosition();
        if (lastVisible >= (recyclerManager.getItemCount() - 4)) {
            rightMoveButton.setClickable(false);
            rightMoveImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.arrow_disable), PorterDuff.Mode.SRC_IN);
        } else {
            rightMoveButton.setClickable(true);
            rightMoveImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.button_prim), PorterDuff.Mode.SRC_IN);
            leftMoveButton.setClickable(true);
            leftMoveImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.button_prim), PorterDuff.Mode.SRC_IN);
        }
        merchantRecycler.smoothScrollToPosition(lastVisible + 3);
    }

    /**
     * Builds a fresh popup on each call; its width is 51 percent of the screen width in
     * displayMetrics, so 1080 pixels gives 550 after truncation. The list inside cannot scroll, so
     * every option has to fit at wrap-content height.
     */
    public void showMoreOptionsPopup(View view) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.more_options_popup, null);
        List<String> moreOptions = Arrays.asList(getResources().getStringArray(R.array.more_options));

        RecyclerView moreOptionRecycler = popupView.findViewById(R.id.moreOptionRecyclerView);
        moreOptionsAdapter = new MoreOptionsAdapter(getActivity(), moreOptions);
        LinearLayoutManager moreOptionRecyclerManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        moreOptionRecycler.setAdapter(moreOptionsAdapter);
        moreOptionRecycler.setLayoutManager(moreOptionRecyclerManager);
        moreOptionsAdapter.setOnItemClickListener((child, position) -> onMoreOptionItemClicked(child, position));

        moreOptionsPopup = new PopupWindow(
                popupView,
                (int) (displayMetrics.widthPixels * 0.51),
                WindowManager.LayoutParams.WRAP_CONTENT
        );

        // Focusable and outside-touchable together let a tap outside close the popup; the
        // interceptor set after showing also dismisses it on ACTION_OUTSIDE.
        moreOptionsPopup.setOutsideTouchable(true);
        moreOptionsPopup.setFocusable(true);
        moreOptionsPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        moreOptionsPopup.setTouchInterceptor((v, event) -> onPopupTouch(v, event));
    }

    private void onQrPaymentClicked(SharedPreferences.Editor editor, View view) {
        editor.putString("vasType", getString(R.string.qr_payment));
        editor.apply();

        startQrScan(view);
    }

    /**
     * The position indexes the same newest-first list the adapter shows; request code 4 tags the
     * result coming back from the receipt screen.
     */
    private void onReceiptClicked(View v, int position) {
        Intent intent = new Intent(getActivity(), ReceiptActivity.class);
        intent.putExtra("receiptId", receipts.get(position).getReceiptId());
        startActivityForResult(intent, 4);
    }

    private void dismissVoucherDialog(View view) {
        voucherDialog.dismiss();
    }

    private void onMoreOptionItemClicked(View v, int position) {
        onMoreOptionSelected(position);
        moreOptionsPopup.dismiss();
    }

    /**
     * Positions follow the order of the more_options string array. Cases 1, 4, 5 and 6 start an
     * activity and return; cases 0, 2 and 3 pick a fragment that replaces the container after the
     * switch, and positions outside 0 to 6 do nothing.
     */
    private void onMoreOptionSelected(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                // Tells the card list to show cards; onVoucherCardSelected writes "voucher" to the
                // same key.
                preferencesEditor.putString("cardType", "card");
                preferencesEditor.apply();
                new InitTask().execute();
                fragment = new CardListFragment();
                break;
            case 1:
                preferencesEditor.putString("vasType", getString(R.string.pay_with_card));
                preferencesEditor.apply();
                Intent intent = new Intent(getActivity(), VoucherAmountActivity.class);
                startActivity(intent);
                return;

            case 2:
                fragment = new ReceiptListFragment();
                break;

            case 3:
                fragment = new MerchantsFragment();
                break;

            case 4:
                // Without remote configuration loaded the option does nothing; otherwise the page
                // address comes from its "about_us_url" key.
                if (AppHelper.remoteConfig == null) return;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.remoteConfig.getString("about_us_url")));
                startActivity(browserIntent);
                return;

            case 5:
                Intent termsIntent = new Intent(getActivity(), TermsActivity.class);
                startActivity(termsIntent);
                return;

            case 6:
                Intent contactUsIntent = new Intent(getActivity(), Contact_UsActivity.class);
                startActivity(contactUsIntent);
                return;

            default:
                return;
        }
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
    }

    /**
     * Returning false in both branches leaves normal touch handling in place; only an outside
     * touch closes the popup.
     */
    private boolean onPopupTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
            moreOptionsPopup.dismiss();
            return false;
        }
        return false;
    }

    /**
     * Without camera permission it only asks for it with request code 1 and returns;
     * onRequestPermissionsResult calls back here on grant. With permission it opens the scanner
     * and logs a scan event whose parameters record whether the device is an Android Go device.
     */
    public void startQrScan(View view) {
        int rc = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA);
        Intent intent;
        Bundle eventParams = new Bundle();
        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }

        if (AppHelper.isAndroidGoDevice(getContext())) {
            eventParams.putBoolean("isAndroidGoDevice", true);
            intent = new Intent(getActivity(), ScanActivity.class);
        } else {
            eventParams.putBoolean("isAndroidGoDevice", false);
            intent = new Intent(getActivity(), ScanActivity.class);
        }
        startActivity(intent);

        AppHelper.logEvent(getActivity(), getString(R.string.firebase_event_Initiate_Scan), eventParams);

    }

    /**
     * Shows the badge when any voucher menu entry's name matches the new-feature string, ignoring
     * case, and stops at the first match; with no menus or voucher items the badge keeps its
     * layout visibility.
     */
    private void showNewFeatureBadge() {
        if (SessionCache.getMenus() == null || SessionCache.getMenus().getVoucherItemsList() == null)
            return;
        for (PaymentProto.MenuEntry contact : SessionCache.getMenus().getVoucherItemsList()) {
            if (contact.getName().equalsIgnoreCase(getString(R.string.new_feature))) {
                newFeatureImage.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Handler for the tutorial's last-page button: it records the voucher card type, starts an
     * account sync, closes the dialog and opens the card list.
     */
    private void onVoucherCardSelected(View cardView) {
        preferencesEditor.putString("cardType", "voucher");
        preferencesEditor.apply();
        new InitTask().execute();
        voucherDialog.dismiss();
        CardListFragment cardListFragment = new CardListFragment();
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, cardListFragment).addToBackStack(null).commit();
    }

    /**
     * Builds and shows a three-page dialog that cannot be cancelled, so only the skip text or the
     * last-page button closes it.
     */
    private void showVoucherTutorial() {
        voucherImages = new Integer[]{
                R.drawable.ic_voucher_page1,
                R.drawable.ic_voucher_page2,
                R.drawable.ic_voucher_page3
        };
        voucherTitles = new Integer[]{
                R.string.voucher_title_page1,
                R.string.voucher_title_page2,
                R.string.voucher_title_page3
        };
        voucherMessages = new Integer[]{
                R.string.voucher_message_page1,
                R.string.voucher_message_page2,
                R.string.voucher_message_page3
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.customDialog);

        ViewGroup viewGroup = rootView.findViewById(android.R.id.content);
        // Inflated without attaching to any parent; the builder takes ownership of the view below.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.voucher_tutorial_dialog, viewGroup, false);

        voucherPager = dialogView.findViewById(R.id.vpVoucherTutorial);
        dotsIndicator = dialogView.findViewById(R.id.dotsIndicator);
        showVoucherButton = dialogView.findViewById(R.id.btnShowVoucher);
        skipVoucherButton = dialogView.findViewById(R.id.tvSkip);
        voucherPagerAdapter = new VoucherPagerAdapter(requireContext(), voucherImages, voucherTitles, voucherMessages);
        voucherPager.setAdapter(voucherPagerAdapter);
        dotsIndicator.setViewPager(voucherPager);
        showVoucherButton.setOnClickListener(view -> onVoucherCardSelected(view));
        skipVoucherButton.setOnClickListener(view -> dismissVoucherDialog(view));

        //Show the voucher button only on the last page
        voucherPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag the position is the page at the left edge, so the controls switch
                // to the last-page set once page index 2 is fully reached and switch back as soon
                // as a drag toward page 1 begins.
                if (position == 2) {
                    dotsIndicator.setVisibility(View.GONE);
                    skipVoucherButton.setVisibility(View.GONE);
                    showVoucherButton.setVisibility(View.VISIBLE);
                } else {
                    dotsIndicator.setVisibility(View.VISIBLE);
                    showVoucherButton.setVisibility(View.GONE);
                    skipVoucherButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });


        builder.setView(dialogView);

        voucherDialog = builder.create();
        Window window = voucherDialog.getWindow();
        // The current window attributes are copied first so only dim, size and gravity change; a
        // dim amount of 1.0 fully darkens whatever is behind the dialog.
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(voucherDialog.getWindow().getAttributes());
            layoutParams.dimAmount = 1.0f;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
        voucherDialog.setCancelable(false);
        voucherDialog.show();
    }

    /**
     * Keeps cards whose product equals the voucher string, ignoring case; an empty input gives an
     * empty list.
     */
    private List<Card> filterVoucherList(List<Card> cards) {
        List<Card> vouchers = new ArrayList<>();
        for (Card card : cards) {
            if (card.product.equalsIgnoreCase(getString(R.string.voucher))) vouchers.add(card);
        }
        return vouchers;
    }

    /**
     * Runs the account sync off the main thread; any failure is printed and swallowed, so callers
     * navigate on whatever the outcome.
     */
    private class InitTask extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                CardUtils.syncAccount(requireContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Fetches merchant logos in the background and keeps the caught error so onPostExecute can
     * decide whether to show anything.
     */
    private class MerchantLoadTask extends AsyncTask<Void, Void, PaymentProto.PairList> {

        Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PaymentProto.PairList doInBackground(Void... params) {
            try {
                return HomeActivity.sessionData.getMerchantLogos();
            } catch (SessionExpiredException | ServerException e) {
                error = e;
                e.printStackTrace();
            } catch (NetworkException e) {
                error = e;
            } catch (ApiException e) {
                error = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(PaymentProto.PairList response) {
            // An expired session, any other error (which leaves the response null) or an empty
            // pair list all leave the loading view in place and the merchant list hidden.
            if (error instanceof SessionExpiredException) return;
            if (response == null) return;
            if (response.getPairsCount() > 0) {
                List<Merchant> merchants = new ArrayList<>();
                for (int i = 0; i < response.getPairsCount(); i++) {
                    // Only logos whose address contains "light.png" are kept, so pairs that all
                    // lack it still hide the loader and show an empty list.
                    if (response.getPairs(i).getImageUrl().contains("light.png")) {
                        merchants.add(new Merchant(response.getPairs(i).getName(), response.getPairs(i).getImageUrl()));
                    }
                }
                merchantLoadingView.setVisibility(View.GONE);
                merchantRecycler.setVisibility(View.VISIBLE);
                showMerchants(merchants);
            }
        }
    }
}
