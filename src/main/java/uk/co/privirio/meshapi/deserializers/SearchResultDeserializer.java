package uk.co.privirio.meshapi.deserializers;

import com.google.a.c.a_2;
import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.o;
import com.google.a.p;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import uk.co.privirio.meshapi.GsonProvider;
import uk.co.privirio.meshapi.objects.Label;
import uk.co.privirio.meshapi.objects.ProductList;

/**
 * Builds a ProductList from the paging counts (start, pageCount, count, totalFound), sort orders,
 * facets and products.
 */
public class SearchResultDeserializer implements k {
    @Override
    public Object b(l json, Type typeOfT, j context) throws p {
        return parseSearchResult(json, typeOfT, context);
    }

    public ProductList parseSearchResult(l json, Type typeOfT, j context) throws p {
        ProductList model = new ProductList();
        o obj = json.l();
        if(obj.a("start")) model.setStart(obj.b("start").f());
        if(obj.a("pageCount")) model.setPageCount(obj.b("pageCount").f());
        if(obj.a("count")) model.setCount(obj.b("count").f());
        if(obj.a("totalFound")) model.setTotalFound(obj.b("totalFound").f());
        if(obj.a("sortOrder")) {
            // The sort-order labels come from "values" nested in "sortOrder", not from "sortOrder"
            // itself.
            l sortOrdersListObj = obj.b("sortOrder").l().b("values");
            ArrayList<Label> sortOrders = GsonProvider.getPlainGson().a(sortOrdersListObj, new a_2<ArrayList<Label>>() {
            }.b());
            String sortOrderTitle = obj.b("sortOrder").l().b("key").c();
            // Every label gets the sort order's "key" as its subtitle, e.g. key "sort" with three
            // values gives three labels subtitled "sort".
            for (Label sortOrder : sortOrders) {
                sortOrder.setSubtitle(sortOrderTitle);
            }
            model.setSortOrders(sortOrders);
        }
        if(obj.a("facets")) {
            l facetsListObj = obj.b("facets");
            // Facets and products are decoded with the plain Gson as generic objects, with no
            // typed model.
            ArrayList<Object> facets = GsonProvider.getPlainGson().a(facetsListObj, new a_2<ArrayList<Object>>() {
            }.b());
            model.setFacets(facets);
        }
        if(obj.a("products")) {
            l productsListObj = obj.b("products");
            List<Object> products = GsonProvider.getPlainGson().a(productsListObj, new a_2<List<Object>>() {
            }.b());
            model.setProducts(products);
        }
        return model;
    }
}
