package com.app.core.model.payment;

/**
 * A store that click-and-collect can deliver to, as found near a postcode.
 */
public class StoreLocation {

	private String storeId;
	private String name;
	private String address;
	private String distance;
	private String fasciaCode;
	private boolean selected;

	public StoreLocation(String storeId, String name, String address, String distance, String fasciaCode,
			boolean selected) {
		this.storeId = storeId;
		this.name = name;
		this.address = address;
		this.distance = distance;
		this.fasciaCode = fasciaCode;
		this.selected = selected;
	}

	public String getId() {
		return storeId;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getDistance() {
		return distance;
	}

	/** The store's fascia code, e.g. "JD"; "" when the server gave none. */
	public String getFascia() {
		return fasciaCode;
	}
}
