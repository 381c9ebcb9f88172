package com.jd.jdsports.ui.cards.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.sdk.model.customer.Card;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.ui.adapters.StoredCardAdapter;
import com.jd.jdsports.ui.listcontract.ListContract;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;

import java.util.List;

/**
 * Fragment listing the customer's stored payment cards.
 */
public class CardManagerFragment extends Fragment implements ListContract.ListView2, StoredCardAdapter.StoredCardListener {
    private CustomTextView emptyView;
    private View rootView;
    private RecyclerView cardsList;
    private ListContract.ItemSelectListener presenter;
    private ScreenChangeListener activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ScreenChangeListener, or this cast throws
        // ClassCastException.
        activity = (ScreenChangeListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_card_manager, container, false);
        cardsList = (RecyclerView) rootView.findViewById(R.id.payment_cards_recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        cardsList.setLayoutManager(layoutManager);

        // The views must be found before the refresh below, because its callbacks can call
        // showItems or showEmpty synchronously. presenter must already be set through
        // onValue.
        emptyView = (CustomTextView) rootView.findViewById(R.id.card_manager_no_cards);

        // refresh the list
        presenter.onComplete();
        AnalyticsTracker.getInstance().trackScreen("Store Cards Manager");
        return rootView;
    }

    /**
     * Sets the listener that is notified of user interaction with this view.
     *
     * @param listener the listener to notify
     */
    @Override
    public void onValue(@NonNull ListContract.ItemSelectListener listener) {
        presenter = listener;
    }

    /**
     * Shows or hides the loading indicator.
     *
     * @param loading whether loading is in progress
     */
    @Override
    public void setLoading(boolean loading) {
        // call the main activity.
        if (isAdded()) {
            // Results can arrive after the fragment has left its activity. The isAdded check above
            // skips the loader in that case.
            if (loading) {
                MainActivity.getInstance().showLoader(R.string.loader_loading);
            } else {
                MainActivity.getInstance().hideLoader();
            }
        }
    }

    /**
     * Displays the given cards as list items.
     *
     * @param cards the cards to display
     */
    @Override
    public void showItems(List<Card> cards) {
        if (isAdded()) {
            // Each result replaces the adapter with a new one, so the list shows exactly the given
            // cards.
            StoredCardAdapter adapter = new StoredCardAdapter(this, cards, true);
            cardsList.setAdapter(adapter);
        }
    }

    /**
     * Displays a message stating that there are no cards available.
     */
    @Override
    public void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        cardsList.setVisibility(View.GONE);
    }

    /**
     * Displays an error dialog if the card list could not be retrieved.
     */
    @Override
    public void showError() {
        if (isAdded()) {
            MainActivity.getInstance().showAlert(null, getResources().getString(R.string.payment_could_not_retrieve_cards));
        }
    }

    /**
     * Card taps are ignored. Only delete starts a request.
     */
    @Override
    public void onCardClicked(int ref) {
    }

    /**
     * ref is an adapter position and is used as an index into the account's card list, so the
     * adapter order must match that list.
     */
    @Override
    public void onDeleteClicked(int ref) {
        // Pass the adapter position of the card on to the listener.
        presenter.onItemSelected(ref);
    }
}
