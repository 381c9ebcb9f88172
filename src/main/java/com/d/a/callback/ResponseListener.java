/*
 * Receives an ApiResponse; FeedManager implements it and passes itself as the listener for its
 * ProfileApi requests.
 */
package com.d.a.callback;

import com.d.a.request.ApiResponse;

public interface ResponseListener {
    void onResponse(ApiResponse response);
}
