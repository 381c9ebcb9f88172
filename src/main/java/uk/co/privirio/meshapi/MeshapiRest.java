/*
 * Declares the Mesh API endpoints as a Retrofit interface, from which MeshapiClient builds an
 * implementation with its interceptors, base URL and adapted Gson converter. Methods returning
 * Observable go through the RxJava call adapter, while those returning Call are executed directly,
 * as the auth interceptor does with refreshToken. Methods taking @Url send the given address,
 * resolved against the base URL when it is relative. The others build the address from the store
 * name and path segments. Retrofit leaves out any query parameter whose value is null.
 */
package uk.co.privirio.meshapi;

import com.google.gson.JsonObject;
import com.squareup.okhttp.ResponseBody;

import java.util.List;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.Url;

import rx.Observable;
import uk.co.privirio.meshapi.auth.TokenResponse;
import uk.co.privirio.meshapi.objects.Address;
import uk.co.privirio.meshapi.objects.Customer;
import uk.co.privirio.meshapi.objects.OrderList;
import uk.co.privirio.meshapi.objects.Placeholder;
import uk.co.privirio.meshapi.objects.ProductList;
import uk.co.privirio.meshapi.objects.Shipment;

/**
 * Retrofit interface to Mesh API services
 */
public interface MeshapiRest {
    /**
     * The response array is decoded by the adapted Gson's List<Object> deserializer rather than by
     * Gson's default list handling.
     */
    @GET("stores/{store}/nav")
    Observable<List<Object>> getNav(@Path("store")String store, @Query("channel") String channel);

    /**
     * Same decoding as the nav call, but for the navigation page named by target.
     */
    @GET("stores/{store}/navigationPages/{target}")
    Observable<List<Object>> getNav(@Path("store")String store, @Path("target")String target, @Query("channel") String channel);

    @GET("stores/{store}/pages")
    Observable<List<Object>> getInfoPages(@Path("store")String store, @Query("channel") String channel);

    /**
     * Same endpoint as getNav, but the Object return type leaves decoding to Gson's default
     * handling, which yields maps and lists.
     */
    @GET("stores/{store}/nav")
    Observable<Object> getBannersAndNav(@Path("store")String store, @Query("channel") String channel);

    /**
     * Sends the same request as the two-argument getNav and decodes it the same way.
     */
    @GET("stores/{store}/nav")
    Observable<List<Object>> getBanners(@Path("store")String store, @Query("channel") String channel);

    @GET("stores/{store}/pages/{target}")
    Observable<Object> getInfoPageFromTarget(@Path("store")String store, @Path("target")String target, @Query("channel") String channel);

    /**
     * Fetches a page by its address alone, with no channel parameter added.
     */
    @GET
    Observable<Object> getInfoPage(@Url String path);

    /**
     * Password grant sent as a form body; the result carries the accessToken and refreshToken that
     * the auth interceptor later reads.
     */
    @FormUrlEncoded
    @POST("oauth2/{store}/token")
    Observable<TokenResponse> getToken(@Path("store") String store,
                                              @Field("grant_type") String grantType,
                                              @Field("username") String username,
                                              @Field("password") String password,
                                              @Field("client_id") String clientId);

    /**
     * Returns a Call rather than an Observable so the auth interceptor can run it synchronously
     * while it handles a 401.
     */
    @FormUrlEncoded
    @POST("oauth2/{store}/token")
    Call<TokenResponse> refreshToken(@Path("store") String store,
                                            @Field("grant_type") String grantType,
                                            @Field("client_id") String clientId,
                                            @Field("refresh_token") String refreshToken);

    /**
     * The body comes back unconverted, so the caller reads it and must close it.
     */
    @GET
    Observable<ResponseBody> getRaw(@Url String path);


    @GET
    Observable<Object> getProduct(@Url String path, @Query("channel") String channel);

    /**
     * The expand parameter is omitted when it is null, so passing null matches the two-argument
     * overload.
     */
    @GET
    Observable<Object> getProduct(@Url String path, @Query("expand") String expand, @Query("channel") String channel);

    /**
     * from and max are ints, so they are always sent; for example, from 0 and max 20 add
     * from=0&max=20.
     */
    @GET
    Observable<List<Object>> getProducts(@Url String path, @Query("from") int from, @Query("max") int max, @Query("expand") String expand, @Query("channel") String channel);

