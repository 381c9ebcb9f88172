/*
 * Carrier, tracking number, status and delivered flag for one shipment.
 */
package uk.co.privirio.meshapi.objects;

public class Shipment {

    public String carrier;

    public String trackingNumber;

    public String status;

    public boolean delivered;

}
