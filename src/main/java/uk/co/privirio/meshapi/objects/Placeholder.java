/*
 * Empty class with no fields or methods.
 */
package uk.co.privirio.meshapi.objects;

public class Placeholder {
}
