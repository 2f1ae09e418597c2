/*
 * Turns an HTML results page into songs using regular expressions that subclasses supply: a row
 * expression splits the page into rows, a link expression gives each song's URL, and optional
 * expressions fill title, artist, album, duration, size and bitrate. Each expression is compiled
 * on first use and cached in a field, so a getter that later returns a different expression is
 * ignored, while one returning null switches that field off. parseResults walks the rows in page
 * order, calls parseRow on each and keeps only songs with a non-empty URL. preprocessHtml and
 * parseRow are hooks that subclasses may override.
 */
package com.evrirex.musicplayernew.tinytunes.provider2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evrirex.musicplayernew.tinytunes.model.Song;

public abstract class PatternSearchProvider extends SearchProvider {
    private Pattern rowPattern;
    private Pattern titlePattern;
    private Pattern primaryTitlePattern;
    private Pattern artistPattern;
    private Pattern durationPattern;
    private Pattern sizePattern;
    private Pattern bitratePattern;
    private Pattern linkPattern;
    private Pattern albumPattern;

    public PatternSearchProvider() {
    }

    /**
     * Checks the regex getter on every call but compiles only the first time, returning the cached
     * Pattern afterwards; the other pattern getters follow the same steps.
     */
    public Pattern getPrimaryTitlePattern() {
        if (this.getPrimaryTitleRegex() == null) {
            return null;
        } else {
            if (this.primaryTitlePattern == null) {
                this.primaryTitlePattern = this.compilePattern(this.getPrimaryTitleRegex());
            }

            return this.primaryTitlePattern;
        }
    }

    public Pattern getDurationPattern() {
        if (this.getDurationRegex() == null) {
            return null;
        } else {
            if (this.durationPattern == null) {
                this.durationPattern = this.compilePattern(this.getDurationRegex());
            }

            return this.durationPattern;
        }
    }

    public Pattern getSizePattern() {
        if (this.getSizeRegex() == null) {
            return null;
        } else {
            if (this.sizePattern == null) {
                this.sizePattern = this.compilePattern(this.getSizeRegex());
            }

            return this.sizePattern;
        }
    }

    public Pattern getBitratePattern() {
        if (this.getBitrateRegex() == null) {
            return null;
        } else {
            if (this.bitratePattern == null) {
                this.bitratePattern = this.compilePattern(this.getBitrateRegex());
            }

            return this.bitratePattern;
        }
    }

    public Pattern getLinkPattern() {
        if (this.getLinkRegex() == null) {
            return null;
        } else {
            if (this.linkPattern == null) {
                this.linkPattern = this.compilePattern(this.getLinkRegex());
            }

            return this.linkPattern;
        }
    }

    public abstract String getRowRegex();

    public abstract String getLinkRegex();

    /**
     * Optional field expressions default to null, which makes parseRow skip that field; each one
     * must capture its value in group 1.
     */
    public String getTitleRegex() {
        return null;
    }

    public String getArtistRegex() {
        return null;
    }

    public String getDurationRegex() {
        return null;
    }

    public String getBitrateRegex() {
        return null;
    }

    public String getAlbumRegex() {
        return null;
    }

    public String getPrimaryTitleRegex() {
        return null;
    }

    public String getSizeRegex() {
        return null;
    }

    public Pattern getRowPattern() {
        if (this.getRowRegex() == null) {
            return null;
        } else {
            if (this.rowPattern == null) {
                this.rowPattern = this.compilePattern(this.getRowRegex());
            }

            return this.rowPattern;
        }
    }

    public Pattern getTitlePattern() {
        if (this.getTitleRegex() == null) {
            return null;
        } else {
            if (this.titlePattern == null) {
                this.titlePattern = this.compilePattern(this.getTitleRegex());
            }

            return this.titlePattern;
        }
    }

    public Pattern getArtistPattern() {
        if (this.getArtistRegex() == null) {
            return null;
        } else {
            if (this.artistPattern == null) {
                this.artistPattern = this.compilePattern(this.getArtistRegex());
            }

            return this.artistPattern;
        }
    }

