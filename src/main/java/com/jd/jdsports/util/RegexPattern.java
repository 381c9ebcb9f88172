package com.jd.jdsports.util;

/**
 * Postcode patterns, one per country, named by the upper-cased ISO country code. RegexMatcher
 * matches them against the upper-cased postcode, so they are written in upper case and anchored.
 */
public enum RegexPattern {

    GB("^(GIR ?0AA|[A-Z]{1,2}[0-9][0-9A-Z]? ?[0-9][A-Z]{2})$"),
    IE("^[A-Z][0-9][0-9W] ?[0-9A-Z]{4}$"),
    FR("^[0-9]{5}$"),
    ES("^[0-9]{5}$"),
    NL("^[0-9]{4} ?[A-Z]{2}$"),
    DE("^[0-9]{5}$"),
    BE("^[0-9]{4}$"),
    DK("^[0-9]{4}$"),
    IT("^[0-9]{5}$"),
    SE("^[0-9]{3} ?[0-9]{2}$"),
    MY("^[0-9]{5}$"),
    AU("^[0-9]{4}$");

    private final String regex;

    RegexPattern(String regex) {
        this.regex = regex;
    }

    public String getRegex() {
        return regex;
    }
}
