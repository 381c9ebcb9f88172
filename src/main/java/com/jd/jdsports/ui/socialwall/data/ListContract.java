/*
 * Defines loading the wall's card list, reported to a ListListener, and fetching one card by its
 * list position, reported to an ItemListener.
 */
package com.jd.jdsports.ui.socialwall.data;

import android.support.annotation.NonNull;

import com.d.a.f.tile.CardItem;

import java.util.List;

public interface ListContract {

    interface ListListener {
        void onSuccess(List<CardItem> itemList);

        void onFailure();
    }

    interface ItemListener {
        void onItem(CardItem cardItem);
    }

    void loadList(@NonNull ListListener listener);

    void loadItem(@NonNull ItemListener listener, int position);
}
