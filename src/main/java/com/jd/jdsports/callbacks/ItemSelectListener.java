package com.jd.jdsports.callbacks;

/**
 * Three separate events: an index selection, an id toggled with its new state, and a count.
 */
public interface ItemSelectListener {

    void onIndexSelected(int index);

    void onItemToggled(String id, boolean selected);

    void onCountChanged(int count);
}
