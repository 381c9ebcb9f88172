package com.jd.jdsports.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.ItemCallback;
import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.Address2;
import com.app.sdk.model.customer.CustomerAccount;
import com.google.android.gms.identity.intents.model.CountrySpecification;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provide usefully methods related to Google Wallet.
 */
public class WalletUtils {
	/**
	 * Returns an instance of {@link MaskedWalletRequest} with the given parameters.
	 * 
	 * @param getCartResults each line item in the basket
	 * @param totalCost total cost of products
	 * @param shippingCost shipping cost for basket
	 * @param currencyCode 3 letter code specifying the currency type. For example GBP, EUR
	 * @param publicKey the public key used for payment method tokenization
	 * @param merchantName the merchant name (the name of the company who is selling the
	 *            product.)
	 * @param countrySpecifications the allowed shipping/billing addresses countries
	 * @return an instance of {@link MaskedWalletRequest}
	 */
	public static MaskedWalletRequest createMaskedWalletRequest(JSONArray getCartResults, String totalCost, String shippingCost, String currencyCode, String publicKey, String merchantName, Collection<CountrySpecification> countrySpecifications) {

		// Checked before anything is built, so a missing key fails at once with
		// IllegalArgumentException.
		if (publicKey == null) {
			throw new IllegalArgumentException("Public key cannot be null");
		}

		final PaymentMethodTokenizationParameters parameters = PaymentMethodTokenizationParameters.newBuilder().setPaymentMethodTokenizationType(2).addParameter("publicKey", publicKey).build();

		// The totals are used as passed in, not summed from these line items.
		final List<LineItem> lineItems = buildLineItems(getCartResults, shippingCost, currencyCode);

		/**
		 * The list of card networks the user is allowed to pay with.
		 */
		Collection<Integer> allowedCardNetworks = new ArrayList<>();
		allowedCardNetworks.add(5);
		allowedCardNetworks.add(4);
		allowedCardNetworks.add(1);

		MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
				// merchantName needed for wallet UI
				.setMerchantName(merchantName)

				// have a look at the minimum set of parameters need to get users Masked Wallet
				.a(true)
				.b(true)
				.setCurrencyCode(currencyCode)
				.addAllowedCardNetworks(allowedCardNetworks)
				.addAllowedCountrySpecificationsForShipping(countrySpecifications)
				.setEstimatedTotalPrice(totalCost)
				.setCart(Cart.newBuilder().setCurrencyCode(currencyCode).setTotalPrice(totalCost).setLineItems(lineItems).build())
				.setPaymentMethodTokenizationParameters(parameters)

				.build();
		return maskedWalletRequest;
	}

	/**
	 * Returns an instance of {@link FullWalletRequest} with the given parameters.
	 * 
	 * @param getCartResults each line item in the basket
	 * @param totalCost total cost of products
	 * @param shippingCost shipping cost for basket
	 * @param currencyCode 3 letter code specifying the currency type. For example GBP, EUR
	 * @param googleTransactionId the Google transaction id of the masked wallet
	 * @return an instance of {@link FullWalletRequest}
	 */
	public static FullWalletRequest createFullWalletRequest(JSONArray getCartResults, String totalCost, String shippingCost, String currencyCode, String googleTransactionId) {
		final List<LineItem> lineItems = buildLineItems(getCartResults, shippingCost, currencyCode);

		return FullWalletRequest.newBuilder().setGoogleTransactionId(googleTransactionId).setCart(Cart.newBuilder().setCurrencyCode(currencyCode).setTotalPrice(totalCost).setLineItems(lineItems).build()).build();
	}

	/**
	 * Builds a {@link LineItem} for each product in the basket, followed by a shipping line item.
	 * 
	 * @param getCartResults each line item in the basket
	 * @param shippingCost shipping cost for basket
	 * @param currencyCode 3 letter code specifying the currency type. For example GBP, EUR
	 * @return the list of line items
	 */
	private static List<LineItem> buildLineItems(JSONArray getCartResults, String shippingCost, String currencyCode) {

		final List<LineItem> lineItems = new ArrayList<>();

		// A cart entry missing any expected field is logged and skipped, and the remaining entries
		// are still added.
		for (int i = 0; i < getCartResults.length(); i++) {
			try {
				JSONObject result = getCartResults.getJSONObject(i);
				JSONObject unitPrice = result.getJSONObject("unitPrice");
				JSONObject cartProductsSubtotal = result.getJSONObject("cartProductsSubtotal");

				lineItems.add(LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription(result.getString("name")).setQuantity(String.valueOf(result.getInt("quantity"))).setUnitPrice(unitPrice.getString("amount")).setTotalPrice(cartProductsSubtotal.getString("amount")).build());
			} catch (JSONException e) {
				DeviceUtil.logException(e);
			}
		}

		//add shipping to cart
		lineItems.add(LineItem.newBuilder().setCurrencyCode(currencyCode).setDescription("Shipping").setRole(2).setTotalPrice(shippingCost).build());

		return lineItems;
	}
	
