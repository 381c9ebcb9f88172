/*
 * Drives RequestManager against a loopback ReplyServer and checks the ApiResponse each reply
 * becomes. A success becomes a parsed JsonResponse, and a bodiless or failing reply becomes an
 * HttpStatusError with its status. A 409 keeps its body, a 404 yields the server's message, and a
 * NetworkError comes back when nothing listens. Each test registers a path's reply first, then
 * sends through send, which runs the main looper until the listener is called. A fresh server is
 * created before each test and stopped after it.
 */
package com.d.a.request;

import com.app.sdk.core.ApiConfig;
import com.app.sdk.error.HttpStatusError;
import com.app.sdk.error.NetworkError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The transport's rules: what a reply becomes (success, 409 with its body, an error message, a
 * network error) and requests without a body either way.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpResourceTaskTest {
    private ReplyServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReplyServer();
        ApiConfig.getInstance().setSessionToken("android-app-phone");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts one request with DefaultResponseParser and the fixed code 7, then waits until Reply
     * holds a response. The assertion on 7 checks that the code passed in comes back on the
     * response. The body, null or not, is passed through as is.
     */
    private ApiResponse send(int type, String url, String body) throws Exception {
        ReplyServer.Reply reply = new ReplyServer.Reply();
        RequestManager.getInstance().start(url, reply, DefaultResponseParser.class.getName(), 7, body, null, type, false, null);
        ReplyServer.await(() -> reply.response != null);
        assertEquals(7, reply.response.getCode());
        return reply.response;
    }

    @Test
    public void requestsAndRepliesWithoutBodyComeBack() throws Exception {
        server.reply("/payments", 201, "{\"ID\":\"p1\"}");
        ApiResponse posted = send(HttpResourceTask.POST, server.url("/payments"), null);
        assertEquals("POST", server.lastMethod);
        // A POST with a null body still reaches the server, arriving with an empty body.
        assertEquals("", server.lastBody);
        assertNull(posted.getError());
        assertEquals("p1", ((JsonResponse) posted).getJsonObject().getString("ID"));

        server.reply("/wishlists/1", 204, null);
        ApiResponse deleted = send(HttpResourceTask.DELETE, server.url("/wishlists/1"), null);
        // A 204 has no body to parse, so it comes back as an HttpStatusError with that status
        // rather than as a success.
        assertEquals(204, ((HttpStatusError) deleted.getError()).getStatusCode());

        server.reply("/carts/1", 500, null);
        ApiResponse failed = send(HttpResourceTask.PUT, server.url("/carts/1"), "{}");
        assertEquals(500, ((HttpStatusError) failed.getError()).getStatusCode());
    }

    @Test
    public void errorRepliesKeepStatusBodyAndMessage() throws Exception {
        server.reply("/carts/1", 409, "{\"ID\":\"1\",\"count\":2}");
        JsonResponse conflict = (JsonResponse) send(HttpResourceTask.PUT, server.url("/carts/1"), "{\"contents\":[]}");
        assertEquals(409, ((HttpStatusError) conflict.getError()).getStatusCode());
        assertEquals(2, conflict.getJsonObject().getInt("count"));

        server.reply("/products/9", 404, "{\"error\":{\"message\":\"No such product\"}}");
        ApiResponse missing = send(HttpResourceTask.GET, server.url("/products/9"), null);
        assertEquals(404, ((HttpStatusError) missing.getError()).getStatusCode());
        assertEquals("No such product", missing.getMessage());
    }

    @Test
    public void unreachableServerGivesNetworkError() throws Exception {
        int port;
        // Binding port 0 picks a free port. Closing the socket at the end of the try leaves
        // nothing listening there, so the request below cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ApiResponse response = send(HttpResourceTask.GET, "http://127.0.0.1:" + port + "/carts", null);
        assertTrue(response.getError() instanceof NetworkError);
    }
}
