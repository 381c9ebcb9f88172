/*
 * Backs ListContract with the BookDetailsLoader singleton. loadList starts loadDetails with this
 * object as the callback. Both the list result and single items are read from the singleton's
 * chapters.
 */
package com.jd.jdsports.ui.socialwall.data;

import android.support.annotation.NonNull;

import com.d.a.callback.DualCallback;
import com.app.sdk.error.ApiResult;
import com.d.a.f.tile.CardItem;
import com.app.core.model.tile.details.BookDetailsLoader;

public class ListLoader implements DualCallback, ListContract {

    private ListListener listListener;
    private ItemListener itemListener;

    @Override
    public void loadList(@NonNull ListListener listener) {
        listListener = listener;
        BookDetailsLoader.getInstance().loadDetails(this);
    }

    @Override
    public void loadItem(@NonNull ItemListener listener, int position) {
        itemListener = listener;
        // Runs synchronously, so the listener is called before loadItem returns. A position
        // outside the chapters list makes get throw instead of calling back.
        CardItem item = (CardItem) BookDetailsLoader.getInstance().getChapters().get(position);
        itemListener.onItem(item);

    }

    @Override
    public void onSuccess(boolean success, String message, ApiResult apiResult) {

    }

    @Override
    public void onFail(boolean success, ApiResult apiResult) {

        // The list outcome arrives here. On success the whole chapters list is passed on;
        // otherwise only onFailure is signalled.
        if (success) {
            listListener.onSuccess(BookDetailsLoader.getInstance().getChapters());
        } else {
            listListener.onFailure();
        }
    }
}
