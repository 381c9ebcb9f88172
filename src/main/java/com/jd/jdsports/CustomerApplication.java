/*
 * Keeps the signed-in customer as a process-wide singleton and mirrors its logged-in flag and id
 * into the default SharedPreferences, using MainActivity's context for every read and write.
 * setCustomer and clearCustomer change the in-memory state and then persist it, while getInstance
 * re-reads the stored values on every call. getCustomerUrl builds the full REST URL from a bare id
 * and the fascia's store. onSavedItem, the only ItemCallback method that acts, adopts
 * pendingCustomer on success, clears the customer on a 404, or alerts on other failures.
 */
package com.jd.jdsports;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.ItemCallback;
import com.app.sdk.model.customer.CustomerAccount;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.womens.R;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import uk.co.privirio.meshapi.objects.Customer;

public class CustomerApplication extends Application implements ItemCallback {

	/**
	 * Created lazily with new in getInstance rather than by the Android framework.
	 */
	private static CustomerApplication instance = null;
	private boolean loggedIn;
	private String baseUrl;
	private String customerId;
	private CustomerAccount customer;
	/**
	 * Account that onSavedItem passes to setCustomer when a save succeeds.
	 */
	private CustomerAccount pendingCustomer;
	private Customer meshCustomer;
	private String meshCustomerId;
	private boolean meshLoggedIn;

	protected CustomerApplication() {

	}

	public static CustomerApplication getInstance() {
		if (instance == null) {
			instance = new CustomerApplication();
		}

		// Runs on every call, so preferences overwrite loggedIn and customerId each time and
		// MainActivity must already exist; when the stored flag is false, customerId keeps its
		// in-memory value.
		instance.restoreCustomerState();

		return instance;
	}

	public void setBaseUrl(String value) {
		this.baseUrl = value;
	}

	// A customer id that is not yet a URL is expanded into the full customer URL
	public String getCustomerUrl() {

		// new URL throws MalformedURLException for an id without a scheme. For example id "123"
		// becomes baseUrl + "/stores/" + store + "/customers/123", which is stored back, so later
		// calls parse it as a URL and return it unchanged.
		try {
			new URL(this.customerId);

		} catch (MalformedURLException e) {
			this.customerId = baseUrl + "/stores/" + FasciaConfig.getInstance().getStore() + "/customers/" + this.customerId;
		}

		return this.customerId;
	}

	public void setCustomer(CustomerAccount value) {
		this.customer = value;
		// value.getId() is dereferenced, so a null argument throws NullPointerException; logged-in
		// is derived solely from the id being non-null.
		this.customerId = value.getId();
		this.loggedIn = (this.customerId != null);

		saveCustomerState();
	}

	public void setMeshCustomer(Customer value) {
		this.meshCustomer = value;
		this.meshCustomerId = value.id;
		this.meshLoggedIn = (this.meshCustomerId != null);

		saveMeshCustomerState();
	}

	public void clearCustomer() {
		this.customer = null;
		this.customerId = null;
		this.pendingCustomer = null;
		this.loggedIn = false;

		saveCustomerState();
	}

	public CustomerAccount getCustomer() {
		return customer;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void saveCustomerState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("CUSTOMERPERSIST_ISLOGGEDIN", this.loggedIn);
		editor.putString("CUSTOMERPERSIST_CUSTID", this.customerId);
		editor.commit();
	}

	public void saveMeshCustomerState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Uses the same two keys as saveCustomerState, so whichever save ran last decides what
		// restoreCustomerState reads back.
		editor.putBoolean("CUSTOMERPERSIST_ISLOGGEDIN", this.meshLoggedIn);
		editor.putString("CUSTOMERPERSIST_CUSTID", this.meshCustomerId);
		editor.commit();
	}

	public void restoreCustomerState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getBaseContext());
		// The id is read only when the flag is true; an empty string is the fallback if the id key
		// is absent.
		this.loggedIn = prefs.getBoolean("CUSTOMERPERSIST_ISLOGGEDIN", false);
		if (this.loggedIn) {
			this.customerId = prefs.getString("CUSTOMERPERSIST_CUSTID", "");
		}
	}

	/**
	 * These ItemCallback methods are required by the interface and do nothing here.
	 */
	@Override
	public void onItem(boolean success, ApiResult result, JSONObject response) {

	}

	@Override
	public void onUpdatedItem(boolean success, ApiResult result, JSONObject response) {

	}

	@Override
	public void onDeletedItem(boolean success, ApiResult result, JSONObject response) {

	}

	@Override
	public void onSavedItem(boolean success, ApiResult result, JSONObject response) {

		if (success) {
			// Logged-in successfully
			setCustomer(this.pendingCustomer);

			
			// Analytics is told of the sign-in only when the shared CustomerAccount instance has
			// an id and the fascia supports customer accounts.
			if(CustomerAccount.getInstance().getId() != null && FasciaConfig.getInstance().getCustomerAccountsAvailable()){
				/**
				 * Analytics - update signed in user value
				 */
				AnalyticsTracker
						.getInstance()
						.trackUserSignIn(CustomerAccount.getInstance().getId());
			}

		} else if (result.getCode() == 404) {
			// Customer doesn't exist
			clearCustomer();
			// A 404 signs the customer out locally and only hides the loader, with no alert.
			MainActivity.getInstance().hideLoader();

		} else {
			// Any other failure keeps the current customer and shows the persist-error alert.
			MainActivity.getInstance().hideLoader();
			MainActivity.getInstance().showAlert(getResources().getString(R.string.customer_persist_error_text),
					getResources().getString(R.string.customer_persist_error_desciption_text));
		}

	}

	@Override
	public void onSent(boolean success, ApiResult result, JSONObject response) {

	}

	@Override
	public void onPublished(boolean success, ApiResult result, JSONObject response) {

	}

	@Override
	public void onRemoved(boolean success, ApiResult result) {

	}

	@Override
	public void onAdded(boolean success, ApiResult result) {

	}

	@Override
	public void onCleared(boolean success, ApiResult result) {

	}

}
