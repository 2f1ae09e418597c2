/*
 * Searches a JSONP API instead of scraping HTML, so it extends SearchProvider directly and unwraps
 * the callback-wrapped JSON itself. Both the search request and the download-URL request carry a
 * callback name made of a fixed prefix, random digits and the current time in milliseconds, plus a
 * hex string built by XOR-ing a value with a short key. Search results give each song's title,
 * artist, size and an identifier stored as its URL. getDownloadUrl later XOR-encodes that
 * identifier, calls a second API path on the same host and returns the url inside the response's
 * song object.
 */
package com.evrirex.musicplayernew.tinytunes.provider2;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.model.Source;

public class Mp3DirectProvider extends SearchProvider {
    /**
     * Shows up to two decimals and drops trailing zeros; its decimal separator follows the default
     * locale.
     */
    private DecimalFormat sizeFormat = new DecimalFormat("0.##");

    public Mp3DirectProvider() {
    }

    @Override
    public String getProviderName() {
        return Mp3DirectProvider.class.getName();
    }

    // XORs each character with the repeating key and hex-encodes the result
    private String encodeXor(String data, String key) {
        String encodedStr = "";

        for(int i = 0; i < data.length(); ++i) {
            char curChar = data.charAt(i);
            // Each character is XOR-ed with the key character at i modulo the key length, so with
            // key "new" 'a' (0x61) XOR 'n' (0x6e) is 0x0f; the key must not be empty or the modulo
            // divides by zero.
            int ch = curChar ^ key.charAt(i % key.length());
            String chStr = Integer.toHexString(ch);
            // Single-digit hex values get a leading zero so ASCII input yields exactly two
            // lowercase hex digits per character, for example "0f".
            if (chStr.length() == 1) {
                chStr = "0" + chStr;
            }

            encodedStr = encodedStr + chStr;
        }

        return encodedStr;
    }

    private String generateCallbackName() {
        String callback = "jQuery172013375281911";

        // Appends six random digits, each from 0 to 8 because Math.random() * 9 stays below 9.
        for(int i = 0; i < 6; ++i) {
            callback = callback + (int)Math.floor(Math.random() * 9.0);
        }

        return callback;
    }

    @Override
    public String getDownloadUrl(Song song) {
        try {
            String songUrl = song.getUrl();
            Long timeMs = (new Date()).getTime();
            // The id sent is the XOR-encoded URL that parseResults stored; if the response lacks a
            // song object, optJSONObject returns null and the resulting exception ends in the
            // catch, which returns an empty string.
            String callback = this.generateCallbackName() + "_" + timeMs.toString();
            Map<String, String> downloadParams = new HashMap();
            downloadParams.put("{callback}", callback);
            downloadParams.put("{time}", timeMs.toString());
            downloadParams.put("{id}", this.encodeXor(songUrl, "new"));
            // Uses the download path and query from getUrlPath and getUrlQuery on the scheme and
            // host of the search API, replacing {callback}, {time} and {id}.
            String realUrl = this.buildUrl(this.getUrlScheme(), this.getUrlHost(), this.getUrlPath(), this.getUrlQuery(), downloadParams);
            HttpClient client = new DefaultHttpClient(this.createHttpParams());
            HttpUriRequest request = new HttpGet(realUrl);
            request.setHeaders(this.getHeaders().toArray(new Header[0]));
            HttpResponse response = client.execute(request);
            String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
            String downloadUrl = this.parseJsonp(responseData).optJSONObject("song").optString("url");
            if (downloadUrl == null) {
                downloadUrl = "";
            }

            return downloadUrl;
        } catch (Exception e) {
            Log.e(this.getProviderName(), "Failed retrieving download URL for " + this.getSourceType().label, e);
            return "";
        }
    }

    @Override
    public String buildSearchUrl(String query, Integer page) {
        Long timeMs = (new Date()).getTime();
        // The {y} value encodes the callback name without its time suffix, while {callback}
        // includes the suffix; the page argument is not used because this query template has no
        // {page} placeholder.
        String callbackName = this.generateCallbackName();
        String callback = callbackName + "_" + timeMs.toString();
        HashMap<String, String> params = new HashMap();
        params.put("{callback}", callback);
        params.put("{search}", query);
        params.put("{time}", timeMs.toString());
        params.put("{y}", this.encodeXor(callbackName, "mdt"));
        return this.buildUrl(this.getScheme(), this.getHost(), this.getSearchPath(), this.getQueryTemplate(), params);
    }

    @Override
    public List<Song> parseResults(String data) throws JSONException {
        List<Song> songs = new ArrayList();
        JSONObject body = this.parseJsonp(data);
        JSONArray songsArr = body.optJSONArray("results");
        if (songsArr != null) {
            for(int i = 0; i < songsArr.length(); ++i) {
                JSONObject downloadSong = songsArr.optJSONObject(i);
                if (downloadSong != null) {
                    Song song = new Song();
                    song.setSource(this.getSourceType());
                    song.setTitle(this.truncateTitle(downloadSong.optString("title")));
                    song.setFullTitle(song.getTitle());
                    song.setArtist(this.truncateTitle(downloadSong.optString("artist")));
                    // The two-argument optString returns null when the key is missing, which lets
                    // the size step be skipped; 3670016 bytes divided by 1048576 is 3.5, shown as
                    // "3.5MB".
                    String sizeStr = downloadSong.optString("size", null);
                    if (sizeStr != null) {
                        // A missing size is skipped. A non-numeric size throws, and search then
                        // reports the whole search as failed.
                        Double size = Double.valueOf(sizeStr);
                        if (size != null) {
                            song.setSize(this.sizeFormat.format(size / 1048576.0D) + "MB");
                        }
                    }

                    song.setUrl(downloadSong.optString("url"));
                    // Entries without a non-empty url are dropped, since that url is the
                    // identifier getDownloadUrl later encodes.
                    if (song.getUrl() != null && song.getUrl().length() > 0) {
                        songs.add(song);
                    }
                }
            }
        }

        return songs;
    }

    @Override
    public String getHost() {
        return "db.mp3.direct";
    }

    @Override
    public String getScheme() {
        return "https";
    }

    @Override
    public Source getSourceType() {
        return Source.MP3DIRECT;
    }

    @Override
    public String getSearchPath() {
        return "/api/search_api.cgi";
    }

    @Override
    public String getQueryTemplate() {
        return "jsoncallback={callback}&qry={search}&format=json&mh=20&where=mdt&rel=new&r=https%253A%252F%252Fwww.google.com%252F&y={y}&_={time}";
    }

    @Override
    public String getUrlPath() {
        return "/api/data_api_new.cgi";
    }

    @Override
    public String getUrlQuery() {
        return "jsoncallback={callback}&id={id}&r=new&format=json&_={time}";
    }
}
