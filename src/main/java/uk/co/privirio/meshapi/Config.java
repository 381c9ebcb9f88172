/*
 * Holds the connection settings for MeshapiClient in final fields, set either directly through the
 * constructor or step by step through ConfigBuilder.
 */
package uk.co.privirio.meshapi;

/**
 * Config options for a MeshapiClient instance
 */
public class Config {

    public final String baseUrl;
    public final String store;
    public final String channel;
    public final String apiKey;
    /**
     * When true, MeshapiClient logs full request and response bodies through MeshLogger and adds
     * an X-Debug header to every request.
     */
    public final boolean debug;

    public Config(String baseUrl, String store, String channel, String apiKey, boolean debug) {
        this.baseUrl = baseUrl;
        this.store = store;
        this.channel = channel;
        this.apiKey = apiKey;
        this.debug = debug;
    }

    /**
     * Builder to construct Config objects
     */
    public static class ConfigBuilder {

        private String baseUrl;
        private String store;
        private String channel;
        private String apiKey;
        private boolean debug;

        public ConfigBuilder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public ConfigBuilder setStore(String store) {
            this.store = store;
            return this;
        }

        public ConfigBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public ConfigBuilder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public ConfigBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * build checks nothing: fields never set pass through as null, or as false for debug.
         */
        public Config build() {
            return new Config(baseUrl, store, channel, apiKey, debug);
        }

    }

}
