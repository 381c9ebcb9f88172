/*
 * Exposes the payload's code; getCode fails with NullPointerException if payload is null.
 */
package uk.co.privirio.meshapi.objects;

public class Envelope {

    public Payload payload;

    public String getCode(){
        return payload.code;
    }

    private class Payload {
        public String code;
    }
}
