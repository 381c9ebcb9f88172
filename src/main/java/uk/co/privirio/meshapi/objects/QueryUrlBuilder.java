package uk.co.privirio.meshapi.objects;

/**
 * Builds paged URLs from a URL template and a pair of query parameter names.
 */
public class QueryUrlBuilder {

    String urlTemplate;

    QueryParams params;

    /**
     * Strips the "{&queryParameters*}" placeholder from the template and returns
     * the URL with the page parameter appended.
     *
     * @param pageNumber  the page number to append
     * @param skipIfFirst also appends the second parameter with the same value
     * @return the URL
     */

    public String buildPageUrl(int pageNumber, boolean skipIfFirst) {
        // Each getter drops the first 16 characters ("queryParameters/".length()) without checking
        // them. A shorter key or value throws StringIndexOutOfBoundsException.
        String key = params.getKey();
        String value = params.getValue();
        // Modifies the field itself, so later calls see the already-stripped template.
        if (urlTemplate.endsWith("{&queryParameters*}")) {
            urlTemplate = urlTemplate.substring(0, urlTemplate.indexOf("{&queryParameters*}"));
        }

        if (skipIfFirst) {
            // With page 2, key "w" and value "h", this produces template + "&w=2&h=2".
            return String.format("%s&%s=%s&%s=%s", urlTemplate, key, pageNumber, value, pageNumber);
        } else {
            return String.format("%s&%s=%s&", urlTemplate, key, pageNumber);
        }
    }

    private class QueryParams {
        String key;
        String value;

        public String getKey() {
            return key.substring("queryParameters/".length());
        }

        public String getValue() {
            return value.substring("queryParameters/".length());
        }
    }


}
