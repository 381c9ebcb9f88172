/*
 * Delivers a list of StringPair items, or an error given as a string.
 */
package com.d.a.callback;

import com.shop.app.model.content.StringPair;

import java.util.List;

public interface ListCallback {
    void onList(List<StringPair> itemList);
    void onError2(String result);
}
