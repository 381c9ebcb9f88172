/*
 * Holds a key and a value, both fixed once constructed.
 */
package com.shop.app.model.content;

public class StringPair{

    public final String key;
    public final String value;

    public StringPair(String key, String value){
        this.key = key;
        this.value = value;
    }
}
