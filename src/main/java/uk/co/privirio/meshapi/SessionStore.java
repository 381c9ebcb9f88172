/*
 * Keeps session state in memory and persists the token as JSON in a private SharedPreferences
 * file. The auth interceptor in MeshapiClient loads the token here and replaces it during a
 * refresh.
 */
package uk.co.privirio.meshapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import timber.log.Timber;

import uk.co.privirio.meshapi.auth.TokenResponse;
import uk.co.privirio.meshapi.objects.Customer;
import uk.co.privirio.meshapi.objects.Placeholder;

public class SessionStore {

    private static final SessionStore INSTANCE = new SessionStore();

    private SharedPreferences preferences = null;

    private Placeholder cart = null;

    private Customer customer = null;

    private TokenResponse token = null;

    private List<Object> navigation = null;

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    private SessionStore() {
    }


    private SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            // The preferences object comes from the first context passed in and is reused
            // afterwards.
            preferences = context.getSharedPreferences("uk.co.privirio.meshapi.SESSION_PREFS", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public void clear(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // commit writes synchronously and drops every saved key before the in-memory cart,
        // customer and token are cleared.
        preferences.edit().clear().commit();
        this.cart = null;
        this.customer = null;
        this.token = null;
    }

    public void saveToken(Context context, TokenResponse tokenResponse) {
        // The in-memory copy is set first, so later loadToken calls return it without reading
        // preferences.
        this.token = tokenResponse;
        String tokenJson = GsonProvider.getPlainGson().toJson(tokenResponse);
        getPreferences(context).edit().putString("uk.co.privirio.meshapi.PREF_KEY_ACCESS_TOKEN", tokenJson).commit();
    }

    public boolean hasToken(Context context) {
        // Checks only that the key exists, not that its JSON parses.
        return getPreferences(context).contains("uk.co.privirio.meshapi.PREF_KEY_ACCESS_TOKEN");
    }

    public TokenResponse loadToken(Context context) {
        // Preferences are read only while no token is cached. With no saved key, getString returns
        // null and Gson's fromJson returns null for null input, so the error branch logs and null
        // is returned.
        if (token == null) {
            token = GsonProvider.getPlainGson()
                    .fromJson(getPreferences(context).getString("uk.co.privirio.meshapi.PREF_KEY_ACCESS_TOKEN", null), TokenResponse.class);
            if (token != null) {
                Timber.d("Successfully deserialised accessToken");
            } else {
                Timber.e("Error deserialising accessToken");
            }
        }
        return token;
    }
}
