/*
 * Turns an order JSON object into a Product, copying each recognised member into a Product field
 * whose name often differs from the member's; for instance, "paid" lands in available and the
 * customer's id lands in imageUrl. Every top-level member is optional, and an absent one leaves
 * its field as Product's constructor set it. Money members become Price objects built from their
 * amount and currency strings. The delivery address goes through the adapted Gson from
 * GsonProvider, and cart lines under "contents" become Item objects. Nested members inside any
 * object that is read, such as amount, currency or a cart line's fields, are required, and a
 * missing one throws.
 */
package uk.co.privirio.meshapi.deserializers;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import uk.co.privirio.meshapi.GsonProvider;
import uk.co.privirio.meshapi.objects.Address;
import uk.co.privirio.meshapi.objects.BaseItem;
import uk.co.privirio.meshapi.objects.Item;
import uk.co.privirio.meshapi.objects.Price;
import uk.co.privirio.meshapi.objects.Product;
import uk.co.privirio.meshapi.objects.Shipment;

/**
 * Gson deserializer declared for Object whose result, when it does not throw, is a Product; it has
 * no fields, so one instance can serve any number of calls.
 */
public class OrderDeserializer implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseOrder(json, typeOfT, context);
    }

    /**
     * json must be a JSON object, since getAsJsonObject throws IllegalStateException for arrays,
     * primitives and JSON null.
     */
    public Product parseOrder(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Product order = new Product();
        JsonObject obj = json.getAsJsonObject();
        // Member names are case-sensitive, so "ID" and "id" are separate members filling productId
        // and name; getAsString also accepts a JSON number and gives its text.
        if(obj.has("ID")) order.productId = obj.get("ID").getAsString();
        if(obj.has("id")) order.name = obj.get("id").getAsString();
        // getAsBoolean and getAsInt need primitive values, and these members have no JSON null
        // check, so a null value here throws.
        if(obj.has("paid")) order.available = obj.get("paid").getAsBoolean();
        if(obj.has("count")) order.stock = obj.get("count").getAsInt();
        // Each money member must be an object holding amount and currency when present, and none
        // of them is checked for JSON null. For example, {"amount":"12.50","currency":"GBP"} gives
        // new Price("12.50", "GBP"), and the amount stays a string.
        if(obj.has("productsSubtotal")) {
            JsonObject priceObj = obj.get("productsSubtotal").getAsJsonObject();
            order.price = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("chargeSubtotal")) {
            JsonObject priceObj = obj.get("chargeSubtotal").getAsJsonObject();
            order.regularPrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("productSubtotalBeforeDeductions")) {
            JsonObject priceObj = obj.get("productSubtotalBeforeDeductions").getAsJsonObject();
            order.salePrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("preSaleSubtotal")) {
            JsonObject priceObj = obj.get("preSaleSubtotal").getAsJsonObject();
            // From here the Product field names follow a different scheme from the members:
            // preSaleSubtotal fills taxPrice, subtotalBeforeDiscounts fills shippingPrice, and so
            // on, so code reading Product must rely on this mapping.
            order.taxPrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("subtotalBeforeDiscounts")) {
            JsonObject priceObj = obj.get("subtotalBeforeDiscounts").getAsJsonObject();
            order.shippingPrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("total")) {
            JsonObject priceObj = obj.get("total").getAsJsonObject();
            order.totalPrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("giftcardsSubtotal")) {
            JsonObject priceObj = obj.get("giftcardsSubtotal").getAsJsonObject();
            order.discountPrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("balanceToPay")) {
            JsonObject priceObj = obj.get("balanceToPay").getAsJsonObject();
            order.unitPrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("customisationTotal")) {
            JsonObject priceObj = obj.get("customisationTotal").getAsJsonObject();
            order.wholesalePrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("amountPaid")) {
            JsonObject priceObj = obj.get("amountPaid").getAsJsonObject();
            order.listPrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("previousBalanceToPay")) {
            JsonObject priceObj = obj.get("previousBalanceToPay").getAsJsonObject();
            order.retailPrice = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        // customer and billingAddress are each reduced to their id string, stored in imageUrl and
        // thumbnailUrl. A JSON null leaves the field untouched, but a non-null object without id
        // throws.
        if(obj.has("customer")) {
            if(!obj.get("customer").isJsonNull()) {
                JsonObject customerObj = obj.get("customer").getAsJsonObject();
                order.imageUrl = customerObj.get("id").getAsString();
            }
        }
        if(obj.has("billingAddress")) {
            if(!obj.get("billingAddress").isJsonNull()) {
                JsonObject billingObj = obj.get("billingAddress").getAsJsonObject();
                order.thumbnailUrl = billingObj.get("id").getAsString();
            }
        }
        if(obj.has("deliveryAddress")) {
            if(!obj.get("deliveryAddress").isJsonNull()) {
                JsonObject deliveryObj = obj.get("deliveryAddress").getAsJsonObject();
                // The nested address is decoded by the adapted Gson from GsonProvider rather than
                // by the passed context.
                Address addressObj = GsonProvider.getAdaptedGson().fromJson(deliveryObj, Address.class);
                order.address = addressObj;
            }
        }
        if(obj.has("quotationDeliveryAddress")) {
            if(!obj.get("quotationDeliveryAddress").isJsonNull()) {
                // Read as a plain string into category; an object or array here makes getAsString
                // throw.
                order.category = obj.get("quotationDeliveryAddress").getAsString();
            }
        }
        if(obj.has("delivery")) {
            if(!obj.get("delivery").isJsonNull()) {
                JsonObject deliveryMethodObj = obj.get("delivery").getAsJsonObject();
                // The Shipment takes deliveryMethodID as carrier, the display name as
                // trackingNumber, the description as status and allowsCrossLocaleDelivery as
                // delivered. Only the description may be absent or null.
                Shipment shipment = new Shipment();
                shipment.carrier = deliveryMethodObj.get("deliveryMethodID").getAsString();
                shipment.trackingNumber = deliveryMethodObj.get("deliveryMethodDisplayName").getAsString();
                if(deliveryMethodObj.has("deliveryMethodDescription") && !deliveryMethodObj.get("deliveryMethodDescription").isJsonNull()) {
                    shipment.status = deliveryMethodObj.get("deliveryMethodDescription").getAsString();
                }
                shipment.delivered = deliveryMethodObj.get("allowsCrossLocaleDelivery").getAsBoolean();
                order.shipment = shipment;
            }
        }
        // deliverySubtotal fills deposit under the same rules as the other money members.
        if(obj.has("deliverySubtotal")) {
            JsonObject priceObj = obj.get("deliverySubtotal").getAsJsonObject();
            order.deposit = new Price(priceObj.get("amount").getAsString(), priceObj.get("currency").getAsString());
        }
        if(obj.has("deliveryNote")) {
            if(!obj.get("deliveryNote").isJsonNull()) {
                order.brand = obj.get("deliveryNote").getAsString();
            }
        }
        if(obj.has("contents")) {
            if(!obj.get("contents").isJsonNull()) {
                JsonArray contentsListObj = obj.get("contents").getAsJsonArray();
                // items is replaced by a fresh list whenever contents is a non-null array, so it
                // ends up empty rather than null when no entry qualifies.
                List<BaseItem> purchases = new ArrayList<BaseItem>();
                for (int i = 0; i < contentsListObj.size(); i++) {
                    JsonObject orderObj = contentsListObj.get(i).getAsJsonObject();
                    // only cart product entries are read
                    if(orderObj.get("$schema").getAsString().contains("CartProduct")) {
                        Item orderLine = new Item();
                        // The setters do not follow the member names: SKU goes to name, parentSKU
                        // to description, trackingSKU to brand, name to sku, brandName to colour,
                        // the image's originalURL to size, isDiscounted to inStock and
                        // optionValues.Size to imageUrl.
                        orderLine.setName(orderObj.get("SKU").getAsString());
                        orderLine.setDescription(orderObj.get("parentSKU").getAsString());
                        orderLine.setBrand(orderObj.get("trackingSKU").getAsString());
                        orderLine.setSku(orderObj.get("name").getAsString());
                        orderLine.setColour(orderObj.get("brandName").getAsString());
                        // image and optionValues must be objects containing originalURL and Size,
                        // or the chained get calls throw.
                        orderLine.setSize(orderObj.get("image").getAsJsonObject().get("originalURL").getAsString());
                        orderLine.setInStock(orderObj.get("isDiscounted").getAsBoolean());
                        orderLine.setImageUrl(orderObj.get("optionValues").getAsJsonObject().get("Size").getAsString());
                        JsonObject orderUnitPriceObj = orderObj.get("unitPrice").getAsJsonObject();
                        orderLine.setOriginalPrice(new Price(orderUnitPriceObj.get("amount").getAsString(), orderUnitPriceObj.get("currency").getAsString()));
                        // previousUnitPrice must be present but may be JSON null, in which case no
                        // sale price is set; if the member is absent, get returns null and
                        // isJsonNull throws a NullPointerException.
                        if(!orderObj.get("previousUnitPrice").isJsonNull()) {
                            JsonObject previousUnitPriceObj = orderObj.get("previousUnitPrice").getAsJsonObject();
                            orderLine.setSalePrice(new Price(previousUnitPriceObj.get("amount").getAsString(), previousUnitPriceObj.get("currency").getAsString()));
                        }
                        // subtotal, unitPriceBeforeDiscounts and subtotalBeforeDiscounts fill
                        // unitPrice, shippingPrice and taxPrice in that order.
                        JsonObject subtotalObj = orderObj.get("subtotal").getAsJsonObject();
                        orderLine.setUnitPrice(new Price(subtotalObj.get("amount").getAsString(), subtotalObj.get("currency").getAsString()));
                        JsonObject postageObj = orderObj.get("unitPriceBeforeDiscounts").getAsJsonObject();
                        orderLine.setShippingPrice(new Price(postageObj.get("amount").getAsString(), postageObj.get("currency").getAsString()));
                        JsonObject vatObj = orderObj.get("subtotalBeforeDiscounts").getAsJsonObject();
                        orderLine.setTaxPrice(new Price(vatObj.get("amount").getAsString(), vatObj.get("currency").getAsString()));
                        orderLine.setQuantity(orderObj.get("quantity").getAsInt());
                        // cartProductsSubtotal fills totalPrice, totalCartProductSavings fills
                        // discountPrice and cartCount fills stock.
                        JsonObject purchasePriceObj = orderObj.get("cartProductsSubtotal").getAsJsonObject();
                        orderLine.setTotalPrice(new Price(purchasePriceObj.get("amount").getAsString(), purchasePriceObj.get("currency").getAsString()));
                        JsonObject savingsObj = orderObj.get("totalCartProductSavings").getAsJsonObject();

                        orderLine.setDiscountPrice(new Price(savingsObj.get("amount").getAsString(), savingsObj.get("currency").getAsString()));
                        orderLine.setStock(orderObj.get("cartCount").getAsInt());

                        purchases.add(orderLine);
                    }
                }
                order.items = purchases;
            }
        }
        if(obj.has("discountCodes")) {
            if(!obj.get("discountCodes").isJsonNull()) {
                JsonArray promoNamesListObj = obj.get("discountCodes").getAsJsonArray();
                // The anonymous TypeToken subclass keeps the ArrayList<String> element type at run
                // time, so Gson yields strings; this array is decoded by a new default Gson rather
                // than one from GsonProvider.
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                List<String> tagList = new Gson().fromJson(promoNamesListObj, type);
                order.tags = tagList;
            }
        }
        if(obj.has("totalSavings")) {
            if(!obj.get("totalSavings").isJsonNull()) {
                // The result is a two-element list with product savings at index 0 and delivery
                // savings at index 1, and both nested objects are required.
                List<Price> totalSavingsList = new ArrayList<Price>();
                JsonObject savingsObj = obj.get("totalSavings").getAsJsonObject();
                JsonObject productSavingsObj = savingsObj.get("productSavings").getAsJsonObject();
                Price productSavings = new Price(productSavingsObj.get("amount").getAsString(), productSavingsObj.get("currency").getAsString());
                totalSavingsList.add(productSavings);
                JsonObject deliverySavingsObj = savingsObj.get("deliverySavings").getAsJsonObject();
                Price deliverySavings = new Price(deliverySavingsObj.get("amount").getAsString(), deliverySavingsObj.get("currency").getAsString());
                totalSavingsList.add(deliverySavings);
                order.prices = totalSavingsList;
            }
        }
        return order;
    }
}
