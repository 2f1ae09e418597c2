/*
 * Base class of the search providers, holding one search cycle whose steps subclasses override.
 * search calls fetchPage, which builds the URL from scheme, host, search path and query template,
 * lets createRequest make the request, sets the default headers and timeouts and reads the body as
 * UTF-8. The body then goes to parseResults for the songs and to getPageCount for the total.
 * Results come back in a SearchResult whose data map holds "songs" and, on success, "total"; any
 * exception is logged and turned into an error on the result. A second set of URL parts,
 * defaulting to the search scheme and host, serves subclasses that must resolve a download URL.
 */
package com.evrirex.musicplayernew.tinytunes.provider2;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.model.Source;
import com.evrirex.musicplayernew.tinytunes.util.result.SearchResult;

public abstract class SearchProvider {
    /**
     * Maximum number of characters that truncateTitle keeps before it adds "...".
     */
    protected int titleLength = 72;

    private static final String TAG = SearchProvider.class.getName();

    public String getDownloadUrl(Song song) {
        // By default the URL parsed from the results is already the download URL.
        return song.getUrl();
    }

    public String buildSearchUrl(String query, Integer page) {
        // A null page asks for page 1; for query "abc" and page 2, a template
        // "q={search}&p={page}" yields the query "q=abc&p=2".
        String pageString = page != null ? page.toString() : "1";
        HashMap<String, String> params = new HashMap();
        params.put("{search}", query);
        params.put("{page}", pageString);
        return this.buildUrl(this.getScheme(), this.getHost(), this.getSearchPath(), this.getQueryTemplate(), params);
    }

    // Replaces the placeholder keys of params in every URL part, then joins the parts into a URI
    public String buildUrl(String scheme, String host, String path, String query, Map<String, String> params) {
        try {
            if (params != null) {
                // Every key is replaced in all four parts; a null value makes replace throw, so
                // the method logs the failure and returns an empty string.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (scheme != null) {
                        scheme = scheme.replace(param.getKey(), param.getValue());
                    }

                    if (host != null) {
                        host = host.replace(param.getKey(), param.getValue());
                    }

                    if (path != null) {
                        path = path.replace(param.getKey(), param.getValue());
                    }

                    if (query != null) {
                        query = query.replace(param.getKey(), param.getValue());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this.getProviderName(), "Failed building URL", e);
            return "";
        }

        try {
            // The multi-argument URI constructor quotes characters that are illegal in each part,
            // so a space in the query becomes %20.
            return new URI(scheme, host, path, query, null).toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return scheme;
        }
    }

    public String buildUrl(Map<String, String> params) {
        return this.buildUrl(this.getUrlScheme(), this.getUrlHost(), this.getUrlPath(), this.getUrlQuery(), params);
    }

    public List<Song> parseResults(String data) throws JSONException {
        return new ArrayList();
    }

    public HttpUriRequest createRequest(String realUrl, String search, Integer page) throws UnsupportedEncodingException {
        return new HttpGet(realUrl);
    }

    public abstract String getProviderName();

    protected String truncateTitle(String title) {
        if (title != null) {
            title = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(title).trim();
            // Trims before cutting and adds "..." only when something was cut, so an 80-character
            // title becomes 72 characters plus "...", 75 in all; null passes through unchanged.
            String truncated = title.substring(0, Math.min(this.titleLength, title.length()));
            if (truncated.length() < title.length()) {
                truncated = truncated + "...";
            }

            return truncated;
        } else {
            return title;
        }
    }

    public String fetchPage(String search, Integer page) throws IOException {
        String realUrl = this.buildSearchUrl(search, page);
        Log.d(this.getProviderName(), "Requesting " + this.getSourceType().label + " songs: " + realUrl);
        // Each call builds a new HttpClient with the timeouts of createHttpParams, and setHeaders
        // replaces any headers that createRequest put on the request.
        HttpClient client = new DefaultHttpClient(this.createHttpParams());
        HttpUriRequest request = this.createRequest(realUrl, search, page);
        request.setHeaders(this.getHeaders().toArray(new Header[0]));
        HttpResponse response = client.execute(request);
        String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
        Log.d(this.getProviderName(), "Received song result");
        return responseStr;
    }

    public SearchResult search(String search, Integer page) {
        SearchResult searchResult = new SearchResult();
        // The songs list is put into the map before the request, so a failed request still leaves
        // an empty list and no "total" in the result.
        List<Song> songs = new ArrayList();
        Map<String, Object> songResult = new HashMap();
        songResult.put("songs", songs);
        searchResult.setData(songResult);

        try {
            String responseStr = this.fetchPage(search, page);
            Log.d(this.getProviderName(), "Parsing songs");
            Date beforeDate = new Date();
            songs.addAll(this.parseResults(responseStr));
            Date afterDate = new Date();
            long diff = afterDate.getTime() - beforeDate.getTime();
            Log.d(this.getProviderName(), "Parsed songs in " + diff + "ms, found " + songs.size() + " songs");
            songResult.put("total", this.getPageCount(responseStr));
            // Success is set only after both parsing and page counting have finished.
            searchResult.setSuccess(true);
        } catch (Exception e) {
            Log.e(this.getProviderName(), "Failed searching " + this.getSourceType(), e);
            searchResult.setError("Failed searching " + this.getSourceType());
        }

        return searchResult;
    }

    public Integer getPageCount(String data) {
        // Providers without paging report a single page.
        return 1;
    }

    public abstract String getHost();

    public abstract String getScheme();

    public abstract Source getSourceType();

    // Extracts the JSON body from a JSONP callback wrapper
    public JSONObject parseJsonp(String jsonpStr) throws JSONException {
        // The lazy prefix stops at the first '(' and the greedy group runs to the last ')', so
        // cb_1({"a":1}); gives {"a":1}; with no parentheses the body becomes an empty object.
        Pattern jsonpPattern = Pattern.compile(".*?\\(([\\s\\S]*)\\)");
        Matcher jsonpMatcher = jsonpPattern.matcher(jsonpStr);
        String json = "{}";
        if (jsonpMatcher.find()) {
            json = jsonpMatcher.group(1);
        }

        return new JSONObject(json);
    }

    public String getSearchPath() {
        return "";
    }

    public String getQueryTemplate() {
        return "";
    }

    public String getUrlScheme() {
        return this.getScheme();
    }

    public String getUrlHost() {
        return this.getHost();
    }

    public String getUrlPath() {
        return "";
    }

    public String getUrlQuery() {
        return "";
    }

    public List<Header> getHeaders() {
        List<Header> headers = new ArrayList();
        headers.add(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:37.0) Gecko/20100101 Firefox/37.0"));

        try {
            headers.add(new BasicHeader("referer", (new URI(this.getScheme(), this.getHost(), null, null)).toString()));
        } catch (Exception e) {
            Log.e(TAG, "Failed building search headers", e);
        }

        headers.add(new BasicHeader("origin", this.getHost()));
        return headers;
    }

    public List<Header> getRequestHeaders() {
        return this.getHeaders();
    }

    protected HttpParams createHttpParams() {
        HttpParams httpParams = new BasicHttpParams();
        // Connection attempts give up after 10 seconds and socket reads after 30 seconds without
        // data.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        return httpParams;
    }
}
