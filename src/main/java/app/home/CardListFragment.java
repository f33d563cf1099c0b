/*
 * Shows the user's stored payment entries as a list, split into cards and vouchers by a radio
 * segment when the wallet_id resource matches the special value checked throughout. For any other
 * wallet_id only cards are shown, and row actions go through a long-press context menu.
 * onViewCreated wires the views and loads entries from CardDatabase. refreshCards and
 * updateCardDisplay refilter them into the shared displayedCards list. A click sets selectedCard
 * before popups, dialogs or RemoveCardTask act on it, and a removal opens a receipt and refreshes
 * the list.
 */
package app.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.AddCardActivity;
import com.dravalor.masterpasslibrary.HomeActivity;
import com.dravalor.masterpasslibrary.ReceiptActivity;
import com.dravalor.masterpasslibrary.VoucherAmountActivity;
import com.dravalor.masterpasslibrary.utils.HeightWrappingViewPager;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;
import java.util.List;

import app.core.AppHelper;
import app.core.CardUtils;
import app.core.LoadingDialog;
import app.model.Card;
import app.model.Receipt;
import app.payment.error.ApiException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;
import app.proto.PaymentProto;
import app.storage.CardDatabase;
import app.ui.adapters.CardAdapter;
import app.ui.adapters.VoucherPagerAdapter;

public class CardListFragment extends Fragment implements CardAdapter.CardClickListener {

    private RecyclerView cardsRecycler;
    /**
     * Package-private so PayWithCardClickListener can read it; holds every stored entry, vouchers
     * included, as last loaded from CardDatabase.
     */
    List<Card> allCards;
    private CardAdapter cardAdapter;
    private LinearLayout noCardsLayout;
    /**
     * Set from the clicked row in onCardItemClicked; the popups, the context menu, the
     * confirmation dialogs and RemoveCardTask all act on this entry.
     */
    private Card selectedCard;
    private RadioGroup paymentSegment;
    private RadioButton cardRadio;
    private RadioButton voucherRadio;
    private Button showVoucherButton;
    private Button buyVoucherButton;
    private LinearLayout noVoucherLayout;
    private Button addVoucherOrCardButton;
    private ImageButton addCardButton;
    private Button tutorialOkButton;
    private TextView skipText;
    private HeightWrappingViewPager tutorialPager;
    private DotsIndicator dotsIndicator;
    private VoucherPagerAdapter tutorialAdapter;
    /**
     * Parallel arrays filled in showVoucherTutorial: index i of images, titles and messages
     * together describes tutorial page i.
     */
    private Integer[] tutorialImages;
    private Integer[] tutorialTitles;
    private Integer[] tutorialMessages;
    private String cardType;
    /**
     * Set in onAttach and cleared in onDestroy; refreshCards only updates views while it is
     * non-null.
     */
    private Context context;
    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private Button addNewCardButton;
    private TextView toolbarTitle;
    /**
     * Package-private so PayWithCardClickListener can dismiss it; replaced each time
     * showVoucherTutorial runs.
     */
    AlertDialog tutorialDialog;
    /**
     * Points at the fragment whose view was created most recently, assigned in onViewCreated.
     */
    public static CardListFragment currentFragment;
    /**
     * Shared buffer: both filter methods clear and refill this same list and return it, so anyone
     * holding the returned list sees every later refilter.
     */
    private List<Card> displayedCards = new ArrayList<>();

    public CardListFragment() {
    }

    /**
     * Keeps entries whose product is not "Voucher" in any letter case, so "VOUCHER" and "voucher"
     * are both left out; an empty input leaves the buffer empty.
     */
    private List<Card> filterNonVouchers(List<Card> cards) {
        displayedCards.clear();
        for (Card card : cards) {
            if (!card.product.equalsIgnoreCase("Voucher"))
                displayedCards.add(card);
        }
        return displayedCards;
    }

    /**
     * Mirror of filterNonVouchers that keeps only voucher entries; package-private so
     * PayWithCardClickListener can count vouchers, which also overwrites displayedCards.
     */
    final List<Card> filterVouchers(List<Card> cards) {
        displayedCards.clear();
        for (Card card : cards) {
            if (card.product.equalsIgnoreCase("Voucher"))
                displayedCards.add(card);
        }
        return displayedCards;
    }

