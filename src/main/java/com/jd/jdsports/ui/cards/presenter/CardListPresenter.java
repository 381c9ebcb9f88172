/*
 * Supplies stored cards from the CustomerAccount singleton and turns the account's ItemCallback
 * results into CardListContract callbacks. attach stores the view callback before it may start an
 * account load, and onAdded reports either the account's cards or onEmpty to that callback.
 * selectCard stores a second callback and asks the account to fetch the card at the given index.
 * onCleared reports success to that second callback but failure to the view callback, so attach
 * must come first.
 */
package com.jd.jdsports.ui.cards.presenter;

import android.support.annotation.NonNull;

import com.d.a.callback.ItemCallback;
import com.app.sdk.error.ApiResult;
import com.app.sdk.model.customer.Card;
import com.app.sdk.model.customer.CustomerAccount;

import java.util.List;

import org.json.JSONObject;

/**
 * An implementation of {@link CardListContract} for fetching the list of cards
 * from account.
 */
public class CardListPresenter implements ItemCallback, CardListContract {

    private ViewCallback viewCallback;

    private ItemsCallback itemsCallback;
    /**
     * When non-null, attach answers from this list at once instead of loading the account.
     */
    private List<Card> items;

    @Override
    public void attach(@NonNull ViewCallback callback) {
        viewCallback = callback;
        if (items == null) {
            CustomerAccount.getInstance().loadAccount(this);
        } else {
            callback.onCardsLoaded(items);
        }
    }

    @Override
    public void selectCard(@NonNull final ItemsCallback callback, int index) {
        this.itemsCallback = callback;
        // The index is looked up in the account's current card list, so it must be in range of
        // getCards() or get throws.
        Card card = CustomerAccount.getInstance().getCards().get(index);
        CustomerAccount.getInstance().fetchCard(this, card.getId());
    }

    /**
     * This and the following results up to onRemoved are ignored.
     */
    @Override
    public void onItem(boolean success, ApiResult error, JSONObject response) {

    }

    @Override
    public void onUpdatedItem(boolean success, ApiResult error, JSONObject response) {

    }

    @Override
    public void onDeletedItem(boolean success, ApiResult error, JSONObject response) {

    }

    @Override
    public void onSavedItem(boolean success, ApiResult error, JSONObject response) {

    }

    @Override
    public void onSent(boolean success, ApiResult error, JSONObject response) {

    }

    @Override
    public void onPublished(boolean success, ApiResult error, JSONObject response) {

    }

    @Override
    public void onRemoved(boolean success, ApiResult error) {

    }

    @Override
    public void onAdded(boolean success, ApiResult error) {
        if(success) {
            viewCallback.onCardsLoaded(CustomerAccount.getInstance().getCards());
        } else {
            viewCallback.onEmpty();
        }
    }

    @Override
    public void onCleared(boolean success, ApiResult error) {
        // A failure goes to the view callback, which stops loading and shows the error.
        if(success) {
            itemsCallback.onCardsLoaded(CustomerAccount.getInstance().getCards());
        } else {
            viewCallback.onEmpty();
        }
    }
}
