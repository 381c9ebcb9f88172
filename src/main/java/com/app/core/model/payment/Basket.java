/*
 * Keeps one in-memory copy of the server cart as JSON, along with the delivery methods, payment
 * methods, countries and stores that came back from the cart API. It turns that data into amounts,
 * formatted prices and model objects. Request methods first save the caller's callback in a shared
 * field. Some of them edit the cached cart JSON, and each then sends a request through CartApi
 * with this object as the response listener. onResponse branches on the response code, replaces
 * the cached cart through storeCart where needed, and reports to whichever callback is stored at
 * that moment. Since there is one callback field, a newer request replaces the callback of any
 * earlier one.
 */
package com.app.core.model.payment;

import com.d.a.api.CartApi;
import com.app.sdk.core.ApiConfig;
import com.app.sdk.error.ApiResult;
import com.app.sdk.error.HttpStatusError;
import com.app.sdk.error.NetworkError;
import com.d.a.callback.ActionCallback;
import com.d.a.callback.FinishCallback;
import com.d.a.callback.ResponseListener;
import com.app.sdk.model.customer.Address2;
import com.app.sdk.model.customer.CustomerAccount;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides state management for the phone's local cart.
 * 
 */
public class Basket implements ResponseListener {

	/**
	 * Created on the first getInstance call and kept afterwards; clear resets the cart data but
	 * not this reference.
	 */
	private static Basket instance = null;

	/**
	 * Filled by the code 72 response and read by getProducts.
	 */
	private JSONArray deliveryMethods;
	/**
	 * Filled by the code 78 response.
	 */
	private JSONArray paymentMethods;
	/**
	 * Filled by the code 84 response.
	 */
	private JSONArray countries;
	/**
	 * Last cart JSON stored by storeCart. Some request methods edit its contents array in place
	 * before sending it, so the local copy can be ahead of the server until the response replaces
	 * it.
	 */
	private JSONObject cart;

	/**
	 * Callback of the most recent request method. onResponse reports to whatever is stored here
	 * when the response arrives, not to the callback of the request that caused it.
	 */
	private ActionCallback listener;
	/**
	 * Used only for the payment-method responses (code 78), so loading payment methods does not
	 * replace the general listener.
	 */
	private FinishCallback paymentCallback;

	/**
	 * One list reused by every getProducts call, cleared and refilled each time, so a list
	 * returned earlier changes on the next call.
	 */
	private List<DeliveryMethod> productList;
	/**
	 * Rebuilt from scratch on each code 14 response.
	 */
	private List<StoreLocation> stores;
	/**
	 * cartId comes from the stored cart's ID field or from setCartId; addToCart uses null to mean
	 * that no cart exists yet.
	 */
	private String cartId, pendingCartId;
	private String walletPaymentDescription, walletTransactionId;

	private JSONObject emptyObject = new JSONObject();
	/**
	 * Set when a transfer reports Pending, so that the next code 6 response continues the transfer
	 * instead of notifying the listener.
	 */
	private boolean awaitingCart = false;
	
	// Express checkout flag
	private boolean expressCheckout = false;
	
	/**
	 * Protected so that callers go through getInstance, while subclasses can still be created.
	 */
	protected Basket() { }

	public static Basket getInstance() {
		if (instance == null) {
			instance = new Basket();
		}
		return instance;
	}

	/**
	 * Get the chosen cart ID, returns null if not set.
	 * 
	 * @return String
	 */
	public String getCartId() {
		return cartId;
	}

	public void setCartId(String cartId) {
		this.cartId = cartId;
	}

	/**
	 * Get the number of items in the basket.
	 * 
	 * @return int
	 */
	public int getItemCount() {
		// Counts the top-level contents entries, so a promotion group counts as one entry however
		// many products it holds; getCount instead reads the server's own count.
		if (cart != null && cart.optJSONArray("contents") != null) {
			return cart.optJSONArray("contents").length();
		} else {
			return 0;
		}
	}

