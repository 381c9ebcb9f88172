/*
 * Holds one chosen filter value: name and displayName are for showing, while key and value are
 * what a search sends. The setters are private, so the four values are fixed by the constructor.
 */
package com.shop.app.model.content;

public class FacetSelection {

    private String name;
    private String key;
    private String displayName;
    private String value;

    /**
     * Any argument may be null, because the constructor stores each one as given.
     */
    public FacetSelection(String name, String key, String displayName, String value){
        setName(name);
        setKey(key);
        setDisplayName(displayName);
        setValue(value);
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    private void setKey(String key) {
        this.key = key;
    }

    public String getDisplayName() {
        return displayName;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getValue() {
        return value;
    }

    private void setValue(String value) {
        this.value = value;
    }
}
