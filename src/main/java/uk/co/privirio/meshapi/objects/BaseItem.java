/*
 * Empty abstract supertype; Item extends it and Product.items holds BaseItem elements.
 */
package uk.co.privirio.meshapi.objects;

abstract public class BaseItem {
}