    /**
     * ProductList results go through the SearchResultDeserializer registered in GsonProvider; the
     * next overload adds sort and order.
     */
    @GET
    Observable<ProductList> getProductsFull(@Url String path, @Query("from") int from, @Query("max") int max, @Query("expand") String expand, @Query("channel") String channel);

    @GET
    Observable<ProductList> getProductsFull(@Url String path, @Query("from") int from, @Query("max") int max, @Query("expand") String expand, @Query("sort") String sort, @Query("order") String order, @Query("channel") String channel);

    /**
     * Adds only expand, so any paging has to be part of the path.
     */
    @GET
    Observable<ProductList> getProductsFull(@Url String path, @Query("expand") String expand);

    /**
     * No parameters are added; the whole query string travels in the path.
     */
    @GET
    Observable<ProductList> searchProductsSortAndFilter(@Url String path);

    @GET("stores/{store}/products/{sku}/related")
    Observable<List<Object>> getRelatedProducts(@Path("store")String store, @Path("sku") String sku, @Query("channel") String channel);
    
    /**
     * keywords goes out as an ordinary query parameter, so Retrofit URL-encodes it.
     */
    @GET("stores/{store}/products/search")
    Observable<ProductList> searchProducts(@Path("store")String store, @Query("from") int from, @Query("keywords") String keywords, @Query("max") int max, @Query("expand") String expand, @Query("channel") String channel);

    @GET("stores/{store}/trendingsearches")
    Observable<Object> getTrendingSearches(@Path("store")String store, @Query("channel") String channel);

    /**
     * Addresses a cart by store and cart id, while getCartFromUrl takes the cart's full address.
     */
    @GET("stores/{store}/carts/{cart_id}")
    Observable<Placeholder> getCart(@Path("store")String store, @Path("cart_id") String cartId, @Query("channel") String channel);

    @GET
    Observable<Placeholder> getCartFromUrl(@Url String path,  @Query("channel") String channel);

    /**
     * putCart, applyPromoCode, applyGiftcard and cartDiscount all send a PUT to the same cart
     * address and differ only in the JSON body that the caller supplies.
     */
    @PUT("stores/{store}/carts/{cart_id}")
    Observable<Placeholder> putCart(@Path("store")String store, @Path("cart_id") String cartId, @Query("channel") String channel, @Body JsonObject body);

    @PUT("stores/{store}/carts/{cart_id}")
    Observable<Placeholder> applyPromoCode(@Path("store")String store, @Path("cart_id") String cartId, @Query("channel") String channel, @Body JsonObject body);

    @PUT("stores/{store}/carts/{cart_id}")
    Observable<Placeholder> applyGiftcard(@Path("store")String store, @Path("cart_id") String cartId, @Query("channel") String channel, @Body JsonObject body);

    /**
     * contract and expand are sent as query parameters and omitted when null.
     */
    @GET("stores/{store}/customers/{customerID}/orders")
    Observable<OrderList> getOrders(@Path("store")String store, @Path("customerID") String customerId, @Query("contract") String contract, @Query("expand") String expand, @Query("channel") String channel);

    @GET("stores/{store}/giftcards/{giftcard_number}")
    Observable<Object> getGiftcard(@Path("store")String store, @Path("giftcard_number") String giftcardNumber, @Query("channel") String channel);

    /**
     * Creates a cart from a caller-built JSON body; the Placeholder result is decoded by the
     * adapted Gson.
     */
    @POST("stores/{store}/carts")
    Observable<Placeholder> createCart(@Path("store")String store, @Query("channel") String channel, @Body JsonObject body);

    @PUT("stores/{store}/carts/{cart_id}")
    Observable<Placeholder> cartDiscount(@Path("store")String store, @Path("cart_id")String cartId, @Query("channel") String channel, @Body JsonObject body);

    /**
     * Takes the full delivery-options address; the NoStores variant leaves out the contract
     * parameter.
     */
    @GET
    Observable<List<Shipment>> getDeliveryOptions(@Url String path, @Query("contract")String contract, @Query("channel") String channel);

    @GET
    Observable<List<Shipment>> getDeliveryOptionsNoStores(@Url String path, @Query("channel") String channel);

