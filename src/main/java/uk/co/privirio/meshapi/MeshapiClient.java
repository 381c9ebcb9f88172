/*
 * Owns the app-wide Retrofit service for the Mesh API. init stores the context and Config, then
 * buildClient assembles an OkHttp client whose interceptors add the API key, the optional debug
 * header and the bearer token, and registers the resulting MeshapiRest with ApiHolder. The current
 * token lives in a field that is read on every request, so setToken changes later requests without
 * a rebuild. On a 401, the auth interceptor refreshes from the token saved in SessionStore, saves
 * the new token and retries once. getErrorMessage turns failures from these calls into user-facing
 * text.
 */
package uk.co.privirio.meshapi;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.HttpException;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

import timber.log.Timber;

import uk.co.privirio.meshapi.auth.TokenResponse;
import uk.co.privirio.meshapi.objects.Envelope;
import uk.co.privirio.meshapi.service.ApiHolder;

public class MeshapiClient {

    private Context context;

    private Config config = null;


    private MeshLogger logger = null;


    private MeshapiRest api;
    private TokenResponse token;

    /**
     * @return MeshapiClient instance
     */
    public synchronized static MeshapiClient getInstance() {
        // The holder class creates the instance when it is first initialised, on the first call.
        return MeshapiClientHolder.INSTANCE;
    }

    /**
     * Initialise the MeshapiClient
     *
     * @param context
     * @param config
     */
    public void init(Context context, Config config) {
        this.context = context;
        this.config = config;
        // init must run before any request, since buildClient reads config. Calling init again
        // builds a new client and registers it with ApiHolder again.
        buildClient();
    }

    /**
     * Initialise the MeshapiClient
     *
     * @param context
     * @param config
     * @param tokenResponse
     */
    public void init(Context context, Config config, TokenResponse tokenResponse) {
        this.context = context;
        this.config = config;
        // Seeds the token so the first requests already carry an Authorization header.
        this.token = tokenResponse;
        buildClient();
    }

    /**
     * @param tokenResponse
     */
    public void setToken(TokenResponse tokenResponse) {
        // No rebuild is needed, because the auth interceptor reads this field each time it runs.
        this.token = tokenResponse;
    }

    /**
     * Build Retrofit client
     */
    private void buildClient() {
        Retrofit.Builder builder = new Retrofit.Builder();

        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);

