package com.app.core.model.payment;

/**
 * A time slot of a nominated-day delivery method on one date.
 */
public class DeliverySlot {

	private String date;
	private String start;
	private String end;
	private String deliveryMethodId;

	public DeliverySlot(String date, String start, String end, String deliveryMethodId) {
		this.date = date;
		this.start = start;
		this.end = end;
		this.deliveryMethodId = deliveryMethodId;
	}

	public String getDate() {
		return date;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	public String getStartTime() {
		return start;
	}

	public String getEndTime() {
		return end;
	}

	public String getDeliveryMethodId() {
		return deliveryMethodId;
	}

	/** The id of the delivery method this slot books. */
	public String getId() {
		return deliveryMethodId;
	}
}
