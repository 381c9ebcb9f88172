package uk.co.privirio.meshapi.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A customer as the API returns it; id holds the customer's id (its resource URL).
 */
public class Customer {

    @SerializedName("id")
    public String id;
}
