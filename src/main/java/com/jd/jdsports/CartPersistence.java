package com.jd.jdsports;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.app.core.model.payment.Basket;
import com.jd.jdsports.config.FasciaConfig;

import java.util.Date;

/**
 * Singleton class used to persist API cart ids
 */

public class CartPersistence {

    //singleton instance:
    private static CartPersistence instance = null;

    /**
     * Protected, so instances come from getInstance, subclasses or this package.
     */
    protected CartPersistence() {

    }

    /**
     * Created on first call. There is no locking.
     */
    public static CartPersistence getInstance() {
        if (instance == null) {
            instance = new CartPersistence();
        }
        return instance;
    }

    //---------------------------------------------------------------------------------
    // properties
    //---------------------------------------------------------------------------------

    //whether the functionality is enabled or not
    private boolean enabled = false;
    /**
     * Starts false. While disabled, save, restore and clear all return at once.
     */
    public boolean getEnabled() {
        return this.enabled ;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    //---------------------------------------------------------------------------------
    // public methods
    //---------------------------------------------------------------------------------

    /**
     * Save cart id persistently
     */
    public void saveCart(Context context) {

        // Stores the cart id, the save time in epoch milliseconds and the country together, so
        // restoreCart can check both age and country.
        if(!getEnabled()) return;

        //save the current cart id to sharedprefs where it can be restored later
        String cartId = Basket.getInstance().getCartId();
        Date cartDate = new Date(System.currentTimeMillis());
        String country = FasciaConfig.getInstance().getCountry2();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString("CARTPERSIST_CARTID", cartId);
        prefsEditor.putLong("CARTPERSIST_CARTDATE", cartDate.getTime());
        prefsEditor.putString("CARTPERSIST_CARTLOCALE", country);
        // commit blocks until the preferences are written.
        prefsEditor.commit();
    }

    /**
     * Restore the persisted cart id
     */
    public void restoreCart(Context context) {

        if(!getEnabled()) return;

        //restore the current cart id from sharedprefs
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String cartId = settings.getString("CARTPERSIST_CARTID", "");

        // A missing id reads as "", including after clearCart, because putString with null removes
        // the key. Nothing is restored then.
        if (cartId.equalsIgnoreCase("")) {
            return;
        }

        Date cartDate = new Date(settings.getLong("CARTPERSIST_CARTDATE", 0));

        if (cartDate == null) return;

        //check the cart date.  if it's longer than a week ago, don't bother keeping it
        long millisFromLastCart = millisBetween(cartDate, new Date(System.currentTimeMillis()));
        // 604800000 ms = 7 × 24 × 60 × 60 × 1000, one week. An older cart is ignored, but its
        // stored values stay. A save time in the future gives a negative difference and passes.
        if (millisFromLastCart >= 604800000) {
            return;
        }

        String existingCartCountry = settings.getString("CARTPERSIST_CARTLOCALE", "");

        if (existingCartCountry.equalsIgnoreCase("")) return;

        String currentCountry = FasciaConfig.getInstance().getCountry2();

        //compare country code with the current country and clear the cart if different to current
        if (!existingCartCountry.equals(currentCountry)) {
            Basket.getInstance().clear();
            clearCart(context);
        } else {
            Basket.getInstance().setCartId(cartId);
        }
    }
    

    /**
     * Positive when b is later than a.
     */
    private long millisBetween(Date a, Date b) {
        return b.getTime() - a.getTime();
    }


    /**
     * Null strings remove the id and country keys, and the date is reset to 0.
     */
    public void clearCart(Context context) {

        if(!getEnabled()) return;

        //clear the cart id from sharedprefs
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString("CARTPERSIST_CARTID", null);
        prefsEditor.putLong("CARTPERSIST_CARTDATE", 0);
        prefsEditor.putString("CARTPERSIST_CARTLOCALE", null);
        prefsEditor.commit();
    }
}
