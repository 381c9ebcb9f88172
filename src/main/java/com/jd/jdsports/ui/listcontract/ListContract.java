/*
 * Groups the list screen's view contract with its selection listener. The view gets its
 * ItemSelectListener through onValue, which it inherits from ValueCallback2.
 */
package com.jd.jdsports.ui.listcontract;

import com.app.sdk.model.customer.Card;
import com.jd.jdsports.ui.Callback;
import com.jd.jdsports.ui.ValueCallback2;

import java.util.List;

public interface ListContract {

    interface ListView2 extends ValueCallback2<ItemSelectListener> {
        void setLoading(boolean loading);

        void showItems(List<Card> items);

        void showEmpty();

        void showError();
    }

    interface ItemSelectListener extends Callback {
        void onItemSelected(int position);
    }
}
