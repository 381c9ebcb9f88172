/*
 * Holds one shared customer account: a profile kept as a JSON object, address and card lists
 * parsed from server responses, and a saved JSON array. Request methods store the caller's
 * callback and pass this object to CustomerApi as the ResponseListener. Later, onResponse branches
 * on response.code: it refreshes the profile, addresses, cards or saved array, then reports
 * success or failure to the stored callback. loadProfile moves the profile's addresses array into
 * Address2 objects, and toJson writes them back from getFields(), so a save sends the list as it
 * stands. Each callback field keeps only the most recently passed listener.
 */
package com.app.sdk.model.customer;

import com.d.a.api.CustomerApi;
import com.d.a.callback.ItemCallback;
import com.d.a.callback.ItemsCallback;
import com.d.a.callback.ResponseListener;
import com.app.sdk.error.ApiResult;
import com.app.sdk.error.HttpStatusError;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAccount implements ResponseListener {

	/**
	 * Created by the first getInstance call; every later call returns this same object.
	 */
	private static CustomerAccount instance;
	
	/**
	 * The object that toJson returns and edits in place. It is null after loadProfile receives a
	 * null response, until saveAccount makes a new empty one.
	 */
	private JSONObject profile;
	private ArrayList<Address2> addresses;
	/**
	 * Cache for getAddressesJson. loadProfile sets it to the response's addresses array, so the
	 * cache can hold the raw response entries rather than a rebuilt array.
	 */
	private JSONArray addressesJson;
	
	/**
	 * Shared by all ItemCallback requests. A second request made before the first answers replaces
	 * it, so both responses report to the later listener.
	 */
	private ItemCallback listener;
	private ItemsCallback callback;
	
	private List<Card> cards;

	/**
	 * Filled only by the success branch for response code 23, and read back through getSavedJson.
	 */
	private JSONArray savedJson;
	
	
	/**
	 * Protected, so callers outside the package or subclasses go through getInstance. The profile
	 * and both lists start empty rather than null.
	 */
	protected CustomerAccount() {		
		
		profile = new JSONObject();
		addresses = new ArrayList<Address2>();
		cards = new ArrayList<Card>();
	}

	
	public static CustomerAccount getInstance() {		
		if (instance == null) { instance = new CustomerAccount(); }
		return instance;
	}
	
	public JSONObject toJson() {
		
		// No copy is made: the addresses and the empty phone and email values below are written
		// into the stored profile itself. With a null profile the put throws, the exception is
		// caught, and null is returned.
		JSONObject json = profile;
		try {			
			if (addresses != null) {
				JSONArray jsonAddresses = new JSONArray();					
				for (Address2 address : addresses) {
					jsonAddresses.put(address.getFields());
				}
				json.put("addresses", jsonAddresses);
			}
			
			if (json != null) {
				// isNull is true both for a missing key and for JSONObject.NULL. Either way the
				// key is sent as an empty string.
				if (json.isNull("phone")) {
					json.put("phone", "");
				}
				if (json.isNull("email")) {
					json.put("email", "");					
				}			
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}

	
	public void setProfile(JSONObject profile) {
		this.profile = profile;
	}

	
	public void addAddress(Address2 address) {
		// The list is null after a null-response loadProfile, so it is recreated before adding.
		if (addresses == null) { addresses = new ArrayList<Address2>(); }
		addresses.add(address);
	}
	
	public int getAddressCount() {
		return addresses.size();
	}
	
	public Address2 getAddress(int i) {
		Address2 address = null;
		try {
			// An index out of range is caught, and the method returns null instead of throwing.
			address = addresses.get(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return address;
	}

	public JSONArray getAddressesJson() {
		// Built only once. Later addAddress or removeAddress calls do not change the returned
		// array unless loadProfile has replaced it.
		if (addressesJson == null && addresses != null) {
			addressesJson = new JSONArray();
			for (Address2 address : addresses) {
				addressesJson.put(address.address);
			}
		}
		return addressesJson;
	}

	public void removeAddress(int index) {
		addresses.remove(index);
	}

	public void clearAddresses() {
		try {
			addresses = new ArrayList<Address2>();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public String getFirstName() {
		String first = null;
		if (profile != null) {
			// The isNull check avoids the JSONException that getString throws for a missing key,
			// so an absent name yields null.
			try { if (!profile.isNull("firstName")) { first = profile.getString("firstName"); }
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return first;
	}
	public void setFirstName(String first) {
		try { profile.put("firstName", first);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public String getLastName() {
		String last = null;
		if (profile != null) {
			try { if (!profile.isNull("lastName")) { last = profile.getString("lastName"); }
			} catch (Exception e) { e.printStackTrace(); }
		}
		return last;		
	}
	public void setLastName(String last) {
		try { profile.put("lastName", last);
		} catch (Exception e) {	e.printStackTrace(); }		
	}
	
	public String getEmail() {
		try { if (!profile.isNull("email")) { return profile.getString("email"); }
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}


	public String getPhone() {
		String tel = null;
		// Unlike getEmail, there is no isNull check here. A missing phone makes getString throw,
		// the stack trace is printed, and null is returned.
		try { tel = profile.getString("phone");
		} catch (Exception e) {	e.printStackTrace(); }
		return tel;
	}

	public void setPhone(String tel) {
		try { profile.put("phone", tel);
		} catch (Exception e) { e.printStackTrace(); }		
	}

	
	public Address2 getPrimaryAddress() {
		if (addresses != null) {
			// Returns the first matching address in list order. If none match, or the list is
			// null, it returns null.
			for (Address2 a : addresses) {
				if (a.isPrimaryBillingAddress()) { return a; }
			}
		}		
		return null;
	}
	
	public Address2 getDefaultAddress() {
		if (addresses != null) {
			for (Address2 a : addresses) {
				if (a.isPrimaryAddress()) { return a; }
			}
		}		
		return null;
	}

	
	public String getId() {
		String id = null;
		if (profile != null) {
			// optString returns an empty string when "id" is absent, so a loaded profile without
			// an id gives "" rather than null.
			try { id = profile.optString("id");
			} catch (Exception e) { e.printStackTrace(); }
		}
		return id;
	}
		
	
	public boolean isGuest() {
        boolean guest = true;
        // optBoolean returns false when the key is missing, so the initial true survives only if
        // profile is null and the call throws.
        try { guest = profile.optBoolean("isGuest");
        } catch (Exception e) {  e.printStackTrace(); }
      
      	if (guest) return true; else return false;
	}

	
	public boolean isRegistered() {
		String id = getId();
		// For example, an id of "" or null counts as not registered, and saveAccount then takes
		// the addCustomer branch.
		return (id != null && id.length() > 0) ? true : false;
	}

	
	public JSONArray getSavedJson() {
		return savedJson;
	}

	public void setSavedJson(JSONArray savedJson) {
		this.savedJson = savedJson;
	}

	public void clearSavedJson() {
		this.savedJson = null;
	}
	
	
	public void signIn(String email, String password, ItemCallback listener) {
		
		// Only the listener is kept here; the response arrives later through onResponse.
		this.listener = listener;
		CustomerApi.getInstance().lookupPostcode(this, email, password);			
	}

	public void sendSignInEmail(String email, ItemCallback listener) {
		
		this.listener = listener;
		CustomerApi.getInstance().loginWithCustomerId(this, email);		
	}
	
	
	public void register(String email, String password, ItemCallback listener) {
		
		this.listener = listener;
		
		try {			
			JSONObject user = new JSONObject();
			user.put("username", email);
			user.put("password", password);
								
			CustomerApi.getInstance().loginWithUsernameAndPassword(this, user.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void saveAccount(ItemCallback listener) {
		
		this.listener = listener;
		// A profile cleared by a sign-out starts again empty, as in the constructor.
		if (profile == null) { profile = new JSONObject(); }
		
		// The branch is chosen by whether the profile holds a non-empty id. Both branches send
		// toJson plus the defaults as a string.
		if (isRegistered()) {			
			CustomerApi.getInstance().updateCustomer(this, addDefaults(toJson()).toString(), getId());

		} else {			
			CustomerApi.getInstance().addCustomer(this, addDefaults(toJson()).toString());
		}
	}

	private JSONObject addDefaults(JSONObject json) {
		try {	
			// The isGuest() result is read from the same profile object this put writes into.
			// title and gender are always overwritten with empty strings.
			json.put("isGuest", isGuest());
			json.put("title", "");
			json.put("gender", "");
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return json;
	}
	
	
	public void updateEmail(String email, ItemCallback listener) {
		
		this.listener = listener;
		
		try {
			JSONObject subscription = new JSONObject();
			subscription.put("email", email);
			CustomerApi.getInstance().signUpNewsletter(this, subscription.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	
	public void changeUsername(String username, ItemCallback listener) {
		
		this.listener = listener;
		
		try {			
			JSONObject user = new JSONObject();
			user.put("username", username);
	
			CustomerApi.getInstance().resetPassword(this, user.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	public void loadAccount(ItemCallback listener) {
		
		this.listener = listener;
		
		CustomerApi.getInstance().getStoredCards(this);
	}
	

	public List<Card> getCards() {
		return cards;
	}
	
	
	public void fetchCard(ItemCallback listener, String cardId) {

		this.listener = listener;
		
		CustomerApi.getInstance().deleteStoredCard2(this, cardId);		
	}
	

	public void changePassword(ItemsCallback listener, String currentPassword, String newPassword) {
		
		// These two methods use the ItemsCallback field, which the code 93 and code 94 branches of
		// onResponse report to.
		this.callback = listener;
		
		CustomerApi.getInstance().getPredictiveAddresses2(this, currentPassword, newPassword);				
	}
	
	
	public void requestPasswordReset(ItemsCallback listener, String email) {
		
		this.callback = listener;
		
		CustomerApi.getInstance().getPredictiveAddress2(this, email);				
	}
	
	

	public void loadProfile(ApiResponse response) {
		
		if (response != null) {
			try {
				// If the response is not a JsonResponse, the cast throws before the assignment,
				// the exception is caught, and the profile stays as it was.
				profile = ((JsonResponse) response).getJsonObject();
								
				if (profile.optJSONArray("addresses") != null) {
					addresses = new ArrayList<Address2>();
	
					// Each entry is parsed into an Address2, with the entry's isPrimaryAddress
					// value passed as the second flag.
					addressesJson = profile.getJSONArray("addresses"); 
					for (int n=0;n<addressesJson.length();n++) {
						
						JSONObject addressJson = addressesJson.getJSONObject(n);

						// An entry without a boolean isPrimaryAddress is treated as not primary.
						boolean isPrimary = addressJson.optBoolean("isPrimaryAddress");

						Address2 address = new Address2();
						address.populate(addressJson, true, isPrimary, false);
						addresses.add(address);
					}
					// org.json removes a key when it is put with a null value. The addresses
					// therefore live only in the list until toJson adds them back.
					profile.put("addresses", null);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			// A null response clears both the profile and the list. Methods that dereference them
			// without a null check will then fail until new data arrives.
			profile = null;
			addresses = null;
		}		
	}
	

	// The response code identifies the request that produced the response.
	@Override
	public void onResponse(ApiResponse response) {

		// A null error means success. Each code then has one success branch and one failure
		// branch, and a code not listed reaches neither callback.
		if (response.error == null) {
			
			//  Handle success.
			 if (response.code == 23) {
				
				try { 
					// Success is reported only when the array is read.
					JSONArray addressesJson = ((JsonResponse) response).getJsonArray();	
					setSavedJson(addressesJson);
					// The result carries status 0, a null message and a null item. A non-array
					// response ends in the catch with success false.
					listener.onItem(true, new ApiResult(0, null), null);
				
				} catch (Exception e) {
					e.printStackTrace();
					listener.onItem(false, new ApiResult(0, null), null);
				}				
				 
			} else if (response.code == 18) {				
				
				
				// The profile, addresses and address cache are replaced by the response body
				// before the listener is told of success.
				loadProfile(response);
								
				listener.onUpdatedItem(true, new ApiResult(0, null), null);
												
			} else if (response.code == 21) {
				
				loadProfile(response);
								
				listener.onDeletedItem(true, new ApiResult(0, null), null);								
				
			} else if (response.code == 24) {
								
				loadProfile(response);
							
				listener.onSavedItem(true, new ApiResult(0, null), null);
				
			} else if (response.code == 26) {

				loadProfile(response);
								
				listener.onSent(true, new ApiResult(0, null), null);								
				
			} else if (response.code == 28) {

				listener.onRemoved(true, null);									
				
			} else if (response.code == 27) {

				listener.onPublished(true, new ApiResult(0, null), null);	
				
				
			} else if (response.code == 90) {				
				
				try {
					
					JSONObject jsonObject = ((JsonResponse) response).getJsonObject();						
					if (!jsonObject.isNull("cards")) {
						// Cards are cleared only when the response has a non-null "cards" value.
						// Otherwise the previous list stays, and success is still reported.
						cards.clear();
						
						JSONArray jsonArray = jsonObject.getJSONArray("cards");
						for (int i = 0; i < jsonArray.length(); i++) {					
							JSONObject cardObject = jsonArray.getJSONObject(i);				
							
							// Any of the four fields may be null when the key is absent or holds
							// JSONObject.NULL.
							String id = !cardObject.isNull("ID") ? cardObject.getString("ID") : null;
							String type = !cardObject.isNull("type") ? cardObject.getString("type") : null;
							String cardNumber = !cardObject.isNull("cardNumber") ? cardObject.getString("cardNumber") : null;
							String expiryDate = !cardObject.isNull("expiryDate") ? cardObject.getString("expiryDate") : null;
							Card card = new Card(id, type, cardNumber, expiryDate);
							cards.add(card);
						}
					}						
					// If parsing throws partway, the cards already added stay in the list, and
					// onAdded receives false with a null result.
					listener.onAdded(true, new ApiResult(0, null));
					
												
				} catch (Exception e) {					
					e.printStackTrace();					
					listener.onAdded(false, null);
				}				
				
			} else if (response.code == 91) {

				try {
					
					JSONObject jsonObject = ((JsonResponse) response).getJsonObject();						
					if (!jsonObject.isNull("cards")) {
						cards.clear();
						
						JSONArray jsonArray = jsonObject.getJSONArray("cards");
						for (int i = 0; i < jsonArray.length(); i++) {					
							JSONObject cardObject = jsonArray.getJSONObject(i);				
							
							String id = !cardObject.isNull("ID") ? cardObject.getString("ID") : null;
							String type = !cardObject.isNull("type") ? cardObject.getString("type") : null;
							String cardNumber = !cardObject.isNull("cardNumber") ? cardObject.getString("cardNumber") : null;
							String expiryDate = !cardObject.isNull("expiryDate") ? cardObject.getString("expiryDate") : null;
							Card card = new Card(id, type, cardNumber, expiryDate);
							cards.add(card);
						}
					}						
					
					// Same card parsing as code 90, but the exception is not printed, and the
					// outcome goes to onCleared.
					listener.onCleared(true, null);	
					
				} catch (Exception e) {					
					listener.onCleared(false, null);
				}
				
			} else if (response.code == 93) {
				List<Address3> addresses = new ArrayList<Address3>();
				
				try {
					JSONArray results = ((JsonResponse) response).getJsonArray();
					
					for (int i = 0; i < results.length(); i++) {					
						JSONObject line = results.getJSONObject(i);
						
						String id = !line.isNull("ID") ? line.getString("ID") : null;
						// Only the "rel" of the first element in "links" is kept. An empty links
						// array throws, and the whole result is reported as a failure.
						String linkRel = !line.isNull("links") ? line.getJSONArray("links").getJSONObject(0).getString("rel") : null;
						String addressString = !line.isNull("addressString") ? line.getString("addressString") : null;
																		
						addresses.add(new AddressBuilder().withId(id).withAddressString(addressString).withLinkRel(linkRel).build());
					}
	    			
	    			// On success, each array element becomes an Address3 that has only its id,
	    			// address string and link rel set; the other fields are null.
	    			callback.onItems(true, addresses);	
					
				} catch (Exception e) {
					
					callback.onItems(false, (List<Address3>) null);					
				}								

			} else if (response.code == 94) {
				
				Address3 address = null;
				
				try {
					// Only the first element of the response array is read. An empty array throws,
					// and the catch reports false with a null address.
					JSONObject result = ((JsonResponse) response).getJsonArray().getJSONObject(0);
					
					String address1 = !result.isNull("address1") ? result.getString("address1") : null; 
					String address2 = !result.isNull("address2") ? result.getString("address2") : null;
					String town = !result.isNull("town") ? result.getString("town") : null;
					String county = !result.isNull("county") ? result.getString("county") : null;
					String country = !result.isNull("country") ? result.getString("country") : null;
					String postcode = !result.isNull("postcode") ? result.getString("postcode") : null;
					String locale = !result.isNull("locale") ? result.getString("locale") : null;
					
					address = new AddressBuilder()
							.withAddress1(address1)
							.withAddress2(address2)
							.withTown(town)
							.withCounty(county)
							.withCountry(country)
							.withPostcode(postcode)
							.withLocale(locale)
							.build();
						
					callback.onItem(true, address);	
					
				} catch (Exception e) {
					
					callback.onItem(false, (Address3) null);					
				}							
			}
			
		} else { 
			
			//  Handle failure.
			 if (response.code == 23) {
				 
				listener.onItem(false, new ApiResult(0, response.getMessage()), null);
								
			 } else if (response.code == 18) {

				
				// Errors that are not HttpStatusError give status 0, so they fall to the 400
				// branch below.
				int status = response.error instanceof HttpStatusError ? ((HttpStatusError) response.error).getStatusCode() : 0;
				// Only an HTTP status of exactly 409 is passed on as 409; any other status is
				// reported as 400.
				if (status == 409) {	

					listener.onUpdatedItem(false, new ApiResult(409, response.getMessage()), null);
					
				} else {

					listener.onUpdatedItem(false, new ApiResult(400, response.getMessage()), null);								
				}		
				
			 } else if (response.code == 21) {
																	
				// Failures for codes 21, 24, 26 and 27 report a fixed status (409, 404, 401 and
				// 409), whatever the actual error.
				listener.onDeletedItem(false, new ApiResult(409, response.getMessage()), null);

			 } else if (response.code == 24) {
									
				listener.onSavedItem(false, new ApiResult(404, response.getMessage()), null);

			 } else if (response.code == 26) {
									
				listener.onSent(false, new ApiResult(401, response.getMessage()), null);
				
			 } else if (response.code == 28) {

				 int status = response.error instanceof HttpStatusError ? ((HttpStatusError) response.error).getStatusCode() : 0;
				 // The flag passed is false here; the status code is taken from the HTTP
				 // error (0 for a network error).
				 listener.onRemoved(false, new ApiResult(status, response.getMessage()));
				 
			 } else if (response.code == 27) {
				 
				listener.onPublished(false, new ApiResult(409, response.getMessage()), null);
				
			 } else if (response.code == 90) {
				 
				listener.onAdded(false, new ApiResult(0, response.getMessage()));
				
			 } else if (response.code == 91) {
				 
				listener.onCleared(false, new ApiResult(0, response.getMessage()));
				 
			 } else if (response.code == 93) {	
				
				 callback.onItems(false, (List<Address3>) null);
				
			 } else if (response.code == 94) {
				 
				 callback.onItem(false, (Address3) null);
			 }
		} 
	}
	
}
