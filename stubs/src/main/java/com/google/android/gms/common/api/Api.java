// Stand-in for Play Services' Api token (Wallet.API, AppIndex.API): a name handed to
// GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

    final String name;

    public Api(String name) {
        this.name = name;
    }
}
