package uk.co.privirio.meshapi.deserializers;

import com.google.a.c.a_2;
import com.google.a.f_2;
import com.google.a.i;
import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.o;
import com.google.a.p;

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
 * Builds an order inside a Product. Each order key fills a Product field with a different name,
 * e.g. "ID" fills productId, "id" fills name, "paid" fills available and "count" fills stock.
 */
public class OrderDeserializer implements k {
    @Override
    public Object b(l json, Type typeOfT, j context) throws p {
        return parseOrder(json, typeOfT, context);
    }

    public Product parseOrder(l json, Type typeOfT, j context) throws p {
        Product order = new Product();
        o obj = json.l();
        if(obj.a("ID")) order.productId = obj.b("ID").c();
        if(obj.a("id")) order.name = obj.b("id").c();
        if(obj.a("paid")) order.available = obj.b("paid").g();
        if(obj.a("count")) order.stock = obj.b("count").f();
        // Every money member is an object whose "amount" and "currency" form a Price. Here
        // "productsSubtotal" becomes price, and "chargeSubtotal" below becomes regularPrice.
        if(obj.a("productsSubtotal")) {
            o priceObj = obj.b("productsSubtotal").l();
            order.price = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("chargeSubtotal")) {
            o priceObj = obj.b("chargeSubtotal").l();
            order.regularPrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("productSubtotalBeforeDeductions")) {
            o priceObj = obj.b("productSubtotalBeforeDeductions").l();
            order.salePrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("preSaleSubtotal")) {
            o priceObj = obj.b("preSaleSubtotal").l();
            order.taxPrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("subtotalBeforeDiscounts")) {
            o priceObj = obj.b("subtotalBeforeDiscounts").l();
            order.shippingPrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("total")) {
            o priceObj = obj.b("total").l();
            order.totalPrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("giftcardsSubtotal")) {
            o priceObj = obj.b("giftcardsSubtotal").l();
            order.discountPrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        // "balanceToPay" fills unitPrice, "amountPaid" fills listPrice, and "previousBalanceToPay"
        // fills retailPrice.
        if(obj.a("balanceToPay")) {
            o priceObj = obj.b("balanceToPay").l();
            order.unitPrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("customisationTotal")) {
            o priceObj = obj.b("customisationTotal").l();
            order.wholesalePrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("amountPaid")) {
            o priceObj = obj.b("amountPaid").l();
            order.listPrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("previousBalanceToPay")) {
            o priceObj = obj.b("previousBalanceToPay").l();
            order.retailPrice = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        // From the customer and the billing address only the "id" is kept, in imageUrl and
        // thumbnailUrl respectively.
        if(obj.a("customer")) {
            if(!obj.b("customer").k()) {
                o customerObj = obj.b("customer").l();
                order.imageUrl = customerObj.b("id").c();
            }
        }
        if(obj.a("billingAddress")) {
            if(!obj.b("billingAddress").k()) {
                o billingObj = obj.b("billingAddress").l();
                order.thumbnailUrl = billingObj.b("id").c();
            }
        }
        if(obj.a("deliveryAddress")) {
            if(!obj.b("deliveryAddress").k()) {
                o deliveryObj = obj.b("deliveryAddress").l();
                // Only the delivery address is decoded whole, and it uses the adapted Gson rather
                // than the plain one.
                Address addressObj = GsonProvider.getAdaptedGson().a(deliveryObj, Address.class);
                order.address = addressObj;
            }
        }
        if(obj.a("quotationDeliveryAddress")) {
            if(!obj.b("quotationDeliveryAddress").k()) {
                // The quotation address is kept as a single value in category.
                order.category = obj.b("quotationDeliveryAddress").c();
            }
        }
        // The delivery method becomes a Shipment. deliveryMethodID fills carrier, the display name
        // fills trackingNumber, the description fills status and allowsCrossLocaleDelivery fills
        // delivered.
        if(obj.a("delivery")) {
            if(!obj.b("delivery").k()) {
                o deliveryMethodObj = obj.b("delivery").l();
                Shipment shipment = new Shipment();
                shipment.carrier = deliveryMethodObj.b("deliveryMethodID").c();
                shipment.trackingNumber = deliveryMethodObj.b("deliveryMethodDisplayName").c();
                // Only the description has a guard; the other delivery members are read directly.
                if(deliveryMethodObj.a("deliveryMethodDescription") && !deliveryMethodObj.b("deliveryMethodDescription").k()) {
                    shipment.status = deliveryMethodObj.b("deliveryMethodDescription").c();
                }
                shipment.delivered = deliveryMethodObj.b("allowsCrossLocaleDelivery").g();
                order.shipment = shipment;
            }
        }
        // "deliverySubtotal" fills deposit and "deliveryNote" fills brand.
        if(obj.a("deliverySubtotal")) {
            o priceObj = obj.b("deliverySubtotal").l();
            order.deposit = new Price(priceObj.b("amount").c(), priceObj.b("currency").c());
        }
        if(obj.a("deliveryNote")) {
            if(!obj.b("deliveryNote").k()) {
                order.brand = obj.b("deliveryNote").c();
            }
        }
        // items holds only cart product entries, so it can be shorter than contents.
        if(obj.a("contents")) {
            if(!obj.b("contents").k()) {
                i contentsListObj = obj.b("contents").m();
                List<BaseItem> purchases = new ArrayList<BaseItem>();
                for (int i = 0; i < contentsListObj.a(); i++) {
                    o orderObj = contentsListObj.a(i).l();
                    // only cart product entries are read
                    if(orderObj.b("$schema").c().contains("CartProduct")) {
                        // Item setters take keys with other names. SKU fills name, parentSKU fills
                        // description, trackingSKU fills brand, name fills sku, brandName fills
                        // colour, image.originalURL fills size and optionValues.Size fills
                        // imageUrl.
                        Item orderLine = new Item();
                        orderLine.setName(orderObj.b("SKU").c());
                        orderLine.setDescription(orderObj.b("parentSKU").c());
                        orderLine.setBrand(orderObj.b("trackingSKU").c());
                        orderLine.setSku(orderObj.b("name").c());
                        orderLine.setColour(orderObj.b("brandName").c());
                        orderLine.setSize(orderObj.b("image").l().b("originalURL").c());
                        orderLine.setInStock(orderObj.b("isDiscounted").g());
                        orderLine.setImageUrl(orderObj.b("optionValues").l().b("Size").c());
                        o orderUnitPriceObj = orderObj.b("unitPrice").l();
                        orderLine.setOriginalPrice(new Price(orderUnitPriceObj.b("amount").c(), orderUnitPriceObj.b("currency").c()));
                        // previousUnitPrice is the only guarded line price. The other price
                        // objects on a line are read directly.
                        if(!orderObj.b("previousUnitPrice").k()) {
                            o previousUnitPriceObj = orderObj.b("previousUnitPrice").l();
                            orderLine.setSalePrice(new Price(previousUnitPriceObj.b("amount").c(), previousUnitPriceObj.b("currency").c()));
                        }
                        o subtotalObj = orderObj.b("subtotal").l();
                        // subtotal fills unitPrice, unitPriceBeforeDiscounts fills shippingPrice
                        // and subtotalBeforeDiscounts fills taxPrice.
                        orderLine.setUnitPrice(new Price(subtotalObj.b("amount").c(), subtotalObj.b("currency").c()));
                        o postageObj = orderObj.b("unitPriceBeforeDiscounts").l();
                        orderLine.setShippingPrice(new Price(postageObj.b("amount").c(), postageObj.b("currency").c()));
                        o vatObj = orderObj.b("subtotalBeforeDiscounts").l();
                        orderLine.setTaxPrice(new Price(vatObj.b("amount").c(), vatObj.b("currency").c()));
                        orderLine.setQuantity(orderObj.b("quantity").f());
                        o purchasePriceObj = orderObj.b("cartProductsSubtotal").l();
                        orderLine.setTotalPrice(new Price(purchasePriceObj.b("amount").c(), purchasePriceObj.b("currency").c()));
                        o savingsObj = orderObj.b("totalCartProductSavings").l();

                        orderLine.setDiscountPrice(new Price(savingsObj.b("amount").c(), savingsObj.b("currency").c()));
                        // cartCount fills stock, separate from quantity.
                        orderLine.setStock(orderObj.b("cartCount").f());

                        purchases.add(orderLine);
                    }
                }
                order.items = purchases;
            }
        }
        if(obj.a("discountCodes")) {
            if(!obj.b("discountCodes").k()) {
                i promoNamesListObj = obj.b("discountCodes").m();
                Type type = new a_2<ArrayList<String>>() {
                }.b();
                // The discount codes become the order's tags, as a list of strings.
                List<String> tagList = new f_2().a(promoNamesListObj, type);
                order.tags = tagList;
            }
        }
        if(obj.a("totalSavings")) {
            if(!obj.b("totalSavings").k()) {
                // prices always has two entries in fixed order: product savings at index 0 and
                // delivery savings at index 1.
                List<Price> totalSavingsList = new ArrayList<Price>();
                o savingsObj = obj.b("totalSavings").l();
                o productSavingsObj = savingsObj.b("productSavings").l();
                Price productSavings = new Price(productSavingsObj.b("amount").c(), productSavingsObj.b("currency").c());
                totalSavingsList.add(productSavings);
                o deliverySavingsObj = savingsObj.b("deliverySavings").l();
                Price deliverySavings = new Price(deliverySavingsObj.b("amount").c(), deliverySavingsObj.b("currency").c());
                totalSavingsList.add(deliverySavings);
                order.prices = totalSavingsList;
            }
        }
        return order;
    }
}
