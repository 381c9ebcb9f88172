/*
 * Loads per-store settings from the fascia_properties raw JSON resource into a process-wide
 * singleton and serves them through getters. load must run first. It reads the file, takes the
 * saved country or else the device locale's country, and lets applyStore copy the matching entry
 * of the stores array, falling back to the GB entry. load also sets grid image sizes and fonts
 * from top-level keys. Optional keys are only written when present, so a later load keeps earlier
 * values for keys the new entry lacks. changeCountry saves the new country and resets app state
 * before asking MainActivity to reload; it does not call load itself.
 */
package com.jd.jdsports.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;
import com.crashlytics.android.Crashlytics;
import com.shop.app.model.content.SearchManager2;
import com.shop.app.data.store.StoreManager;
import com.jd.jdsports.CartPersistence;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to hold config/data for Fascia. E.g. store ids, API keys etc.
 * This data gets populated by reading data at runtime from the fascia_properties raw resource.
 */
public class FasciaConfig {

    /**
     * Created lazily by getInstance; the constructor is protected, so other classes go through
     * that method.
     */
    private static FasciaConfig instance = null;

    // Environment dev, store, uat, live
    public enum Environment2 {
        dev, store, uat, live
    }

    /**
     * Stays null until applyStore meets an environment string matching one of the enum names,
     * ignoring case.
     */
    private static Environment2 environment;
    /**
     * Store id, keys and affiliate id are static, so they are shared by every caller and are
     * overwritten by applyStore.
     */
    private static String store;
    private static String apiKeyOAuth;
    private static String apiKey;
    private static String affiliateId;

    /**
     * Parsed content of the raw resource; null if reading or parsing failed.
     */
    private JSONObject fasciaProperties;
    private boolean customerAccountsAvailable;
    private JSONArray stores;
    private JSONArray restrictedCountries;
    private String country;
    private boolean internationalDelivery;
    private String phoneDepartmentChannel;
    /**
     * Only one of the phone and tablet channels is set per load, chosen by DeviceUtil.isTablet;
     * the other keeps its earlier value or null.
     */
    private String tabletDepartmentChannel;
    /**
     * Fonts stay at their earlier value, null at first, when an asset fails to load, because the
     * error is only logged.
     */
    private static Typeface font;
    private static Typeface boldFont;

    // Product listing image sizes for grid
    public static int productListingLowResWidth = 200;
    /**
     * These defaults hold unless the properties give explicit sizes; they are static, so other
     * code can read them without the instance.
     */
    public static int productListingLowResHeight = 200;
    public static int productListingHighResWidth = 480;
    public static int productListingHighResHeight = 480;

    // GA id
    private static String gaId;

    // Casting campaign values
    private String faceCampaignName;
    private String faceApiKey;
    private String faceChannel;

    // Social wall campaign values
    private String socialWallCampaignName;
    private String socialWallAPIKey;
    private String socialWallStoryId;

    // MyStyles campaign values
    private String myStylesCampaignName;
    private String myStylesAPIKey;
    private String myStylesStoryId;

    // Android Pay store name
    private String androidPayStoreName;

    // Push campaign name
    private String pushCampaign;

    // Hosts named in the properties file, if any (else MainActivity picks them)
    private String commerceBaseUrl;
    private String socialBaseUrl;
    
    // Whether predictive address lookup is available
    private boolean predictiveAddressAvailable = false;