    /**
     * PayPal start and confirm calls both post raw JsonObject bodies and return untyped results.
     */
    @POST("stores/{store}/carts/{cart_id}/PayPalMobilePayments")
    Observable<Object> getPayPalPayment(@Path("store")String store, @Path("cart_id")String cartId, @Query("channel") String channel, @Body JsonObject body);

    @PUT("stores/{store}/PayPalMobilePayments/{payment_id}")
    Observable<Object> confirmPayPalTransaction(@Path("store")String store, @Path("payment_id")String paymentId, @Query("channel") String channel, @Body JsonObject body);

    @GET("stores/{store}/addresses/lookup")
    Observable<List<Address>> postcodeLookup(@Path("store") String store, @Query("postcode") String postcode, @Query("channel") String channel);

    /**
     * The Customer body is serialised by the same Gson converter that decodes the reply.
     */
    @POST("stores/{store}/customers")
    Observable<Customer> createCustomer(@Path("store") String store, @Query("channel") String channel, @Body Customer body);

    /**
     * The boolean summary is sent as the text true or false.
     */
    @GET("stores/{store}/storelocations")
    Observable<Object> getStores(@Path("store")String store, @Query("summary") boolean summary, @Query("channel") String channel);

    @GET("stores/{store}/collectpluslocations")
    Observable<Object> getStoresCollectPlusQuery(@Path("store")String store, @Query("query") String query, @Query("summary") boolean summary, @Query("channel") String channel);

    @GET("stores/{store}/storelocations")
    Observable<Object> getStoresQuery(@Path("store")String store, @Query("query") String query, @Query("summary") boolean summary, @Query("channel") String channel);

    /**
     * Zero-value and hosted payment calls take a caller-built JsonObject body and return untyped
     * results.
     */
    @POST("stores/{store}/carts/{cart_id}/zeroPayments")
    Observable<Object> zeroPayment(@Path("store") String store, @Path("cart_id") String cartId, @Query("channel") String channel, @Body JsonObject body);

    @POST("stores/{store}/carts/{cart_id}/hostedpayment")
    Observable<Object> getHostedPayment(@Path("store")String store, @Path("cart_id") String cartId, @Query("channel") String channel, @Body JsonObject body);

    @POST("stores/{store}/payments/{hosted_payment_id}/hostedpaymentresult")
    Observable<Object> hostedPaymentCompleted(@Path("store")String store, @Path("hosted_payment_id") String hostedPaymentId, @Query("channel") String channel, @Body JsonObject body);

    @GET("stores/{store}/customers/{customerID}/wishlists")
    Observable<Object> getWishlist(@Path("store")String store, @Path("customerID") String customerId, @Query("channel") String channel);

    /**
     * Sends the key again as an apiKey query parameter, on top of the X-Api-Key header added by
     * the interceptor; putCustomer and the getCustomer calls do the same.
     */
    @PUT
    Observable<Object> mergeCart(@Url String url, @Query("channel") String channel, @Query("apiKey") String apiKey, @Body JsonObject body);

    @POST("stores/{store}/customers/{customerID}/wishlists")
    Observable<Object> postWishlist(@Path("store")String store, @Path("customerID") String customerId, @Query("channel") String channel, @Body JsonObject body);

    @PUT("stores/{store}/customers/{customerID}/password")
    Observable<Customer> updateCustomerPassword(@Path("store")String store, @Path("customerID") String customerId, @Query("channel") String channel, @Body JsonObject body);

    @POST("stores/{store}/customers/login")
    Observable<Customer> loginCustomer(@Path("store")String store, @Query("channel") String channel, @Body JsonObject body);

    /**
     * Returns a Call, so the caller executes it directly instead of subscribing.
     */
    @POST("stores/{store}/customers/passwordreset")
    Call<String> resetCustomerPassword(@Path("store")String store, @Query("channel") String channel, @Body JsonObject body);

    @PUT
    Observable<Customer> putCustomer(@Url String url, @Query("channel") String channel, @Query("apiKey") String apiKey, @Body Customer body);

    @GET
    Observable<Customer> getCustomer(@Url String url, @Query("channel") String channel, @Query("apiKey") String apiKey);

    @GET
    Observable<Customer> getCustomerExpandCart(@Url String url, @Query("channel") String channel, @Query("apiKey") String apiKey, @Query("expand") String expand);


}
