/*
 * Plain holder for the access token, refresh token and token type.
 */
package uk.co.privirio.meshapi.auth;

public class TokenResponse {

    public String accessToken;

    public String refreshToken;

    public String tokenType;
}
