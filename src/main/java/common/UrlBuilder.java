/*
 * Builds a URL by appending encoded name=value pairs to a base URL; build joins them.
 */
package common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A URL and its query, each value URL-encoded; a list is one comma-separated value.
 */
public class UrlBuilder {
    private String baseUrl = "";
    private final StringBuilder query = new StringBuilder();

    public UrlBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public UrlBuilder addStringParam(String name, String value) throws UnsupportedEncodingException {
        // The first pair opens the query with ? and later pairs join with &: addStringParam("a",
        // "x y") followed by addIntParam("n", 3) gives ?a=x+y&n=3.
        query.append(query.length() == 0 ? '?' : '&')
                .append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        return this;
    }

    public UrlBuilder addIntParam(String name, int value) throws UnsupportedEncodingException {
        return addStringParam(name, String.valueOf(value));
    }

    public UrlBuilder addListParam(String name, String[] values) throws UnsupportedEncodingException {
        // The items are joined before encoding, so each comma becomes %2C; a null array gives an
        // empty value.
        return addStringParam(name, values == null ? "" : String.join(",", values));
    }

    public String build() {
        // The query is kept, so a later build returns the same URL plus any pairs added since.
        return baseUrl + query;
    }
}
