/*
 * Checks DeviceUtil.formatPrice(context, amount, currency, freeText). The default locale is set to
 * UK before each test and put back after it, because the separators follow Locale.getDefault and a
 * changed default would leak into later tests.
 */
package com.jd.jdsports.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * DeviceUtil.formatPrice: the symbol and its place per currency, the free text rule and the
 * separators of the default locale.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceFormatTest {

    private Locale defaultLocale;
    private Context context;

    @Before
    public void setUp() {
        defaultLocale = Locale.getDefault();
        // UK gives a comma for thousands and a point for decimals, the form the expected strings
        // use.
        Locale.setDefault(Locale.UK);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void currencySymbolIsPlacedPerCurrency() {
        // 1234.5 is padded to two decimals and grouped, giving £1,234.50.
        assertEquals("£1,234.50", DeviceUtil.formatPrice(context, "1234.5", "GBP", false));
        assertEquals("€20.00", DeviceUtil.formatPrice(context, "20", "EUR", false));
        // DKK and SEK both give kr after the amount and a space.
        assertEquals("149.95 kr", DeviceUtil.formatPrice(context, "149.95", "DKK", false));
        assertEquals("149.95 kr", DeviceUtil.formatPrice(context, "149.95", "SEK", false));
        assertEquals("MYR 99.00", DeviceUtil.formatPrice(context, "99", "MYR", false));
        assertEquals("$35.10", DeviceUtil.formatPrice(context, "35.1", "AUD", false));
        // A currency the app does not sell in gives no text rather than a wrong symbol.
        assertEquals("", DeviceUtil.formatPrice(context, "10.00", "USD", false));
    }

    @Test
    public void onlyExactZeroWithFreeTextShowsFree() {
        // Free is given for the text 0.00 with freeText true, yet 0 with freeText true stays
        // £0.00, so the rule looks at the text and not the value.
        assertEquals("Free", DeviceUtil.formatPrice(context, "0.00", "GBP", true));
        assertEquals("£0.00", DeviceUtil.formatPrice(context, "0.00", "GBP", false));
        assertEquals("£0.00", DeviceUtil.formatPrice(context, "0", "GBP", true));
    }

    @Test
    public void separatorsFollowTheDefaultLocale() {
        // Changed only in this test, and tearDown restores the saved default; Germany swaps the
        // marks, so 1234.50 becomes 1.234,50.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("€1.234,50", DeviceUtil.formatPrice(context, "1234.50", "EUR", false));
    }
}
