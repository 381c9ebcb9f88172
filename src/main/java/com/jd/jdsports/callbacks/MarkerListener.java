/*
 * Declares no methods, so implementing it only adds this type.
 */
package com.jd.jdsports.callbacks;

public interface MarkerListener {

}
