/*
 * Holds one page of a product listing: its start offset, page count, count, total found, sort
 * orders, facets and products. The class offers only setters. Its package-private fields can be
 * read only from within this package, and any value never set stays 0 or null.
 */
package uk.co.privirio.meshapi.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a product listing, filled by SearchResultDeserializer.
 */
public class ProductList {

    int start;

    int pageCount;

    int count;

    int totalFound;

    ArrayList<Label> sortOrders;

    ArrayList<Object> facets;

    List<Object> products;

    public void setStart(int start) {
        this.start = start;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotalFound(int totalFound) {
        this.totalFound = totalFound;
    }

    public void setSortOrders(ArrayList<Label> sortOrders) {
        this.sortOrders = sortOrders;
    }

    public void setFacets(ArrayList<Object> facets) {
        this.facets = facets;
    }

    public void setProducts(List<Object> products) {
        this.products = products;
    }
}