        // setup logging
        if (config.debug) {
            logger = MeshLogger.getInstance();
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    logger.log(message);
                }
            });
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            // It is added first, so in OkHttp's application-interceptor order it logs each request
            // before the API-key and auth interceptors add their headers.
            client.interceptors().add(loggingInterceptor);
        }

        // API key interceptor
        Interceptor apiKeyInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // Every request gets X-Api-Key from Config; in debug mode a further copy is built
                // with X-Debug set to 1.
                Request newRequest = originalRequest.newBuilder()
                        .addHeader("X-Api-Key", config.apiKey)
                        .build();


                Request finalRequest;
                if (config.debug) {
                    finalRequest = newRequest.newBuilder().addHeader("X-Debug", "1").build();
                } else {
                    finalRequest = newRequest;
                }
                return chain.proceed(finalRequest);
            }
        };
        client.interceptors().add(apiKeyInterceptor);

        // Auth interceptor
        Interceptor authInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();

                // If we have a token, add auth header
                Request newRequest = originalRequest;
                // Without a token, the request goes out with no Authorization header.
                if (token != null) {
                    newRequest = originalRequest.newBuilder()
                            .addHeader("Authorization", "Bearer " + token.accessToken)
                            .build();
                }
                Response originalResponse = chain.proceed(newRequest);

                // if 401 occurs, try to refresh token
                if (originalResponse.code() == 401) {
                    // Locking on the shared client makes concurrent 401 responses refresh one at a
                    // time.
                    synchronized (client) {
                        Timber.d("401 - UNAUTHORISED. Trying refresh token...");
                        Timber.d("401 - Before Synchronous refresh call");
                        TokenResponse sessionToken = SessionStore.getInstance().loadToken(context);
                        // With no stored token there is nothing to refresh, so the 401 response is
                        // returned unchanged.
                        if (sessionToken != null) {
                            Timber.d("401 - AccessToken: stored token found");
                            Call<TokenResponse> call = ApiHolder.rest.refreshToken(config.store, "refresh_token", config.store, sessionToken.refreshToken);
                            // Clearing token first means that if execute throws or yields no body,
                            // later requests go out without an Authorization header.
                            token = null;
                            token = call.execute().body();
                            if (token == null) {
                                // Something went horribly wrong trying to get refresh
                                Timber.e("401 - Something went wrong trying to get refresh token, just return original failed response");
                            } else {
                                // we have new token, set and retry request
                                token = token;
                                SessionStore.getInstance().saveToken(context, token);
                                Timber.d("401 - AccessToken: new token received");
                                Timber.d("401 - Setting new header and retrying");

                                // The old Authorization header is removed first, since addHeader
                                // would otherwise leave both values on the retried request.
                                Request authRemovedRequest = newRequest.newBuilder()
                                        .removeHeader("Authorization")
                                        .build();
                                Request newAuthenticationRequest = authRemovedRequest.newBuilder()
                                        .addHeader("Authorization", "Bearer " + token.accessToken)
                                        .build();
                                // The 401 body is closed before the retry so its connection is
                                // released. The retry's response is returned as it is, with no
                                // second refresh.
                                originalResponse.body().close();
                                originalResponse = chain.proceed(newAuthenticationRequest);
                            }
                        }
                    }
                }
                return originalResponse;
            }
        };
        client.interceptors().add(authInterceptor);
        builder.client(client);

        // Responses are decoded with the adapted Gson, so its custom deserializers apply to
        // MeshapiRest return types, and the RxJava adapter lets those methods return Observable.
        builder.addConverterFactory(GsonConverterFactory.create(GsonProvider.getAdaptedGson()));
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
        builder.baseUrl(config.baseUrl);

        // add client to interface
        api = builder.build().create(MeshapiRest.class);
        ApiHolder.instance.init(config, api);
    }

    /**
     * Convert exceptions to error messages
     *
     * @param throwable
     * @return
     */
    public String getErrorMessage(Throwable throwable) {
        // Priority: "message", then the code from an "error" envelope, then "conflictMessage",
        // then the raw JSON. A body that is not a JSON object yields the exception text.
        String errorMessage;
        // A host lookup failure is reported as having no connection.
        if (throwable instanceof UnknownHostException) {
            errorMessage = "No connection available. Please check your network and retry.";
        } else if (throwable instanceof HttpException) {
            ResponseBody errorBody = ((HttpException) throwable).response().errorBody();
            try {
                // Reading the body can fail with IOException, which falls back to the exception
                // text.
                String errorContent = errorBody.string();
                // For example, {"message":"Out of stock"} yields "Out of stock" and {"foo":1}
                // yields {"foo":1}. A body of [1] makes getAsJsonObject throw
                // IllegalStateException, and malformed text throws JsonParseException.
                JsonObject root = new JsonParser().parse(errorContent).getAsJsonObject();
                if (root.has("message")) {
                    errorMessage = root.get("message").getAsString();
                } else if (root.has("error")) {
                    errorMessage = GsonProvider.getPlainGson().fromJson(errorContent, Envelope.class).getCode();
                } else if (root.has("conflictMessage")) {
                    errorMessage = root.get("conflictMessage").getAsString();
                } else {
                    errorMessage = root.toString();
                }
            } catch (IOException e) {
                errorMessage = throwable.toString();
            } catch (JsonParseException e) {
                errorMessage = throwable.toString();
            } catch (IllegalStateException e) {
                errorMessage = throwable.toString();
            }
        } else {
            // Any other throwable is described by its own toString.
            errorMessage = throwable.toString();
        }
        return errorMessage;
    }

    /**
     * Singleton holder
     */
    private static class MeshapiClientHolder {
        private static final MeshapiClient INSTANCE = new MeshapiClient();
    }

}