    protected FasciaConfig() {
        // Empty for singleton purposes
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized FasciaConfig getInstance() {
        if (instance == null) {
            instance = new FasciaConfig();
        }
        return instance;
    }

    public void load(Context context) {
        // A null context makes load do nothing and leaves every value as before.
        if (context != null) {
            // Read the properties file
            this.fasciaProperties = readProperties(context);
            try {
                // Get the stores list
                this.stores = fasciaProperties.getJSONArray("stores");
                // optString with a null fallback returns null when the key is absent, and the
                // getters pass that null on.
                commerceBaseUrl = fasciaProperties.optString("commerceBaseUrl", null);
                socialBaseUrl = fasciaProperties.optString("socialBaseUrl", null);
                // A country saved by changeCountry takes precedence; otherwise the default
                // locale's country code, e.g. "DE", is tried.
                this.country = loadSelectedCountry(context);
                if (country == null) {
                    country = Locale.getDefault().getCountry();
                }
                // stores must already be set, because findStoreConfig scans it.
                this.applyStore(context, country);

                // Set the product listing images sizes for the grid
                if (!fasciaProperties.isNull("productListingImageLowResWidth")) {
                    productListingLowResWidth = fasciaProperties.getInt("productListingImageLowResWidth");
                }
                if (!fasciaProperties.isNull("productListingImageLowResHeight")) {
                    productListingLowResHeight = fasciaProperties.getInt("productListingImageLowResHeight");
                }
                if (!fasciaProperties.isNull("productListingImageHighResWidth")) {
                    productListingHighResWidth = fasciaProperties.getInt("productListingImageHighResWidth");
                }
                if (!fasciaProperties.isNull("productListingImageHighResHeight")) {
                    productListingHighResHeight = fasciaProperties.getInt("productListingImageHighResHeight");
                }

                // Set the fonts
                String fontFileName = fasciaProperties.getString("font");
                String boldFontFileName = fasciaProperties.getString("boldFont");
                // An empty file name selects the platform default; a name that fails to load is
                // logged and leaves the font as it was.
                if (!fontFileName.equals("")) {
                    try {
                        font = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                    } catch (RuntimeException e) {
                        Crashlytics.logException(e);
                    }
                } else {
                    font = Typeface.DEFAULT;
                }
                if (!boldFontFileName.equals("")) {
                    try {
                        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + boldFontFileName);
                    } catch (RuntimeException e) {
                        Crashlytics.logException(e);
                    }
                } else {
                    boldFont = Typeface.DEFAULT_BOLD;
                }

                if (!fasciaProperties.isNull("androidPayStoreName")) {
                    this.androidPayStoreName = fasciaProperties.getString("androidPayStoreName");
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Copies one stores entry into the fields. The keys store, apiKey, customerAccountsAvailable,
     * internationalDelivery, restrictedCountries and affiliateID are read with throwing getters,
     * so a missing one ends the method at the catch and the keys after it are not read.
     */
    private void applyStore(Context context, String country) {
        try {
            // Try and find a store configuration for the specified country
            JSONObject store = findStoreConfig(country);
            // E.g. a saved country "XX" with no entry: the GB entry is used and getCountry2 then
            // reports "GB". If GB is also absent, nothing is set and country keeps the unmatched
            // value.
            if (store == null) {
                // Store not found, use GB
                store = findStoreConfig("GB");
                this.country = "GB";
            }
            if (store != null) {
                // Set the store ID
                this.store = store.getString("store");
                // Set the API key
                this.apiKey = store.getString("apiKey");

                // Set the OAuth API key
                if (!store.isNull("apiKeyOAuth")) {
                    this.apiKeyOAuth = store.getString("apiKeyOAuth");
                }

                // Set department channels
                if (!store.isNull("departmentChannel")) {
                    String channel = store.getString("departmentChannel");
                    // The channel gets a device suffix, e.g. departmentChannel "shop" gives
                    // "shoptablet" on a tablet and "shopphone" otherwise.
                    if (DeviceUtil.isTablet(context)) {
                        this.tabletDepartmentChannel = channel + "tablet";
                    } else {
                        this.phoneDepartmentChannel = channel + "phone";
                    }
                }

                // Set the customer accounts availability
                customerAccountsAvailable = store.getBoolean("customerAccountsAvailable");

                // Set international delivery availability
                internationalDelivery = store.getBoolean("internationalDelivery");

                // Restricted countries
                restrictedCountries = store.getJSONArray("restrictedCountries");

                // Affiliate id
                affiliateId = store.getString("affiliateID");

                // Set the environment ("store" when the entry names none)
                String env = store.optString("environment", "store");
                // A value naming no constant, e.g. "prod", matches no branch and leaves
                // environment unchanged, which is null on the first load.
                if (env.equalsIgnoreCase(Environment2.dev.name())) {
                    environment = Environment2.dev;
                } else if (env.equalsIgnoreCase(Environment2.live.name())) {
                    environment = Environment2.live;
                } else if (env.equalsIgnoreCase(Environment2.store.name())) {
                    environment = Environment2.store;
                } else if (env.equalsIgnoreCase(Environment2.uat.name())) {
                    environment = Environment2.uat;
                }

                // Set the push campaign name
                if (!store.isNull("pushCampaign")) {
                    pushCampaign = store.getString("pushCampaign");
                }

                // Set the casting campaign name
                if (!store.isNull("faceOfJDCampaignName")) {
                    faceCampaignName = store.getString("faceOfJDCampaignName");
                }

                // Set the casting campaign api key
                if (!store.isNull("faceOfJDAPIKey")) {
                    faceApiKey = store.getString("faceOfJDAPIKey");
                }

                // Set the casting campaign channel
                if (!store.isNull("faceOfJDChannel")) {
                    faceChannel = store.getString("faceOfJDChannel");
                }

                // Set the social wall campaign name
                if (!store.isNull("socialWallCampaignName")) {
                    socialWallCampaignName = store.getString("socialWallCampaignName");
                }

                // Set the social wall api key
                if (!store.isNull("socialWallAPIKey")) {
                    socialWallAPIKey = store.getString("socialWallAPIKey");
                }

                // Set the social wall story id
                if (!store.isNull("socialWallStoryId")) {
                    socialWallStoryId = store.getString("socialWallStoryId");
                }

                // MyStyles campaign name
                if (!store.isNull("myStylesCampaignName")) {
                    myStylesCampaignName = store.getString("myStylesCampaignName");
                }

                // MyStyles API key
                if (!store.isNull("myStylesAPIKey")) {
                    myStylesAPIKey = store.getString("myStylesAPIKey");
                }

                // MyStyles story id
                if (!store.isNull("myStylesStoryId")) {
                    myStylesStoryId = store.getString("myStylesStoryId");
                }
                
                // Whether predictive address lookup is available
                if (!store.isNull("predictiveAddressAvailable")) {
                	predictiveAddressAvailable = store.getBoolean("predictiveAddressAvailable");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear scan that returns the first entry whose country equals the code exactly, so case
     * matters ("gb" does not match "GB"). An entry without a country key is printed and skipped.
     * Returns null when none match.
     */
    private JSONObject findStoreConfig(String country) {
        JSONObject storeConfig = null;
        for (int i = 0; i < stores.length(); i++) {
            try {
                JSONObject store = stores.getJSONObject(i);
                if (store.getString("country").equals(country)) {
                    storeConfig = store;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return storeConfig;
    }

    /**
     * Persists the choice, then empties search, the basket, the stored cart, the stores, addresses
     * and the customer before resetting navigation and reloading MainActivity. The fields here
     * keep the previous store's values until load runs again.
     */
    public void changeCountry(String country, Context context) {
        // Save selected country in SharedPreferences
        saveSelectedCountry(country, context);

        // Clear search suggestions
        SearchManager2.getInstance().reset();
        SearchManager2.getInstance().clearSuggestions();

        // Empty the basket
        Basket.getInstance().clear();
        CartPersistence.getInstance().clearCart(context);

        // Reset the stores model
        StoreManager.getInstance().clearStores();

        // Clear customer addresses
        CustomerAccount.getInstance().clearAddresses();

        // Clear instance of the customer
        CustomerApplication.getInstance().clearCustomer();

        // Reload the app screen
        MainActivity.getInstance().resetNavigation();
        MainActivity.getInstance().reload(true);
    }

    public void saveSelectedCountry(String country, Context context) {
        // We need a Editor object to make preference changes
        SharedPreferences.Editor editor = context.getSharedPreferences("FasciaConfigPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putString("selectedCountry", country);
        // apply writes to disk asynchronously, but the in-memory preferences see the new value at
        // once, so a following loadSelectedCountry reads it.
        editor.apply();
    }

    /**
     * Returns null when no country was ever saved, which load treats as a signal to use the
     * locale's country.
     */
    private String loadSelectedCountry(Context context) {
        // Get from the SharedPreferences
        SharedPreferences settings = context.getSharedPreferences("FasciaConfigPrefsFile", Context.MODE_PRIVATE);
        String defaultValue = null;
        return settings.getString("selectedCountry", defaultValue);
    }

    public void saveGaId(String gaId, Context context) {
        // Cached in the static field so later getGaId calls skip SharedPreferences.
        FasciaConfig.gaId = gaId;
        // We need a Editor object to make preference changes
        SharedPreferences.Editor editor = context.getSharedPreferences("FasciaConfigPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putString("ga_id", gaId);
        editor.apply();
    }

    public String getGaId(Context context) {
        // Preferences are read only while the cache is null; the value read there is not cached,
        // and it is null if nothing was ever saved.
        if (FasciaConfig.gaId != null) {
            return FasciaConfig.gaId;
        } else {
            // Get from the SharedPreferences
            SharedPreferences settings = context.getSharedPreferences("FasciaConfigPrefsFile", Context.MODE_PRIVATE);
            String defaultValue = null;
            return settings.getString("ga_id", defaultValue);
        }
    }

    /**
     * Reads the whole resource into one buffer sized by available() and decodes it as UTF-8. An
     * I/O error returns null, and a parse error also yields null after printing.
     */
    public JSONObject readProperties(Context context) {
        String jsonStr;
        try {
            InputStream is = context.getResources().openRawResource(R.raw.fascia_properties);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonStr = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public Environment2 getEnvironment() {
        return environment;
    }

    public String getStore() {
        return store;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiKeyOAuth() {
        return apiKeyOAuth;
    }

    /**
     * Boxed from the primitive field, which is false until a store entry sets it.
     */
    public Boolean getCustomerAccountsAvailable() {
        return customerAccountsAvailable;
    }

    public JSONArray getStores() {
        return stores;
    }

    /**
     * The country used for store selection; after the fallback it reads "GB" even when another
     * country was saved.
     */
    public String getCountry2() {
        return country;
    }

    public Boolean isInternationalDelivery() {
        return internationalDelivery;
    }

    public JSONArray getRestrictedCountries() {
        return restrictedCountries;
    }

    public String getAffiliateId() {
        return affiliateId;
    }

    public String getPhoneDepartmentChannel() {
        return phoneDepartmentChannel;
    }

    public String getTabletDepartmentChannel() {
        return tabletDepartmentChannel;
    }

    public Typeface getFont() {
        return font;
    }

    public Typeface getBoldFont() {
        return boldFont;
    }

    public String getFaceCampaignName() {
        return faceCampaignName;
    }

    public String getFaceApiKey() {
        return faceApiKey;
    }

    public String getFaceChannel() {
        return faceChannel;
    }

    public String getSocialWallCampaignName() {
        return socialWallCampaignName;
    }

    public String getSocialWallAPIKey() {
        return socialWallAPIKey;
    }

    public String getSocialWallStoryId() {
        return socialWallStoryId;
    }

    public String getMyStylesCampaignName() {
        return myStylesCampaignName;
    }

    public String getMyStylesAPIKey() {
        return myStylesAPIKey;
    }

    public String getMyStylesStoryId() {
        return myStylesStoryId;
    }

    public String getAndroidPayStoreName() {
        return androidPayStoreName;
    }

    public String getPushCampaign() {
        return pushCampaign;
    }

    public String getCommerceBaseUrl() {
        return commerceBaseUrl;
    }

    public String getSocialBaseUrl() {
        return socialBaseUrl;
    }
    
    /**
     * False unless a matching store entry sets it; a later entry without the key keeps the earlier
     * value.
     */
    public boolean isPredictiveAddressAvailable() {
    	return predictiveAddressAvailable;
    }

}
