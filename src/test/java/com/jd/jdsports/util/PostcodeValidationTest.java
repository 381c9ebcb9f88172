/*
 * Calls RegexMatcher.matches with a postcode and a country code and checks which pass. The cases
 * show that the case of both the code and the country does not matter and that extra text after a
 * valid code fails. They also show that a country with no pattern accepts any text.
 */
package com.jd.jdsports.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * RegexMatcher.matches with the country codes the address forms pass.
 */
@RunWith(RobolectricTestRunner.class)
public class PostcodeValidationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ukPostcodesAreCheckedWhateverTheCase() {
        assertTrue(RegexMatcher.matches(context, "SW1A 1AA", "gb"));
        assertTrue(RegexMatcher.matches(context, "m11ae", "gb"));
        assertTrue(RegexMatcher.matches(context, "EC1V 9HX", "GB"));
        assertFalse(RegexMatcher.matches(context, "12345", "gb"));
        assertFalse(RegexMatcher.matches(context, "SW1A 1AA X", "gb"));
        assertFalse(RegexMatcher.matches(context, "", "gb"));
    }

    @Test
    public void eachCountryHasItsOwnFormat() {
        assertTrue(RegexMatcher.matches(context, "D02 X285", "ie"));
        assertFalse(RegexMatcher.matches(context, "SW1A 1AA", "ie"));
        assertTrue(RegexMatcher.matches(context, "75008", "fr"));
        // Four digits fail for France, so the pattern fixes the length and not only the kind of
        // character.
        assertFalse(RegexMatcher.matches(context, "7500", "fr"));
        assertTrue(RegexMatcher.matches(context, "1012 AB", "nl"));
        assertTrue(RegexMatcher.matches(context, "114 55", "se"));
        assertTrue(RegexMatcher.matches(context, "2000", "au"));
        // Australia takes four digits, so five fail.
        assertFalse(RegexMatcher.matches(context, "20000", "au"));
    }

    @Test
    public void countriesWithoutAPatternAcceptAnyPostcode() {
        // No format is checked for this country, so even text with no digits passes.
        assertTrue(RegexMatcher.matches(context, "anything", "us"));
    }
}
