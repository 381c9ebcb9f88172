/*
 * Requests a token using the "password" grant type through ApiHolder.rest, passing
 * ApiHolder.api.store; callers share the static instance.
 */
package uk.co.privirio.meshapi.auth;

import uk.co.privirio.meshapi.service.ApiHolder;

public class TokenClient {

    public static TokenClient instance = new TokenClient();

    public rx.Observable<TokenResponse> requestToken(String username, String password, String clientId) {
        return ApiHolder.rest.getToken(ApiHolder.api.store, "password", username, password, clientId);
    }
}
