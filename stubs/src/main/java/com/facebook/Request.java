// Stand-in for the Facebook SDK 3.x Graph Request. Nothing is sent: every executed request is
// recorded in `executed` (for tests) and answered with an empty Response; the "me" request
// answers with the user of its session, if that session is open.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static final List<Request> executed = Collections.synchronizedList(new ArrayList<Request>());

    public final Session session;
    public final String graphPath;
    public final Bundle parameters;
    public final HttpMethod httpMethod;
    private GraphUserCallback userCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET);
        request.userCallback = callback;
        return request;
    }

    public Response executeAndWait() {
        executed.add(this);
        return new Response(this);
    }

    public void executeAsync() {
        final Response response = executeAndWait();
        final GraphUser user = session != null && session.isOpened() ? session.user : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (userCallback != null) {
                    userCallback.onCompleted(user, response);
                }
            }
        });
    }
}
