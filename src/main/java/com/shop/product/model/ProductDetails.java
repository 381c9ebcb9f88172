/*
 * Turns a product JSON object into the full detail model, on top of the summary fields that
 * ProductSummary reads. The constructor walks the JSON once, copying images, other colours, the
 * first message, options, returns and delivery text, price range, badge, categories, customisation
 * sets and a 480p video into fields. The raw customisation JSON is kept so that
 * updateCustomisation can write chosen values back into it. Option names and stock flags are
 * derived lazily from sortedOptions the first time either getter is called. The JSON getters
 * return the stored objects and arrays themselves, so callers share them with this instance.
 */
package com.shop.product.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails extends ProductSummary {
    /**
     * Each of these stays null when its JSON key is missing or null, or when parsing stops before
     * its step.
     */
    private String url, returnsInfo, deliveryInfo, productMessage, lowestPrice, highestPrice, badgeImage, videoUri, videoThumbnail;
    private JSONObject resizedMainImage;
    /**
     * These are kept as parsed; customisationSetsJson is the array that updateCustomisation edits
     * in place.
     */
    private JSONArray images, otherColours, categories, sortedOptions, customisationSetsJson;
    private List<CustomisationSet> customisationSets;
    private String longDescription;
    private boolean imageSpin;
    private boolean priceRange = false;
    /**
     * Both stay null until initOptionArrays fills them together on the first call to either option
     * getter.
     */
    private String[] optionNames = null;
    private boolean[] optionInStock = null;

    /**
     * The object argument feeds the summary fields through super, but when product is non-null,
     * every detail field below is read from product instead. All reads share one try with an empty
     * catch, so the first JSONException silently ends parsing and every later field keeps its
     * default. otherColours is created before the try, so it is never null.
     */
    public ProductDetails(JSONObject object, JSONObject product) {
        super(object);
        otherColours = new JSONArray();
        try {

            if (product != null) {
                object = product;
            }

            // Get the product images
            if (!object.isNull("resizedMainImage")) {
                resizedMainImage = object.getJSONObject("resizedMainImage");
            }

            if (!object.isNull("resizedImages")) {
                images = object.getJSONArray("resizedImages");
            }

            // Get product description
            if (!object.isNull("longDescription")) {
                longDescription = object.getString("longDescription");
            }

            // Check if the product has a spin image
            if (!object.isNull("hasImageSpinSet")) {
                this.imageSpin = object.getBoolean("hasImageSpinSet");
            }

            // Loop through variations and extract other product colours
            if (!object.isNull("variations")) {
                JSONObject variations = object.getJSONObject("variations");
                // Get COLOURS
                if (!variations.isNull("COLOUR")) {
                    JSONArray colours = variations.getJSONArray("COLOUR");
                    // Colour entries whose SKU differs from the summary SKU are kept, and each
                    // entry needs a SKU or the constructor stops here. If getSku() returned null,
                    // equals is false for every entry, so all colours are kept.
                    for (int i = 0; i < colours.length(); i++) {
                        JSONObject colour = colours.getJSONObject(i);
                        // Don't store the current product
                        if (!colour.getString("SKU").equals(getSku())) {
                            otherColours.put(colour);
                        }
                    }
                }
            }

            // Product message eg. left in stock display
            if (!object.isNull("productMessages")) {
                JSONArray messages = object.getJSONArray("productMessages");
                // Only the first message's text is kept; an empty array leaves productMessage
                // null.
                if (messages.length() > 0) {
                    JSONObject message = messages.getJSONObject(0);
                    productMessage = message.getString("text");
                }
            }

            // For options eg. S,L,XL
            if (!object.isNull("sortedOptions")) {
                sortedOptions = object.getJSONArray("sortedOptions");
            }

            // Get information blocks (returns and delivery)
            if (!object.isNull("informationBlocks")) {
                JSONArray informationBlocks = object.getJSONArray("informationBlocks");
                // Titles other than RETURNS and DELIVERY are ignored, and matching is exact and
                // case-sensitive. A later block with the same title overwrites an earlier one, and
                // a matching block without content throws and ends parsing.
                for (int i = 0; i < informationBlocks.length(); i++) {
                    JSONObject informationBlock = informationBlocks.getJSONObject(i);
                    if (!informationBlock.isNull("title")) {
                        String title = informationBlock.getString("title");
                        if (title.equals("RETURNS")) {
                            returnsInfo = informationBlock.getString("content");
                        } else if (title.equals("DELIVERY")) {
                            deliveryInfo = informationBlock.getString("content");
                        }
                    }
                }
            }

            // Get product url
            if (!object.isNull("URL")) {
                url = object.getString("URL");
            }

            // Get any price range data
            if (!object.isNull("hasPriceRange")) {
                // The lowest and highest amounts are read only when hasPriceRange is true. A false
                // flag leaves priceRange false and both prices null.
                if (object.getBoolean("hasPriceRange")) {
                    priceRange = true;

                    // Lowest price
                    if (!object.isNull("lowestPrice")) {
                        JSONObject lowestPriceObject = object.getJSONObject("lowestPrice");
                        if (!lowestPriceObject.isNull("amount")) {
                            lowestPrice = lowestPriceObject.getString("amount");
                        }
                    }

                    // Highest price
                    if (!object.isNull("highestPrice")) {
                        JSONObject highestPriceObject = object.getJSONObject("highestPrice");
                        if (!highestPriceObject.isNull("amount")) {
                            highestPrice = highestPriceObject.getString("amount");
                        }
                    }
                }
            }

            // Get the product badge only interested in first
            if (!object.isNull("productBadges")) {
                JSONArray badges = object.getJSONArray("productBadges");
                if (!(badges.length() == 0)) {
                    JSONObject badge = badges.getJSONObject(0);
                    if (!badge.isNull("image")) {
                        badgeImage = badge.getString("image");
                    }
                }
            }

            // Get the categories
            if (!object.isNull("categories")) {
                categories = object.getJSONArray("categories");
            }

            // Get customisations
            if (!object.isNull("isCustomisable")) {
                // customisationSets stays null unless isCustomisable is true and customisationSets
                // is present. When both hold, the parsed list and the raw array are both kept.
                if (object.getBoolean("isCustomisable")) {
                    if (!object.isNull("customisationSets")) {

                        customisationSets = new ArrayList<>();
                        customisationSetsJson = object.getJSONArray("customisationSets");

                        for (int i = 0; i < customisationSetsJson.length(); i++) {

                            JSONObject customisationSetJson = customisationSetsJson.getJSONObject(i);

                            // Set-level keys that are missing fall back to empty strings. The
                            // set's clientId is also passed into each field built below.
                            String clientId = "";
                            if (!customisationSetJson.isNull("clientID")) {
                                clientId = customisationSetJson.getString("clientID");
                            }

                            String amount = "";
                            String currency = "";
                            if (!customisationSetJson.isNull("price")) {
                                JSONObject price = customisationSetJson.getJSONObject("price");

                                if (!price.isNull("amount")) {
                                    amount = price.getString("amount");
                                }

                                if (!price.isNull("currency")) {
                                    currency = price.getString("currency");
                                }

                            }

                            String setName = "";
                            if (!customisationSetJson.isNull("name")) {
                                setName = customisationSetJson.getString("name");
                            }

                            // Unlike the other keys, customisations is read without a null check.
                            // A set without it throws and ends the constructor, so
                            // customisationSets keeps only the sets already added.
                            JSONArray customisations = customisationSetJson.getJSONArray("customisations");

                            List<PersonalisationField> personalisationFields = new ArrayList<>();

                            for (int j = 0; j < customisations.length(); j++) {
                                JSONObject customisationField = customisations.getJSONObject(j);

                                String type = "";
                                if (!customisationField.isNull("type")) {
                                    type = customisationField.getString("type");
                                }

                                String description = "";
                                if (!customisationField.isNull("description")) {
                                    description = customisationField.getString("description");
                                }

                                // The field defaults are empty strings for text, 0 for both length
                                // limits, false for isOptional, and null for icon,
                                // allowedCharacters and allowedValues.
                                int minLength = 0;
                                if (!customisationField.isNull("minLength")) {
                                    minLength = customisationField.getInt("minLength");
                                }

                                String allowedCharacters = null;
                                List<String> allowedValues = null;

                                // allowedCharacters takes precedence, because allowedValues is
                                // read only when allowedCharacters is absent, so at most one of
                                // the two is non-null. For example, a field that has both keys
                                // keeps only allowedCharacters and passes null for allowedValues.
                                if (!customisationField.isNull("allowedCharacters")) {
                                    allowedCharacters = customisationField.getString("allowedCharacters");
                                } else {
                                    if (!customisationField.isNull("allowedValues")) {
                                        JSONArray allowedValuesJson = customisationField.getJSONArray("allowedValues");
                                        allowedValues = new ArrayList<>();
                                        for (int x = 0; x < allowedValuesJson.length(); x++) {
                                            String temp = allowedValuesJson.getString(x);
                                            allowedValues.add(temp);
                                        }
                                    }
                                }

                                int maxLength = 0;
                                if (!customisationField.isNull("maxLength")) {
                                    maxLength = customisationField.getInt("maxLength");
                                }

                                boolean isOptional = false;
                                if (!customisationField.isNull("isOptional")) {
                                    isOptional = customisationField.getBoolean("isOptional");
                                }


                                String name = "";
                                if (!customisationField.isNull("name")) {
                                    name = customisationField.getString("name");
                                }

                                String iconName = null;
                                if (!customisationField.isNull("icon")) {
                                    JSONObject icon = customisationField.getJSONObject("icon");
                                    // An icon object must carry a name, or getString throws and
                                    // ends parsing.
                                    iconName = icon.getString("name");
                                }

                                PersonalisationField personalisationField = new PersonalisationField(
                                        type,
                                        name,
                                        description,
                                        maxLength,
                                        minLength,
                                        allowedCharacters,
                                        allowedValues,
                                        isOptional,
                                        clientId,
                                        iconName
                                );

                                personalisationFields.add(personalisationField);
                            }

                            customisationSets.add(new CustomisationSet(clientId, setName, amount, currency, personalisationFields));
                        }
                    }
                }
            }

            // hasVideos is read without a null check. If it is absent, getBoolean throws, and
            // because this is the last step, only the video fields stay null.
            if (object.getBoolean("hasVideos")){
                if (!object.isNull("videos")) {
                    JSONArray videos = object.getJSONArray("videos");
                    // Every entry needs a profile. When several entries have the mp4_480p profile,
                    // the last one's URI and thumbnail win.
                    for (int i = 0; i < videos.length(); i++) {
                        JSONObject o = videos.getJSONObject(i);
                        if (o.getString("profile").equals("mp4_480p")){
                            videoUri = o.getString("URI");
                            videoThumbnail = o.getString("thumbNail");
                        }
                    }
                }
            }

        } catch (JSONException e) {
        }
    }


    /**
     * Writes a chosen value into the raw customisationSetsJson, not into the CustomisationSet
     * objects that getCustomisationSets returns. Each set whose clientID equals clientId has its
     * first field named variableName updated, and a missing clientID counts as the empty string.
     * This needs customisationSetsJson to be non-null, that is, a customisable product. Otherwise
     * length() throws a NullPointerException, which the JSONException catch does not cover.
     */
    public void updateCustomisation(String clientId, String variableName, String variableValueCode, boolean variableValueCodeBoolean) {
        try {
            for (int i = 0; i < customisationSetsJson.length(); i++) {

                JSONObject customisationSetJson = customisationSetsJson.getJSONObject(i);

                String jsonClientId = "";
                if (!customisationSetJson.isNull("clientID")) {
                    jsonClientId = customisationSetJson.getString("clientID");
                }

                // found the correct customisation set for the clientId provided
                if (jsonClientId.equals(clientId)){

                    // look for the variable to set
                    JSONArray customisations = customisationSetJson.getJSONArray("customisations");

                    for (int j = 0; j < customisations.length(); j++) {
                        JSONObject customisationField = customisations.getJSONObject(j);

                        String jsonName = "";
                        if (!customisationField.isNull("name")) {
                            jsonName = customisationField.getString("name");
                        }

                        if (jsonName.equals(variableName)){

                            // A non-null string takes priority, and the boolean is written only
                            // when variableValueCode is null. put replaces any value already
                            // stored under value.
                            if (variableValueCode != null){
                                customisationField.put("value", variableValueCode);
                                // This break leaves only the field loop. The outer loop keeps
                                // scanning, so every set that shares this clientId gets updated.
                                break;
                            }

                            // boolean
                            customisationField.put("value", variableValueCodeBoolean);
                            break;

                        }

                    }
                }
            }
        } catch (JSONException e) {
        }
    }


    // Getters
    public String getLongDescription() {
        return longDescription;
    }

    public JSONObject getResizedMainImage() {
        return resizedMainImage;
    }

    public JSONArray getImages() {
        return images;
    }

    public boolean isImageSpin() {
        return imageSpin;
    }

    public JSONArray getOtherColours() {
        return otherColours;
    }

    public String getProductMessage() {
        return productMessage;
    }

    public JSONArray getSortedOptions() {
        return sortedOptions;
    }

    /**
     * The first call to this method or to getOptionInStock builds both arrays from sortedOptions,
     * and later calls return those same arrays. sortedOptions must be non-null by then.
     */
    public String[] getOptionNames() {
        if (optionNames == null) {
            initOptionArrays();
            return optionNames;
        }
        return optionNames;
    }

    public boolean[] getOptionInStock() {
        if (optionInStock == null) {
            initOptionArrays();
            return optionInStock;
        }
        return optionInStock;
    }

    /**
     * It changes no state. It returns the SKU from the product of the first option whose name
     * matches option, ignoring case, or null if none matches. A malformed entry is logged and
     * skipped, so it does not end the search.
     */
    public String setSku(String option) {
        JSONArray options = getSortedOptions();
        for (int i = 0; i < options.length(); i++) {
            try {
                JSONObject optionsObject = options.getJSONObject(i);
                if (optionsObject.getString("name").equalsIgnoreCase(option)) {
                    JSONObject product = optionsObject.getJSONObject("product");
                    return product.getString("SKU");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return null;
    }


    // Populate options arrays
    private void initOptionArrays() {
        // Both branches give an array with one slot per sortedOptions entry, and an empty array
        // gives zero slots. For example, [S with stockStatus IN STOCK, M with any other status]
        // gives names [S, M] and flags [true, false].
        if (sortedOptions.length() != 1) {
            optionNames = new String[sortedOptions.length()];
        } else {
            optionNames = new String[1];
        }


        optionInStock = new boolean[sortedOptions.length()];

        // If only one option
        if (sortedOptions.length() == 1) {
            // This branch does the same work as the loop below does for index 0. The stock match
            // is exact and case-sensitive, and an entry that throws is logged and leaves its slot
            // null and false.
            try {
                JSONObject optionObject = sortedOptions.getJSONObject(0);
                String name = optionObject.getString("name");
                optionNames[0] = name;

                // Store availability of option
                JSONObject product = optionObject.getJSONObject("product");
                String stockState = product.getString("stockStatus");
                if (stockState.equals("IN STOCK")) {
                    optionInStock[0] = true;
                } else {
                    optionInStock[0] = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            for (int i = 0; i < sortedOptions.length(); i++) {
                try {
                    JSONObject productOptions = sortedOptions.getJSONObject(i);
                    String name = productOptions.getString("name");
                    optionNames[i] = name;


                    // Store availability of option
                    JSONObject product = productOptions.getJSONObject("product");
                    String stockState = product.getString("stockStatus");

                    if (stockState.equals("IN STOCK")) {
                        optionInStock[i] = true;
                    } else {
                        optionInStock[i] = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getReturnsInfo() {
        return returnsInfo;
    }

    public String getDeliveryInfo() {
        return deliveryInfo;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the primitive flag boxed. It is false unless hasPriceRange was present and true.
     */
    public Boolean isPriceRange() {
        return priceRange;
    }

    public String getLowestPrice() {
        return lowestPrice;
    }

    public String getHighestPrice() {
        return highestPrice;
    }

    /**
     * This is null unless the product was customisable and had customisation sets.
     */
    public List<CustomisationSet> getCustomisationSets() {
        return customisationSets;
    }

    public JSONArray getCustomisationSetsJson() {
        return customisationSetsJson;
    }

    public JSONArray getCategories() {
        return categories;
    }

    /**
     * Takes the path from the last entry in categories. It returns null when that entry has no
     * path or when reading it throws a JSONException, which is logged. categories must be
     * non-null.
     */
    public String getCategoryPath() {
        String categoryPath = null;
        try {
            // Get last category in categories array
            JSONObject lastCategory = categories.getJSONObject(categories.length() - 1);
            if (!lastCategory.isNull("path")) {
                categoryPath = lastCategory.getString("path");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categoryPath;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }
}
