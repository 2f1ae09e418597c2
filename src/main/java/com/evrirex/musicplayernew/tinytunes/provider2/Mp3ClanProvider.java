/*
 * Searches one music site by posting the search text as a form instead of putting it in the URL,
 * then parses the returned HTML with PatternSearchProvider's row and field patterns. The URL comes
 * from buildSearchUrl with the inherited empty query template, and createRequest attaches the form
 * body. Each parsed row's combined title is then split into artist and title when it contains
 * exactly one hyphen.
 */
package com.evrirex.musicplayernew.tinytunes.provider2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.model.Source;

public class Mp3ClanProvider extends PatternSearchProvider {
    public Mp3ClanProvider() {
    }

    @Override
    public String getProviderName() {
        return Mp3ClanProvider.class.getName();
    }

    @Override
    public HttpUriRequest createRequest(String realUrl, String search, Integer page) throws UnsupportedEncodingException {
        // The form carries ser with the search text and, only when a page is given, page;
        // fetchPage later replaces the headers but keeps this UTF-8 form body.
        HttpPost request = new HttpPost(realUrl);
        List<NameValuePair> params = new ArrayList();
        params.add(new BasicNameValuePair("ser", search));
        if (page != null) {
            params.add(new BasicNameValuePair("page", page.toString()));
        }

        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        return request;
    }

    @Override
    public String getHost() {
        return "mp3clan.com";
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public Source getSourceType() {
        return Source.MP3CLAN;
    }

    @Override
    public String getSearchPath() {
        return "/mp3_source.php";
    }

    @Override
    public String getRowRegex() {
        return "class=\"mp3list-table\".*?<li.*?</li>";
    }

    @Override
    public String getLinkRegex() {
        return "<a.*?href=\"(.*?)\".*?id=\"playbtn\"";
    }

    @Override
    public String getTitleRegex() {
        return "class=\"unselectable\".*?>(.*?)(<span|</div>)";
    }

    @Override
    public String getDurationRegex() {
        // Captures the digits and colons that follow a <br> inside the bitrate cell as the
        // duration.
        return "class=\"mp3list-bitrate.*?<br>([0-9:]+).*?</div>";
    }

    // Splits an "artist-title" text into its artist and title
    @Override
    public Song parseRow(String row) {
        Song song = super.parseRow(row);
        if (song != null && song.getUrl() != null && song.getFullTitle() != null) {
            // "Artist-Song" gives artist "Artist" and title "Song"; spaces around the hyphen are
            // kept, and a title with no hyphen or with two or more keeps the values parsed by the
            // base class.
            String[] parts = song.getFullTitle().split("-");
            if (parts.length == 2) {
                song.setArtist(parts[0]);
                song.setTitle(parts[1]);
            }
        }

        return song;
    }
}
