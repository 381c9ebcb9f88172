/*
 * Keeps the Config and MeshapiRest in static fields set by init; CustomerService reads them
 * directly, so init must run first.
 */
package uk.co.privirio.meshapi.service;

import uk.co.privirio.meshapi.Config;
import uk.co.privirio.meshapi.MeshapiRest;

public class ApiHolder {
    public static Config api;
    public static MeshapiRest rest;

    public static ApiHolder instance = new ApiHolder();

    private ApiHolder() {
    }

    public void init(Config config, MeshapiRest apiRest) {
        api = config;
        rest = apiRest;
    }
}
