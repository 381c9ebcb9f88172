/*
 * Holds the SDK's process-wide settings in one lazily created instance, which request builders
 * such as EntryApi and ProfileApi read on every call. Values are plain fields with getters and
 * setters and stay null until set. Only setBaseUrl and setAppPath change their input before
 * storing it.
 */
package com.app.sdk.core;

import com.d.a.request.DefaultResponseParser;

public class ApiConfig {

    private static ApiConfig instance;
    private static final String responseClassName = DefaultResponseParser.class.getName();

    private String appName;
    private String userAgent;
    private String appPath;
    private String sessionToken;
    /**
     * Read into every campaign URL path, so it must be set before requests are built.
     */
    private String campaignId;
    private String apiKey;
    private String channel;
    private String baseUrl;
    private String clientSecret;
    private String deviceId;

    private String language;
    private String sdkVersion;
    private String region;

    /**
     * Created on first use and never replaced, so every caller shares the same settings.
     */
    public static ApiConfig getInstance() {
        if (instance == null) {
            instance = new ApiConfig();
        }
        return instance;
    }

    private ApiConfig() {
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getAppPath() {
        return appPath;
    }

    /**
     * Joins the three parts with slashes and adds a trailing slash, so (shop, app, android)
     * becomes shop/app/android/.
     */
    public void setAppPath(String appName, String appType, String appPlatform) {
        this.appPath = appName + "/" + appType + "/" + appPlatform + "/";
    }

    public String getCampaignId(){
        return campaignId;
    }

    public void setCampaignId(String campaignId){
        this.campaignId = campaignId;
    }

    public String getApiKey(){
        return apiKey;
    }

    public void setApiKey(String apiKey){
        this.apiKey = apiKey;
    }

    public String getChannel(){
        return channel;
    }

    public void setChannel(String channel){
        this.channel = channel;
    }

    public String getBaseUrl(){
        return baseUrl;
    }

    /**
     * Appends a slash so request builders can add campaigns/... directly: passing B stores B/, and
     * a value that already ends in a slash gets a second one.
     */
    public void setBaseUrl(String baseUrl){ this.baseUrl=baseUrl + "/"; }

    public String getClientSecret(){
        return clientSecret;
    }

    public void setClientSecret(String clientSecret){
        this.clientSecret=clientSecret;
    }

    public String getUserAgent(){
        return userAgent;
    }

    public void setUserAgent(String userAgent){
        this.userAgent = userAgent;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
