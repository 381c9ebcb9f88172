/*
 * Local replacement server (stand-in for the commerce API): carts with totals, promotions,
 * discount codes and delivery computed from the catalogue; delivery options and slots; hosted
 * payments with their payment page; customers, addresses, stored cards, wish lists and orders.
 * Everything here is kept in memory and computed from the requests.
 */
package com.jd.jdsports.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jd.jdsports.localserver.Catalogue.Opt;
import com.jd.jdsports.localserver.Http.Fail;
import com.jd.jdsports.localserver.Http.Req;
import com.jd.jdsports.localserver.LocalServer.Reply;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.jd.jdsports.localserver.Http.a;
import static com.jd.jdsports.localserver.Http.arr;
import static com.jd.jdsports.localserver.Http.b;
import static com.jd.jdsports.localserver.Http.d;
import static com.jd.jdsports.localserver.Http.i;
import static com.jd.jdsports.localserver.Http.image;
import static com.jd.jdsports.localserver.Http.need;
import static com.jd.jdsports.localserver.Http.o;
import static com.jd.jdsports.localserver.Http.ob;
import static com.jd.jdsports.localserver.Http.objs;
import static com.jd.jdsports.localserver.Http.s;

final class Commerce {

    private static final String[] ADDRESS_FIELDS = {"firstName", "lastName", "address1", "address2", "town", "county", "postcode", "country", "locale"};

    static final class Line {
        final String sku;
        final int quantity;
        final JsonArray sets;
        final Opt opt;

        Line(String sku, int quantity, JsonArray sets, Opt opt) {
            this.sku = sku;
            this.quantity = quantity;
            this.sets = sets;
            this.opt = opt;
        }
    }

    static final class Cart implements Cloneable {
        String id, store, channel, customerId, billingId, addressId, methodId, date, start, end, storeId, proposed;
        List<Line> lines = new ArrayList<>();
        List<String> codes = new ArrayList<>();

