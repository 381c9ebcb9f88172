package com.app.core.model.payment;

import java.util.List;
import java.util.Map;

/**
 * One delivery option offered for the cart. Nominated-day methods carry their slots grouped by
 * date; click-and-collect methods deliver to a store.
 */
public class DeliveryMethod {

	private String id;
	private String name;
	private String price;
	private boolean selected;
	private String currency;
	private String description;
	private boolean isCAndC;
	private boolean isNominated;
	private Map<String, List<DeliverySlot>> slots;

	public DeliveryMethod(String id, String name, String price, boolean selected, String currency,
			String description, boolean isCAndC, boolean isNominated, Map<String, List<DeliverySlot>> slots) {
		this.id = id;
		this.name = name;
		this.price = price;
		this.selected = selected;
		this.currency = currency;
		this.description = description;
		this.isCAndC = isCAndC;
		this.isNominated = isNominated;
		this.slots = slots;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The name, as the order screens title the method. */
	public String getTitle() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** The description, as the order screens summarise the method. */
	public String getSummary() {
		return description;
	}

	/** The amount shown for the method (its display price). */
	public String getCost() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean isSelected() {
		return selected;
	}

	/** True for click and collect: the order goes to a store. */
	public boolean isStoreDelivery() {
		return isCAndC;
	}

	public boolean isNominated() {
		return isNominated;
	}

	/** The slots by date, in the order the server sent them; null unless nominated. */
	public Map<String, List<DeliverySlot>> getSlots() {
		return slots;
	}
}
