package com.shop.product.model;

import java.util.List;

/**
 * One field of a customisation set (e.g. a name or number to print). Text fields limit their
 * length and characters; choice fields offer their allowed values.
 */
public class PersonalisationField {
    private String type;
    private String name;
    private String description;
    private int maxLength;
    private int minLength;
    private String allowedCharacters;
    private List<String> allowedValues;
    private boolean isOptional;
    private String clientId;
    private String iconName;

    public PersonalisationField(String type, String name, String description, int maxLength, int minLength,
                                String allowedCharacters, List<String> allowedValues, boolean isOptional,
                                String clientId, String iconName) {
        this.type = type;
        this.name = name;
        this.description = description;
        this.maxLength = maxLength;
        this.minLength = minLength;
        this.allowedCharacters = allowedCharacters;
        this.allowedValues = allowedValues;
        this.isOptional = isOptional;
        this.clientId = clientId;
        this.iconName = iconName;
    }

    /** "boolean", "number" or "string". */
    public String getType() {
        return type;
    }

    /** The field's name, the key its value is sent under. */
    public String getField() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public String getAllowedCharacters() {
        return allowedCharacters;
    }

    /** The allowed values of a choice field; null for a free-text field. */
    public List<String> getOptions() {
        return allowedValues;
    }

    public boolean isRequired() {
        return !isOptional;
    }

    public String getIcon() {
        return iconName;
    }
}
