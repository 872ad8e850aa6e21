package com.pridevel.radioapp.global.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a playlist item's "item_struct": type "song" with artist and song title, or type
 * "remark" with text.
 */
public class PlaylistItemElement {
	@JsonProperty
	String type;
	@JsonProperty
	String artist;
	@JsonProperty
	String song;
	@JsonProperty
	private String text;

	public String getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
