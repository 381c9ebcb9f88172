package com.shop.product.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a search suggestion's text and result count from JSON, logging any JSONException.
 */
public class SearchTerm {
    private String term;
    private int resultCount;

    public SearchTerm(JSONObject object) {
        try {
            if (!object.isNull("searchterm")) {
                term = object.getString("searchterm");
            }

            if (!object.isNull("nrResults")){
                resultCount = object.getInt("nrResults");
            }

            // phrase is read after searchterm, so when both are present, term ends up holding
            // phrase.
            if (!object.isNull("phrase")) {
                term = object.getString("phrase");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTerm() {
        return term;
    }

}
