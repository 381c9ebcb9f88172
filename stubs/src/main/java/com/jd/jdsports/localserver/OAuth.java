/*
 * Local replacement server (stand-in for the OAuth endpoint): password and refresh-token grants
 * at oauth2/<store>/token, answered in the camelCase keys the app's client reads; tokenType holds
 * the customer's URL. Bearer tokens are checked for the customer's orders.
 */
package com.jd.jdsports.localserver;

import com.google.gson.JsonObject;
import com.jd.jdsports.localserver.Http.Fail;
import com.jd.jdsports.localserver.Http.Req;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.jd.jdsports.localserver.Http.arr;
import static com.jd.jdsports.localserver.Http.o;

final class OAuth {

    private static final long LIFETIME = 60 * 60 * 1000;

    private final Commerce commerce;
    /** access or refresh token -> {customer URL, expiry millis} */
    private final Map<String, Object[]> access = new HashMap<>();
    private final Map<String, Object[]> refresh = new HashMap<>();

    OAuth(Commerce commerce) {
        this.commerce = commerce;
    }

    JsonObject token(Req r, JsonObject st) {
        if (!r.is("POST")) {
            throw new Fail(405, "The token endpoint takes POST");
        }
        String key = r.header("X-Api-Key");
        if (key == null || !arr(commerce.config(), "oauthKeys").contains(Http.el(key))) {
            throw new Fail(403, "Unknown X-Api-Key " + key);
        }
        Map<String, String> form = r.form();
        String grant = String.valueOf(form.get("grant_type"));
        String customer;
        if (grant.equals("password")) {
            customer = commerce.login(st, form.get("username"), form.get("password"));
            if (customer == null) {
                // A 401 here while the app holds a token would start its refresh-and-retry again.
                throw new Fail(r.header("Authorization") == null ? 401 : 400, "Your email or password is not right");
            }
        } else if (grant.equals("refresh_token")) {
            Object[] held = refresh.remove(String.valueOf(form.get("refresh_token")));
            if (held == null || (Long) held[1] < System.currentTimeMillis()) {
                throw new Fail(400, "The refresh token is not valid");
            }
            customer = (String) held[0];
        } else {
            throw new Fail(400, "Unsupported grant_type " + grant);
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        access.put(accessToken, new Object[]{customer, System.currentTimeMillis() + LIFETIME});
        refresh.put(refreshToken, new Object[]{customer, System.currentTimeMillis() + 30 * LIFETIME});
        return o("accessToken", accessToken, "refreshToken", refreshToken, "tokenType", customer, "expiresIn", LIFETIME / 1000);
    }

    /** The customer URL of the request's bearer token, or null. */
    String customer(Req r) {
        String header = String.valueOf(r.header("Authorization"));
        Object[] held = header.startsWith("Bearer ") ? access.get(header.substring(7).trim()) : null;
        return held == null || (Long) held[1] < System.currentTimeMillis() ? null : (String) held[0];
    }
}
