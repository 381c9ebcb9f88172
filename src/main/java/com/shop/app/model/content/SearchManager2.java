/*
 * Keeps the catalogue search state in one shared instance: the current term, path filter, sort and
 * selected facets, plus the products, facet data, product detail and suggestions that come back.
 * Callers start a request with search, loadProduct, trackProduct, loadReviews, loadProductExtras,
 * loadSuggestions or loadPhrases. Each stores its callback in a field and hands this object to
 * ProductAPI as the listener. onResponse then dispatches on the response code, fills the matching
 * fields and calls the stored callback, which mostly signals only success, and the data is read
 * back through the getters. Changing facets or sort clears the loaded products, so the next search
 * starts again from offset 0; otherwise search asks for the page after the products already held.
 */
package com.shop.app.model.content;

import com.d.a.api.ProductAPI;
import com.d.a.callback.NamedCallback;
import com.d.a.callback.ProductsCallback;
import com.d.a.callback.ResponseListener;
import com.d.a.callback.StringResultCallback;
import com.d.a.callback.TokenCallback;
import com.shop.product.model.ProductDetails;
import com.shop.product.model.ProductReview;
import com.shop.product.model.ProductSummary;
import com.shop.product.model.SearchTerm;
import com.shop.product.model.VariantProduct;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;
import com.app.sdk.error.ApiResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchManager2 implements ResponseListener {

    /**
     * Created lazily by getInstance; all callers share this object and its state.
     */
    private static SearchManager2 instance = null;

    private String searchTerm;
    private String pathFilter;
    /**
     * Sort column sent with the query; null means no sort or order parameters are added.
     */
    private String sortField;
    /**
     * Only read when sortField is set.
     */
    private boolean sortAscending;
    /**
     * One of the SORT_ constants at the end of the class, as last passed to setSortOption.
     */
    private int sortOption;

    /**
     * Filters for the next search. It may hold several entries with the same key, which search
     * joins into one comma-separated parameter. search can swap this for the caller's own list
     * object.
     */
    private List<FacetSelection> selectedFacets = new ArrayList<FacetSelection>();

    /**
     * Name the server gave the last search result; it is passed to every onNamed call.
     */
    private String resultName ="";

    /**
     * Count the server reports for the whole result set; hasMore compares the loaded products
     * against it.
     */
    private int totalFound = 0;
    /**
     * Number of products requested per call to search.
     */
    private int pageSize = 24;

    /**
     * Each callback field holds only the latest caller, so a new request of the same kind replaces
     * it before any earlier response arrives.
     */
    private NamedCallback productListener;
    private ProductsCallback detailListener;
    private StringResultCallback suggestListener;
    private TokenCallback phraseListener;


    /**
     * Accumulates pages: each search response appends to it, and resetResults empties it in place.
     */
    private List<ProductSummary> products;

    /**
     * Set by a code 5 response and read through getSkuDetail after the callback fires.
     */
    private ProductDetails skuDetail;

    private List<SearchTerm> keywordSuggestions;
    private List<VariantProduct> productSuggestions;

    /**
     * Raw facet list from the last search response that had one; reset() drops it.
     */
    private JSONArray facets;

    protected SearchManager2(){
        // do nothing
    }

    /**
     * The first call creates the instance and every later call returns that same one.
     */
    public static SearchManager2 getInstance(){

        if(instance == null) {
            instance = new SearchManager2();
        }
        return instance;
    }

    /**
     * Clears the loaded products and result name, so the next search requests from offset 0,
     * because search uses getProductCount as the offset. totalFound keeps its last value until the
     * next response sets it.
     */
    private void resetResults(){

        if(products != null) {

            // retain a pointer to the same list (avoids returning null on getProducts())
            products.clear();
        }

        resultName ="";
    }

    public void clearSuggestions(){

        keywordSuggestions = null;
        productSuggestions = null;
    }
    /**
     * Restores the default sort and drops term, path and facet data; selectedFacets and the
     * callbacks are kept.
     */
    public void reset(){

        setSortOption(SORT_RECOMMENDED);

        searchTerm = null;
        pathFilter = null;
        sortField = null;

        facets = null;
        resetResults();
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public String getPathFilter() {
        return pathFilter;
    }

    public List<ProductSummary> getProducts() {
        return products;
    }

    public ProductDetails getSkuDetail() {
        return skuDetail;
    }

    public List<SearchTerm> getKeywordSuggestions() {
        return keywordSuggestions;
    }

    public List<VariantProduct> getProductSuggestions() {
        return productSuggestions;
    }

    public int getProductCount(){ return products != null? products.size(): 0; }

    /**
     * True before anything is loaded (products null) and while fewer products are held than the
     * server reported: 24 of 60 loaded gives true, 60 of 60 gives false.
     */
    public boolean hasMore(){ return products == null || products.size() < totalFound;}

    public int getTotalFound(){ return totalFound; }

    /**
     * Any facet change resets results, so the next search is a fresh first page with the new
     * filters.
     */
    public void addFacet(FacetSelection ff){
        selectedFacets.add(ff);
        resetResults();
    }

    /**
     * Drops the first entry with the same key, then adds the new one; if that key had several
     * values, the others stay.
     */
    public void replaceFacet(FacetSelection ff){

        removeFacetByName(ff);
        selectedFacets.add(ff);
        resetResults();
    }

    /**
     * Matches on key and value together and removes every match. --i re-checks the slot the next
     * entry shifts into, so two adjacent matches are both removed.
     */
    public void removeFacetValue(FacetSelection fsToRemove){
        for(int i=0; i < selectedFacets.size();++i){
            FacetSelection fs=selectedFacets.get(i);
            if(fs.getKey().equals(fsToRemove.getKey()) &&
                    fs.getValue().equals(fsToRemove.getValue())){
                selectedFacets.remove(fs);
                --i;
                resetResults();
            }
        }
    }

    /**
     * Matches on key only, not on the name field, and stops after the first removal.
     */
    public void removeFacetByName(FacetSelection fsToRemove){

        for(int i=0; i < selectedFacets.size();++i){
            FacetSelection fs=selectedFacets.get(i);
            if(fs.getKey().equals(fsToRemove.getKey())){
                selectedFacets.remove(fs);
                resetResults();
                break;
            }
        }
    }

    public void clearFacets(){

        if(selectedFacets != null) {
            selectedFacets.clear();
        }

        resetResults();
    }

    public List<FacetSelection> getFacets() {
        return selectedFacets;
    }

    public int getSortOption(){
        return sortOption;
    }

    /**
     * Results are cleared before the switch, so even an unknown option restarts paging. An option
     * outside 0 to 3 leaves sortField and sortAscending as they were. SORT_RECOMMENDED leaves
     * sortAscending alone because no order is sent without a sortField.
     */
    public void setSortOption(int option){

        sortOption = option;

        resetResults();

        switch(sortOption){

            case SORT_RECOMMENDED:
                sortField = null;
                break;
            case SORT_PRICE_HIGHLOW:
                sortField = "price";
                sortAscending = false;
                break;
            case SORT_PRICE_LOWHIGH:
                sortField = "price";
                sortAscending = true;
                break;
            case SORT_DATE:
                sortField = "created_date";
                sortAscending = true;
                break;
        }
    }

    /**
     * JSON facet data from the server, not the selections, which getFacets returns.
     */
    public JSONArray getFacetArray(){ return facets; }


    /**
     * Builds the query string from the stored and passed state and asks ProductAPI for the next
     * page. A null facets argument keeps the current selections; a non-null one becomes the
     * selection list itself.
     */
    public void search(NamedCallback callback,String searchTerm, String pathFilter, List<FacetSelection> facets){

        // hang on to the listener
        productListener = callback;

        // A new term drops the path filter. The same term as before keeps the loaded products, so
        // a repeat call fetches the next page.
        if(searchTerm != null) {

            // clear out any path search
            this.pathFilter = null;

            if(this.searchTerm == null) {
                // no previous search
                products = null;
                this.searchTerm = searchTerm;
                // clear any previously set facets when first searching for a term
                if(facets != null) {
                    selectedFacets.clear();
                }
            }else{
                // check if the search has changed
                if(!searchTerm.equals(this.searchTerm)){

                    // reset everything but keep a reference to the listener
                    reset();

                    // Set after reset(), because reset() nulls searchTerm.
                    this.searchTerm = searchTerm;
                }
            }
        }else{
            // no search term, keep the path filter from last time
            this.searchTerm = searchTerm;
        }


        // When a term is given, pathFilter has just been cleared above. A call with both a term
        // and a path therefore always takes the first branch: products are dropped and the sort
        // goes back to the default, restarting at offset 0.
        if(pathFilter != null) {
            // searching a different part of the catalog?
            if(this.pathFilter == null) {
                // no previous search
                products = null;

                // reset sort to to default
                setSortOption(SORT_RECOMMENDED);

                // remove any facets left over from previous searches
                if(facets != null) {
                    selectedFacets.clear();
                }
                this.pathFilter = pathFilter;
            }else{
                // check if the searching a different part of the catalog
                if(!this.pathFilter.equals(pathFilter)){

                    // reset everything but keep a reference to the listener
                    reset();

                    this.pathFilter = pathFilter;
                }
            }
        }else{
            // no path filter, clear it
            this.pathFilter = pathFilter;
        }


        // The caller's list is stored, not copied, so later facet changes and the server's
        // selectedFacets snapshot modify that same list.
        if(facets != null){
            // replace the current list with new selections from caller
            selectedFacets = facets;
        }

        String fields = "";

        if(selectedFacets != null && selectedFacets.size() != 0){

            // Groups values by key: color=red, color=blue and size=M become color to "red,blue"
            // and size to "M". HashMap order is not fixed, so the parameters may come out in any
            // order.
            Map<String, String> facetMap = new HashMap<>();
            for(int i=0; i< selectedFacets.size();++i){

                FacetSelection fss=selectedFacets.get(i);

                // use a comma seperated parameter for the value to filter on
                String key = fss.getKey();

                // already have this facet name?
                if(facetMap.containsKey(key)){

                    // seperate multiple values with a comma
                    String replace = facetMap.get(key) + "," + fss.getValue();
                    facetMap.put(key, replace);
                }else {
                    facetMap.put(fss.getKey(), fss.getValue());
                }
            }

            fields="";

            for(Map.Entry<String, String> facet: facetMap.entrySet()){

                // Each key gives one &key=value parameter. Only spaces in values are encoded as
                // %20, and keys go in unchanged; the example above gives &color=red,blue&size=M.
                fields += "&" + facet.getKey() + "=" + facet.getValue().replaceAll(" ", "%20");
            }
        }

        String path = null;
        if(pathFilter != null) {
            // Spaces in the path become %20, so "Mens Shoes" gives "Mens%20Shoes".
            path = pathFilter.replaceAll(" ", "%20");
        }

        String opts = null;
        if(sortField != null) {
            opts = "sort=" + sortField;
            // SORT_PRICE_LOWHIGH, for example, gives sort=price&order=asc.
            opts += "&" + (sortAscending ? "order=" + "asc" : "order=" + "desc");
        }

        if(pathFilter != null){
            // The path goes first and is followed directly by the facet parameters:
            // Mens%20Shoes&color=red,blue&size=M.
            fields = path + fields;
        }
        if(sortField != null) {
            // The sort options are joined with &, giving for example
            // Mens%20Shoes&color=red&sort=price&order=asc. With no path and no facets the result
            // starts with &.
            fields = fields != null ? fields + "&" + opts : fields + opts;
        }

        // The offset is the number of products already held, so with 24 loaded the next request
        // asks for items from 24, pageSize at a time; after any reset it is 0.
        ProductAPI.getInstance().requestProducts(this.searchTerm, fields, getProductCount(), pageSize, this);
    }

    /**
     * loadProduct, trackProduct, loadReviews and loadProductExtras share detailListener, so
     * starting one while another is outstanding sends both responses to the newer callback.
     */
    public void loadProduct(ProductsCallback callback,String sku){

        detailListener = callback;

        ProductAPI.getInstance().requestProduct(sku, this);
    }

    public void trackProduct(ProductsCallback callback,String code){

        detailListener = callback;

        ProductAPI.getInstance().requestProductByBarcode(code, this);
    }

    public void loadReviews(ProductsCallback callback,String sku){

        detailListener = callback;

        // {"reviews":[{..},...]}
        ProductAPI.getInstance().requestReviews(sku, this);
    }

    public void loadProductExtras(ProductsCallback callback,String sku){

        detailListener = callback;

        ProductAPI.getInstance().requestSpinSet(sku, this);
    }


    /**
     * Trending phrases arrive as code 81 and are stored in keywordSuggestions, the same list that
     * live search keywords use.
     */
    public void loadPhrases(TokenCallback callback){
        this.phraseListener = callback;

        ProductAPI.getInstance().requestTrendingSearches(this);

    }
    public void loadSuggestions(StringResultCallback callback, String searchTerm){

        // hang on to this listener for the callback
        suggestListener = callback;

        // searchTerm must be non-null; %, &, # and space are escaped.
        String query = escapeQueryValue(searchTerm).replaceAll(" ", "%20");
        ProductAPI.getInstance().requestLiveSearch(query, this);
    }

    /** Escapes %, & and # in a search term, so that it stays one query value. */
    public static String escapeQueryValue(String term) {
        // % is replaced first; done last, the %26 made from an & would become %2526. "50% & up"
        // becomes "50%25 %26 up". replaceAll treats each pattern as a regex, but none of these
        // three characters is special there.
        return term.replaceAll("%", "%25").replaceAll("&", "%26").replaceAll("#", "%23");
    }

    /**
     * Routes by response code. Each branch reads the JsonResponse body and reports to the callback
     * stored by the request that matches the code. Successful results go into fields, and
     * callbacks mostly carry only the success flag.
     */
    @Override
    public void onResponse(ApiResponse response) {
        if(response.error == null) {
            // product search
            if (response.code == 3) {

                try {
                    JsonResponse jsonResponse = (JsonResponse)response;
                    JSONObject json = jsonResponse.getJsonObject();
                    if(json != null) {

                        if(!json.isNull("name")){
                            // start with empty string in case there is a json null
                            resultName = json.getString("name");
                        }

                        // Read on every page; hasMore compares against it.
                        if(!json.isNull("totalFound")){
                            totalFound = json.getInt("totalFound");
                        }

                        if(!json.isNull("facets")) {
                            // remember this for caller
                            facets = json.getJSONArray("facets");
                        }

                        if(!json.isNull("products")) {

                            JSONArray jsonProducts = json.getJSONArray("products");

                            // Created on the first page and appended to on later ones, so pages
                            // accumulate in request order.
                            if(products == null){
                                products = new ArrayList<ProductSummary>();
                            }

                            // add each of the products to our array
                            for (int i = 0; i < jsonProducts.length(); i++) {

                                JSONObject jsonProd = jsonProducts.getJSONObject(i);

                                // construct a new product
                                ProductSummary product = new ProductSummary(jsonProd);

                                products.add(product);
                            }
                        }

                        // Replaces the selections with what the server says it applied, one
                        // FacetSelection per value. A facet with key color and values red and blue
                        // gives two entries sharing the key and display name.
                        if(!json.isNull("selectedFacets")) {

                            // snapshot what was used for the next search
                            JSONArray jsonSel = json.getJSONArray("selectedFacets");

                            // ensure any others are removed for the new search
                            selectedFacets.clear();

                            for(int i=0; i < jsonSel.length(); ++i) {
                                JSONObject jsonFacet = jsonSel.getJSONObject(i);

                                String display = jsonFacet.getString("displayName");
                                String key = jsonFacet.getString("key");

                                JSONArray values = jsonFacet.getJSONArray("values");
                                for(int j=0; j < values.length(); ++j){

                                    JSONObject jsonValue = values.getJSONObject(j);

                                    String vdisplay = jsonValue.getString("displayName");
                                    String value = jsonValue.getString("value");

                                    FacetSelection ff = new FacetSelection(display, key, vdisplay, value);

                                    selectedFacets.add(ff);
                                }
                            }
                        }

                        if(productListener != null) {
                            productListener.onNamed(resultName, true, null);
                        }

                    }else{

                        if(productListener != null) {
                            productListener.onNamed(resultName,false, "Empty Response");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(productListener != null) {
                        productListener.onNamed(resultName,false, "JSON Exception:" + e);
                    }
                }catch(Exception e){
                    // Catches anything else thrown while handling the page, such as a failed cast
                    // or an exception from the ProductSummary constructor.
                    e.printStackTrace();
                    if(productListener != null) {
                        productListener.onNamed(resultName,false, "Exception: " + e);
                    }
                }

                // Cleared after the success path, so each search call gets one result callback;
                // the error branch further down checks for null.
                productListener = null;

            // product detail
            }else if(response.code == 5){

                try {
                    JsonResponse jsonResponse = (JsonResponse)response;
                    JSONObject json = jsonResponse.getJsonObject();

                    // A missing or null SKU becomes an empty string for the lookup below.
                    String sku = !json.isNull("SKU") ? json.getString("SKU") : "";

                    boolean found = false;

                    // loop over the cached products looking for this one
                    if(products != null) {
                        // Looks in the loaded search results, so the detail can be combined with
                        // the summary JSON the list already has; the first match wins.
                        Iterator<ProductSummary> iter = products.iterator();
                        while (iter.hasNext()) {

                            ProductSummary prod = iter.next();
                            if (prod.getSku() != null && prod.getSku().equals(sku)) {

                                skuDetail = new ProductDetails(prod.getJson(), json);
                                found = true;
                                break;
                            }
                        }
                    }

                    // Not in the current results, for example when opened directly by SKU: the
                    // detail JSON is used for both parts.
                    if(!found){

                        // create one using just the full json
                        skuDetail = new ProductDetails(json, json);
                    }
                    if(detailListener != null) {
                        // onProductsError(true, null) is the success signal, and the detail is
                        // read through getSkuDetail.
                        detailListener.onProductsError(true, null);
                    }
                } catch (JSONException e) {
                    if(detailListener != null) {
                        detailListener.onProductsError(false, "JSONException:" + e);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                    if(detailListener != null) {
                        detailListener.onProductsError(false, "Exception" + e);
                    }
                }

            // product tracking
            }else if(response.code == 45) {

                JsonResponse jsonResponse = (JsonResponse) response;

                try {
                    JSONObject json = jsonResponse.getJsonObject();

                    // holds {trackingSKU:...}
                    JSONObject jsonTrackingSKU = null;

                    // Only the trackingSKU string is passed on, rewrapped in a new object. When it
                    // is absent, success is still reported with a null object.
                    if (!json.isNull("trackingSKU")) {

                        String trackingSKU = json.getString("trackingSKU");

                        jsonTrackingSKU = new JSONObject();
                        jsonTrackingSKU.put("trackingSKU", trackingSKU);

                    }
                    if(detailListener != null) {
                        detailListener.onProductDetail(true, null, jsonTrackingSKU);
                    }

                }catch (JSONException e) {
                    e.printStackTrace();

                    if(detailListener != null) {
                        detailListener.onProductDetail(false, new ApiResult(0, "JSONException:" + e), null);
                    }
                }catch(Exception e){
                    e.printStackTrace();

                    if(detailListener != null) {
                        detailListener.onProductDetail(false, new ApiResult(0, "Exception:" + e), null);
                    }
                }

            // product reviews
            }else if(response.getCode() == 42) {

                JsonResponse jsonResponse = (JsonResponse) response;

                List<ProductReview> reviews = new ArrayList<ProductReview>();

                try {
                    JSONObject json = jsonResponse.getJsonObject();

                    // holds {reviews:[{..},...]}
                    JSONArray jsonReviews = null;

                    if (!json.isNull("reviews")) {

                       jsonReviews = json.getJSONArray("reviews");

                    }

                    if(jsonReviews != null){
                        for(int i=0;i<jsonReviews.length();++i){

                            // optJSONObject gives null for an entry that is not an object, and
                            // that null is passed to ProductReview as it is.
                            JSONObject jsonReview = jsonReviews.optJSONObject(i);

                            // turn it into its simple wrapper
                            reviews.add(new ProductReview(jsonReview));
                        }
                    }

                    // A missing reviews key still reports success, with an empty list.
                    detailListener.onProducts(true, reviews, null);

                } catch (JSONException e) {
                    e.printStackTrace();

                    detailListener.onProducts(false, (List<ProductReview>)null, new ApiResult(0, "Exception:" + e));
                }
            }

                // spin set
                if(response.getCode() == 41){

            // The body is read as a JSON array rather than an object.
            JsonResponse jsonResponse = (JsonResponse) response;
            try {
                JSONArray spinSet = jsonResponse.getJsonArray();

                detailListener.onProductsJson(true, spinSet, null);

            } catch (JSONException e) {
                e.printStackTrace();

                detailListener.onProductsJson(false, (JSONArray)null, new ApiResult(0, "Exception:" + e));
            }

        // live search
        }else if(response.getCode() == 80){

            JsonResponse jsonResponse = (JsonResponse) response;
            try {
                // Each list that is present is replaced by a new one. A missing list is emptied in
                // place when it exists, so a caller already holding it sees it empty.
                JSONObject json = jsonResponse.getJsonObject();
                if(!json.isNull("suggestions")){

                    JSONObject jsonSuggest = json.getJSONObject("suggestions");
                    if(!jsonSuggest.isNull("keywords")) {

                        JSONArray jsonFound = jsonSuggest.getJSONArray("keywords");

                        keywordSuggestions = new ArrayList<SearchTerm>();

                        for (int i = 0; i < jsonFound.length(); i++) {

                            JSONObject job = jsonFound.getJSONObject(i);

                            SearchTerm sw = new SearchTerm(job);

                            keywordSuggestions.add(sw);
                        }
                    }else{

                        // if we had a last time, clear it
                        if(keywordSuggestions != null){
                            keywordSuggestions.clear();
                        }
                    }

                    if(!jsonSuggest.isNull("products")) {

                        JSONArray jsonProds = jsonSuggest.getJSONArray("products");

                        productSuggestions = new ArrayList<VariantProduct>();

                        for (int i = 0; i < jsonProds.length(); i++) {

                            JSONObject job = jsonProds.getJSONObject(i);

                            VariantProduct sw = new VariantProduct(job);

                            productSuggestions.add(sw);
                        }
                    }else{
                        if(productSuggestions != null){
                            productSuggestions.clear();
                        }
                    }
                }

                // Only success is signalled; the suggestions are read through
                // getKeywordSuggestions and getProductSuggestions.
                suggestListener.onStringResult(true, null);
            } catch (JSONException e) {
                e.printStackTrace();

                suggestListener.onStringResult(false, null);

            }
        // trending searches
        }else if(response.getCode() == 81){

            // {"phrases":[{..},...]}

            JsonResponse jsonResponse = (JsonResponse) response;
            try {
                JSONObject json = jsonResponse.getJsonObject();
                // When phrases is missing, keywordSuggestions keeps whatever the last live search
                // or trending call left.
                if(!json.isNull("phrases")){

                    JSONArray jsonFound = json.getJSONArray("phrases");

                    keywordSuggestions = new ArrayList<SearchTerm>();

                    for (int i = 0; i < jsonFound.length(); i++) {

                        JSONObject job = jsonFound.getJSONObject(i);

                        SearchTerm sw = new SearchTerm(job);

                        keywordSuggestions.add(sw);
                    }
                }

                phraseListener.onToken(true, null);

            } catch (JSONException e) {
                e.printStackTrace();
                phraseListener.onToken(false, null);
            }
        }

        }else if(response.code == 3) {
            // The response carried an error; the code picks which stored callback gets the
            // message.
            if(productListener != null) {
                productListener.onNamed(resultName,false, response.getMessage());
            }

        }else if(response.code == 5) {
            if(detailListener != null) {
                detailListener.onProductsError(false, response.getMessage());
            }

        }else if(response.code == 45){
            if(detailListener != null) {
                detailListener.onProductDetail(false, new ApiResult(0, response.getMessage()), null);
            }

        }else if(response.code == 42){
            // Review failures, like spin-set failures below, are reported through onProductDetail,
            // not through the onProducts or onProductsJson used on success.
            if(detailListener != null) {
                detailListener.onProductDetail(false, new ApiResult(0, response.getMessage()), null);
            }

        }else if(response.code == 41){
            if(detailListener != null) {
                detailListener.onProductDetail(false, new ApiResult(0, response.getMessage()), null);
            }

        }else if(response.code == 80){
            if(suggestListener != null) {
                suggestListener.onStringResult(false, response.getMessage());
            }
        }else if(response.code == 81){
            if(phraseListener != null) {
                // A trending failure passes no message.
                phraseListener.onToken(false, null);
            }
        }
    }

    /**
     * These are private, so code outside this class passes the matching plain ints 0 to 3 to
     * setSortOption, and getSortOption returns them the same way.
     */
    private static final int SORT_RECOMMENDED = 0;
    private static final int SORT_PRICE_HIGHLOW = 1;
    private static final int SORT_PRICE_LOWHIGH = 2;
    private static final int SORT_DATE = 3;
}