	/**
	 * Get details of a product contained in the cart.
	 * 
	 * @param position
	 *            in the cart.
	 * @param promotion
	 *            group product.
	 * @param groupIndex
	 *            for promotion groups.
	 * @return the cart product JSON object.
	 */
	public JSONObject getProductJson(int position, boolean promotion, int groupIndex) {
		// For a promotion product, groupIndex counts only PromotionGroup entries and position
		// indexes that group's products. Otherwise position indexes the filtered list of
		// CartProduct entries, not the raw contents. An index out of range gives null.
		JSONObject json = null;
		try {
			// Get the product object.
			if (promotion) {
				JSONArray promotionGroups = getPromotionGroups();
				JSONObject promotionGroup = promotionGroups.getJSONObject(groupIndex);
				json = promotionGroup.getJSONArray("products").getJSONObject(position);
			} else {
				JSONArray cartProducts = getCartProducts();
				json = cartProducts.getJSONObject(position);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Looks for an item matching the specified SKU.
	 * 
	 * @param sku
	 *            to look for.
	 * @return JSONObject
	 */
	public JSONObject findItem(String sku) {
		// Searches top-level entries only, so products inside promotion groups are not found.
		// Matching ignores case and the first match is returned.
		JSONArray products = cart.optJSONArray("contents");
		try {
			for (int i = 0; i < products.length(); i++) {
				JSONObject item = products.getJSONObject(i);
				if (item.getString("SKU").equalsIgnoreCase(sku)) {
					return item;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the current quantity for a SKU.
	 * 
	 * @param sku
	 *            to look up.
	 * @return integer quantity.
	 */
	public int getQuantity(String sku) {
		// Returns 0 both for a missing SKU and on parse failure; addToCart treats 0 as not in the
		// cart.
		try {
			JSONObject item = findItem(sku);
			if (item != null) {
				return item.getInt("quantity");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Get the number of items in the cart.
	 * 
	 * @return int
	 */
	public int getCount() {
		// The server sends count as a string; a missing or empty value counts as 0.
		if (cart != null) {
			String count = cart.optString("count");
			if (count.length() > 0) {
				return Integer.parseInt(count);
			}
		}
		return 0;
	}

	/**
	 * Get the basket subtotal figure without thousand separator.
	 * 
	 * @return
	 */
	public String getSubtotal() {
		// Returns the amount string as sent, null when the cart or productsSubtotal is missing,
		// and an empty string when only amount is missing.
		String subtotal = null;
		try {
			subtotal = cart.optJSONObject("productsSubtotal").optString("amount");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subtotal;
	}

	/**
	 * Formats a number with localised currency.
	 * 
	 * @return formatted string.
	 */
	public String getFormattedSubtotal() {
		// The currency is read from the total block, not from productsSubtotal. If either value is
		// missing the result is an empty string.
		String amount = getSubtotal();
		String currency = null;
		if (cart != null) {
			try {
				currency = cart.getJSONObject("total").getString("currency");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return (amount != null && currency != null) ? formatPrice(amount, currency) : "";
	}

	/**
	 * Get the subtotal amount as a float.
	 * 
	 * @return float
	 */
	public float getSubtotalValue() {
		// Needs a loaded cart with a numeric subtotal; parse errors are not caught here and reach
		// the caller.
		String subtotal = getSubtotal();
		return Float.parseFloat(subtotal);
	}

	/**
	 * Get the total basket amount without thousand separator.
	 * 
	 * @return
	 */
	public String getTotalAmount() {
		String total = null;
		try {
			total = cart.optJSONObject("total").optString("amount");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return total;
	}

	/**
	 * Get the basket currency.
	 * 
	 * @return
	 */
    public String getTotalCurrency() {
		String total = null;
		try {
			total = cart.optJSONObject("total").optString("currency");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return total;
    }
	
	/**
	 * Get the balance to pay.
	 * 
	 * @return
	 */
	public String getBalanceAmount() {
		// Returns an empty string when there is no cart or balanceToPay has no amount.
		if (cart != null) {
			String amount;
			try {
				amount = cart.getJSONObject("balanceToPay").getString("amount");
				if (amount != null) {
					return amount;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * The currency stays an empty string on failure, which matches no case in formatPrice, so the
	 * result is an empty string.
	 */
	public String getFormattedBalance() {
		String amount = getBalanceAmount();
		String currency = "";
		if (cart != null) {
			try {
				currency = cart.getJSONObject("balanceToPay").getString("currency");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return (amount != null && currency != null) ? formatPrice(amount, currency) : "";
	}

	/**
	 * Get the total savings amount numeric.
	 * 
	 * @return amount without currency symbol.
	 */
	public String getTotalSavings() {
		// Adds product and delivery savings and prints the sum with Locale.US and two decimals, so
		// the decimal point is always a dot and formatPrice can parse it back: 1.5 plus 2.25 gives
		// "3.75". It returns an empty string if either block is missing.
		String discount = "";
		try {
			JSONObject totalSavings = cart.getJSONObject("totalSavings");
			float productSavings = Float.parseFloat(totalSavings.getJSONObject("productSavings").getString("amount"));
			float deliverySavings = Float.parseFloat(totalSavings.getJSONObject("deliverySavings").getString("amount"));
			discount = String.format(Locale.US, "%.02f", (productSavings + deliverySavings));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return discount;
	}

	/**
	 * Get the total savings amount formatted as price.
	 * 
	 * @return amount formatted as price.
	 */
	public String getFormattedTotalSavings() {
		// Uses the productSavings currency for the combined product and delivery savings figure.
		String amount = getTotalSavings();
		String currency = "";
		if (cart != null) {
			try {
				currency = cart.getJSONObject("totalSavings").getJSONObject("productSavings")
						.getString("currency");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return (amount != null && currency != null) ? formatPrice(amount, currency) : "";
	}

	/**
	 * Get a list of delivery methods, with their nominated slots grouped by date.
	 * 
	 * @return list of delivery methods.
	 */
	public List<DeliveryMethod> getProducts() {
		// Returns null until delivery methods have been loaded. A JSON error stops the loop and
		// returns the methods parsed before it.
		if (deliveryMethods != null) {
			if (productList == null) {
				productList = new ArrayList<DeliveryMethod>();
			} else {
				productList.clear();
			}

			try {
				for (int i = 0; i < deliveryMethods.length(); i++) {
					JSONObject jsonObject = deliveryMethods.getJSONObject(i);

					String iden = jsonObject.getString("ID");
					String name = jsonObject.getString("name");
					String desc = jsonObject.getString("description");

					JSONObject tempObj = jsonObject.getJSONObject("price");
					// displayPrice, when present, replaces the shown amount, but the currency
					// always comes from price.
					String price = tempObj.getString("amount");
				
					JSONObject displayPrice = jsonObject.optJSONObject("displayPrice");
					if (displayPrice != null) price = displayPrice.getString("amount");
					
					String currency = tempObj.getString("currency");
					boolean selected = jsonObject.getBoolean("selected");
					boolean isCAndC = jsonObject.getBoolean("isCAndC");
					boolean isNominated = jsonObject.getBoolean("isNominated");
					
					Map<String, List<DeliverySlot>> slots = null;
					
					// Only nominated methods get a slot map; the others pass null slots to
					// DeliveryMethod.
					if(isNominated) {
						JSONArray nominatedSlots = jsonObject.getJSONArray("slots");
						// LinkedHashMap keeps dates in first-seen order. Grouping assumes slots
						// arrive sorted by date: A, A, B gives {A: [s1, s2], B: [s3]}, but A, B, A
						// would put a new list under A in place of the first one.
						slots = new LinkedHashMap<String,List<DeliverySlot>>();
						List<DeliverySlot> listSlot = new ArrayList<DeliverySlot>();
						String date = "";
						for(int j=0;j<nominatedSlots.length();j++) {
							JSONObject slot1 = nominatedSlots.getJSONObject(j);
							String slotDate = slot1.getString("date");
							String start = slot1.getString("start");
							String end = slot1.getString("end");
							// The method ID for each slot is read from the delivery body of the
							// slot's first link.
							String methodId = slot1.getJSONArray("links").getJSONObject(0).getJSONObject("body").getJSONObject("delivery").getString("deliveryMethodID");
							DeliverySlot deliverySlot = new DeliverySlot(slotDate, start, end, methodId);
							// The first slot seeds the current date; every slot after it either
							// joins that date's list or closes it and starts a new one.
							if(date.equals("")) date = slotDate;
							if(slotDate.equals(date)) {
								listSlot.add(deliverySlot);
							}
							else {
								slots.put(date, listSlot);
								listSlot = new ArrayList<DeliverySlot>();
								listSlot.add(deliverySlot);
								date = slotDate;
							}
						}
						// Store the slots of the last date.
						if(!date.equals("")) slots.put(date, listSlot);
						
					}
					
					productList.add(new DeliveryMethod(iden, name, price, selected, currency, desc, isCAndC, isNominated, slots));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return productList;
		} else {
			return null;
		}
	}

	/**
	 * Get details of the delivery setting.
	 * 
	 * @return JSONObject
	 */
	public JSONObject getDeliveryOption() {
		// Returns null when there is no cart or its delivery is null. Otherwise it returns an
		// object with the method's display name and the deliverySubtotal object as price.
		if (cart != null) {
			JSONObject obj = null;
			try {
				if (!cart.isNull("delivery")) {
					obj = new JSONObject();
					obj.put("name", cart.optJSONObject("delivery").optString("deliveryMethodDisplayName"));
					obj.put("price", cart.optJSONObject("deliverySubtotal"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}
		return null;
	}

	/**
	 * Sends the given credentials to the cart API.
	 * 
	 * @param listener
	 *            to publish results to.
	 * @param email
	 * @param pass
	 */
	public void authenticate(ActionCallback listener, String email, String pass) {
		// The result comes back through onResponse and is reported to the listener stored here.
		this.listener = listener;
		try {
			CartApi.getInstance().getDeliveryMethods(this, email, pass);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the delivery JSON object.
	 * 
	 * @return JSONObject.
	 */
	public JSONObject getDelivery() {
		// Returns null when the cart has no delivery object or the cart is not loaded.
		JSONObject obj = null;
		try {
			obj = cart.getJSONObject("delivery");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Gets the delivery subtotal JSON object.
	 * 
	 * @return JSONObject.
	 */
	public JSONObject getDeliverySubtotal() {
		JSONObject obj = null;
		try {
			obj = cart.getJSONObject("deliverySubtotal");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Get the list of stores.
	 * 
	 * @return
	 */
	public List<StoreLocation> getStores() {
		return stores;
	}

	/**
	 * Get the first four stores.
	 * 
	 * @return first four stores.
	 */
	public List<StoreLocation> getTopStores() {
		// Returns a view of the stored list. It needs at least four stores loaded; fewer makes
		// subList throw.
		return stores.subList(0, 4);
	}

	/**
	 * True only when the cart's delivery has a non-null storeID; false when the cart or delivery
	 * is missing.
	 */
	public boolean hasStoreId() {
		try {
			JSONObject delivery = cart.getJSONObject("delivery");
			return !delivery.isNull("storeID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Gets the saved billing address ID if saved, otherwise returns null.
	 * 
	 * @return
	 */
	public String getBillingAddressId() {
		String id = null;
		try {
			if (!cart.isNull("billingAddress")) {
				JSONObject address = cart.getJSONObject("billingAddress");
				id = address.getString("id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Gets the saved delivery address if saved, otherwise returns null.
	 * 
	 * @return
	 */
	public Address2 getDeliveryAddress() {
		// Whether a store is set, from hasStoreId, is passed to populate along with the address
		// JSON.
		Address2 address = null;
		try {
			if (!cart.isNull("deliveryAddress")) {
				JSONObject obj = cart.getJSONObject("deliveryAddress");
				Address2 populated = new Address2();
				populated.populate(obj, true, true, hasStoreId());
				address = populated;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Clear basket contents and state.
	 */
	public void clear() {
		// Resets only the cart data. Stores, productList, wallet fields, the express flag,
		// listeners and awaitingCart keep their values.
		cartId = null;
		cart = null;
		deliveryMethods = null;
		paymentMethods = null;
		countries = null;
	}

	/**
	 * Adds a SKU to the cart.
	 * 
	 * @param sku
	 *            to add.
	 * @param listener
	 *            for feedback.
	 */
	public void addToCart(String sku, int quantity, JSONArray customisationSets, ActionCallback listener) {
		// With no cart yet, it sends a new cart holding this one product at the requested
		// quantity, tagged with the session token as channel. With a cart, an uncustomised SKU
		// already present is raised by exactly one and the quantity argument is ignored: 2 in the
		// cart becomes 3. A customised or new SKU is appended as a separate line of quantity 1.
		this.listener = listener;

		if (cartId == null) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("channel", ApiConfig.getInstance().getSessionToken());
				JSONArray contents = new JSONArray();
				contents.put(buildCartProduct(sku, quantity, customisationSets));
				jsonObject.put("contents", contents);
				CartApi.getInstance().addToCart(jsonObject.toString(), this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			int itemQuantity = getQuantity(sku);
			if (itemQuantity != 0) {
				if (customisationSets != null) {
					updateCart(sku, customisationSets, listener);
				} else {
					itemQuantity++;
					setQuantity(sku, itemQuantity, listener);
				}
			} else {
				updateCart(sku, customisationSets, listener);
			}
		}
	}

	/**
	 * Returns null if building the JSON fails; callers put the result into contents as it is.
	 */
	private JSONObject buildCartProduct(String sku, int quantity, JSONArray customisationSets) {
		JSONObject product = null;
		try {
			product = new JSONObject();
			product.put("SKU", sku);
			product.put("quantity", quantity);
			product.put("type", "cartProduct");
			if (customisationSets != null) {
				product.put("customisationSets", customisationSets);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			product = null;
		}
		return product;
	}

	/**
	 * Adds a SKU to the cart.
	 * 
	 * @param sku
	 *            to add.
	 * @param listener
	 *            for feedback.
	 */
	public void updateCart(String sku, JSONArray customisationSets, ActionCallback listener) {
		// appendLocalItem changes the cached cart before the request, and the whole local contents
		// array is sent. When appending fails on an existing cart, a 987 result is reported
		// through onDeleted. When the cart was missing, appendLocalItem has already reported and
		// cleared it.
		this.listener = listener;
		try {
			JSONObject jsonObject = new JSONObject();
			if (appendLocalItem(sku, customisationSets, listener)) {
				jsonObject.put("contents", cart.getJSONArray("contents"));
				CartApi.getInstance().updateCart(jsonObject.toString(), this);
			} else if (cart != null) {
				final String MESSAGE = "Unrecoverable error updating local JSON";
				listener.onDeleted(false, new ApiResult(987, MESSAGE), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the quantity of a product.
	 * 
	 * @param sku
	 * @param quantity
	 * @param listener
	 */
	public void setQuantity(String sku, int quantity, ActionCallback listener) {
		// The local quantity is changed first, then the full contents are sent with cartId. With
		// no cart loaded, the exception is caught and no callback fires.
		this.listener = listener;
		try {
			JSONObject jsonObject = new JSONObject();
			setLocalQuantity(sku, quantity);
			jsonObject.put("contents", cart.getJSONArray("contents"));
			CartApi.getInstance().updateCartProduct(jsonObject.toString(), cartId, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the quantity of a product in a specific position of cart
	 * contents.
	 * 
	 * @param position
	 *            in local cart.
	 * @param promotion
	 *            group product.
	 * @param quantity
	 * @param listener
	 */
	public void setProductQuantity(int position, boolean promotion, int groupIndex, int quantity,
			ActionCallback listener) {
		// Same flow as setQuantity but addresses the item by position, with the index rules of
		// updateLocalQuantity.
		this.listener = listener;
		try {
			JSONObject jsonObject = new JSONObject();
			updateLocalQuantity(position, promotion, groupIndex, quantity);
			jsonObject.put("contents", cart.getJSONArray("contents"));
			CartApi.getInstance().updateCartProduct(jsonObject.toString(), cartId, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Append an item to the cart.
	 * 
	 * @param sku
	 *            to update.
	 * @param customisationSets
	 *            for updates.
	 * @return true if updated json locally.
	 */
	private boolean appendLocalItem(String sku, JSONArray customisationSets, ActionCallback listener) {
		// With no cart it clears the basket and reports 987 through onDeleted. Otherwise it
		// appends a quantity-1 line to the cached contents and returns true.
		if (cart == null) {
			clear();
			final String MESSAGE = "Unrecoverable error updating local JSON - cart has been cleared";
			listener.onDeleted(false, new ApiResult(987, MESSAGE), null);
		} else {
			try {
				JSONArray products = cart.getJSONArray("contents");
				products.put(buildCartProduct(sku, 1, customisationSets));
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Sets the quantity locally for this SKU - if quantity = 0 then remove.
	 * 
	 * @param sku
	 *            to update.
	 * @param quantity
	 *            to update.
	 */
	private void setLocalQuantity(String sku, int quantity) {
		// A non-zero quantity is written into every entry whose SKU matches, ignoring case. Zero
		// rebuilds contents without those entries: [A, B, C] with B set to 0 becomes [A, C].
		try {
			JSONArray replacement = new JSONArray();
			JSONArray products = cart.getJSONArray("contents");

			for (int i = 0; i < products.length(); i++) {
				JSONObject obj = products.getJSONObject(i);
				String productSku = obj.getString("SKU");
				if (productSku.equalsIgnoreCase(sku)) {
					// Same object as obj, so the change is made in place in the cached cart.
					cart.getJSONArray("contents").getJSONObject(i).put("quantity", quantity);
				} else {
					// Copy all other items to the replacement array.
					if (quantity == 0)
						replacement.put(obj);
				}
			}
			if (quantity == 0)
				cart.put("contents", replacement);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates a product quantity at a specific position in the local cart.
	 * 
	 * @param position
	 *            in the local cart.
	 * @param quantity
	 */
	private void updateLocalQuantity(int position, boolean promo, int groupIndex, int quantity) {
		try {
			// For promotions, groupIndex counts PromotionGroup entries only and position indexes
			// inside that group's products. Otherwise position is compared with the index in the
			// full contents array, and the update applies only if the entry there is a
			// CartProduct.
			if (quantity != 0) {
				if (promo) {
					int groups = 0;
					for (int i = 0; i < cart.getJSONArray("contents").length(); i++) {
						String type = cart.getJSONArray("contents").getJSONObject(i).getString("type");
						if (type.equals("PromotionGroup")) {
							if (groups == groupIndex) {
								JSONArray products = cart.getJSONArray("contents").getJSONObject(i).getJSONArray("products");
								for (int y = 0; y < products.length(); y++) {
									if (y == position) {
										cart.getJSONArray("contents").getJSONObject(i).getJSONArray("products")
												.getJSONObject(y).put("quantity", quantity);
									}
								}
							}
							groups++;
						}
					}
				} else {
					for (int i = 0; i < cart.getJSONArray("contents").length(); i++) {			
						String type = cart.getJSONArray("contents").getJSONObject(i).getString("type");
						if (type.equals("CartProduct")) {
							if (i == position) {
								cart.getJSONArray("contents").getJSONObject(i).put("quantity", quantity);
							}
						}
					}
				}
			} else {
				// Quantity zero rebuilds contents. Each promotion group is kept, but the group
				// counted as groupIndex loses the product at position and is kept even if left
				// empty. CartProduct entries are kept except the one at position in the
				// non-promotion case. Entries of any other type are dropped.
				JSONArray replacement = new JSONArray();
				int groups = 0;
				for(int i=0;i<cart.getJSONArray("contents").length(); i++) {
					String type = cart.getJSONArray("contents").getJSONObject(i).getString("type");
					if(type.equals("PromotionGroup")) {
						JSONObject g = cart.getJSONArray("contents").getJSONObject(i);
						if(groups == groupIndex) {
							JSONArray ja = g.getJSONArray("products");
							JSONArray jb = new JSONArray();
							for(int y=0; y<ja.length();y++) {
								if(y != position) {
									JSONObject l = ja.getJSONObject(y);
									jb.put(l);
								}
							}
							g.put("products", jb);
							replacement.put(g);
						}
						else {
							replacement.put(g);
						}
						groups++;
					}
					else {
						if(type.equals("CartProduct")) {
							if (promo) {
								replacement.put(cart.getJSONArray("contents").getJSONObject(i));
							}
							else {
								if(i != position) {
									replacement.put(cart.getJSONArray("contents").getJSONObject(i));
								}
							}
						}
					}
				}
				cart.put("contents", replacement);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get all promotion groups in the basket.
	 * 
	 * @return promotion group json array.
	 */
	public JSONArray getPromotionGroups() {
		// Collects PromotionGroup entries in contents order; on a JSON error it returns the groups
		// found so far.
		JSONArray groups = new JSONArray();
		try {
			JSONArray contents = cart.optJSONArray("contents");
			for (int i = 0; i < contents.length(); i++) {
				JSONObject group = contents.getJSONObject(i);
				if (group.getString("type").equals("PromotionGroup")) {
					groups.put(group);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groups;
	}

	/**
	 * Get all valid cart products in the basket.
	 * 
	 * @return cart product json array.
	 */
	public JSONArray getCartProducts() {
		// Collects entries whose type is exactly CartProduct, in contents order; getProductJson
		// indexes into this list.
		JSONArray products = new JSONArray();
		try {
			JSONArray contents = cart.optJSONArray("contents");
			for (int i = 0; i < contents.length(); i++) {
				JSONObject product = contents.getJSONObject(i);
				if (product.getString("type").equals("CartProduct")) {
					products.put(product);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return products;
	}

	/**
	 * Sets customer details to cart server side.
	 * 
	 * @param customer
	 *            account with ID and details set.
	 * @param callback
	 *            to publish results to.
	 * @param delOption
	 *            whether the delivery details are sent.
	 * @param deliverySlot
	 *            the chosen slot, or null.
	 */
	public void confirmOrder(CustomerAccount customer, ActionCallback callback,
			boolean delOption, DeliverySlot deliverySlot) {
		// Billing uses the customer's primary address and delivery uses the default address. The
		// delivery block takes the chosen slot's date, times and method ID, or the cart's current
		// method ID when no slot is given, plus any storeID already on the cart.
		this.listener = callback;
		try {
			JSONObject data = new JSONObject();
			data.put("id", cart.optString("id"));
			// Customer
			JSONObject jsonCustomer = new JSONObject();
			jsonCustomer.put("id", customer.getId());
			data.put("customer", jsonCustomer);
			// Billing address.
			JSONObject billingAddress = new JSONObject();
			billingAddress.put("id", customer.getPrimaryAddress().getId());
			data.put("billingAddress", billingAddress);
			// Delivery address
			JSONObject jsonAddress = new JSONObject();
			jsonAddress.put("id", customer.getDefaultAddress().getId());
			data.put("deliveryAddress", jsonAddress);
			// Delivery
			JSONObject jsonDelivery = new JSONObject();

			String deliveryOptionId = "";
			if (deliverySlot != null) {
				jsonDelivery.put("date", deliverySlot.getDate());
				JSONObject timeSlot = new JSONObject();
				timeSlot.put("start", deliverySlot.getStart());
				timeSlot.put("end", deliverySlot.getEnd());
				jsonDelivery.put("timeSlot", timeSlot);
				deliveryOptionId = deliverySlot.getDeliveryMethodId();
			} else {
				deliveryOptionId = getDelivery().getString("deliveryMethodID");
			}
			jsonDelivery.put("deliveryMethodID", deliveryOptionId);
			// The delivery block is built even when delOption is false, so a cart without a
			// delivery object throws here. The exception is caught, nothing is sent and the
			// callback is not called.
			JSONObject delivery = cart.getJSONObject("delivery");
			if (!delivery.isNull("storeID")) {
				jsonDelivery.put("storeID", delivery.getString("storeID"));
			}
			if (delOption) {
				data.put("delivery", jsonDelivery);
			}
			CartApi.getInstance().setCustomer(data.toString(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the delivery option.
	 * 
	 * @param deliveryOptionId
	 *            to set.
	 * @param callback
	 *            listener
	 */
	public void setDeliveryOption(String deliveryOptionId, DeliverySlot deliverySlot, ActionCallback callback) {
		this.listener = callback;
		try {
			JSONObject json = new JSONObject();
			JSONObject delivery = new JSONObject();
			// Only the method ID and optional slot are sent; the cart is refreshed from the
			// response.
			delivery.put("deliveryMethodID", deliveryOptionId);
			if (deliverySlot != null) {
				delivery.put("date", deliverySlot.getDate());
				JSONObject timeSlot = new JSONObject();
				timeSlot.put("start", deliverySlot.getStart());
				timeSlot.put("end", deliverySlot.getEnd());
				delivery.put("timeSlot", timeSlot);
			}
			json.put("delivery", delivery);
			CartApi.getInstance().updateDelivery(json.toString(), cartId, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears the delivery address on the server.
	 * 
	 * @param callback
	 *            to publish results to.
	 */
	public void clearDeliveryAddress(ActionCallback callback) {
		// Sends an explicit JSON null so the server clears the field instead of leaving it
		// unchanged.
		this.listener = callback;
		try {
			JSONObject data = new JSONObject();
			data.put("deliveryAddress", JSONObject.NULL);
			CartApi.getInstance().updateCart(data.toString(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the stores close to a postcode provided.
	 * 
	 * @param callback
	 *            to publish results to.
	 *            
	 */
	public void lookupStores(String postcode, ActionCallback callback) {
		// Results are parsed into stores when the code 14 response arrives.
		this.listener = callback;

		CartApi.getInstance().lookupStoreDeliveryPostcode(postcode, this);	
	}

	public void setStoreDelivery(String deliveryOptionId, String storeId, ActionCallback callback) {
		this.listener = callback;
		try {
			JSONObject json = new JSONObject();
			JSONObject delivery = new JSONObject();
			delivery.put("deliveryMethodID", deliveryOptionId);
			delivery.put("storeID", storeId);
			json.put("delivery", delivery);
			CartApi.getInstance().updateStoreDelivery(json.toString(), cartId, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a valid discount code and receives updated basket back.
	 * 
	 * @param discountCode
	 *            to apply.
	 * @param callback
	 *            to publish updates to.
	 */
	public void applyDiscountCode(String discountCode, ActionCallback callback) {
		// If discountCode is null, the existing codes are resent unchanged.
		this.listener = callback;
		try {
			JSONObject json = new JSONObject();
			JSONArray codes;
			if (!cart.isNull("discountCodes")) {
				// A copy, so a refused code does not stay in the local cart.
				codes = new JSONArray(cart.getJSONArray("discountCodes").toString());
			} else {
				codes = new JSONArray();
			}
			if (discountCode != null) {
				codes.put(discountCode);
			}
			json.put("discountCodes", codes);
			CartApi.getInstance().applyDiscount(json.toString(), cartId, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the cart from the server.
	 * 
	 * @param callback
	 *            to receive results.
	 */
	public void loadDeliveryMethods(ActionCallback callback) {
		// Requests the whole cart from getCart. The transfer flow in onResponse also calls it to
		// fetch the transferred cart.
		this.listener = callback;
		CartApi.getInstance().getCart(this);
	}

	/**
	 * Requests a cart by its cart ID.
	 * 
	 * @param id
	 *            to request.
	 */
	public void loadCart(String id) {
		// Passes the ID to cancelCartTransfer and stores no callback, so any response goes to the
		// current listener.
		CartApi.getInstance().cancelCartTransfer(id);
	}

	/**
	 * Load possible payment methods.
	 * 
	 * @param callback
	 *            to receive results.
	 */
	public void loadPaymentMethods(FinishCallback callback) {
		// The result is reported only to this callback, from the code 78 branch of onResponse.
		this.paymentCallback = callback;
		CartApi.getInstance().getPaymentMethods(this);
	}
	
	public JSONArray getPaymentMethods() {
		return paymentMethods;
	}

	/**
	 * Get the list of countries for delivery.
	 * 
	 * @param callback
	 *            to receive results.
	 */
	public void loadCountries(ActionCallback callback) {
		// On success the countries are stored and onError(true, null) is called.
		this.listener = callback;
		CartApi.getInstance().getDeliveryCountries(this);
	}

	public JSONArray getCountries() {
		return countries;
	}

	/**
	 * Stores the cart of a response, or clears the basket if there is none.
	 * 
	 * @param response
	 *            the API response.
	 */
	private void storeCart(ApiResponse response) {
		// A null response clears the basket. Otherwise the response must be a JsonResponse; its
		// object replaces cart before ID is read, so a response without ID keeps the old cartId
		// next to the new cart.
		if (response == null) {
			clear();
		} else {
			try {
				JsonResponse jsonResponse = (JsonResponse) response;
				cart = jsonResponse.getJsonObject();
				cartId = cart.getString("ID");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Format string received to a price.
	 * 
	 * @param fig
	 *            amount received
	 * @param currency
	 *            currency code
	 * @return formatted string
	 */
	private String formatPrice(String fig, String currency) {
		// Uses the device locale for grouping and separators, with exactly two decimals; the
		// symbol is chosen by currency code. With an English UK locale, "1234.5" in GBP gives
		// "£1,234.50" and in SEK gives "1,234.50 kr". Any unlisted currency gives an empty string.
		String formatted = "";
		NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
		f.setMaximumFractionDigits(2);
		f.setMinimumFractionDigits(2);

		switch (currency) {
		case "AUD":
			formatted = "$" + (f.format(Float.parseFloat(fig)));
			break;
		case "GBP":
			formatted = "£" + (f.format(Float.parseFloat(fig)));
			break;
		case "EUR":
			formatted = "€" + (f.format(Float.parseFloat(fig)));
			break;
		case "DKK":
			formatted = (f.format(Float.parseFloat(fig))) + " kr";
			break;
		case "SEK":
			formatted = (f.format(Float.parseFloat(fig))) + " kr";
			break;
		case "MYR":
			formatted = "MYR " + (f.format(Float.parseFloat(fig)));
			break;
		}
		return formatted;
	}

	/**
	 * Express checkout flag.
	 * @return
	 */
	public boolean isExpressCheckout() {
		return this.expressCheckout;
	}

	/**
	 * Express checkout flag.
	 * @param expressCheckout
	 */
	public void setExpressCheckout(boolean expressCheckout) {
		this.expressCheckout = expressCheckout;
	}
	
	
	
	public String getWalletPaymentDescription() {
		return walletPaymentDescription;
	}

	public void setWalletPaymentDescription(String walletPaymentDescription) {
		this.walletPaymentDescription = walletPaymentDescription;
	}

	public String getWalletTransactionId() {
		return walletTransactionId;
	}

	public void setWalletTransactionId(String walletTransactionId) {
		this.walletTransactionId = walletTransactionId;
	}

	/**
	 * Successful responses store data and call the listener method matched to the code. Errors
	 * call the same method with false and a result code, and some codes are ignored entirely.
	 */
	@Override
	public void onResponse(ApiResponse response) {

		if (response.error == null) {
			// When a transfer is pending, the cart arrival continues the transfer and the listener
			// is not told. This is the only branch that checks listener for null.
			if (response.code == 6) {
				storeCart(response);
				if (awaitingCart) {
					CartApi.getInstance().completeCartTransfer(pendingCartId, this);
					awaitingCart = false;
				} else if (listener != null)
					listener.onSaved(true, new ApiResult(0, null), null);
			} else if (response.code == 8) {
				storeCart(response);
				listener.onDeleted(true, new ApiResult(0, null), null);
			} else if (response.code == 72) {
				try {
					JsonResponse jsonResponse = (JsonResponse) response;
					// Stores only the delivery methods; the cart is not replaced.
					deliveryMethods = jsonResponse.getJsonObject().getJSONArray("deliveryMethods");
					listener.onArrayResult(true, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (response.code == 48) {
				storeCart(response);
				listener.onReported(true, new ApiResult(0, null), null);
			} else if (response.code == 9) {
				storeCart(response);
				listener.onUpdated(true, new ApiResult(0, null), null);
			} else if (response.code == 10) {
				storeCart(response);
				listener.onFetched(true, new ApiResult(0, null), null);
			} else if (response.code == 12) {
				storeCart(response);
				listener.onFollowed(true, new ApiResult(0, null), null);
			} else if (response.code == 13) {
				storeCart(response);
				listener.onLoaded(true, new ApiResult(0, null), null);
			} else if (response.code == 14) {
				try {
					// The old list is replaced before parsing, so a parse error leaves a partial
					// list and no callback. An empty result also gives no callback. The distance
					// gets " mi" appended.
					stores = new ArrayList<>();
					JsonResponse jsonResponse = (JsonResponse) response;
					JSONObject obj = jsonResponse.getJsonObject();
					JSONArray results = obj.optJSONArray("stores");
					if (results != null && results.length() > 0) {
						for (int i = 0; i < results.length(); i++) {
							obj = results.getJSONObject(i);
							String id = obj.getString("storeID");
							String name = obj.getString("name");

							JSONObject address = obj.getJSONObject("address");
							String addr1 = address.getString("address1");
							String addr2 = address.getString("town");

							String distance = obj.getString("distance");
							distance = distance + " mi";
							String fasciaCode = "";
							if (!obj.isNull("fasciaCode"))
								fasciaCode = obj.getString("fasciaCode");

							stores.add(new StoreLocation(id, name, addr1 + ", " + addr2, distance, fasciaCode,
									false));
						}
						listener.onSubscribed(true, new ApiResult(0, null), null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (response.code == 11) {
				storeCart(response);
				listener.onLiked(true, new ApiResult(0, null), null);
			} else if (response.code == 15) {
				storeCart(response);
				listener.onShared(true, new ApiResult(0, null), null);
			} else if (response.code == 73) {
				try {
					JsonResponse jsonResponse = (JsonResponse) response;
					JSONObject obj = jsonResponse.getJsonObject();
					// Pending adopts the new cart ID, requests the cart and sets awaitingCart, so
					// the code 6 branch finishes the transfer. Complete, Expired and Error map to
					// onStatus codes 1, 2 and 3; any other status gives no callback.
					String status = obj.getString("status");
					String newCartId = obj.getString("cartID");
					if (status.equals("Pending")) {
						setCartId(newCartId);
						loadDeliveryMethods(listener);
						awaitingCart = true;
					} else if (status.equals("Complete")) {
						listener.onStatus(false, new ApiResult(1, ""));
					} else if (status.equals("Expired")) {
						listener.onStatus(false, new ApiResult(2, ""));
					} else if (status.equals("Error")) {
						listener.onStatus(false, new ApiResult(3, ""));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (response.code == 74) {
				try {
					JsonResponse jsonResponse = (JsonResponse) response;
					JSONObject obj = jsonResponse.getJsonObject();
					// Only Complete counts as success; every other status reports code 3.
					if (obj.getString("status").equals("Complete")) {
						listener.onStatus(true, null);
					} else {
						listener.onStatus(false, new ApiResult(3, ""));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (response.code == 78) {
				try {
					JsonResponse jsonResponse = (JsonResponse) response;
					// This response carries a JSON array, not an object, so getJsonArray is used.
					paymentMethods = jsonResponse.getJsonArray();
					paymentCallback.onFinished(true, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (response.code == 84) {
				try {
					JsonResponse jsonResponse = (JsonResponse) response;
					// Success for countries is reported through onError with true.
					countries = jsonResponse.getJsonObject().getJSONArray("countries");
					listener.onError(true, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// Errors for code 6 are ignored and no callback fires.
			if (response.code != 6) {
				if (response.code == 8) {
					listener.onDeleted(false, new ApiResult(409, "Currently out of stock."), null);
				} else if (response.code == 10) {
					// Only a 409 HTTP status is reported for code 10; other errors give no
					// callback.
					if (response.error instanceof HttpStatusError && ((HttpStatusError) response.error).getStatusCode() == 409) {
						listener.onFetched(false, new ApiResult(409, "Currently out of stock."), null);
					}
				} else if (response.code == 11) {
					if (response.error instanceof HttpStatusError) {
						if (((HttpStatusError) response.error).getStatusCode() == 409) {
							// On a 409 the cart in the error response is stored before reporting
							// out of stock.
							storeCart(response);
							listener.onLiked(false, new ApiResult(409, "Currently out of stock."), null);
						} else {
							listener.onLiked(false, new ApiResult(0, null), null);
						}
					} else if (response.error instanceof NetworkError) {
						listener.onLiked(false, new ApiResult(0, null), null);
					}
				} else if (response.code == 12) {
					// Code 12 stores whatever cart the error response carries before reporting
					// failure.
					storeCart(response);
					listener.onFollowed(false, new ApiResult(409, "Unable to set delivery option."), null);
				} else if (response.code == 13) {
					listener.onLoaded(false, new ApiResult(409, "Unable to set delivery option."), null);
				} else if (response.code == 14) {
					listener.onSubscribed(false, new ApiResult(409, "Unable to lookup stores."), null);
				} else if (response.code == 15) {
					listener.onShared(false, new ApiResult(405, "Promo code not applied."), null);
				} else if (response.code == 48) {
					listener.onReported(false, new ApiResult(400, response.getMessage()), null);
				} else if (response.code == 73) {
					listener.onStatus(false, new ApiResult(3, ""));
				} else if (response.code == 74) {
					listener.onStatus(false, new ApiResult(3, ""));
				} else if (response.code == 78) {
					paymentCallback.onFinished(false, null);
				} else if (response.code == 84) {
					listener.onError(false, null);
				} else if (response.code == 72) {
					listener.onArrayResult(false, new ApiResult(0, response.getMessage()), null);
				} else {
					// Any code not listed here is reported through onFetched as a 400 bad request.
					listener.onFetched(false, new ApiResult(400, "Bad request."), null);
				}
			}
		}

	}
}
