/*
 * Holds one customer address as a JSONObject, with typed getters and setters for the two primary
 * flags. populate replaces that object with a fixed set of keys copied from a source JSON. It also
 * records the name flags that toString later uses to choose which names to print. toString joins
 * the chosen fields one per line through join, which drops blank entries.
 */
package com.app.sdk.model.customer;

import java.util.ArrayList;

import org.json.JSONObject;

public class Address2 {

    /**
     * Replaced wholesale by populate, so the defaults set by the constructor do not survive it.
     */
    JSONObject address;


    /**
     * Set only by populate; both are false before it runs, so toString then prints no names.
     */
    boolean includeLastName;
    boolean firstNameOnly;

    public Address2() {
        address=new JSONObject();
        try {
            address.put("country","United Kingdom");
            address.put("locale","gb");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every listed key is written: a missing string becomes empty through optString and a missing
     * flag becomes false through optBoolean. Keys in the source that are not listed are dropped.
     */
    public void populate(JSONObject jsonObject, boolean includeId, boolean includeLastName, boolean firstNameOnly) {
        this.firstNameOnly=firstNameOnly;
        this.includeLastName=includeLastName;
        try {
            address=new JSONObject();
            ArrayList<String> fields = new ArrayList<String>();
            // firstNameOnly leaves lastName out entirely, so getLastName then returns an empty
            // string.
            if (firstNameOnly) {
                fields.add("firstName");
            } else {
                fields.add("firstName");
                fields.add("lastName");
            }
            fields.add("address1");
            fields.add("address2");
            fields.add("country");
            fields.add("county");
            fields.add("isPrimaryAddress");
            fields.add("isPrimaryBillingAddress");
            fields.add("locale");
            fields.add("postcode");
            fields.add("town");
            // Without includeId there is no id key, and getId returns null.
            if (includeId) {
                fields.add("id");
            }

            for(String field:fields) {
                // Only these two keys are stored as booleans; every other field is stored as text.
                if (field.equals("isPrimaryBillingAddress") || field.equals("isPrimaryAddress")) {
                    address.put(field,jsonObject.optBoolean(field));
                } else {
                    address.put(field, jsonObject.optString(field));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getFields() {
        return address;
    }

    public String getId() {
        String id=null;
        try {
            // Uses getString, so a missing id gives null, while the name getters use optString and
            // give an empty string instead.
            id = address.getString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public String getFirstName() {
        String firstName=null;
        try {
            firstName = address.optString("firstName");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstName;
    }

    public String getLastName() {
        String lastName=null;
        try {
            lastName = address.optString("lastName");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastName;
    }


    public String getAddress1() {
        String address1=null;
        try {
            // Before populate this key is absent and the getter returns null; after populate it
            // returns at least an empty string.
            address1 = address.getString("address1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address1;
    }

    public String getAddress2() {
        String address2=null;
        try {
            address2 = address.getString("address2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address2;
    }

    public String getTown() {
        String town=null;
        try {
            town = address.getString("town");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return town;
    }

    public String getCounty() {
        String county=null;
        try {
            county = address.getString("county");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return county;
    }

    public String getPostcode() {
        String postcode=null;
        try {
            postcode = address.getString("postcode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postcode;
    }

    public String getCountry() {
        String country=null;
        try {
            country = address.getString("country");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return country;
    }

    public String getLocale() {
        String locale=null;
        try {
            locale = address.getString("locale");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locale;
    }

    public boolean isPrimaryAddress() {
        boolean isPrimaryAddress=false;
        try {
            // False when the key is absent, as after the default constructor.
            isPrimaryAddress = address.getBoolean("isPrimaryAddress");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPrimaryAddress;
    }

    public void setPrimaryAddress(boolean primaryAddress) {
        try {
            address.put("isPrimaryAddress", primaryAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPrimaryBillingAddress() {
        boolean isPrimaryBillingAddress=false;
        try {
            isPrimaryBillingAddress = address.getBoolean("isPrimaryBillingAddress");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPrimaryBillingAddress;
    }

    public void setPrimaryBillingAddress(boolean primaryBillingAddress) {
        try {
            address.put("isPrimaryBillingAddress", primaryBillingAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String addressString=null;
        try {
            ArrayList<String> fields = new ArrayList<String>();

            // firstNameOnly wins over includeLastName, and with neither set no name is printed.
            if (firstNameOnly) {
                fields.add(address.getString("firstName"));
            } else if (includeLastName) {
                fields.add(address.getString("firstName"));
                fields.add(address.getString("lastName"));
            }
            // Any missing key throws here and makes the whole result null, e.g. on a freshly
            // constructed object, which holds only country and locale.
            fields.add(address.getString("address1"));
            fields.add(address.getString("address2"));
            fields.add(address.getString("town"));
            fields.add(address.getString("county"));
            fields.add(address.getString("postcode"));
            fields.add(address.getString("country"));

            addressString=join(fields);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addressString;
    }

    /**
     * Adds a newline after each kept item except the one in the last position; items equal to ""
     * or "null" are skipped, e.g. ["A","","T"] gives "A\nT".
     */
    public String join(ArrayList<String> list) {
        StringBuilder builder = new StringBuilder();
        // Counts positions over all items, skipped ones included, so the last-position check
        // compares against the full list size.
        int i=0;
        for(String item:list) {
            i++;
            if (!item.equals("") && !item.equals("null")) {
                if (i == list.size()) {
                    builder.append(item);
                } else {
                    builder.append(String.format("%s\n", item));
                }
            }
        }
        return builder.toString();
    }

}
