/*
 * Holds one image's pixel width, height and source URL, mapped from the JSON keys w, h and src.
 */
package com.pridevel.radioapp.global.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ArtistMetaImage {
    @JsonProperty(value="w")
	private Integer width;
    @JsonProperty(value="h")
    private Integer height;
    @JsonProperty(value="src")
    private String url;
    public Integer getWidth() {
		return width;
	}
	public Integer getHeight() {
		return height;
	}
	/**
	 * Returns the smaller side, so 800x600 gives 600. Equal sides give width, one null side gives
	 * the other, and both null give null.
	 */
	public Integer getShortestDimension() {
		Integer shortestDimensionPx = null;
		if(width != null) shortestDimensionPx = width;
		if(height != null) {
			if(width == null) shortestDimensionPx = height;
			else {
				if(height < width) {
					shortestDimensionPx = height;
				}
			}
		}
		return shortestDimensionPx;
	}
	public String getUrl() {
		return url;
	}
}
