// Stand-in for the Facebook SDK 3.x Graph Response: the answer to a recorded Request (no Graph
// server exists here, so it carries no data). A request without an open session fails.
package com.facebook;

public class Response {

    private final Request request;

    Response(Request request) {
        this.request = request;
    }

    public FacebookRequestError getError() {
        if (request.session == null || !request.session.isOpened()) {
            return new FacebookRequestError();
        }
        return null;
    }
}
