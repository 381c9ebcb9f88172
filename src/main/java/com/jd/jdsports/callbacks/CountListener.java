package com.jd.jdsports.callbacks;

/**
 * A social wall post's row and basket-button taps, each with the post's position.
 */
public interface CountListener {

    void onPostClicked(int position);

    void onBasketClicked(int position);

}