        Cart copy() {
            try {
                Cart c = (Cart) clone();
                c.lines = new ArrayList<>(lines);
                c.codes = new ArrayList<>(codes);
                return c;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Customer {
        String id, store, password;
        JsonObject profile = new JsonObject();
        List<JsonObject> addresses = new ArrayList<>();
        List<JsonObject> cards = new ArrayList<>();
        Map<String, JsonObject> wishlists = new LinkedHashMap<>();
        List<JsonObject> orders = new ArrayList<>();
    }

    private final Catalogue cat;
    private final String base;
    private final OAuth oauth;
    private final List<JsonObject> addressBook;
    private final Map<String, Cart> carts = new HashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, JsonObject> payments = new HashMap<>();
    private final Map<String, JsonObject> transfers = new HashMap<>();
    private final Set<String> subscribers = new LinkedHashSet<>();
    private int next = 1;

    Commerce(Catalogue cat, String base) {
        this.cat = cat;
        this.base = base;
        oauth = new OAuth(this);
        JsonObject data = Http.load("customers.json", base);
        addressBook = objs(data, "addressBook");
        for (String store : ob(cat.config, "stores").keySet()) {
            for (JsonObject seed : objs(data, "customers")) {
                Customer cu = new Customer();
                cu.id = String.valueOf(next++);
                cu.store = store;
                save(cu, seed, true);
                for (JsonObject card : objs(seed, "cards")) {
                    addCard(cu, s(card, "cardNumber"), s(card, "expiryDate"));
                }
                customers.put(cu.id, cu);
            }
        }
    }

    Object route(Req r, JsonObject st) {
        String what = String.valueOf(r.seg(2));
        switch (what) {
            case "carts":
                return carts(r, st);
            case "cartTransfers":
                return transfers(r);
            case "paymentmethods":
                if (!r.is("GET") || !arr(cat.config, "channels").contains(Http.el(r.seg(3)))) {
                    throw new Fail(404, "No payment methods for channel " + r.seg(3));
                }
                return arr(cat.config, "paymentMethods").deepCopy();
            case "deliverycountries":
                List<Object> countries = new ArrayList<>();
                for (JsonElement code : arr(ob(cat.config, "deliveryCountries"), s(st, "ID"))) {
                    countries.add(o("code", code, "name", s(ob(cat.config, "countries"), code.getAsString())));
                }
                return o("countries", a(countries));
            case "payments":
                return payment(r, st);
            case "customers":
                return customers(r, st);
            case "addresses":
                return addresses(r);
            default:
                throw new Fail(404, "Not found: " + String.join("/", r.path));
        }
    }

    private static Fail notAllowed(Req r) {
        return new Fail(405, r.method + " is not allowed on /" + String.join("/", r.path));
    }

    // ---- carts

    private Object carts(Req r, JsonObject st) {
        String id = r.seg(3);
        if (id == null && r.is("POST")) {
            JsonObject body = r.json();
            Cart c = new Cart();
            c.store = s(st, "ID");
            c.channel = s(body, "channel", r.q("channel"));
            c.lines = lines(arr(body, "contents"), st);
            // A new cart starts with the store's first plain delivery method for its own country.
            for (JsonObject m : cat.deliveryMethods(s(st, "locale"), null)) {
                if (c.methodId == null && !b(m, "isNominated") && !b(m, "isCAndC")) {
                    c.methodId = s(m, "ID");
                }
            }
            c.id = "C" + next++;
            carts.put(c.id, c);
            r.status = 201;
            return render(c);
        } else if ("deliveryOptionsForProposedAddress".equals(id)) {
            return deliveryOptions(null, r, st);
        }
        Cart c = carts.get(id);
        if (c == null || !c.store.equals(s(st, "ID"))) {
            throw new Fail(404, "No cart " + id);
        }
        String sub = String.valueOf(r.seg(4));
        if (r.seg(4) == null && r.is("GET")) {
            return render(c);
        } else if (r.seg(4) == null && r.is("PUT")) {
            return update(c, r.json(), st);
        } else if (sub.equals("deliveryOptionsForProposedAddress") && r.is("GET")) {
            return deliveryOptions(c, r, st);
        } else if (sub.equals("delivery") && "storelocations".equals(r.seg(5)) && r.is("GET")) {
            List<Object> found = new ArrayList<>();
            for (JsonObject l : cat.nearest(r.q("query"), s(st, "country"))) {
                if (found.size() < 10) {
                    found.add(o("storeID", s(l, "storeID"), "name", s(l, "name"), "address",
                            o("address1", s(l, "address1"), "town", s(l, "address3"), "postcode", s(l, "postcode")),
                            "distance", s(l, "distance"), "fasciaCode", s(st, "ID"), "latitude", d(l, "latitude"), "longitude", d(l, "longitude")));
                }
            }
            return o("stores", a(found));
        } else if (r.is("POST") && (sub.equals("hostedPayment") || sub.equals("hostedSavedCardPayments") || sub.equals("cardholderPresentPayments"))) {
            return startPayment(c, r, st, sub);
        } else if (r.is("POST") && sub.equals("androidPayPayments")) {
            JsonObject token = ob(r.json(), "androidPayToken");
            ready(c, st);
            if (token == null || token.size() == 0) {
                throw new Fail(400, "androidPayToken is required");
            }
            JsonObject pay = o("ID", "P" + next++, "type", "ANDROID_PAY", "status", "AUTHORISED");
            payments.put(s(pay, "ID"), pay);
            JsonObject order = placeOrder(c, pay, st);
            return o("ID", s(pay, "ID"), "isPaid", true, "orderClientID", s(order, "reference"), "response", o("type", "COMPLETE"));
        }
        throw notAllowed(r);
    }

    /** Cart lines from the contents the app sends (promotion groups are opened); stock is checked. */
    private List<Line> lines(JsonArray contents, JsonObject st) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : contents) {
            JsonObject item = e.getAsJsonObject();
            items.addAll(item.has("products") ? objs(item, "products") : Collections.singletonList(item));
        }
        List<Line> out = new ArrayList<>();
        Map<String, Integer> wanted = new LinkedHashMap<>();
        for (JsonObject item : items) {
            String sku = need(item, "SKU");
            int quantity = item.has("quantity") ? i(item, "quantity") : 1;
            if (quantity < 0) {
                throw new Fail(400, "Quantity cannot be negative");
            } else if (quantity > 0) {
                Opt opt = cat.option(sku);
                out.add(new Line(sku, quantity, customise(opt.product, arr(item, "customisationSets"), st), opt));
                wanted.merge(s(opt.option, "SKU"), quantity, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> w : wanted.entrySet()) {
            int left = cat.stock(w.getKey());
            if (w.getValue() > left) {
                Opt opt = cat.opt(w.getKey());
                throw new Fail(409, (left == 0 ? "Sorry, " : "Sorry, only " + left + " left of ") + s(opt.product, "name")
                        + " size " + s(opt.option, "name") + (left == 0 ? " is out of stock" : ""));
            }
        }
        return out;
    }

    /** The customisation sets of a line, checked against the product's definitions. */
    private JsonArray customise(JsonObject product, JsonArray sent, JsonObject st) {
        JsonArray out = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject set = e.getAsJsonObject();
            JsonObject def = null;
            for (JsonObject candidate : objs(product, "customisationSets")) {
                if (s(candidate, "clientID").equals(s(set, "clientID"))) {
                    def = candidate;
                }
            }
            if (def == null) {
                throw new Fail(400, s(product, "name") + " has no customisation " + s(set, "clientID"));
            }
            Map<String, String> values = new HashMap<>();
            for (JsonObject field : objs(set, "customisations")) {
                String name = field.has("name") ? s(field, "name") : s(ob(field, "customisation"), "name");
                String value = s(field, "value");
                if (name != null && value != null && !value.isEmpty() && !value.equals("false")) {
                    values.put(name, value);
                }
            }
            if (values.isEmpty()) {
                continue;
            }
            JsonArray fields = new JsonArray();
            for (JsonObject fd : objs(def, "customisations")) {
                String value = values.get(s(fd, "name"));
                String label = s(fd, "description");
                String type = s(fd, "type");
                if (value == null) {
                    if (!b(fd, "isOptional")) {
                        throw new Fail(400, label + " is required");
                    }
                    continue;
                }
                if (!"boolean".equals(type)) {
                    if (value.length() < i(fd, "minLength") || fd.has("maxLength") && value.length() > i(fd, "maxLength")) {
                        throw new Fail(400, label + " must have " + i(fd, "minLength") + " to " + i(fd, "maxLength") + " characters");
                    }
                    for (char ch : value.toCharArray()) {
                        if (fd.has("allowedCharacters") && s(fd, "allowedCharacters").indexOf(ch) < 0) {
                            throw new Fail(400, label + " cannot contain '" + ch + "'");
                        }
                    }
                    if (fd.has("allowedValues") && !arr(fd, "allowedValues").contains(Http.el(value))) {
                        throw new Fail(400, label + " cannot be " + value);
                    }
                }
                fields.add(o("customisation", o("name", s(fd, "name"), "type", type, "description", label),
                        "value", "boolean".equals(type) ? (Object) true : value));
            }
            out.add(o("clientID", s(def, "clientID"), "name", s(def, "name"), "price", cat.money(cat.price(d(def, "price"), st), st),
                    "customisations", fields));
        }
        return out;
    }

    private double unitPrice(Line l, JsonObject st) {
        double unit = cat.price(l.opt.product, st);
        for (JsonElement set : l.sets) {
            unit += d(ob(set.getAsJsonObject(), "price"), "amount");
        }
        return unit;
    }

    /** The cart as the app reads it, with every total computed from the catalogue. */
    JsonObject render(Cart c) {
        JsonObject st = cat.store(c.store);
        List<JsonObject> items = new ArrayList<>();
        double was = 0;
        int count = 0;
        for (Line l : c.lines) {
            JsonObject p = l.opt.product;
            double unit = unitPrice(l, st);
            JsonObject item = o("type", "CartProduct", "SKU", l.sku, "productSKU", s(p, "SKU"), "name", s(p, "name"),
                    "brandName", s(p, "brandName"), "colour", s(p, "colour"), "quantity", l.quantity, "totalQuantity", l.quantity,
                    "unitPrice", cat.money(unit, st), "cartProductsSubtotal", cat.money(unit * l.quantity, st),
                    "image", image(cat.imageUrl(p, 1)), "optionValues", o("Size", s(l.opt.option, "name")),
                    "customisationSets", l.sets, "categories", a(o("path", cat.category(p))));
            if (p.has("previousPrice")) {
                was += (cat.price(d(p, "previousPrice"), st) - cat.price(p, st)) * l.quantity;
            }
            count += l.quantity;
            items.add(item);
        }
        List<JsonObject> groups = new ArrayList<>();
        double promoSaving = 0;
        boolean[] taken = new boolean[items.size()];
        for (JsonObject promo : objs(cat.config, "promotions")) {
            List<Integer> in = new ArrayList<>();
            int quantity = 0;
            double sum = 0;
            for (int n = 0; n < items.size(); n++) {
                if (!taken[n] && (cat.category(c.lines.get(n).opt.product) + "/").startsWith(s(promo, "category") + "/")) {
                    in.add(n);
                    quantity += c.lines.get(n).quantity;
                    sum += d(ob(items.get(n), "cartProductsSubtotal"), "amount");
                }
            }
            if (quantity >= i(promo, "minQuantity")) {
                double saving = Math.round(sum * d(promo, "percentOff")) / 100.0;
                List<Object> grouped = new ArrayList<>();
                for (int n : in) {
                    taken[n] = true;
                    grouped.add(items.get(n));
                }
                promoSaving += saving;
                groups.add(o("type", "PromotionGroup", "ID", s(promo, "ID"), "name", s(promo, "name"), "products", a(grouped),
                        "previousPrice", cat.money(sum, st), "subtotal", cat.money(sum - saving, st)));
            }
        }
        List<JsonObject> loose = new ArrayList<>();
        for (int n = 0; n < items.size(); n++) {
            if (!taken[n]) {
                loose.add(items.get(n));
            }
        }
        double subtotal = 0;
        for (JsonObject item : loose) {
            subtotal += d(ob(item, "cartProductsSubtotal"), "amount");
        }
        for (JsonObject group : groups) {
            subtotal += d(ob(group, "subtotal"), "amount");
        }
        double codeOff = 0;
        boolean freeDelivery = false;
        for (String code : c.codes) {
            JsonObject def = code(code);
            if (subtotal >= cat.price(d(def, "minSpend"), st)) {
                codeOff += subtotal * d(def, "percentOff") / 100 + cat.price(d(def, "amountOff"), st);
                freeDelivery |= b(def, "freeDelivery");
            }
        }
        codeOff = Math.min(Math.round(codeOff * 100) / 100.0, subtotal);
        JsonObject delivery = null;
        double charge = 0;
        double deliverySaving = 0;
        if (c.methodId != null) {
            JsonObject m = method(c.methodId);
            double full = cat.price(d(m, "price"), st);
            charge = freeDelivery || b(m, "freeOver") && subtotal >= d(st, "freeDeliveryOver") ? 0 : full;
            deliverySaving = full - charge;
            delivery = o("deliveryMethodID", c.methodId, "deliveryMethodDisplayName", s(m, "name"),
                    "deliveryMethodDescription", s(m, "description"), "storeID", c.storeId, "date", c.date,
                    "timeSlot", c.start == null ? null : o("start", c.start, "end", c.end));
        }
        Customer cu = customers.get(c.customerId);
        List<Object> contents = new ArrayList<Object>(loose);
        contents.addAll(groups);
        double total = subtotal - codeOff + charge;
        return o("ID", c.id, "id", base + "/stores/" + c.store + "/carts/" + c.id, "channel", c.channel, "currency", s(st, "currency"),
                "count", count, "contents", a(contents), "productsSubtotal", cat.money(subtotal, st),
                "discountSubtotal", cat.money(codeOff, st), "deliverySubtotal", cat.money(charge, st),
                "total", cat.money(total, st), "balanceToPay", cat.money(total, st),
                "totalSavings", o("productSavings", cat.money(was + promoSaving + codeOff, st), "deliverySavings", cat.money(deliverySaving, st)),
                "discountCodes", a(c.codes), "delivery", delivery, "customer", cu == null ? null : o("id", url(cu)),
                "billingAddress", cu == null ? null : address(cu, c.billingId), "deliveryAddress", deliveryAddress(c, cu));
    }

    private JsonObject deliveryAddress(Cart c, Customer cu) {
        if (c.storeId != null) {
            JsonObject l = cat.storeById(c.storeId);
            return o("id", "store-" + c.storeId, "firstName", cu == null ? "" : s(cu.profile, "firstName"),
                    "lastName", cu == null ? "" : s(cu.profile, "lastName"), "address1", s(l, "name"), "address2", s(l, "address1"),
                    "town", s(l, "address3"), "county", "", "postcode", s(l, "postcode"),
                    "country", s(ob(cat.config, "countries"), s(l, "country").toLowerCase(Locale.ROOT)),
                    "locale", s(l, "country").toLowerCase(Locale.ROOT), "isPrimaryAddress", false, "isPrimaryBillingAddress", false);
        }
        return cu == null ? null : address(cu, c.addressId);
    }

    private static JsonObject address(Customer cu, String id) {
        for (JsonObject a : cu.addresses) {
            if (s(a, "id").equals(id)) {
                return a.deepCopy();
            }
        }
        return null;
    }

    private JsonObject method(String id) {
        for (JsonObject m : objs(cat.config, "deliveryMethods")) {
            if (s(m, "ID").equals(id)) {
                return m;
            }
        }
        throw new Fail(409, "Unknown delivery method " + id);
    }

    private JsonObject code(String code) {
        for (JsonObject def : objs(cat.config, "discountCodes")) {
            if (s(def, "code").equalsIgnoreCase(code)) {
                return def;
            }
        }
        throw new Fail(400, "The promo code " + code + " is not valid");
    }

    /** A PUT on a cart: contents, customer and addresses, delivery and discount codes, in one go. */
    private JsonObject update(Cart c, JsonObject body, JsonObject st) {
        Cart n = c.copy();
        try {
            if (body.has("contents")) {
                n.lines = lines(arr(body, "contents"), st);
            }
            Customer cu = customers.get(n.customerId);
            if (body.has("customer")) {
                cu = customerByUrl(s(ob(body, "customer"), "id"), st);
                n.customerId = cu.id;
                n.billingId = addressId(cu, ob(body, "billingAddress"), "isPrimaryBillingAddress");
                n.addressId = addressId(cu, ob(body, "deliveryAddress"), "isPrimaryAddress");
            } else if (body.has("deliveryAddress")) {
                if (cu == null && ob(body, "deliveryAddress") != null) {
                    throw new Fail(400, "The cart has no customer");
                }
                n.addressId = cu == null ? null : addressId(cu, ob(body, "deliveryAddress"), null);
            }
            if (body.has("delivery")) {
                delivery(n, ob(body, "delivery"), st);
            }
            if (body.has("discountCodes")) {
                n.codes = new ArrayList<>();
                for (JsonElement e : arr(body, "discountCodes")) {
                    String code = s(code(e.getAsString()), "code");
                    if (!n.codes.contains(code)) {
                        n.codes.add(code);
                    }
                }
            }
        } catch (Fail f) {
            throw f.body.has("ID") ? f : new Fail(f.status, f.getMessage(), render(c));
        }
        carts.put(n.id, n);
        return render(n);
    }

    private static String addressId(Customer cu, JsonObject ref, String fallbackFlag) {
        String id = s(ref, "id");
        if (id == null) {
            for (JsonObject a : cu.addresses) {
                if (fallbackFlag != null && b(a, fallbackFlag)) {
                    return s(a, "id");
                }
            }
            return null;
        } else if (address(cu, id) == null) {
            throw new Fail(400, "The customer has no address " + id);
        }
        return id;
    }

    private String country(Cart c, JsonObject st) {
        JsonObject a = deliveryAddress(c, customers.get(c.customerId));
        if (a != null && c.storeId == null && !s(a, "locale", "").isEmpty()) {
            return s(a, "locale").toLowerCase(Locale.ROOT);
        }
        // Without an address, the country last proposed for this cart's delivery options.
        return c.proposed != null ? c.proposed : s(st, "locale");
    }

    private void delivery(Cart n, JsonObject d, JsonObject st) {
        n.methodId = n.date = n.start = n.end = n.storeId = null;
        if (d == null) {
            return;
        }
        String id = need(d, "deliveryMethodID");
        JsonObject address = deliveryAddress(n, customers.get(n.customerId));
        JsonObject m = null;
        for (JsonObject offered : cat.deliveryMethods(country(n, st), s(address, "postcode"))) {
            if (s(offered, "ID").equals(id)) {
                m = offered;
            }
        }
        if (m == null) {
            throw new Fail(409, s(method(id), "name") + " is not available for this address");
        }
        if (b(m, "isNominated")) {
            JsonObject slot = ob(d, "timeSlot");
            String date = s(d, "date");
            boolean offered = false;
            for (JsonObject one : slots(m)) {
                offered |= s(one, "date").equals(date) && slot != null && s(one, "start").equals(s(slot, "start")) && s(one, "end").equals(s(slot, "end"));
            }
            if (!offered) {
                throw new Fail(409, "Choose one of the offered days and times for " + s(m, "name"));
            }
            n.date = date;
            n.start = s(slot, "start");
            n.end = s(slot, "end");
        }
        if (b(m, "isCAndC")) {
            if (s(d, "storeID") == null) {
                throw new Fail(409, "Choose a store to collect from");
            }
            n.storeId = s(cat.storeById(s(d, "storeID")), "storeID");
        }
        n.methodId = id;
    }

    private List<JsonObject> slots(JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        LocalDate day = LocalDate.now();
        for (int made = 0; made < i(m, "days"); ) {
            day = day.plusDays(1);
            if (day.getDayOfWeek() == DayOfWeek.SUNDAY) {
                continue;
            }
            made++;
            for (JsonElement e : arr(m, "timeSlots")) {
                String start = e.getAsJsonArray().get(0).getAsString();
                String end = e.getAsJsonArray().get(1).getAsString();
                out.add(o("date", day.toString(), "start", start, "end", end, "links", a(o("rel", "select", "body",
                        o("delivery", o("deliveryMethodID", s(m, "ID"), "date", day.toString(), "timeSlot", o("start", start, "end", end)))))));
            }
        }
        return out;
    }

    private JsonObject deliveryOptions(Cart c, Req r, JsonObject st) {
        String country = r.q("deliverylocale") == null ? s(st, "locale") : r.q("deliverylocale").toLowerCase(Locale.ROOT);
        if (!arr(ob(cat.config, "deliveryCountries"), s(st, "ID")).contains(Http.el(country))) {
            throw new Fail(400, "We do not deliver to " + country);
        }
        if (c != null) {
            c.proposed = country;
        }
        JsonObject cart = c == null ? null : render(c);
        double subtotal = cart == null ? 0 : d(ob(cart, "productsSubtotal"), "amount");
        boolean freeCode = false;
        for (String code : c == null ? new ArrayList<String>() : c.codes) {
            freeCode |= b(code(code), "freeDelivery");
        }
        List<Object> out = new ArrayList<>();
        for (JsonObject m : cat.deliveryMethods(country, r.q("q"))) {
            double full = cat.price(d(m, "price"), st);
            boolean free = freeCode || b(m, "freeOver") && subtotal >= d(st, "freeDeliveryOver");
            out.add(o("ID", s(m, "ID"), "name", s(m, "name"), "description", s(m, "description"), "price", cat.money(full, st),
                    "displayPrice", cat.money(free ? 0 : full, st), "selected", c != null && s(m, "ID").equals(c.methodId),
                    "isCAndC", b(m, "isCAndC"), "isNominated", b(m, "isNominated"), "slots", a(b(m, "isNominated") ? slots(m) : new ArrayList<>())));
        }
        return o("deliveryMethods", a(out));
    }

    private Object transfers(Req r) {
        String token = r.seg(3);
        if (token == null && r.is("POST")) {
            String cartId = need(r.json(), "cartID");
            if (!carts.containsKey(cartId)) {
                throw new Fail(404, "No cart " + cartId);
            }
            JsonObject t = o("ID", "T" + next++, "status", "Pending", "cartID", cartId, "created", System.currentTimeMillis());
            transfers.put(s(t, "ID"), t);
            r.status = 201;
            return t;
        }
        JsonObject t = transfers.get(token);
        if (t == null) {
            throw new Fail(404, "No cart transfer " + token);
        }
        if ("Pending".equals(s(t, "status")) && System.currentTimeMillis() - t.get("created").getAsLong() > 10 * 60 * 1000) {
            t.addProperty("status", "Expired");
        }
        if (r.is("PUT")) {
            String status = need(r.json(), "status");
            if (!"Pending".equals(s(t, "status")) || !status.equals("Complete") && !status.equals("Cancelled")) {
                throw new Fail(409, "The transfer is " + s(t, "status"), t);
            }
            JsonObject to = ob(r.json(), "channelTransition");
            if (status.equals("Complete") && to != null && carts.containsKey(s(t, "cartID"))) {
                carts.get(s(t, "cartID")).channel = s(to, "channel");
            }
            t.addProperty("status", status);
        } else if (!r.is("GET")) {
            throw notAllowed(r);
        }
        return t;
    }

    // ---- payments

    private void ready(Cart c, JsonObject st) {
        if (c.lines.isEmpty()) {
            throw new Fail(400, "Your basket is empty");
        } else if (c.customerId == null) {
            throw new Fail(400, "Add your details before paying");
        } else if (c.addressId == null && c.storeId == null) {
            throw new Fail(400, "Add a delivery address before paying");
        } else if (c.methodId == null) {
            throw new Fail(400, "Choose a delivery method before paying");
        }
        List<JsonObject> contents = new ArrayList<>();
        for (Line l : c.lines) {
            contents.add(o("SKU", l.sku, "quantity", l.quantity, "customisationSets", l.sets));
        }
        lines(a(contents), st);
    }

    private JsonObject startPayment(Cart c, Req r, JsonObject st, String kind) {
        JsonObject body = r.json();
        ready(c, st);
        Customer cu = customers.get(c.customerId);
        String type = kind.equals("hostedSavedCardPayments") ? "SAVED_CARD" : s(body, "type", "CARD").toUpperCase(Locale.ROOT);
        if (!type.equals("CARD") && !type.equals("PAYPAL") && !type.equals("SAVED_CARD")) {
            throw new Fail(400, "Unknown payment type " + type);
        }
        String card = type.equals("SAVED_CARD") ? need(body, "cardTokenID") : null;
        if (card != null && cu.cards.stream().noneMatch(k -> s(k, "ID").equals(card))) {
            throw new Fail(404, "No stored card " + card);
        }
        JsonObject terminals = ob(body, "terminals");
        String id = "P" + next++;
        JsonObject pay = o("ID", id, "cart", c.id, "type", type, "card", card, "status", "STARTED", "started", System.currentTimeMillis(),
                "successURL", s(terminals, "successURL", "http://ok"), "failureURL", s(terminals, "failureURL", "http://fail"),
                "timeoutURL", s(terminals, "timeoutURL", "http://timeout"), "amount", ob(render(c), "balanceToPay"));
        payments.put(id, pay);
        r.status = 201;
        return o("ID", id, "type", type, "isPaid", false, "amount", pay.get("amount"), "response", o("type", "STARTED"),
                "terminalEndPoints", o("cardEntryURL", base + "/stores/" + c.store + "/payments/" + id + "/page"));
    }

    private Object payment(Req r, JsonObject st) {
        JsonObject pay = payments.get(r.seg(3));
        String step = String.valueOf(r.seg(4));
        if (pay == null) {
            throw new Fail(404, "No payment " + r.seg(3));
        } else if (step.equals("page") && r.is("GET")) {
            return Reply.html(page(pay, st));
        } else if (step.equals("authorise") && r.is("GET")) {
            return Reply.redirect(authorise(pay, r));
        } else if (step.equals("hostedpaymentresult") && r.is("POST")) {
            return result(pay, r, st);
        }
        throw notAllowed(r);
    }

    private String page(JsonObject pay, JsonObject st) {
        String type = s(pay, "type");
        Cart c = carts.get(s(pay, "cart"));
        Customer cu = c == null ? null : customers.get(c.customerId);
        StringBuilder html = new StringBuilder("<html><head><title>Payment</title></head><body><h1>Pay ")
                .append(cat.symbol(st)).append(s(ob(pay, "amount"), "amount")).append("</h1>")
                .append("<form method=\"get\" action=\"").append(base).append("/stores/").append(s(st, "ID"))
                .append("/payments/").append(s(pay, "ID")).append("/authorise\">");
        if (type.equals("PAYPAL")) {
            html.append("<p>PayPal email <input name=\"email\" type=\"email\"></p><p>Password <input name=\"password\" type=\"password\"></p>");
        } else if (type.equals("SAVED_CARD")) {
            html.append("<p>Card ").append(s(card(cu, s(pay, "card")), "cardNumber")).append("</p>");
        } else {
            html.append("<p>Card number <input name=\"cardNumber\" inputmode=\"numeric\"></p><p>Expiry (MM/YY) <input name=\"expiryDate\"></p>");
        }
        if (!type.equals("PAYPAL")) {
            html.append("<p>Security code <input name=\"cvv\" inputmode=\"numeric\"></p>");
        }
        if (type.equals("CARD") && cu != null && !b(cu.profile, "isGuest")) {
            html.append("<p><label><input type=\"checkbox\" name=\"saveCard\" value=\"1\"> Save this card</label></p>");
        }
        return html.append("<p><button type=\"submit\">Pay now</button></p></form><p><a href=\"").append(terminal(pay, "failureURL"))
                .append("?authResult=CANCELLED&paymentID=").append(s(pay, "ID")).append("\">Cancel</a></p></body></html>").toString();
    }

    private static String terminal(JsonObject pay, String which) {
        String url = s(pay, which);
        return url.endsWith("/") ? url : url + "/";
    }

    /** The payment page's form: the card (or PayPal login) is checked and the page ends at a terminal URL. */
    private String authorise(JsonObject pay, Req r) {
        String result;
        String number = String.valueOf(r.q("cardNumber")).replaceAll("[\\s-]", "");
        if (!"STARTED".equals(s(pay, "status"))) {
            result = "ERROR";
        } else if (System.currentTimeMillis() - pay.get("started").getAsLong() > 15 * 60 * 1000) {
            result = "TIMEOUT";
        } else if (s(pay, "type").equals("PAYPAL")) {
            result = String.valueOf(r.q("email")).contains("@") && r.q("password") != null ? "AUTHORISED" : "REFUSED";
        } else {
            boolean cvv = String.valueOf(r.q("cvv")).matches("\\d{3,4}");
            boolean card = s(pay, "type").equals("SAVED_CARD") || luhn(number) && expiry(r.q("expiryDate"))
                    && !arr(cat.config, "declinedCards").contains(Http.el(number));
            result = cvv && card ? "AUTHORISED" : "REFUSED";
        }
        if ("STARTED".equals(s(pay, "status"))) {
            pay.addProperty("status", result);
            Cart c = carts.get(s(pay, "cart"));
            Customer cu = c == null ? null : customers.get(c.customerId);
            if (result.equals("AUTHORISED") && r.q("saveCard") != null && cu != null && !b(cu.profile, "isGuest")) {
                addCard(cu, number, r.q("expiryDate"));
            }
        }
        String to = result.equals("AUTHORISED") ? "successURL" : result.equals("TIMEOUT") ? "timeoutURL" : "failureURL";
        return terminal(pay, to) + "?authResult=" + result + "&paymentID=" + s(pay, "ID");
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int n = 0; n < number.length(); n++) {
            int digit = number.charAt(number.length() - 1 - n) - '0';
            sum += n % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    private static boolean expiry(String mmyy) {
        if (mmyy == null || !mmyy.matches("(0[1-9]|1[0-2])/\\d{2}")) {
            return false;
        }
        return !YearMonth.of(2000 + Integer.parseInt(mmyy.substring(3)), Integer.parseInt(mmyy.substring(0, 2))).isBefore(YearMonth.now());
    }

    private JsonObject result(JsonObject pay, Req r, JsonObject st) {
        String id = s(pay, "ID");
        if ("PAID".equals(s(pay, "status"))) {
            return o("ID", id, "isPaid", true, "orderClientID", s(pay, "order"), "response", o("type", "COMPLETE"));
        }
        String landing = need(r.json(), "HostedPaymentPageResult");
        Map<String, String> query = new HashMap<>();
        Http.parseForm(landing.contains("?") ? landing.substring(landing.indexOf('?') + 1) : "", query);
        String status = s(pay, "status");
        if (landing.startsWith(terminal(pay, "successURL")) && "AUTHORISED".equals(query.get("authResult")) && status.equals("AUTHORISED")) {
            Cart c = carts.get(s(pay, "cart"));
            if (c == null) {
                throw new Fail(409, "The cart of this payment is gone");
            }
            JsonObject order = placeOrder(c, pay, st);
            return o("ID", id, "isPaid", true, "orderClientID", s(order, "reference"), "response", o("type", "COMPLETE"));
        }
        String message = status.equals("STARTED") ? "The payment was not completed" : status.equals("TIMEOUT") ? "The payment timed out"
                : status.equals("AUTHORISED") ? "The payment page result does not match the payment" : "The payment was refused";
        return o("ID", id, "isPaid", false, "response", o("type", status.equals("STARTED") ? "NOT_COMPLETED" : status, "message", message));
    }

    /** A paid cart becomes an order of its customer: stock is taken and the cart is closed. */
    private JsonObject placeOrder(Cart c, JsonObject pay, JsonObject st) {
        ready(c, st);
        JsonObject cart = render(c);
        List<Object> products = new ArrayList<>();
        for (Line l : c.lines) {
            cat.take(s(l.opt.option, "SKU"), l.quantity);
            JsonObject p = l.opt.product;
            products.add(o("productId", s(p, "SKU"), "sku", l.sku, "productName", s(p, "name"), "colour", s(p, "colour"),
                    "variant", s(l.opt.option, "name"), "quantity", l.quantity, "price", cat.money(unitPrice(l, st), st),
                    "image", o("url", o("urlTemplate", cat.imageUrl(p, 1) + "?v=1{&queryParameters*}",
                            "params", o("key", "queryParameters/w", "value", "queryParameters/h")))));
        }
        Customer cu = customers.get(c.customerId);
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        JsonObject order = o("reference", s(st, "country") + (100000 + next++), "status", "PAID", "createdAt", now, "updatedAt", now,
                "currency", s(st, "currency"), "products", a(products),
                "deliveryMethod", o("code", c.methodId, "name", s(ob(cart, "delivery"), "deliveryMethodDisplayName")),
                "subtotal", cart.get("productsSubtotal"), "deliveryCost", cart.get("deliverySubtotal"), "discount", cart.get("discountSubtotal"),
                "total", cart.get("total"), "deliveryAddress", cart.get("deliveryAddress"), "paymentType", s(pay, "type"), "notes", "");
        cu.orders.add(0, order);
        carts.remove(c.id);
        pay.addProperty("status", "PAID");
        pay.addProperty("order", s(order, "reference"));
        return order;
    }

    // ---- customers

    private String url(Customer cu) {
        return base + "/stores/" + cu.store + "/customers/" + cu.id;
    }

    Customer customerByUrl(String url, JsonObject st) {
        Customer cu = url == null ? null : customers.get(url.substring(url.lastIndexOf('/') + 1));
        if (cu == null || !cu.store.equals(s(st, "ID"))) {
            throw new Fail(400, "Unknown customer " + url);
        }
        return cu;
    }

    private Customer registered(String email, JsonObject st, Customer except) {
        for (Customer cu : customers.values()) {
            if (cu != except && cu.store.equals(s(st, "ID")) && !b(cu.profile, "isGuest") && s(cu.profile, "email").equalsIgnoreCase(email)) {
                return cu;
            }
        }
        return null;
    }

    /** The customer URL for an email and password, or null; used by the OAuth token endpoint. */
    String login(JsonObject st, String email, String password) {
        Customer cu = registered(String.valueOf(email).trim(), st, null);
        return cu != null && cu.password.equals(password) ? url(cu) : null;
    }

    private JsonObject profile(Customer cu) {
        JsonObject p = cu.profile.deepCopy();
        p.addProperty("id", url(cu));
        p.add("addresses", a(cu.addresses));
        return p;
    }

    private Object customers(Req r, JsonObject st) {
        String id = String.valueOf(r.seg(3));
        if (r.seg(3) == null && r.is("POST")) {
            Customer cu = new Customer();
            cu.store = s(st, "ID");
            save(cu, r.json(), true);
            cu.id = String.valueOf(next++);
            customers.put(cu.id, cu);
            r.status = 201;
            return profile(cu);
        } else if (id.equals("login") && r.is("POST")) {
            JsonObject body = r.json();
            String url = login(st, s(body, "username"), s(body, "password"));
            if (url == null) {
                throw new Fail(401, "Your email or password is not right");
            }
            return profile(customerByUrl(url, st));
        } else if (id.equals("newsletter") && r.is("POST")) {
            String email = email(r.json());
            boolean already = !subscribers.add(email.toLowerCase(Locale.ROOT));
            Customer cu = registered(email, st, null);
            if (cu != null) {
                cu.profile.addProperty("enrolledForEmailMarketing", true);
            }
            return o("email", email, "subscribed", true, "alreadySubscribed", already);
        } else if (id.equals("passwordreset") && r.is("POST")) {
            String email = need(r.json(), "username");
            if (registered(email, st, null) == null) {
                throw new Fail(404, "There is no account for " + email);
            }
            return o("username", email, "sent", true);
        }
        Customer cu = customers.get(id);
        if (cu == null || !cu.store.equals(s(st, "ID"))) {
            throw new Fail(404, "No customer " + id);
        }
        String sub = String.valueOf(r.seg(4));
        if (r.seg(4) == null && r.is("GET")) {
            JsonObject p = profile(cu);
            if (String.valueOf(r.q("expand")).contains("cart")) {
                Cart open = null;
                for (Cart c : carts.values()) {
                    open = cu.id.equals(c.customerId) ? c : open;
                }
                p.add("cart", open == null ? null : render(open));
            }
            return p;
        } else if (r.seg(4) == null && r.is("PUT")) {
            save(cu, r.json(), false);
            return profile(cu);
        } else if (sub.equals("paymentcards") && r.is("GET")) {
            return cards(cu);
        } else if (sub.equals("paymentcard") && r.is("DELETE") && r.seg(5) != null) {
            cu.cards.remove(card(cu, r.seg(5)));
            return cards(cu);
        } else if (sub.equals("wishlists")) {
            return wishlists(cu, r, st);
        } else if (sub.equals("orders") && r.is("GET")) {
            if (!url(cu).equals(oauth.customer(r))) {
                throw new Fail(401, "Sign in to see these orders");
            }
            double total = 0;
            JsonArray orders = new JsonArray();
            for (JsonObject order : cu.orders) {
                JsonObject copy = order.deepCopy();
                long minutes = ChronoUnit.MINUTES.between(Instant.parse(s(order, "createdAt")), Instant.now());
                copy.add("trackingStatus", o("status", minutes < 2 ? "PLACED" : minutes < 10 ? "ACCEPTED" : minutes < 30 ? "WAREHOUSE" : "ON_THE_WAY"));
                orders.add(copy);
                total += d(ob(order, "total"), "amount");
            }
            String currency = s(st, "currency");
            return o("orders", orders, "totalOrderAmount", Http.money(total, currency),
                    "averageOrderAmount", Http.money(orders.size() == 0 ? 0 : total / orders.size(), currency));
        }
        throw notAllowed(r);
    }

    private static String email(JsonObject body) {
        String email = need(body, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "Please enter a valid email address");
        }
        return email;
    }

    /** Creates or updates a customer from a profile body; an email that has an account gives 409. */
    private void save(Customer cu, JsonObject body, boolean create) {
        String email = email(body);
        boolean guest = b(body, "isGuest");
        String password = s(body, "password", "");
        if (registered(email, cat.store(cu.store), cu) != null) {
            throw new Fail(409, "There is already an account for " + email);
        } else if (!guest && (create || cu.password == null) && password.length() < 6) {
            throw new Fail(400, "Your password needs at least 6 characters");
        }
        List<JsonObject> addresses = new ArrayList<>();
        for (JsonObject in : objs(body, "addresses")) {
            JsonObject a = new JsonObject();
            for (String field : ADDRESS_FIELDS) {
                String v = s(in, field, "");
                a.addProperty(field, v.equals("null") ? "" : v);
            }
            if (s(a, "address1").isEmpty()) {
                throw new Fail(400, "Every address needs its first line");
            }
            a.addProperty("isPrimaryAddress", b(in, "isPrimaryAddress"));
            a.addProperty("isPrimaryBillingAddress", b(in, "isPrimaryBillingAddress"));
            String id = s(in, "id");
            a.addProperty("id", id != null && address(cu, id) != null ? id : "A" + next++);
            addresses.add(a);
        }
        for (String flag : new String[]{"isPrimaryAddress", "isPrimaryBillingAddress"}) {
            if (!addresses.isEmpty() && addresses.stream().noneMatch(x -> b(x, flag))) {
                addresses.get(0).addProperty(flag, true);
            }
        }
        for (String field : new String[]{"firstName", "lastName", "phone", "title", "gender"}) {
            cu.profile.addProperty(field, s(body, field, s(cu.profile, field, "")));
        }
        cu.profile.addProperty("email", email);
        cu.profile.addProperty("isGuest", guest);
        cu.profile.addProperty("enrolledForEmailMarketing", b(body, "enrolledForEmailMarketing")
                || subscribers.contains(email.toLowerCase(Locale.ROOT)) || b(cu.profile, "enrolledForEmailMarketing"));
        cu.addresses = addresses;
        if (!password.isEmpty()) {
            cu.password = password;
        }
    }

    private void addCard(Customer cu, String number, String expiry) {
        String type = number.startsWith("4") ? "VISA" : number.startsWith("5") ? "MASTERCARD" : number.startsWith("3") ? "AMEX" : "CARD";
        String masked = "************" + number.substring(number.length() - 4);
        if (cu.cards.stream().noneMatch(k -> s(k, "cardNumber").equals(masked) && s(k, "expiryDate").equals(expiry))) {
            cu.cards.add(o("ID", "K" + next++, "type", type, "cardNumber", masked, "expiryDate", expiry));
        }
    }

    private static JsonObject card(Customer cu, String id) {
        for (JsonObject k : cu == null ? new ArrayList<JsonObject>() : cu.cards) {
            if (s(k, "ID").equals(id)) {
                return k;
            }
        }
        throw new Fail(404, "No stored card " + id);
    }

    private static JsonObject cards(Customer cu) {
        return o("cards", a(cu.cards));
    }

    private Object wishlists(Customer cu, Req r, JsonObject st) {
        String id = r.seg(5);
        // A changed list comes back with its products' details, as the app draws its rows from it.
        boolean expand = !r.is("GET") || String.valueOf(r.q("expand")).contains("products");
        if (id == null && r.is("GET")) {
            List<Object> all = new ArrayList<>();
            for (JsonObject wl : cu.wishlists.values()) {
                all.add(wishlist(wl, expand, st));
            }
            return o("wishlists", a(all));
        }
        JsonObject wl = id == null ? null : cu.wishlists.get(id);
        if (id == null && r.is("POST")) {
            wl = o("ID", "W" + next++, "label", "", "public", false, "skus", new JsonArray());
            r.status = 201;
        } else if (wl == null) {
            throw new Fail(404, "No wish list " + id);
        } else if (r.is("DELETE")) {
            cu.wishlists.remove(id);
            return o("ID", id, "deleted", true);
        } else if (!r.is("PUT") && !r.is("GET")) {
            throw notAllowed(r);
        }
        if (!r.is("GET")) {
            JsonObject body = r.json();
            if (body.has("label") || id == null) {
                wl.addProperty("label", need(body, "label"));
            }
            if (body.has("public")) {
                wl.addProperty("public", b(body, "public"));
            }
            if (body.has("products")) {
                JsonArray skus = new JsonArray();
                for (JsonObject item : objs(body, "products")) {
                    String sku = need(ob(item, "product"), "SKU");
                    cat.product(sku);
                    if (!skus.contains(Http.el(sku))) {
                        skus.add(sku);
                    }
                }
                wl.add("skus", skus);
            }
            cu.wishlists.put(s(wl, "ID"), wl);
        }
        return wishlist(wl, expand, st);
    }

    private JsonObject wishlist(JsonObject wl, boolean expand, JsonObject st) {
        List<Object> products = new ArrayList<>();
        for (JsonElement e : arr(wl, "skus")) {
            String sku = e.getAsString();
            JsonObject p = cat.product(sku);
            Opt opt = cat.opt(sku);
            products.add(o("product", !expand ? o("SKU", sku) : o("SKU", sku, "name", s(p, "name"),
                    "optionValue1", opt == null ? "" : s(opt.option, "name"), "price", cat.money(cat.price(p, st), st),
                    "resizedMainImage", image(cat.imageUrl(p, 1)),
                    "stockStatus", opt == null || cat.stock(sku) > 0 ? "IN STOCK" : "OUT OF STOCK")));
        }
        return o("ID", s(wl, "ID"), "label", s(wl, "label"), "public", b(wl, "public"),
                "shareURL", base + "/web/wishlist-" + s(wl, "ID"), "products", a(products));
    }

    // ---- addresses

    private Object addresses(Req r) {
        if (!"lookup".equals(r.seg(3)) || !r.is("GET")) {
            throw new Fail(404, "Not found: " + String.join("/", r.path));
        }
        List<Object> out = new ArrayList<>();
        if (!"predict".equals(r.seg(4))) {
            String postcode = squash(r.q("postcode"));
            if (postcode.isEmpty()) {
                throw new Fail(400, "postcode is required");
            }
            String building = r.q("building") == null ? "" : r.q("building").toLowerCase(Locale.ROOT);
            for (JsonObject a : addressBook) {
                if (squash(s(a, "postcode")).equals(postcode) && s(a, "address1").toLowerCase(Locale.ROOT).contains(building)) {
                    out.add(a.deepCopy());
                }
            }
            return a(out);
        }
        String retrieve = r.q("retrieve");
        if (retrieve != null) {
            int n = retrieve.matches("A\\d+") ? Integer.parseInt(retrieve.substring(1)) : -1;
            if (n < 0 || n >= addressBook.size()) {
                throw new Fail(404, "No address " + retrieve);
            }
            return a(addressBook.get(n).deepCopy());
        }
        String query = need(o("query", r.q("query")), "query").toLowerCase(Locale.ROOT);
        String group = r.q("lastId") != null && r.q("lastId").startsWith("G:") ? r.q("lastId").substring(2) : null;
        Map<String, List<Integer>> byPostcode = new LinkedHashMap<>();
        for (int n = 0; n < addressBook.size(); n++) {
            JsonObject a = addressBook.get(n);
            String text = (s(a, "address1") + " " + s(a, "address2") + " " + s(a, "town") + " " + s(a, "postcode")).toLowerCase(Locale.ROOT);
            boolean hit = squash(s(a, "postcode")).startsWith(squash(query));
            for (String word : query.split("[\\s,]+")) {
                hit |= !word.isEmpty() && text.contains(word);
            }
            if (hit && (group == null || squash(s(a, "postcode")).equals(group))) {
                byPostcode.computeIfAbsent(squash(s(a, "postcode")), k -> new ArrayList<>()).add(n);
            }
        }
        for (Map.Entry<String, List<Integer>> e : byPostcode.entrySet()) {
            if (group == null && e.getValue().size() > 1) {
                JsonObject first = addressBook.get(e.getValue().get(0));
                out.add(o("ID", "G:" + e.getKey(), "addressString", s(first, "postcode") + ", " + s(first, "town") + " (" + e.getValue().size() + " addresses)",
                        "links", a(o("rel", "refine"))));
            } else {
                for (int n : e.getValue()) {
                    JsonObject a = addressBook.get(n);
                    out.add(o("ID", "A" + n, "addressString", s(a, "address1") + ", " + s(a, "town") + ", " + s(a, "postcode"),
                            "links", a(o("rel", "select"))));
                }
            }
        }
        return a(out);
    }

    private static String squash(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT).replaceAll("\\s", "");
    }

    // ---- OAuth

    JsonObject config() {
        return cat.config;
    }

    Object token(Req r, JsonObject st) {
        return oauth.token(r, st);
    }
}
