package com.jd.jdsports.callbacks;

/**
 * Title, subtitle, body and footer are each updated through their own call.
 */
public interface MessageListener {

    void onTitleChanged(String title);

    void onSubtitleChanged(String title);

    void onBodyChanged(String body);

    void onFooterChanged(String footer);
}
