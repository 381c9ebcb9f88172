// Stand-in for the Facebook SDK 3.x Graph Response: the answer to a recorded Request (no Graph
// server exists here, so it carries no data).
package com.facebook;

public class Response {

    private final Request request;

    Response(Request request) {
        this.request = request;
    }
}