	/**
	 * Get allowed billing country specifications.
	 * 
	 * @param context application context
	 * @param serverOnlyRestrictions countries restricted at server only
	 * @return allowed country specifications
	 */
	public static Collection<CountrySpecification> getAllowedCountries(Context context, List<String> serverOnlyRestrictions) {
		Collection<CountrySpecification> countrySpecifications = new ArrayList<>();

		String[] countries = DeviceUtil.getCountryCodes(context);

		for (String country : countries) {
			boolean addCountry = true;
			// Restrictions, including the server-only ones, apply only when international delivery
			// is on. Otherwise every code except "---" is allowed.
			if (FasciaConfig.getInstance().isInternationalDelivery()) {
				// A copy, so the configured list does not grow with every call.
				JSONArray configuredCountries = FasciaConfig.getInstance().getRestrictedCountries();
				JSONArray restrictedCountries = new JSONArray();
				for (int i = 0; i < configuredCountries.length(); i++) {
					restrictedCountries.put(configuredCountries.opt(i));
				}
				for (String restrictedCountry : serverOnlyRestrictions) {
					restrictedCountries.put(restrictedCountry);
				}
				if (restrictedCountries.length() != 0) {
					for (int i = 0; i < restrictedCountries.length(); i++) {
						try {
							// Case-sensitive comparison against the code as stored in resources.
							if (restrictedCountries.getString(i).equals(country)) {
								addCountry = false;
							}
						} catch (JSONException e) {
							DeviceUtil.logException(e);
						}
					}
				}
			}

			if (country.equals("---")) { 
				addCountry = false;
			}

			if (addCountry) {
				// Codes are upper-cased for the country specification.
				countrySpecifications.add(new CountrySpecification(country.toUpperCase()));
			}
		}

		return countrySpecifications;
	}

	/**
	 * Handles an error returned by the Google Wallet api by displaying a toast message to the user
	 * with an appropriate error message.
	 * 
	 * @param errorCode the error code returned by the api
	 */
	public static boolean handleWalletError(int errorCode, final Context context) {
		// Every path shows a toast and returns false.
		switch (errorCode) {
		case 406: // spending limit exceeded
			Toast.makeText(context, context.getResources().getString(R.string.spending_limit_exceeded), Toast.LENGTH_LONG).show();
			return false;
		default:
			Toast.makeText(context, context.getResources().getString(R.string.google_wallet_unavailable) + "\n" + context.getResources().getString(R.string.error_code, errorCode), Toast.LENGTH_LONG).show();
			return false;

		}
	}

