/*
 * Builds image JSON whose resizingService href ends in a {&ext*} placeholder, with a properties
 * map that names width and height as ext/w and ext/h. It then checks the URLs that
 * ResizedImageUrls fills in for the listing, gallery and fixed-size constructors. A null
 * resizingService gives no URL.
 */
package com.jd.jdsports.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jd.jdsports.config.FasciaConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * ResizedImageUrls: URLs built from an image's resizingService template.
 */
@RunWith(RobolectricTestRunner.class)
public class ResizedImageUrlsTest {

    private static JSONObject image(String name) throws Exception {
        // The {&ext*} placeholder becomes name=value pairs using the names in properties, so a
        // width of 480 and a height of 480 give &w=480&h=480.
        return new JSONObject("{\"resizingService\":{"
                + "\"href\":\"http://127.0.0.1:18080/images/" + name + ".png?fmt=png{&ext*}\","
                + "\"properties\":{\"width\":\"ext/w\",\"height\":\"ext/h\"}}}");
    }

    @Test
    public void listingUrlUsesTheConfiguredSizes() throws Exception {
        // FasciaConfig is loaded before the URLs are built; the test expects 480 for true and 200
        // for false.
        FasciaConfig.getInstance().load(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1:18080/images/p1.png?fmt=png&w=480&h=480",
                new ResizedImageUrls(image("p1"), true).getPrimaryUrl());
        assertEquals("http://127.0.0.1:18080/images/p1.png?fmt=png&w=200&h=200",
                new ResizedImageUrls(image("p1"), false).getPrimaryUrl());
    }

    @Test
    public void galleryListsThePrimaryImageFirst() throws Exception {
        JSONArray gallery = new JSONArray().put(image("p1-side")).put(image("p1-back"));
        // The gallery constructor puts the primary image first and then each gallery entry in
        // order, in both a small size (400) and a large size (500).
        ResizedImageUrls urls = new ResizedImageUrls(image("p1"), gallery, RuntimeEnvironment.getApplication(), false);

        String base = "http://127.0.0.1:18080/images/";
        assertEquals(Arrays.asList(base + "p1.png?fmt=png&w=400&h=400", base + "p1-side.png?fmt=png&w=400&h=400",
                base + "p1-back.png?fmt=png&w=400&h=400"), urls.getSmallUrls());
        assertEquals(Arrays.asList(base + "p1.png?fmt=png&w=500&h=500", base + "p1-side.png?fmt=png&w=500&h=500",
                base + "p1-back.png?fmt=png&w=500&h=500"), urls.getLargeUrls());
    }

    @Test
    public void aZeroSideIsLeftOutOfTheUrl() throws Exception {
        // A side given as 0 drops its pair, so 350 by 0 gives only &w=350 and 0 by 700 gives only
        // &h=700.
        assertEquals("http://127.0.0.1:18080/images/look.png?fmt=png&w=350",
                new ResizedImageUrls(image("look"), 350, 0).getSizedUrl());
        assertEquals("http://127.0.0.1:18080/images/look.png?fmt=png&h=700",
                new ResizedImageUrls(image("look"), 0, 700).getSizedUrl());
    }

    @Test
    public void imageWithoutResizingServiceGivesNoUrl() throws Exception {
        // resizingService here is JSON null, and getPrimaryUrl returns null.
        assertNull(new ResizedImageUrls(new JSONObject("{\"resizingService\":null}"), true).getPrimaryUrl());
    }
}
