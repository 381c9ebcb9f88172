/*
 * Shows one Snackbar at a time: a static reference keeps the current one, and each new message
 * dismisses it first. Messages are passed directly, or registered as key and text pairs and shown
 * by key, either briefly or until closed. A separate error variant adds an action that opens this
 * app's system settings page.
 */
package com.jd.jdsports.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.shop.app.model.content.StringPair;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a Snackbar notifying the user of an important event
 */
public class SnackbarManager {

    private static SnackbarManager instance = null;
    /**
     * Static and shared, so each show and dismiss call acts on the most recent Snackbar, whichever
     * caller made it.
     */
    private static Snackbar snackbar = null;

    private List<StringPair> items;

    private SnackbarManager() {
        items = new ArrayList<>();
    }

    public static SnackbarManager getInstance() {
        if (instance == null) {
            instance = new SnackbarManager();
        }
        return instance;
    }

    public void addItem(StringPair stringPair) {
        // Duplicate keys are kept, but findItem returns only the first match, so later pairs with
        // the same key are never shown.
        items.add(stringPair);
    }

    public StringPair findItem(String key) {

        for (StringPair sp : items) {
            // Each stored pair needs a non-null key, or equals throws NullPointerException.
            if (sp.key.equals(key)) {
                return sp;
            }
        }

        return null;
    }

    public void showMessage(Context c, String msg, View parentView, boolean buttonNeeded, int duration) {

        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(parentView, msg, duration);

        if (buttonNeeded) {
            // The empty listener suffices: clicking a Snackbar action dismisses it, so this yields
            // a plain CLOSE button.
            snackbar.setAction("CLOSE", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        snackbar.setActionTextColor(ContextCompat.getColor(c, R.color.white_text_colour));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(c, R.color.snackbar_background_standard));
        snackbar.show();
    }

    public void showItem(Context c, String key, View rootView, boolean uppercase, boolean quick) {

        // Null arguments, or a key with no registered pair, show nothing.
        if (c == null || key == null || rootView == null) {
            return;
        }

        StringPair item = findItem(key);

        if (item != null) {

            String snackbarTitle = item.value;

            if (uppercase) {
                // Upper-cases with the default locale.
                snackbarTitle = snackbarTitle.toUpperCase();
            }

            // quick gives LENGTH_LONG with no button; otherwise the message stays until dismissed,
            // e.g. by CLOSE or by a newer message.
            if (quick) {
                showMessage(c, snackbarTitle, rootView, false, Snackbar.LENGTH_LONG);
            } else {
                showMessage(c, snackbarTitle, rootView, true, Snackbar.LENGTH_INDEFINITE);
            }
        }
    }

    public void showErrorWithSettings(final Context c, View rootView, String message, int lengthLong) {

        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }

        snackbar = Snackbar.make(rootView, message, lengthLong);

        snackbar.getView().setBackgroundColor(ContextCompat.getColor(c, R.color.snackbar_error_background_colour));

        // The action opens the system app-details screen for this package, built from the
        // context's package name, where its permissions can be changed.
        snackbar.setAction(c.getResources().getString(R.string.permission_settings_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", c.getPackageName(), null));
                c.startActivity(i);
            }
        });

        snackbar.show();
    }

    public void dismiss() {
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
    }
}