	/**
	 * Handle a successfully resolved Masked Wallet: stores the buyer's profile and addresses as a
	 * guest account and saves it.
	 * 
	 * @param maskedWallet the Masked Wallet that was successfully resolved.
	 */
	public static void handleMaskedWallet(Context context, final ItemCallback callback, MaskedWallet maskedWallet) {
		// Runs before the try, so the current customer is cleared even if building the new profile
		// fails below.
		CustomerApplication.getInstance().clearCustomer();
		
		// Throws on an empty array, and since this is outside the try, the exception reaches the
		// caller.
		String paymentDescription = maskedWallet.getPaymentDescriptions()[0];
		Basket.getInstance().setWalletPaymentDescription(paymentDescription);
		
		//create profile json
		try {
			JSONObject profile = new JSONObject();
			String fullName = maskedWallet.getBuyerBillingAddress().getName();
			StringTokenizer st= new StringTokenizer(fullName);
			// The first token becomes the first name and the last token the last name; middle
			// names are dropped. A one-word name makes nextToken throw, so nothing is saved and the
			// callback gets a failure.
			String firstName = st.nextToken();
			
			String lastName = st.nextToken();
			while (st.hasMoreTokens()) {
				lastName = st.nextToken();
			}
			
			String email = maskedWallet.getEmail();
			
			// For example, "+44 (20) 7946-0000" becomes "+442079460000". A '+' anywhere but the
			// very start is removed.
			String phone = maskedWallet.getBuyerBillingAddress().getPhoneNumber().replaceAll("(?!^)\\+|[^+\\d]+", ""); //keep a leading + and numbers
			
			profile.put("firstName", firstName);
			profile.put("lastName", lastName);
			profile.put("email", email);
			profile.put("phone", phone);
			profile.put("enrolledForEmailMarketing", false);
			profile.put("isGuest", true);
			profile.put("password", "");

			CustomerAccount.getInstance().setProfile(profile);
			// Cleared before billing, then shipping, are added, so the account holds exactly these
			// two addresses.
			CustomerAccount.getInstance().clearAddresses();
			
			//billing address
			Address2 billingAddress = new Address2();
			JSONObject billingAddressJson = buildAddressJson(context, maskedWallet.getBuyerBillingAddress(), false, null, null);
			billingAddress.populate(billingAddressJson, false, false, false);
			CustomerAccount.getInstance().addAddress(billingAddress);
			//shipping address
			Address2 shippingAddress = new Address2();
			JSONObject shippingAddressJson = buildAddressJson(context, maskedWallet.getBuyerShippingAddress(), true, firstName, lastName);
			shippingAddress.populate(shippingAddressJson, false, true, false);
			CustomerAccount.getInstance().addAddress(shippingAddress);
			
			// Reached only if every step above succeeded. Any exception is logged, saveAccount is
			// not called, and the callback gets the failure in place of the save's reply, after
			// the caller has shown its loading view as it does for that reply.
			CustomerAccount.getInstance().saveAccount(callback);
		} catch (Exception e) {
			DeviceUtil.logException(e);
			final ApiResult failure = new ApiResult(0, context.getResources().getString(R.string.google_wallet_unavailable));
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onUpdatedItem(false, failure, null);
				}
			});
		}
	}
	
	/**
	 * Build the address profile object.
	 * 
	 * @param context application context
	 * @param address the user masked wallet address
	 * @param shipping true if shipping address, false otherwise
	 * @return the address profile
	 */
	private static JSONObject buildAddressJson(Context context, UserAddress address, boolean shipping, String firstName, String lastName) {
		JSONObject addressJson = null;
		try {
			addressJson = new JSONObject();

			// Only the two street lines are truncated; town and county keep their full length.
			addressJson.put("address1", WalletUtils.truncateAddress(address.getAddress1()));
			addressJson.put("address2", WalletUtils.truncateAddress(address.getAddress2()));
			addressJson.put("town", address.getLocality());
			addressJson.put("county", address.getAdministrativeArea());
			// An empty postcode stays empty: Address2.populate would turn a JSON null into "null".
			addressJson.put("postcode", address.getPostalCode());

			String countryCode = address.getCountryCode().toLowerCase(Locale.ROOT);
			// indexOf is case-sensitive, so this relies on the resource codes being lower case. An
			// unknown code gives -1, and getCountryName then throws an exception that is not a
			// JSONException and so escapes the handler below.
			int countryIndex = Arrays.asList(DeviceUtil.getCountryCodes(context)).indexOf(countryCode);
			addressJson.put("country", DeviceUtil.getCountryName(context, countryIndex));

			// Only the shipping address carries names and is marked primary; the billing address
			// is marked primary billing.
			if (shipping) {
				addressJson.put("firstName", firstName);
				addressJson.put("lastName", lastName);
				addressJson.put("isPrimaryBillingAddress", false);
				addressJson.put("isPrimaryAddress", true); 
			} else {
				addressJson.put("isPrimaryBillingAddress", true);
				addressJson.put("isPrimaryAddress", false);
			}

			addressJson.put("locale", address.getCountryCode().toLowerCase(Locale.UK));
			// With org.json, putting null removes the key, so the result has no "ID" entry.
			addressJson.put("ID", null);
		}  catch (JSONException e) {
			DeviceUtil.logException(e);
		}

		// On JSONException, the partly filled object is returned.
		return addressJson;
	}
	
	/**
	 * Truncates an address field to at most 50 characters.
	 * 
	 * @param input the address input string
	 * @return truncated address input string
	 */
	private static String truncateAddress(String input) {
		// For example, a 60-character line keeps its first 50 characters.
		if (input.length() > 50) {
			return input.substring(0, Math.min(input.length(), 50));
		} else {
			return input;
		}
	}
}
