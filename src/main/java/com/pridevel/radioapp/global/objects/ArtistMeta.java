/*
 * Holds artist metadata mapped from JSON (link, name, URI, query and a list of images) and picks
 * an image to show in a view of a given pixel size and DPI. getRandomImage scores each image with
 * UtilStatic.getScaledChildDpi. It prefers a random image that scores at least
 * MIN_PREFERRED_IMAGE_DPI, falls back to the highest score, and rejects anything below
 * MIN_ALLOWED_IMAGE_DPI. Callers set the retrieval date and flag, and nothing here links the two.
 */
package com.pridevel.radioapp.global.objects;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridevel.radioapp.global.UtilStatic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

// Artist metadata with a list of candidate images.
public class ArtistMeta {
	// Images at or above this scaled DPI are preferred.
	private static float MIN_PREFERRED_IMAGE_DPI = 100;
	// Images below this scaled DPI are rejected.
	private static float MIN_ALLOWED_IMAGE_DPI = 75;
	
    @JsonProperty
	private String link;

	@JsonProperty
	private String artist;
    @JsonProperty(value="artist_uri")
	private String artistDiscogsUri; 

    @JsonProperty(value="full_query")
	private String query; 
	
    @JsonProperty
    private final List<ArtistMetaImage> images = new ArrayList<ArtistMetaImage>();
    
    Date dateRetrieved;
	Boolean retrieved = false;
	
	public String getLink() {
		return link;
	}
	public String getArtist() {
		return artist;
	}

	public String getArtistDiscogsUri() {
		return artistDiscogsUri;
	}

	public String getQuery() {
		return query;
	}

	public List<ArtistMetaImage> getImages() {
		return images;
	}

	// Picks a random image that is sharp enough for the view, falling back to the
	// sharpest one. Returns null if even that one is below the allowed scaled DPI.
	public ArtistMetaImage getRandomImage(final int viewWidthPx, final int viewHeightPx, final int viewDpi) {
		ArtistMetaImage returnImage = null;
		float scaledDpi = 0f;
		final int nImages = images.size();
		if(nImages > 1) {
			// Shuffling first makes the loop pick a random passing image instead of always the
			// first one in stored order.
			Collections.shuffle(images);
			for(ArtistMetaImage imageI : images) {
				scaledDpi = UtilStatic.getScaledChildDpi(imageI.getWidth(), imageI.getHeight(),
                                    viewWidthPx, viewHeightPx, viewDpi);
				if(scaledDpi >= MIN_PREFERRED_IMAGE_DPI) {
					Log.v("ArtistMeta.getRandomImage", "Choosing image, scaledDpi=" + scaledDpi);
					returnImage = imageI;
					break;
				}
			}
			// No image reached the preferred DPI. With scaled DPIs 60 and 90 the sort puts 90
			// first, and 90 survives the veto below because it is at least 75. With 60 and 70 the
			// 70 is picked and then vetoed.
			if(returnImage == null) {
				// Sort by scaled DPI, largest first, and take the top one.
				Collections.sort(images, new Comparator<ArtistMetaImage>() {
					@Override
					public int compare(ArtistMetaImage lhs, ArtistMetaImage rhs) {
						final float lhsScaledDpi = UtilStatic.getScaledChildDpi(lhs.getWidth(), lhs.getHeight(),
                                                    viewWidthPx, viewHeightPx, viewDpi);
						final float rhsScaledDpi = UtilStatic.getScaledChildDpi(rhs.getWidth(), rhs.getHeight(),
                                                    viewWidthPx, viewHeightPx, viewDpi);
						// Returns -1 when lhs scores higher, so the sort is descending, and each
						// comparison recomputes both scores.
						return (lhsScaledDpi > rhsScaledDpi ? -1 : (lhsScaledDpi < rhsScaledDpi ? 1 : 0));
					}
				});
				returnImage = images.get(0);
				scaledDpi = UtilStatic.getScaledChildDpi(returnImage.getWidth(), returnImage.getHeight(),
											viewWidthPx, viewHeightPx, viewDpi);
				Log.v("ArtistMeta.getRandomImage", "Nothing passes shortest dimension threshold! Choosing largest one, has scaledDpi=" + scaledDpi);
			}
		} else if(nImages == 1) {
			// A single image skips the preferred threshold and only faces the allowed-DPI veto
			// below.
			returnImage = images.get(0);
			scaledDpi = UtilStatic.getScaledChildDpi(returnImage.getWidth(), returnImage.getHeight(),
										viewWidthPx, viewHeightPx, viewDpi);
			Log.v("ArtistMeta.getRandomImage", "Only one image found, so using it! scaledDpi=" + scaledDpi);
		}
		// With no images returnImage stays null and the initial scaledDpi of 0 is ignored. In
		// every other branch scaledDpi holds the chosen image's score.
		if(returnImage != null && scaledDpi < MIN_ALLOWED_IMAGE_DPI) {
			Log.v("ArtistMeta.getRandomImage", "Vetoing image, returning null because scaledDpi=" + scaledDpi);
			returnImage = null;
		}
		return returnImage;
	}

	public Date getDateRetrieved() {
		return dateRetrieved;
	}
	public void setDateRetrieved(Date dateRetrieved) {
		this.dateRetrieved = dateRetrieved;
	}
	public Boolean isRetrieved() {
		return retrieved;
	}
	public void setRetrieved(Boolean retrieved) {
		this.retrieved = retrieved;
	}
}
