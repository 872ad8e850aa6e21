package com.pridevel.radioapp.global.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridevel.radioapp.global.Model;

import java.util.LinkedList;

public class Playlist extends Model {
	@JsonProperty("durationms") // Duration of the actual show, in ms, if we have it.
	private Integer durationMs;

	@JsonProperty("durationms_isapprox") // Whether the duration is known to be approximate or not.
	private Boolean durationMsIsApprox;

    @JsonProperty // Array containing the tracks
    private LinkedList<PlaylistItem> playlist = new LinkedList<PlaylistItem>();
    
    /**
     * Returns null for an empty list.
     */
    public PlaylistItem findItemAtMs(Integer msPos) {
    	PlaylistItem item = null;
    	if(playlist.size() > 0) {
			int ix = findItemIndexAtMs(msPos);
	    	if(ix >= 0) {
	    		item = playlist.get(ix);
	    	}
    	}
    	return item;
	}

	public PlaylistItem findItemByIx(String ix) {
		PlaylistItem item = null;
		if(playlist.size() > 0) {
			int i = findItemIndexByIx(ix);
			if(i>=0) return playlist.get(i);
		}
		return item;
	}

	/**
	 * Searches from the end, so with duplicate ix values the last match wins. Returns -1 if
	 * nothing matches.
	 */
	public int findItemIndexByIx(String ix) {
		String ix2;
		int foundI = -1;
		for(int i=playlist.size()-1; i>=0; i--) {
			ix2 = playlist.get(i).getIx();
			if(ix2!=null && ix2.equals(ix)) {
				foundI = i;
				break;
			}
		}
		return foundI;
	}

	/**
	 * Expects items sorted by ascending msPos, and neither msPos nor any item's msPos may be null.
	 * Returns the last item starting at or before msPos. For starts 0, 60000 and 120000, msPos
	 * 90000 gives 1. A position before the first start still gives 0, and only an empty list gives
	 * -1.
	 */
	public int findItemIndexAtMs(Integer msPos) {
		int foundI = -1;
		// Walk back from the end while the following item starts after msPos.
		int size = playlist.size();
		for(int i=size; i>0; i--) {
			if(i == size || playlist.get(i).msPos > msPos) {
				foundI = i-1;
			} else {
				break;
			}
		}
		return foundI;
	}

    public LinkedList<PlaylistItem> getPlaylist() {
		return playlist;
	}

	public Integer getDurationMs() {
		return durationMs;
	}

	public Boolean getDurationMsIsApprox() {
		return durationMsIsApprox;
	}

	public void setPlaylist(LinkedList<PlaylistItem> v) {
		this.playlist = v;
		// Durations are recomputed only here. Edits made through getPlaylist() need a call to
		// updateItemDurations().
		updateItemDurations();
	}

	// Set the duration of all tracks in the playlist from their start positions
	// and the show duration.
    public void updateItemDurations() {
    	// Does nothing without a show duration. Every item needs a non-null msPos. For duration
    	// 180000 and starts 0 and 60000, durations become 60000 and 120000.
    	if(durationMs != null) {
	    	// The final track plays to the end of the show.
	    	int trackEndMs = durationMs;
	    	PlaylistItem item;
			for(int i=playlist.size()-1; i>=0; i--) {
				item = playlist.get(i);
				item.msDuration = trackEndMs - item.msPos;
				trackEndMs = item.msPos; // this track ends where the next one starts
			}
    	}
    }
}
