/*
 * Local replacement server (stand-in for the commerce API): store settings, navigation, content
 * pages, version check and app config, the catalogue (listings with facets, sort and paging,
 * product detail, barcodes, reviews, spin sets, live search, trending searches, inspirations),
 * store locations and deep-link page descriptions. Stock lives here and orders take from it.
 */
package com.jd.jdsports.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jd.jdsports.localserver.Http.Fail;
import com.jd.jdsports.localserver.Http.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.jd.jdsports.localserver.Http.a;
import static com.jd.jdsports.localserver.Http.arr;
import static com.jd.jdsports.localserver.Http.d;
import static com.jd.jdsports.localserver.Http.i;
import static com.jd.jdsports.localserver.Http.image;
import static com.jd.jdsports.localserver.Http.o;
import static com.jd.jdsports.localserver.Http.ob;
import static com.jd.jdsports.localserver.Http.objs;
import static com.jd.jdsports.localserver.Http.s;

final class Catalogue {

    /** A size option of a product. */
    static final class Opt {
        final JsonObject product;
        final JsonObject option;

        Opt(JsonObject product, JsonObject option) {
            this.product = product;
            this.option = option;
        }
    }

    final String base;
    final JsonObject config;
    private final JsonObject content;
    private final JsonObject data;
    private final JsonObject locations;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, Opt> options = new HashMap<>();
    private final Map<String, String> barcodes = new HashMap<>();
    private final Map<String, Integer> stock = new HashMap<>();
    private final Map<String, Integer> searches = new HashMap<>();

    Catalogue(String base) {
        this.base = base;
        config = Http.load("config.json", base);
        content = Http.load("content.json", base);
        data = Http.load("catalogue.json", base);
        locations = Http.load("stores.json", base);
        for (JsonObject p : objs(data, "products")) {
            products.put(s(p, "SKU"), p);
            for (JsonObject option : objs(p, "options")) {
                options.put(s(option, "SKU"), new Opt(p, option));
                barcodes.put(s(option, "barcode"), s(option, "SKU"));
                stock.put(s(option, "SKU"), i(option, "stock"));
            }
        }
        for (Map.Entry<String, JsonElement> e : ob(data, "trending").entrySet()) {
            searches.put(e.getKey(), e.getValue().getAsInt());
        }
    }

    // ---- stores, keys and money

    JsonObject store(String id) {
        JsonObject st = ob(ob(config, "stores"), id);
        if (st == null) {
            throw new Fail(404, "Unknown store " + id);
        }
        st.addProperty("ID", id);
        return st;
    }

    boolean apiKey(String key) {
        return arr(config, "apiKeys").contains(Http.el(key));
    }

    /** A price in the store's currency: GBP data, converted and rounded to .99 for other stores. */
    double price(double gbp, JsonObject st) {
        double rate = d(st, "rate");
        return rate == 1 || gbp == 0 ? gbp : Math.ceil(gbp * rate) - 0.01;
    }

    JsonObject money(double amount, JsonObject st) {
        return Http.money(amount, s(st, "currency"));
    }

    double price(JsonObject product, JsonObject st) {
        return price(d(product, "price"), st);
    }

    String symbol(JsonObject st) {
        return "EUR".equals(s(st, "currency")) ? "\u20ac" : "\u00a3";
    }

    // ---- products and stock

    JsonObject product(String sku) {
        JsonObject p = products.get(sku);
        if (p == null && options.containsKey(sku)) {
            p = options.get(sku).product;
        }
        if (p == null) {
            throw new Fail(404, "Unknown product " + sku);
        }
        return p;
    }

    /** The size option a cart line or wish list names: its own SKU, or a one-size product's SKU. */
    Opt option(String sku) {
        Opt opt = options.get(sku);
        if (opt == null) {
            JsonObject p = product(sku);
            List<JsonObject> all = objs(p, "options");
            if (all.size() != 1) {
                throw new Fail(400, "Please choose a size for " + s(p, "name"));
            }
            opt = options.get(s(all.get(0), "SKU"));
        }
        return opt;
    }

