// Stand-in for the Android Pay (Wallet) API, which no registry serves. Billing is never ready
// here: isReadyToPay answers "not ready" unless a test calls Payments.setReadyToPay(true), and
// loadFullWallet never delivers a wallet.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Wallet {

    public static final Api API = new Api("Wallet.API");

    private Wallet() {}

    public static final class WalletOptions {
        final int environment;

        WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int environment;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }

    public static final class Payments {
        private static volatile boolean readyToPay = false;

        private Payments() {}

        /** For tests only: what isReadyToPay answers from now on. */
        public static void setReadyToPay(boolean ready) {
            readyToPay = ready;
        }

        public static PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client) {
            return new PendingResult<>(new BooleanResult(new Status(0), readyToPay));
        }

        /** No wallet service here: the request is dropped and no full wallet ever arrives. */
        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        }
    }
}
