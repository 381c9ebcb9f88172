package com.jd.jdsports.callbacks;

/**
 * An address row's events: chosen as primary, a message to show (with whether it is an error),
 * and delete tapped.
 */
public interface ItemSelectListener {

    void onPrimaryAddressSelected(int position);

    void onAddressMessage(String message, boolean isError);

    void onDeleteAddressClicked(int position);
}