    public Pattern getAlbumPattern() {
        if (this.getAlbumRegex() == null) {
            return null;
        } else {
            if (this.albumPattern == null) {
                this.albumPattern = this.compilePattern(this.getAlbumRegex());
            }

            return this.albumPattern;
        }
    }

    @Override
    public List<Song> parseResults(String data) {
        List<Song> songs = new ArrayList();
        // matchRows needs a non-null row expression; if getRowPattern returns null, the matcher
        // call throws and search reports the whole search as failed.
        Matcher rowMatcher = this.matchRows(this.preprocessHtml(data));

        while(rowMatcher.find()) {
            // The result of parseRow is used without a null check, so an override must return a
            // Song for every row.
            Song song = this.parseRow(rowMatcher.group());
            song.setSource(this.getSourceType());
            if (song.getUrl() != null && song.getUrl().length() > 0) {
                songs.add(song);
            }
        }

        return songs;
    }

    /**
     * CASE_INSENSITIVE ignores the case of tag and class names, and DOTALL lets .*? cross line
     * breaks inside the HTML; MULTILINE only affects the ^ and $ anchors.
     */
    public Pattern compilePattern(String pattern) {
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    }

    public Song parseRow(String row) {
        Song song = new Song();
        if (row != null) {
            // The title expression runs after the primary title expression and overwrites its
            // result, even with null when it finds no match, so a primary title survives only when
            // no title expression is set.
            if (this.getPrimaryTitlePattern() != null) {
                Matcher titleMatcher = this.getPrimaryTitlePattern().matcher(row);
                song.setTitle(titleMatcher.find() ? this.truncateTitle(titleMatcher.group(1)) : null);
            }

            if (this.getTitlePattern() != null) {
                Matcher titleMatcher = this.getTitlePattern().matcher(row);
                song.setTitle(titleMatcher.find() ? this.truncateTitle(titleMatcher.group(1)) : null);
            }

            // The full title is copied from the title that has already been unescaped and
            // truncated, but only when no full title was set yet.
            if (song.getFullTitle() == null) {
                song.setFullTitle(song.getTitle());
            }

            if (this.getArtistPattern() != null) {
                Matcher artistMatcher = this.getArtistPattern().matcher(row);
                // Artist, album, duration, size, bitrate and link take group 1 of the first match
                // as it stands, without unescaping or truncating.
                song.setArtist(artistMatcher.find() ? artistMatcher.group(1) : null);
            }

            if (this.getAlbumPattern() != null) {
                Matcher albumMatcher = this.getAlbumPattern().matcher(row);
                song.setAlbum(albumMatcher.find() ? albumMatcher.group(1) : null);
            }

            if (this.getDurationPattern() != null) {
                Matcher durationMatcher = this.getDurationPattern().matcher(row);
                song.setDuration(durationMatcher.find() ? durationMatcher.group(1) : null);
            }

            if (this.getSizePattern() != null) {
                Matcher sizeMatcher = this.getSizePattern().matcher(row);
                song.setSize(sizeMatcher.find() ? sizeMatcher.group(1) : null);
            }

            if (this.getBitratePattern() != null) {
                Matcher bitrateMatcher = this.getBitratePattern().matcher(row);
                song.setBitrate(bitrateMatcher.find() ? bitrateMatcher.group(1) : null);
            }

            if (this.getLinkPattern() != null) {
                Matcher linkMatcher = this.getLinkPattern().matcher(row);
                // A row with no link match gets a null URL, which parseResults uses to drop that
                // row.
                song.setUrl(linkMatcher.find() ? linkMatcher.group(1) : null);
            }
        }

        return song;
    }

    public String preprocessHtml(String html) {
        return html;
    }

    public Matcher matchRows(String data) {
        Log.d(this.getProviderName(), "Parsing rows");
        Date startDate = new Date();
        // Creating the Matcher does no scanning, so the logged time covers only this call; the row
        // search itself runs in the find() calls of parseResults.
        Matcher rowMatcher = this.getRowPattern().matcher(data);
        Date endDate = new Date();
        Log.d(this.getProviderName(), "Parsed rows: " + (endDate.getTime() - startDate.getTime()) + "ms");
        return rowMatcher;
    }
}
