/*
 * Serializable base holding a public title; Label extends it.
 */
package uk.co.privirio.meshapi.objects;

import java.io.Serializable;

public class Titled
    implements Serializable
{

    public String title;
}
