package com.jd.jdsports.ui.cards.controller;

import android.support.annotation.NonNull;

import com.app.sdk.model.customer.Card;
import com.jd.jdsports.ui.listcontract.ListContract;
import com.jd.jdsports.ui.cards.presenter.CardListContract;

import java.util.List;

/**
 * Connects the card list view with the presenter: user actions from the view are
 * passed to the presenter and its results are shown in the view.
 */
public class CardListController implements ListContract.ItemSelectListener {

    @NonNull
    private final ListContract.ListView2 view;

    private CardListContract presenter;

    public CardListController(@NonNull ListContract.ListView2 view, CardListContract presenter) {
        this.presenter = presenter;
        this.view = view;
        // The listener must be in place before the view's onCreateView, because that calls
        // onComplete.
        this.view.onValue(this);
    }

    /**
     * Called by the view when the user refreshes the list.
     */
    @Override
    public void onComplete() {
        loadCards();
    }

    public void loadCards() {
        // Loading is switched on before attach because attach can answer synchronously. Both
        // callbacks switch it off again.
        view.setLoading(true);
        presenter.attach(new CardListContract.ViewCallback() {
            @Override
            public void onCardsLoaded(List<Card> cards) {
                view.setLoading(false);
                showCards(cards);
            }

            @Override
            public void onEmpty() {
                view.setLoading(false);
                view.showError();
            }
        });
    }

    /**
     * Called by the view when the user selects a card.
     *
     * @param index the index of the selected card
     */
    @Override
    public void onItemSelected(int index) {
        view.setLoading(true);
        presenter.selectCard(new CardListContract.ItemsCallback() {
            @Override
            public void onCardsLoaded(List<Card> cards) {
                view.setLoading(false);
                showCards(cards);
            }
        }, index);
    }

    private void showCards(List<Card> cards) {
        // A null or empty list shows the empty message instead of an empty adapter.
        if (cards == null || cards.size() == 0) {
            view.showEmpty();
        } else {
            view.showItems(cards);
        }
    }
}
