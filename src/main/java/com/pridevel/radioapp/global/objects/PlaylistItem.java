/*
 * Represents one playlist entry mapped from JSON: an id, a list of structured elements, a start
 * offset in ms with an approximate flag, HTML and text renderings, and a link.
 * Playlist.updateItemDurations fills in the duration from the start of the following item. The
 * show date is kept out of JSON, so only callers set it.
 */
package com.pridevel.radioapp.global.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;

public class PlaylistItem {
	@JsonProperty
	String ix;
	@JsonProperty(value="item_struct")
	LinkedList<PlaylistItemElement> playlistItemStruct
							= new LinkedList<PlaylistItemElement>();
	@JsonProperty(value="mspos")
	Integer msPos;
	@JsonProperty(value="mspos_isapprox")
	Integer msPosIsApprox;
	
	@JsonProperty(value="item_html") 
	String itemHTML;
	@JsonProperty(value="item_text") 
	String itemText;
	
	@JsonProperty(value="song_link")
    String URL;
    
    // Computed by Playlist.updateItemDurations().
    @JsonProperty
    Integer msDuration;
    
	@JsonIgnore
    private String showDate;

	public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String v) {
        this.showDate = v;
    }
	    
    @JsonIgnore
	public String getFirstTitle() {
		String songTitle = null;
		// Takes the song field of the first element whose type is "song", and returns null when no
		// element has that type.
		for(PlaylistItemElement itemI : playlistItemStruct) {
			if(itemI.type.equals("song")) {
				songTitle = itemI.song;
				break;
			}
		}
		return songTitle;
	}
	
	@JsonIgnore
	public String getFirstArtist() {
		String songArtist = null;
		// Scans in the same order as getFirstTitle, so the title and artist come from the same
		// first song element.
		for(PlaylistItemElement itemI : playlistItemStruct) {
			if(itemI.type.equals("song")) {
				songArtist = itemI.artist;
				break;
			}
		}
		return songArtist;
	}
	
	public String getIx() {
        return ix;
    }
    public void setIx(String v) {
        this.ix = v;
    }
	public LinkedList<PlaylistItemElement> getPlaylistItemStruct() {
        return playlistItemStruct;
    }

    public void setPlaylistItemStruct(LinkedList<PlaylistItemElement> v) {
        this.playlistItemStruct = v;
    }
    
    public Integer getMsPos() {
        return msPos;
    }

    public void setMsPos(Integer v) {
        this.msPos = v;
    }

    public Integer getMsPosIsApprox() {
        return msPosIsApprox;
    }

    public void setMsPosIsApprox(Integer v) {
        this.msPosIsApprox = v;
    }
    
    public String getItemHTML() {
        return itemHTML;
    }

    public void setItemHTML(String v) {
        this.itemHTML = v;
    }

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String v) {
        this.itemText = v;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String v) {
        URL = v;
    }

	public Integer getMsDuration() {
		return msDuration;
	}
}