    Opt opt(String sku) {
        return options.get(sku);
    }

    int stock(String optionSku) {
        return stock.getOrDefault(optionSku, 0);
    }

    void take(String optionSku, int quantity) {
        stock.put(optionSku, stock(optionSku) - quantity);
    }

    String imageUrl(JsonObject p, int n) {
        return base + "/images/p/" + s(p, "SKU") + "-" + n + ".png";
    }

    String category(JsonObject p) {
        return s(p, "category");
    }

    private JsonArray categories(JsonObject p) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : objs(data, "categories")) {
            if (within(p, s(c, "path"))) {
                found.add(o("name", s(c, "name"), "path", s(c, "path")));
            }
        }
        found.sort(Comparator.comparingInt(c -> s(c, "path").length()));
        return a(found);
    }

    private static boolean within(JsonObject p, String path) {
        String c = s(p, "category");
        return c.equals(path) || c.startsWith(path + "/");
    }

    JsonObject summary(JsonObject p, JsonObject st) {
        double rating = 0;
        List<JsonObject> reviews = objs(p, "reviews");
        for (JsonObject r : reviews) {
            rating += d(r, "rating") / reviews.size();
        }
        return o("SKU", s(p, "SKU"), "name", s(p, "name"), "brandName", s(p, "brandName"), "colour", s(p, "colour"),
                "price", money(price(p, st), st), "isDiscounted", p.has("previousPrice"),
                "previousPrice", p.has("previousPrice") ? money(price(d(p, "previousPrice"), st), st) : null,
                "resizedMainImage", image(imageUrl(p, 1)),
                "rating", reviews.isEmpty() ? null : o("roundedValue", Math.round(rating), "maxValue", 5, "count", reviews.size()));
    }

    private JsonObject detail(JsonObject p, JsonObject st) {
        JsonObject d = summary(p, st);
        List<Object> images = new ArrayList<>();
        for (int n = 2; n <= i(p, "images"); n++) {
            images.add(image(imageUrl(p, n)));
        }
        List<Object> colours = new ArrayList<>();
        for (JsonElement sku : arr(p, "style")) {
            JsonObject v = products.get(sku.getAsString());
            colours.add(o("SKU", s(v, "SKU"), "name", s(v, "name"), "colourDescription", s(v, "colour"),
                    "resizedMainImage", image(imageUrl(v, 1))));
        }
        List<Object> sizes = new ArrayList<>();
        for (JsonObject option : objs(p, "options")) {
            sizes.add(o("name", s(option, "name"), "product", o("SKU", s(option, "SKU"),
                    "stockStatus", stock(s(option, "SKU")) > 0 ? "IN STOCK" : "OUT OF STOCK")));
        }
        List<Object> sets = new ArrayList<>();
        for (JsonObject set : objs(p, "customisationSets")) {
            JsonObject copy = set.deepCopy();
            copy.add("price", money(price(d(set, "price"), st), st));
            sets.add(copy);
        }
        StringBuilder delivery = new StringBuilder();
        for (JsonObject m : deliveryMethods(s(st, "locale"), null)) {
            double charge = price(d(m, "price"), st);
            delivery.append(delivery.length() == 0 ? "" : "\n").append(s(m, "name")).append(": ").append(charge == 0 ? "free" : symbol(st) + Http.amount(charge))
                    .append(Http.b(m, "freeOver") ? ", free over " + symbol(st) + s(st, "freeDeliveryOver") : "");
        }
        String sku = s(p, "SKU");
        d.add("resizedImages", a(images));
        d.addProperty("longDescription", s(p, "description"));
        d.addProperty("hasImageSpinSet", i(p, "spinFrames") > 0);
        d.add("variations", o("COLOUR", a(colours)));
        JsonArray messages = new JsonArray();
        for (JsonElement m : arr(p, "messages")) {
            messages.add(o("text", m));
        }
        d.add("productMessages", messages);
        d.add("sortedOptions", a(sizes));
        d.add("informationBlocks", a(o("title", "DELIVERY", "content", delivery.toString()),
                o("title", "RETURNS", "content", s(page("delivery"), "content").replaceAll("</(h2|p)>(?!$)", "\n").replaceAll("<[^>]+>", ""))));
        d.addProperty("URL", base + "/product/" + sku);
        d.addProperty("hasPriceRange", false);
        d.add("productBadges", p.has("badge") ? a(o("image", s(p, "badge"))) : new JsonArray());
        d.add("categories", categories(p));
        d.addProperty("isCustomisable", !sets.isEmpty());
        d.add("customisationSets", a(sets));
        d.addProperty("hasVideos", Http.b(p, "videos"));
        d.add("videos", Http.b(p, "videos") ? a(o("profile", "mp4_480p", "URI", base + "/media/" + sku + ".mp4",
                "thumbNail", imageUrl(p, 1))) : new JsonArray());
        return d;
    }

    // ---- routes under /stores/<store>/ that only read

    Object route(Req r, JsonObject st) {
        String what = r.seg(2);
        if (!Arrays.asList("nav", "navigationpages", "pages", "snippets", "updates", "deviceConfigurations", "products",
                "barcodes", "trendingsearches", "livesearch", "inspirations", "inspirationcollections", "storelocations").contains(what)) {
            return null;
        }
        if (!r.is("GET")) {
            throw new Fail(405, r.method + " is not allowed on " + what);
        }
        String id = r.seg(3);
        switch (what) {
            case "nav":
                return nav(o(), st);
            case "navigationpages":
                JsonObject page = ob(ob(content, "navigationpages"), id);
                if (page == null) {
                    throw new Fail(404, "Unknown navigation page " + id);
                }
                return nav(page, st);
            case "pages":
                if (id == null) {
                    return o("pages", a(objs(content, "pages").stream()
                            .map(p -> o("ID", s(p, "ID"), "pageType", s(p, "pageType"), "title", s(p, "title"))).collect(Collectors.toList())));
                }
                return page(id);
            case "snippets":
                boolean full = String.valueOf(r.q("expand")).contains("content");
                return o("channel", id, "snippets", a(objs(content, "snippets").stream()
                        .map(sn -> o("name", s(sn, "name"), "content", full ? s(sn, "content") : null)).collect(Collectors.toList())));
            case "updates":
                return updates(r);
            case "deviceConfigurations":
                if (!"AppConfig".equals(id)) {
                    throw new Fail(404, "Unknown device configuration " + id);
                }
                JsonObject conf = new JsonObject();
                if (st.has("GoogleAnalyticsID")) {
                    conf.addProperty("GoogleAnalyticsID", s(st, "GoogleAnalyticsID"));
                }
                return o("name", id, "configuration", conf);
            case "products":
                return products(r, st);
            case "barcodes":
                String sku = barcodes.get(id);
                if (sku == null) {
                    throw new Fail(404, "No product has the barcode " + id);
                }
                return o("barcode", id, "SKU", sku, "trackingSKU", s(options.get(sku).product, "SKU"));
            case "trendingsearches":
                return o("phrases", a(searches.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(8)
                        .map(e -> o("phrase", e.getKey(), "searchterm", e.getKey(), "nrResults", find(e.getKey(), null, null).size()))
                        .collect(Collectors.toList())));
            case "livesearch":
                return liveSearch(r.q("q"), st);
            case "inspirations":
                return inspiration(id, st);
            case "inspirationcollections":
                JsonObject collection = byId(objs(data, "collections"), id, "inspiration collection");
                List<Object> list = new ArrayList<>();
                for (JsonElement e : arr(collection, "inspirations")) {
                    list.add(inspiration(e.getAsString(), st));
                }
                return o("ID", id, "name", s(collection, "name"), "inspirations", a(list));
            default:
                return storeLocations(r, st);
        }
    }

    JsonObject page(String id) {
        return byId(objs(content, "pages"), id, "page");
    }

    private static JsonObject byId(List<JsonObject> list, String id, String what) {
        for (JsonObject item : list) {
            if (item.get("ID").getAsString().equals(id)) {
                return item;
            }
        }
        throw new Fail(404, "Unknown " + what + " " + id);
    }

    /** The menu and banner holders, less what the store leaves out, with the live-search template. */
    private JsonObject nav(JsonObject page, JsonObject st) {
        JsonArray hidden = arr(st, "navExclude");
        JsonObject out = content.deepCopy();
        for (String key : Arrays.asList("navigationpages", "pages", "snippets")) {
            out.remove(key);
        }
        for (Map.Entry<String, JsonElement> e : page.entrySet()) {
            out.add(e.getKey(), e.getValue().deepCopy());
        }
        if (page.has("bannerSets")) {
            out.add("nav", new JsonArray());
        }
        JsonArray nav = new JsonArray();
        for (JsonObject item : objs(out, "nav")) {
            if (!hidden.contains(ob(item, "navigation").get("target"))) {
                nav.add(item);
            }
        }
        out.add("nav", nav);
        out.addProperty("includeFaceOfJD", Http.b(out, "includeFaceOfJD") && !hidden.contains(Http.el("faceofjd")));
        JsonArray holders = new JsonArray();
        for (JsonObject holder : objs(arr(out, "bannerSets").get(0).getAsJsonObject(), "holders")) {
            JsonArray banners = new JsonArray();
            for (JsonObject banner : objs(holder, "banners")) {
                if (!hidden.contains(banner.get("navigationTarget"))) {
                    banners.add(banner);
                }
            }
            holder.add("banners", banners);
            if (banners.size() > 0) {
                holders.add(holder);
            }
        }
        out.add("bannerSets", a(o("holders", holders)));
        out.add("capabilities", o("liveSearch", base + "/stores/" + s(st, "ID") + "/livesearch?q={term}"));
        return out;
    }

    private JsonObject updates(Req r) {
        String version = r.q("version");
        if (version == null) {
            throw new Fail(400, "version is required");
        }
        String minimum = s(config, "minimumVersion");
        String latest = s(config, "latestVersion");
        return o("version", version, "minimumVersion", minimum, "latestVersion", latest,
                "force", compare(version, minimum) < 0, "upgradeAvailable", compare(version, latest) < 0);
    }

    private static int compare(String x, String y) {
        String[] a = x.split("\\D+");
        String[] b = y.split("\\D+");
        for (int n = 0; n < Math.max(a.length, b.length); n++) {
            int p = n < a.length && !a[n].isEmpty() ? Integer.parseInt(a[n]) : 0;
            int q = n < b.length && !b[n].isEmpty() ? Integer.parseInt(b[n]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    // ---- listings

    private Object products(Req r, JsonObject st) {
        String sku = r.seg(3);
        if ("category".equals(sku) || "search".equals(sku)) {
            String category = r.path.size() > 4 ? String.join("/", r.path.subList(4, r.path.size())) : null;
            return listing(r, st, category);
        }
        JsonObject p = product(sku);
        if (r.seg(4) == null) {
            return detail(p, st);
        } else if ("reviews".equals(r.seg(4))) {
            return o("SKU", s(p, "SKU"), "reviews", a(objs(p, "reviews").stream().map(v -> o("rating", o("roundedValue", i(v, "rating"), "maxValue", 5),
                    "title", s(v, "title"), "isRecommended", Http.b(v, "isRecommended"), "dateAdded", s(v, "dateAdded"), "review", s(v, "review")))
                    .collect(Collectors.toList())));
        } else if ("imageSpinSet".equals(r.seg(4)) && i(p, "spinFrames") > 0) {
            List<Object> frames = new ArrayList<>();
            for (int n = 1; n <= i(p, "spinFrames"); n++) {
                frames.add(image(base + "/images/spin/" + s(p, "SKU") + "-" + n + ".png"));
            }
            return a(frames);
        }
        throw new Fail(404, "Not found: " + String.join("/", r.path));
    }

    /** Products in a category and/or matching keywords or a SKU list (no facets applied). */
    private List<JsonObject> find(String keywords, String category, String skus) {
        if (category != null && objs(data, "categories").stream().noneMatch(c -> category.equals(s(c, "path")))) {
            throw new Fail(404, "Unknown category " + category);
        }
        List<String> words = keywords == null ? new ArrayList<>() : Arrays.asList(keywords.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"));
        List<String> wanted = skus == null ? null : Arrays.asList(skus.split(","));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : products.values()) {
            String text = String.join(" ", s(p, "name"), s(p, "brandName"), s(p, "colour"), s(p, "category"), s(p, "keywords"))
                    .toLowerCase(Locale.ROOT);
            if ((category == null || within(p, category)) && (wanted == null || wanted.contains(s(p, "SKU")))
                    && words.stream().allMatch(text::contains)) {
                found.add(p);
            }
        }
        return found;
    }

    private List<String> values(JsonObject p, JsonObject facet, JsonObject st) {
        switch (s(facet, "key")) {
            case "brand":
                return Arrays.asList(s(p, "brandName"));
            case "colour":
                return Arrays.asList(s(p, "colour"));
            case "size":
                return objs(p, "options").stream().filter(opt -> stock(s(opt, "SKU")) > 0).map(opt -> s(opt, "name"))
                        .collect(Collectors.toList());
            default:
                return Arrays.asList(band(facet, price(p, st)));
        }
    }

    private static String band(JsonObject facet, double price) {
        JsonArray edges = arr(facet, "bands");
        int n = 0;
        while (n < edges.size() - 2 && price >= edges.get(n + 1).getAsDouble()) {
            n++;
        }
        return edges.get(n).getAsInt() + "-" + edges.get(n + 1).getAsInt();
    }

    private String label(JsonObject facet, String value, JsonObject st) {
        return "price".equals(s(facet, "key")) ? symbol(st) + value.replace("-", " - " + symbol(st)) : value;
    }

    private JsonObject listing(Req r, JsonObject st, String category) {
        String keywords = r.q("keywords") != null ? r.q("keywords") : r.q("q");
        String skus = r.q("sku");
        if (keywords != null && keywords.startsWith("sku=")) {
            // The app asks for a list of products by SKU as keywords "sku=a,b,c".
            skus = keywords.substring(4);
            keywords = null;
        }
        List<JsonObject> base = find(keywords, category, skus);
        List<JsonObject> facets = objs(data, "facets");
        Map<String, Set<String>> chosen = new LinkedHashMap<>();
        for (JsonObject facet : facets) {
            String v = r.q(s(facet, "key"));
            if (v != null) {
                chosen.put(s(facet, "key"), new LinkedHashSet<>(Arrays.asList(v.split(","))));
            }
        }
        List<JsonObject> hits = base.stream().filter(p -> matches(p, facets, chosen, null, st)).collect(Collectors.toList());
        List<Object> facetList = new ArrayList<>();
        List<Object> selected = new ArrayList<>();
        for (JsonObject facet : facets) {
            String key = s(facet, "key");
            Map<String, Integer> counts = new LinkedHashMap<>();
            if (facet.has("bands")) {
                for (int n = 0; n < arr(facet, "bands").size() - 1; n++) {
                    counts.put(band(facet, arr(facet, "bands").get(n).getAsDouble()), 0);
                }
            }
            for (JsonObject p : base) {
                if (matches(p, facets, chosen, key, st)) {
                    for (String v : new LinkedHashSet<>(values(p, facet, st))) {
                        counts.merge(v, 1, Integer::sum);
                    }
                }
            }
            Set<String> mine = chosen.getOrDefault(key, new LinkedHashSet<>());
            List<Object> vals = counts.entrySet().stream().filter(e -> e.getValue() > 0 || mine.contains(e.getKey()))
                    .map(e -> o("value", e.getKey(), "displayName", label(facet, e.getKey(), st), "count", e.getValue(), "selected", mine.contains(e.getKey())))
                    .collect(Collectors.toList());
            if (!vals.isEmpty()) {
                facetList.add(o("key", key, "displayName", s(facet, "displayName"), "isExclusive", Http.b(facet, "exclusive"),
                        "quickRefine", Http.b(facet, "quickRefine"), "values", a(vals)));
            }
            if (!mine.isEmpty()) {
                selected.add(o("key", key, "displayName", s(facet, "displayName"), "values",
                        a(mine.stream().map(v -> o("value", v, "displayName", label(facet, v, st))).collect(Collectors.toList()))));
            }
        }
        String sort = r.q("sort");
        Comparator<JsonObject> order = "price".equals(sort) ? Comparator.comparingDouble(p -> price(p, st))
                : "created_date".equals(sort) ? Comparator.comparing(p -> s(p, "dateAdded")) : null;
        if (order != null) {
            hits.sort("desc".equals(r.q("order")) ? order.reversed() : order);
        }
        int from = Math.max(0, r.qInt("from", 0));
        int max = Math.max(1, Math.min(100, r.qInt("max", 24)));
        if (keywords != null && from == 0) {
            searches.merge(keywords.toLowerCase(Locale.ROOT).trim(), 1, Integer::sum);
        }
        String name = category != null ? s(objs(data, "categories").stream().filter(c -> category.equals(s(c, "path"))).findFirst().get(), "name")
                : keywords != null ? keywords : "Selected products";
        return o("name", name, "totalFound", hits.size(), "from", from, "max", max,
                "products", a(hits.stream().skip(from).limit(max).map(p -> summary(p, st)).collect(Collectors.toList())),
                "facets", a(facetList), "selectedFacets", a(selected),
                "sortOrders", a(o("key", "price", "order", "asc"), o("key", "price", "order", "desc"), o("key", "created_date", "order", "asc")));
    }

    /** Whether a product has one of the chosen values of every facet, leaving one facet out. */
    private boolean matches(JsonObject p, List<JsonObject> facets, Map<String, Set<String>> chosen, String except, JsonObject st) {
        for (JsonObject facet : facets) {
            Set<String> want = chosen.get(s(facet, "key"));
            if (want != null && !s(facet, "key").equals(except) && values(p, facet, st).stream().noneMatch(want::contains)) {
                return false;
            }
        }
        return true;
    }

    private JsonObject liveSearch(String term, JsonObject st) {
        if (term == null) {
            throw new Fail(400, "q is required");
        }
        String t = term.toLowerCase(Locale.ROOT).trim();
        Set<String> phrases = new LinkedHashSet<>(searches.keySet());
        for (JsonObject p : products.values()) {
            phrases.add(s(p, "brandName").toLowerCase(Locale.ROOT));
            phrases.add(s(p, "name").toLowerCase(Locale.ROOT));
            phrases.addAll(Arrays.asList(s(p, "keywords").split(" ")));
        }
        List<Object> keywords = phrases.stream().filter(ph -> ph.startsWith(t) || ph.contains(" " + t))
                .map(ph -> o("searchterm", ph, "nrResults", find(ph, null, null).size()))
                .filter(k -> k.get("nrResults").getAsInt() > 0)
                .sorted((x, y) -> y.get("nrResults").getAsInt() - x.get("nrResults").getAsInt()).limit(6).collect(Collectors.toList());
        List<Object> found = find(t, null, null).stream().limit(4).map(p -> {
            JsonObject sum = summary(p, st);
            JsonObject now = sum.getAsJsonObject("price");
            return o("SKU", s(p, "SKU"), "name", s(p, "name"), "thumbnail", image(imageUrl(p, 1)),
                    "localisedPrice", o("price", now, "previousPrice", sum.get("previousPrice").isJsonNull() ? now : sum.get("previousPrice")));
        }).collect(Collectors.toList());
        return o("term", term, "suggestions", o("keywords", a(keywords), "products", a(found)));
    }

    private JsonObject inspiration(String id, JsonObject st) {
        JsonObject insp = byId(objs(data, "inspirations"), id, "inspiration");
        List<Object> tags = new ArrayList<>();
        List<Object> shown = new ArrayList<>();
        for (JsonObject tag : objs(insp, "tags")) {
            JsonObject p = product(s(tag, "SKU"));
            JsonObject sum = summary(p, st);
            tags.add(o("contents", o("name", s(p, "name"), "isDiscounted", p.has("previousPrice"),
                    "price", o("price", sum.get("price"), "previousPrice", sum.get("previousPrice"))),
                    "geometry", o("x", i(tag, "x"), "y", i(tag, "y"), "arrow", o("style", "BASIC", "position", s(tag, "position"))),
                    "link", o("type", "PRODUCT", "target", s(p, "SKU"))));
            shown.add(detail(p, st));
        }
        JsonObject tagged = image(s(insp, "image"));
        tagged.add("tags", a(tags));
        return o("ID", id, "name", s(insp, "name"), "description", s(insp, "description"), "active", "true",
                "taggedImage", tagged, "products", a(shown));
    }

    // ---- store locations

    private Object storeLocations(Req r, JsonObject st) {
        String id = r.seg(3);
        if (id != null) {
            return location(st, storeById(id), true);
        }
        String query = r.q("query");
        List<JsonObject> all = objs(locations, "stores");
        List<JsonObject> found;
        if (query == null) {
            found = new ArrayList<>(all);
            found.sort(Comparator.comparing((JsonObject l) -> !s(l, "country").equals(s(st, "country"))).thenComparing(l -> s(l, "name")));
        } else {
            String q = query.toLowerCase(Locale.ROOT).trim();
            found = all.stream().filter(l -> String.join(" ", s(l, "name"), s(l, "address1"), s(l, "address3"), s(l, "postcode"))
                    .toLowerCase(Locale.ROOT).contains(q)).collect(Collectors.toList());
            if (found.isEmpty() && place(query, null) != null) {
                found = nearest(query, null).stream().limit(5).collect(Collectors.toList());
            }
        }
        boolean summary = "true".equals(r.q("summary"));
        int from = Math.max(0, r.qInt("from", 0));
        int max = Math.max(1, r.qInt("max", 100));
        return o("totalFound", found.size(), "stores", a(found.stream().skip(from).limit(max)
                .map(l -> location(st, l, !summary)).collect(Collectors.toList())));
    }

    JsonObject storeById(String storeId) {
        return byIdKey(objs(locations, "stores"), storeId);
    }

    private static JsonObject byIdKey(List<JsonObject> all, String storeId) {
        for (JsonObject l : all) {
            if (s(l, "storeID").equals(storeId)) {
                return l;
            }
        }
        throw new Fail(404, "Unknown store location " + storeId);
    }

    JsonObject location(JsonObject st, JsonObject l, boolean hours) {
        JsonObject out = o("id", base + "/stores/" + s(st, "ID") + "/storelocations/" + s(l, "storeID"),
                "storeID", s(l, "storeID"), "name", s(l, "name"), "address1", s(l, "address1"), "address2", "",
                "address3", s(l, "address3"), "postcode", s(l, "postcode"), "country", s(l, "country"), "phone", s(l, "phone"),
                "latitude", d(l, "latitude"), "longitude", d(l, "longitude"), "fasciaCode", s(st, "ID"),
                "storeImages", a(o("URI", base + "/images/stores/" + s(l, "storeID") + ".png")));
        if (l.has("distance")) {
            out.add("distance", l.get("distance"));
        }
        if (hours) {
            for (Map.Entry<String, JsonElement> day : ob(l, "hours").entrySet()) {
                out.add("open" + day.getKey(), day.getValue());
            }
        }
        return out;
    }

    /** Coordinates for a query: a country code, a postcode's letters, or a store's town. */
    double[] place(String query, String country) {
        String q = query == null ? "" : query.toUpperCase(Locale.ROOT).replaceAll("\\s", "");
        JsonObject places = ob(locations, "places");
        String letters = q.replaceAll("^([A-Z]+).*", "$1");
        JsonArray at = places.has(q) ? arr(places, q) : places.has(letters) && !letters.isEmpty() ? arr(places, letters) : null;
        if (at == null) {
            for (JsonObject l : objs(locations, "stores")) {
                if (s(l, "address3").equalsIgnoreCase(query == null ? "" : query.trim())) {
                    return new double[]{d(l, "latitude"), d(l, "longitude")};
                }
            }
            at = country == null ? null : arr(places, country);
        }
        return at == null ? null : new double[]{at.get(0).getAsDouble(), at.get(1).getAsDouble()};
    }

    /** Store locations nearest a query, each with "distance" in miles. */
    List<JsonObject> nearest(String query, String country) {
        double[] from = place(query, country);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : objs(locations, "stores")) {
            double dLat = Math.toRadians(d(l, "latitude") - from[0]);
            double dLon = Math.toRadians(d(l, "longitude") - from[1]);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(d(l, "latitude")))
                    * Math.pow(Math.sin(dLon / 2), 2);
            JsonObject copy = l.deepCopy();
            copy.addProperty("distance", Math.round(3958.8 * 2 * Math.asin(Math.sqrt(h)) * 10) / 10.0);
            out.add(copy);
        }
        out.sort(Comparator.comparingDouble(l -> d(l, "distance")));
        return out;
    }

    // ---- delivery methods (also used by Commerce)

    /** The delivery methods offered for a country (lower case) and optional postcode. */
    List<JsonObject> deliveryMethods(String country, String postcode) {
        List<JsonObject> own = new ArrayList<>();
        List<JsonObject> rest = new ArrayList<>();
        String pc = postcode == null ? "" : postcode.toUpperCase(Locale.ROOT).replaceAll("\\s", "");
        for (JsonObject m : objs(config, "deliveryMethods")) {
            JsonArray countries = arr(m, "countries");
            boolean excluded = false;
            for (JsonElement e : arr(m, "excludePostcodes")) {
                excluded |= pc.startsWith(e.getAsString());
            }
            if (countries.contains(Http.el(country)) && !excluded) {
                own.add(m);
            } else if (countries.contains(Http.el("*"))) {
                rest.add(m);
            }
        }
        return own.isEmpty() ? rest : own;
    }

    // ---- deep links: describe a web page of this server as the app's navigation

    JsonObject describe(Req r) {
        String kind = r.seg(0);
        String rest = r.path.size() > 1 ? String.join("/", r.path.subList(1, r.path.size())) : null;
        if ("product".equals(kind) && rest != null) {
            return o("type", "PRODUCT", "target", s(product(rest), "SKU"));
        } else if ("category".equals(kind) && rest != null) {
            find(null, rest, null);
            JsonObject filters = new JsonObject();
            r.query.forEach((k, v) -> filters.addProperty(k, v));
            return o("type", "CATEGORY", "target", rest, "filters", filters.toString());
        } else if ("search".equals(kind) && r.q("q") != null) {
            return o("type", "SEARCH", "target", r.q("q"), "filters", new JsonObject());
        } else if ("page".equals(kind) && ob(ob(content, "navigationpages"), rest) != null) {
            return o("type", "NAV", "target", rest);
        }
        return o("type", "UNKNOWN", "target", String.join("/", r.path));
    }
}
