/*
 * Scrapes search results from one music site by giving PatternSearchProvider a host, search path,
 * query template and regular expressions for the result rows and their fields. A search fetches
 * the result page, cuts it into rows and reads each row's link into the song's URL. The largest
 * page=N number found in the page's links becomes the page count. Playing a song needs a second
 * request: getDownloadUrl fetches the song's page and takes the content of its og:audio meta
 * property as the audio URL.
 */
package com.evrirex.musicplayernew.tinytunes.provider2;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.model.Source;

public class BeeMp3sProvider extends PatternSearchProvider {
    /**
     * Takes the first content attribute after an og:audio property; DOTALL lets the gap between
     * the two span line breaks in the HTML.
     */
    private static Pattern audioLinkPattern = Pattern.compile("property=\"og:audio\".*?content=\"(.*?)\"",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    private static Pattern pagePattern = Pattern.compile("href=\".*?page=([0-9]+)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    public BeeMp3sProvider() {
    }

    @Override
    public String getProviderName() {
        return BeeMp3sProvider.class.getName();
    }

    @Override
    public String getDownloadUrl(Song song) {
        // Stays null when the page has no og:audio match, while any request or read failure yields
        // an empty string, so callers can get two kinds of empty result.
        String downloadUrl = null;

        try {
            HttpClient client = new DefaultHttpClient(this.createHttpParams());
            HttpUriRequest request = new HttpGet(song.getUrl());
            request.setHeaders(this.getHeaders().toArray(new Header[0]));
            HttpResponse response = client.execute(request);
            String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
            Matcher audioLinkMatcher = audioLinkPattern.matcher(responseData);
            if (audioLinkMatcher.find()) {
                downloadUrl = audioLinkMatcher.group(1);
            }
        } catch (Exception e) {
            Log.e(this.getProviderName(), "Failed retrieving download URL for " + this.getSourceType().label, e);
            downloadUrl = "";
        }

        return downloadUrl;
    }

    @Override
    public String getHost() {
        return "beemp3s.org";
    }

    @Override
    public Integer getPageCount(String data) {
        // Starts at 1 so a page without page links still counts as one page; for links with
        // page=2, page=3 and page=10 the loop ends at 10.
        Integer pages = 1;

        try {
            Matcher pageMatcher = pagePattern.matcher(data);

            while(pageMatcher.find()) {
                pages = Math.max(pages, Integer.parseInt(pageMatcher.group(1)));
            }
        } catch (Exception ignored) {
            // keeps the highest page number found so far
        }

        return pages;
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public Source getSourceType() {
        return Source.BEE_MP3S;
    }

    @Override
    public String getSearchPath() {
        return "/search";
    }

    @Override
    public String getQueryTemplate() {
        return "query={search}&field=all&page={page}";
    }

    @Override
    public String getRowRegex() {
        // Each row runs lazily from an element with class item to the next occurrence of Domain,
        // so one row never swallows the next.
        return "class=\"item\".*?Domain";
    }

    @Override
    public String getLinkRegex() {
        return "class=\"title.*?href=\"(.*?)\"";
    }

    @Override
    public String getTitleRegex() {
        return "class=\"font-blur\"*?>(.*?)</span>";
    }

    @Override
    public String getArtistRegex() {
        return "class=\"font-bold-blue\"*?>.*?<span>(.*?)</span>";
    }

    @Override
    public String getDurationRegex() {
        return "Duration.*?<span>(.*?)</span>";
    }

    @Override
    public String getBitrateRegex() {
        return "Bitrate.*?<span>(.*?)</span>";
    }
}
