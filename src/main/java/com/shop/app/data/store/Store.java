/*
 * Holds one shop location parsed from a JSON object: id, name, address lines, postcode,
 * coordinates, phone and the first image URI, plus opening-hour strings and a distance that
 * callers set later. The JSON constructor reads only keys that are present and non-null, and it
 * never reads opening hours, which arrive only through the setters. copy and clone both return a
 * shallow field-by-field duplicate made by Object.clone, so the String fields are shared between
 * the copies.
 */
package com.shop.app.data.store;

import org.json.JSONException;
import org.json.JSONObject;

public class Store implements Cloneable{

    private String id;
    private String name;
    private String address1;
    private String address3;
    private String postcode;
    private String latitude;
    private String longitude;
    private String phone;

    private String openMon;
    private String openTues;
    private String openWed;
    private String openThurs;
    private String openFri;
    private String openSat;
    private String openSun;

    /**
     * Stays at -1 until setDistance is called, so an unset store formats as "-1.00 miles".
     */
    private float distance = -1;

    private String imageUri;

    public Store(){

    }

    /**
     * Delegates to copy, so clone and copy return the same kind of shallow duplicate.
     */
    public Object clone() throws CloneNotSupportedException{
        return copy();
    }

    /**
     * A key that is missing or null leaves its field null. One try block covers every read, so a
     * JSONException stops parsing at that key and keeps the fields already set.
     */
    public Store(JSONObject storeJson){
        try {
            if(!storeJson.isNull("latitude"))
                latitude = storeJson.getString("latitude");

            if(!storeJson.isNull("longitude"))
                longitude = storeJson.getString("longitude");

            if(!storeJson.isNull("id"))
                id = storeJson.getString("id");

            if(!storeJson.isNull("name"))
                name = storeJson.getString("name");

            if(!storeJson.isNull("address1"))
                address1 = storeJson.getString("address1");

            if(!storeJson.isNull("address3"))
                address3 = storeJson.getString("address3");

            if(!storeJson.isNull("postcode"))
                postcode = storeJson.getString("postcode");

            if(!storeJson.isNull("phone"))
                phone = storeJson.getString("phone");

            // Only the "URI" of the first array entry is kept. An empty array throws
            // JSONException, which leaves imageUri null.
            if(!storeJson.isNull("storeImages"))
                imageUri = storeJson.getJSONArray("storeImages").getJSONObject(0).getString("URI");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPhone(){
        return phone;
    }

    public String getOpenMon() {
        return openMon;
    }

    public String getOpenTues() {
        return openTues;
    }

    public String getOpenWed() {
        return openWed;
    }

    public String getOpenThurs() {
        return openThurs;
    }

    public String getOpenFri() {
        return openFri;
    }

    public String getOpenSat() {
        return openSat;
    }

    public String getOpenSun() {
        return openSun;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress3() {
        return address3;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public float getDistance(){
        return distance;
    }

    public void setDistance(float meters){
        distance = meters;
    }

    /**
     * Formats with two decimals in the default locale, so 3.456f gives "3.46 miles".
     */
    public String getDistanceText(){
        return String.format("%.2f", distance) + " miles";
    }

    public void setOpenMon(String openMon) {
        this.openMon = openMon;
    }

    public void setOpenTues(String openTues) {
        this.openTues = openTues;
    }

    public void setOpenWed(String openWed) {
        this.openWed = openWed;
    }

    public void setOpenThurs(String openThurs) {
        this.openThurs = openThurs;
    }

    public void setOpenFri(String openFri) {
        this.openFri = openFri;
    }

    public void setOpenSat(String openSat) {
        this.openSat = openSat;
    }

    public void setOpenSun(String openSun) {
        this.openSun = openSun;
    }

    /**
     * Returns the name alone, which is null when the JSON had no name.
     */
    public String toString(){
        return name;
    }

    /**
     * Store implements Cloneable, so super.clone copies every field. The catch turns the checked
     * exception into an unchecked RuntimeException.
     */
    public Store copy() throws CloneNotSupportedException{
        try {
            return (Store) super.clone();
        }
        catch(CloneNotSupportedException e){
            e.printStackTrace();
            throw new RuntimeException(); // should never happen
        }
    }

    public String getImageUri() {
        return imageUri;
    }
}
