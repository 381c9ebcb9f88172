/*
 * Tests input against a named pattern from RegexPattern, ignoring case by upper-casing both
 * strings.
 */
package com.jd.jdsports.util;

import android.content.Context;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Regex pattern matcher
 */
public class RegexMatcher {

    public static boolean matches(Context context, String input, String pattern) {
        boolean matches = true;
        try {
            // find() accepts a match anywhere in the input. An unknown pattern name, or a regex
            // that fails to compile, raises IllegalArgumentException, and the method then returns
            // true.
            matches = Pattern.compile(RegexPattern.valueOf(RegexPattern.class, pattern.toUpperCase(Locale.UK)).getRegex()).matcher(input.toUpperCase(Locale.UK)).find();
        } catch (IllegalArgumentException e) {
            // pattern key not found
        }
        return matches;
    }
}
