package com.jd.jdsports.callbacks;

/**
 * A wish list row's taps: delete, open, share and rename, each with the list's id (share: its URL).
 */
public interface MessageListener {

    void onDeleteListClicked(String id);

    void onListClicked(String id);

    void onShareListClicked(String shareUrl);

    void onRenameListClicked(String id);
}
