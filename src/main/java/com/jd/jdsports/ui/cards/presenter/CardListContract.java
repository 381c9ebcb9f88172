package com.jd.jdsports.ui.cards.presenter;

import android.support.annotation.NonNull;

import com.app.sdk.model.customer.Card;

import java.util.List;

/**
 * Contract-interface between Presenter and View. Contains callback methods and
 * methods reacting to user-actions.
 */
public interface CardListContract {

    /**
     * Receives the result of attach: the cards, or onEmpty when the account load did not succeed.
     * A card delete that fails also ends in onEmpty.
     */
    interface ViewCallback {

        void onCardsLoaded(List<Card> cards);

        void onEmpty();
    }

    /**
     * Receives the card list after a card is selected through selectCard.
     */
    interface ItemsCallback {

        void onCardsLoaded(List<Card> items);
    }

    /**
     * Indicates an {@link CardListContract} that a view {@link ViewCallback} is attached
     * to it.
     *
     * @param callback
     *        the view to attach.
     */
    void attach(@NonNull ViewCallback callback);

    /**
     * Indicates an {@link CardListContract} that an item is selected.
     *
     * @param callback The callback notified with the updated cards
     * @param index The index of the selected card
     */
    void selectCard(@NonNull ItemsCallback callback, int index);
}