    /**
     * Inner class so it can read selectedCard and call the fragment's refresh methods; an
     * AsyncTask executes only once, so every retry or confirmation creates a new instance.
     */
    class RemoveCardTask extends AsyncTask<Void, Void, Receipt> {

        private LoadingDialog progressDialog;
        Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setView(R.layout.loading_dialog);
            progressDialog = new LoadingDialog(getActivity());
            // Voucher entries get a generic removing message, while cards get their message
            // followed by the card's cardHint.
            String msgToUser;
            if (selectedCard.product.equalsIgnoreCase(getActivity().getString(R.string.voucher)))
                msgToUser = getContext().getString(R.string.removing_voucher);
            else msgToUser = getContext().getString(R.string.removing_card_) +
                    selectedCard.cardHint;
            progressDialog.showLoading(msgToUser, "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
        }

        @Override
        protected Receipt doInBackground(Void... params) {
            try {
                // Unlinks the entry on the server through the shared session; if any of the caught
                // exceptions is thrown here, none of the local cleanup below runs.
                PaymentProto.CardsResponse response = HomeActivity.sessionData.delinkCard(selectedCard.cardId);

                // The locally stored CVV value for this card is deleted only after the server call
                // has returned.
                String cvvKey = AppHelper.buildCvvKey(selectedCard.cardId);
                AppHelper.removeStoredValue(getActivity(), cvvKey, true);

                // When the response carries updated info, local records are synced from it before
                // the receipt is built and saved.
                if (response.hasInfo()) {
                    CardUtils.syncRecords(response.getInfo());
                }

                Receipt receipt = CardUtils.toRecord(response.getHeader(), true);
                CardUtils.saveRecord(receipt);

                return receipt;

            } catch (SessionExpiredException e) {
                error = e;
                e.printStackTrace();
            } catch (NetworkException e) {
                error = e;
                e.printStackTrace();
            } catch (ServerException e) {
                error = e;
            } catch (ApiException e) {
                error = e;
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Receipt receipt) {

            // An exception from dismissing the loader is printed and swallowed, so the result
            // below is still handled.
            try {
                progressDialog.dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An expired session offers a retry with a fresh task. A receipt opens ReceiptActivity
            // by its id and refreshes the list. Any other failure arrives here as null and changes
            // nothing on screen.
            if (error instanceof SessionExpiredException) {
                AppHelper.showRetryPrompt(getActivity(), new RemoveCardTask());
            } else if (receipt != null) {
                Intent intent = new Intent(getActivity(), ReceiptActivity.class);
                intent.putExtra("receiptId", receipt.getReceiptId());
                startActivity(intent);
                refreshCards(getActivity());
                if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    updateEmptyState();
                }
            }
        }
    }

