/*
 * Callback taking a pair with its category, plus a refresh request.
 */
package com.jd.jdsports.callbacks;

public interface NavigationListener {

    void onPairSelected(String pair, String category);

    void onRefresh();

}