    /**
     * Shared by both buttons of the context-menu confirmation; only Yes starts removal, and No
     * just lets the dialog close.
     */
    private void onRemoveCardConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            new RemoveCardTask().execute();
        }
    }

    private void onAddCardClicked(View view) {
        Intent intent = new Intent(getActivity(), AddCardActivity.class);
        intent.putExtra("from", getString(R.string.adding_new_card));
        intent.putExtra("intx", false);
        startActivity(intent);
    }

    private void onBuyVoucherClicked(View view) {
        startVoucherAmount();
    }

    private void onShowVoucherClicked(View row, View view) {
        showVoucherTutorial(row);
    }

    /**
     * On the special wallet with the Voucher segment checked, the toolbar plus button starts a
     * voucher purchase. In every other case, such as the Card segment or another wallet_id, it
     * opens card entry.
     */
    private void onToolbarAddCardClicked(View view) {
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)) && paymentSegment.getCheckedRadioButtonId() != R.id.rbCard) {
            startVoucherAmount();
        } else startAddCard();
    }

    /**
     * Same choice as the toolbar plus button, for the button under the list whose label
     * updateCardDisplay switches between adding a card and buying a voucher.
     */
    private void onAddVoucherOrCardClicked(View v) {
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)) && paymentSegment.getCheckedRadioButtonId() != R.id.rbCard) {
            startVoucherAmount();
        } else startAddCard();
    }

    private void onBackPressedClicked(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Any segment change refilters the full entry list for the newly checked segment.
     */
    private void onPaymentMethodChanged(RadioGroup group, int checkedId) {
        updateCardDisplay(allCards);
    }

    /**
     * The position indexes displayedCards, the list last handed to the adapter, so selectedCard
     * must be set here before any option acts on it.
     */
    private void onCardItemClicked(View v, int position) {
        selectedCard = displayedCards.get(position);
        // The special wallet shows a card or voucher popup depending on the segment, while others
        // open the context menu built in onCreateContextMenu.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))){
            if(paymentSegment.getCheckedRadioButtonId() == R.id.rbCard){
                showCardOptions(v);
            }else{
                showVoucherOptions(v);
            }
        }else{
            v.showContextMenu();
        }
    }

    /**
     * Asks for confirmation and names the card by its hint. Yes goes through
     * RemoveCardClickListener to RemoveCardTask.
     */
    private void onDeleteCardOptionClicked(PopupWindow popupWindow, View popupView) {
        popupWindow.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        DialogInterface.OnClickListener dialogClickListener = new RemoveCardClickListener(this);
        AlertDialog cDialog = builder.setTitle(getString(R.string.confirm_removing_card_) + " " + selectedCard.cardHint)
                .setMessage(getString(R.string.warning_removing_a_card_will_alow_another_user_to_add_it))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener)
                .show();
        // The dialog's buttons exist only after show(), which is why their caps setting is changed
        // afterwards.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            cDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
            cDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        }
    }

    /**
     * Marks the entry as default and reloads the list; unlike the context-menu path, no snackbar
     * is shown here.
     */
    private void onSetDefaultOptionClicked(PopupWindow popupWindow, View popupView) {
        popupWindow.dismiss();
        CardDatabase.setDefaultCard(selectedCard.cardId);
        refreshCards(getActivity());
    }

    /**
     * Closes the popup on a touch outside it; returning false in both cases lets the popup go on
     * handling the event normally.
     */
    private static boolean onCardPopupTouched(PopupWindow popupWindow, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popupWindow.dismiss();
            return false;
        }
        return false;
    }

    /**
     * Closing the tutorial here skips the voucher purchase that its OK button can start.
     */
    private void onSkipTutorialClicked(View view) {
        tutorialDialog.dismiss();
    }

    private static boolean onVoucherPopupTouched(PopupWindow popupWindow, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popupWindow.dismiss();
            return false;
        }
        return false;
    }

    /**
     * Intentionally empty: the dialog's OK button closes it without further action.
     */
    private static void onVoucherDialogDismissed(DialogInterface dialog, int which) {
    }

    /**
     * A voucher with no usable balance may be removed after confirmation; one with money left only
     * gets an explanatory dialog.
     */
    private void onDeleteVoucherOptionClicked(PopupWindow popupWindow, View popupView) {
        popupWindow.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // For example, a balance of "" or "0" leads to the removal prompt, whose Yes runs
        // RemoveCardTask, while "25.50" leads to the OK-only message.
        if (selectedCard.balance.isEmpty() || Double.parseDouble(selectedCard.balance) <= 0) {
            DialogInterface.OnClickListener dialogClickListener = new LessBalanceClickListener(this);
            builder.setTitle(getString(R.string.less_balance_title))
                    .setMessage(getString(R.string.less_balance_message))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener)
                    .show();
        } else {
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                onVoucherDialogDismissed(dialog, which);
            };
            builder.setTitle(getString(R.string.remove_voucher_title))
                    .setMessage(getString(R.string.remove_voucher_message))
                    .setPositiveButton(getString(R.string.ok), dialogClickListener)
                    .show();
        }
    }

    /**
     * Opens card entry with the same "from" and "intx" extras as onAddCardClicked.
     */
    public void startAddCard() {
        Intent intent = new Intent(getActivity(), AddCardActivity.class);
        intent.putExtra("from", getString(R.string.adding_new_card));
        intent.putExtra("intx", false);
        startActivity(intent);
    }

    public void startVoucherAmount() {
        startActivity(new Intent(getActivity(), VoucherAmountActivity.class));
    }

    /**
     * Counts every stored entry, vouchers included. addCardButton is assigned only on the special
     * wallet, so callers invoke this only there.
     */
    public void updateEmptyState() {
        addCardButton.setVisibility(CardDatabase.getCards().size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing until onViewCreated has created the adapter, and updates views only while the
     * fragment is attached.
     */
    public void refreshCards(Context context) {
        if (cardAdapter != null) {
            allCards = CardDatabase.getCards();
            // Seeds the adapter with cards; updateCardDisplay below then replaces that with the
            // filter for whichever segment is checked.
            cardAdapter.setCards(filterNonVouchers(allCards));
            if (this.context != null) {
                registerForContextMenu(cardsRecycler);
                updateCardDisplay(allCards);
                // Outside the special wallet, the empty layout depends on whether any entry is
                // stored at all.
                if (!"CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                    noCardsLayout.setVisibility(allCards.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Popup with delete and set-default options for the tapped card row. It is focusable and
     * outside-touchable, and shifted 70 pixels up so that it overlaps the row.
     */
    public void showCardOptions(View view) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.bank_card_popup, null);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(view, 0, -70);
        popupWindow.setTouchInterceptor((v, event) -> onCardPopupTouched(popupWindow, v, event));
        TextView deleteTxt = popupView.findViewById(R.id.option_delete);
        TextView defaultTxt = popupView.findViewById(R.id.option_set_default);
        deleteTxt.setOnClickListener(v -> onDeleteCardOptionClicked(popupWindow, v));
        defaultTxt.setOnClickListener(v -> onSetDefaultOptionClicked(popupWindow, v));
    }

    public void showVoucherTutorial(View row) {
        // Three tutorial pages, one image, title and message each.
        tutorialImages = new Integer[]{R.drawable.ic_voucher_page1, R.drawable.ic_buy_voucher_page2, R.drawable.ic_voucher_page2};
        tutorialTitles = new Integer[]{R.string.buy_voucher_title_page1, R.string.buy_voucher_title_page2, R.string.buy_voucher_title_page3};
        tutorialMessages = new Integer[]{R.string.buy_voucher_message_page1, R.string.buy_voucher_message_page2, R.string.buy_voucher_message_page3};
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.customDialog);
        // The found group only supplies layout parameters, since the inflate call below does not
        // attach to it.
        ViewGroup viewGroup = row.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.voucher_tutorial_dialog, viewGroup, false);
        tutorialPager = dialogView.findViewById(R.id.vpVoucherTutorial);
        dotsIndicator = dialogView.findViewById(R.id.dotsIndicator);
        tutorialOkButton = (Button) dialogView.findViewById(R.id.btnShowVoucher);
        tutorialOkButton.setText(R.string.lets_go);
        skipText = dialogView.findViewById(R.id.tvSkip);
        tutorialAdapter = new VoucherPagerAdapter(requireContext(), tutorialImages, tutorialTitles, tutorialMessages);
        tutorialPager.setAdapter(tutorialAdapter);
        dotsIndicator.setViewPager(tutorialPager);
        // The editor goes to PayWithCardClickListener, which writes a "vasType" value before
        // opening the voucher purchase.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        tutorialOkButton.setOnClickListener(new PayWithCardClickListener(this, editor));
        skipText.setOnClickListener(v -> onSkipTutorialClicked(v));
        tutorialPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // Position 2 is the third and last page: there the dots and skip text give way to
                // the OK button, and on any earlier page the reverse applies.
                if (position == 2) {
                    dotsIndicator.setVisibility(View.GONE);
                    skipText.setVisibility(View.GONE);
                    tutorialOkButton.setVisibility(View.VISIBLE);
                } else {
                    dotsIndicator.setVisibility(View.VISIBLE);
                    tutorialOkButton.setVisibility(View.GONE);
                    skipText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int position) {
                // Once the last page is selected, the pager consumes every touch so the user
                // cannot swipe back. Because the dialog is not cancelable, the OK button is then
                // the only way out.
                if (position == tutorialAdapter.getCount() - 1) {
                    tutorialPager.setOnTouchListener((v, event) -> {
                        // consume the event
                        return true;
                    });
                }
            }
        });
        builder.setView(dialogView);
        tutorialDialog = builder.create();
        Window window = tutorialDialog.getWindow();
        if (window != null) {
            // Copies the window's current attributes, then overrides them for a fully dimmed
            // background, full width, wrapped height and centred placement.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(tutorialDialog.getWindow().getAttributes());
            layoutParams.dimAmount = 1.0f; // <-- 100% dim
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
        // Back presses and outside taps are ignored; only the skip text or the OK button closes
        // the dialog.
        tutorialDialog.setCancelable(false);
        tutorialDialog.show();
    }

    /**
     * Voucher popup offering only removal, placed 10 pixels up over the tapped row.
     */
    public void showVoucherOptions(View view) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.voucher_options_popup, null);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(view, 0, -10);
        popupWindow.setTouchInterceptor((v, event) -> onVoucherPopupTouched(popupWindow, v, event));
        TextView deleteTxt = popupView.findViewById(R.id.option_delete);
        deleteTxt.setOnClickListener(v -> onDeleteVoucherOptionClicked(popupWindow, v));
    }

    /**
     * Refilters for the checked segment. For example, with Voucher checked and no vouchers on the
     * special wallet, the toolbar plus button and the no-voucher layout show and the bottom button
     * hides; with vouchers present, the bottom button shows as buy a voucher.
     */
    public void updateCardDisplay(List<Card> cards) {
        displayedCards.clear();
        if (paymentSegment.getCheckedRadioButtonId() == R.id.rbCard) {
            displayedCards = filterNonVouchers(cards);
            if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                if (displayedCards.size() == 0) {
                    addCardButton.setVisibility(View.VISIBLE);
                    addVoucherOrCardButton.setVisibility(View.GONE);
                    noCardsLayout.setVisibility(View.VISIBLE);
                } else {
                    addCardButton.setVisibility(View.GONE);
                    addVoucherOrCardButton.setVisibility(View.VISIBLE);
                    addVoucherOrCardButton.setText(R.string.add_a_card);
                    noCardsLayout.setVisibility(View.GONE);
                }
            }
            // The layout for the segment that is not checked is hidden on every wallet.
            noVoucherLayout.setVisibility(View.GONE);
        } else {
            displayedCards = filterVouchers(cards);
            if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
                if (displayedCards.size() == 0) {
                    addCardButton.setVisibility(View.VISIBLE);
                    addVoucherOrCardButton.setVisibility(View.GONE);
                    noVoucherLayout.setVisibility(View.VISIBLE);
                } else {
                    addCardButton.setVisibility(View.GONE);
                    addVoucherOrCardButton.setVisibility(View.VISIBLE);
                    addVoucherOrCardButton.setText(R.string.buy_a_voucher);
                    noVoucherLayout.setVisibility(View.GONE);
                }
            }
            noCardsLayout.setVisibility(View.GONE);
        }
        // After handing over the refilled buffer, the adapter is told to redraw all rows.
        cardAdapter.setCards(displayedCards);
        cardAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCardClick(View v, int position) {
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))){
            if(paymentSegment.getCheckedRadioButtonId() == R.id.rbCard){
                showCardOptions(v);
            }else{
                showVoucherOptions(v);
            }
        }else{
            v.showContextMenu();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are told apart by title, because onCreateContextMenu gives both of them the same
        // id.
        if (item.getTitle().equals(getString(R.string.remove_card))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                onRemoveCardConfirmed(dialog, which);
            };
            builder.setTitle(getString(R.string.confirm_removing_card_) + selectedCard.cardHint)
                    .setMessage(getString(R.string.warning_removing_a_card_will_alow_another_user_to_add_it))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener)
                    .show();
            return true;
        } else if (item.getTitle().equals(getString(R.string.set_as_default_card))) {
            // The snackbar names the card by drawLine and hint. Its Dismiss action does nothing
            // beyond the snackbar's own dismissal on an action click.
            Snackbar snackbar = Snackbar.make(coordinatorLayout, selectedCard.drawLine + ", " + selectedCard.cardHint + " set as default", Snackbar.LENGTH_LONG)
                    .setAction("Dismiss", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            snackbar.show();
            CardDatabase.setDefaultCard(selectedCard.cardId);
            refreshCards(getActivity());
            return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both items use the clicked view's id in group 0 with order 0, so only their titles
        // distinguish them.
        menu.setHeaderTitle(getString(R.string.action_for_card_) + selectedCard.cardHint);
        menu.add(0, v.getId(), 0, getString(R.string.set_as_default_card));
        menu.add(0, v.getId(), 0, getString(R.string.remove_card));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container, because the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_card_list_new, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.context = null;
    }

    @Override
    public void onResume() {
        // Reloads entries on every resume, for example after returning from AddCardActivity or a
        // receipt.
        refreshCards(getActivity());
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CardListFragment.currentFragment = CardListFragment.this;
        AppCompatActivity act = (AppCompatActivity) getActivity();
        toolbar = view.findViewById(R.id.toolbar);
        cardsRecycler = view.findViewById(R.id.rvCards);
        noCardsLayout = view.findViewById(R.id.noCardsLayout);
        paymentSegment = view.findViewById(R.id.paymentMethodSegment);
        cardRadio = view.findViewById(R.id.rbCard);
        voucherRadio = view.findViewById(R.id.rbVoucher);
        showVoucherButton = view.findViewById(R.id.showVoucherBtn);
        buyVoucherButton = view.findViewById(R.id.buyVoucherBtn);
        noVoucherLayout = view.findViewById(R.id.noVoucherView);
        addVoucherOrCardButton = view.findViewById(R.id.addVoucherOrCard);
        // The special wallet wires the add, buy and show-voucher buttons. Other wallets hide the
        // segment, which forces the card radio below.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            addNewCardButton = (Button) view.findViewById(R.id.add_new_card_button);
            addNewCardButton.setOnClickListener(v -> onAddCardClicked(v));
            buyVoucherButton.setOnClickListener(v -> onBuyVoucherClicked(v));
            showVoucherButton.setOnClickListener(v -> onShowVoucherClicked(view, v));
        } else {
            paymentSegment.setVisibility(View.GONE);
        }
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.main_content2);
        allCards = CardDatabase.getCards();
        cardsRecycler = view.findViewById(R.id.rvCards);
        cardsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        displayedCards = filterNonVouchers(allCards);
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // A saved "voucher" cardType preselects the Voucher segment, but only where the segment is
        // visible; any other value, including the empty default, selects Card.
        cardType = sharedPref.getString("cardType", "");
        // Checked before the listener is attached and before the adapter exists, so no
        // onPaymentMethodChanged runs during setup.
        if (cardType.equalsIgnoreCase("voucher") && paymentSegment.getVisibility() == View.VISIBLE) {
            voucherRadio.setChecked(true);
        } else cardRadio.setChecked(true);
        // The adapter starts on the shared displayedCards buffer.
        cardAdapter = new CardAdapter(getActivity(), displayedCards, null, null, null, false);
        cardsRecycler.setAdapter(cardAdapter);
        // The special wallet uses its own toolbar with an up arrow, a title and the plus button.
        // The navigation arrow pops this fragment off the back stack.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            toolbar.setVisibility(View.VISIBLE);
            act.setSupportActionBar(toolbar);
            act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            act.getSupportActionBar().setDisplayShowHomeEnabled(true);
            act.getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbarTitle = (TextView) toolbar.findViewById(R.id.titleToolbar);
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(R.string.payment_method);
            addCardButton = toolbar.findViewById(R.id.toolbar_add_card);
            addCardButton.setOnClickListener(v -> onToolbarAddCardClicked(v));
            addVoucherOrCardButton.setOnClickListener(v -> onAddVoucherOrCardClicked(v));
            toolbar.setNavigationOnClickListener(v -> onBackPressedClicked(v));
            updateEmptyState();
        }
        // First filtered display, run after the segment, adapter and buttons are all set up.
        updateCardDisplay(allCards);
        paymentSegment.setOnCheckedChangeListener((group, checkedId) -> onPaymentMethodChanged(group, checkedId));
        // Row clicks go through onCardItemClicked, which sets selectedCard before any option
        // opens.
        cardAdapter.setClickListener((childView, position) -> onCardItemClicked(childView, position));
        cardsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Needed for the long-press context menu that is used outside the special wallet.
        registerForContextMenu(cardsRecycler);
    }
}
