/*
 * Holds live stream state: the current and next show dates, plus the playback position and
 * duration as of retrieval. getCurrentShow and getNextShow look up shows by those dates through
 * the inherited getShow. getCurrentPositionMs extrapolates the position from the time recorded by
 * setDateRetrieved.
 */
package com.pridevel.radioapp.global.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridevel.radioapp.global.Model;

import java.util.Date;

public class Stream extends Model {
	@JsonProperty(value="current_showdate") 
	String currentShowDate;
	
	@JsonProperty(value="next_showdate") 
	String nextShowDate;
	
	@JsonProperty(value="current_position_ms") 
    Integer currentPositionMs;
	
	@JsonProperty(value="current_duration_ms") 
    Integer currentDurationMs;

	private Date dateRetrieved = null;
	
	Boolean retrieved = false;
	
	public Show getCurrentShow() {
		return getShow(currentShowDate, true);
	}
	
	public Show getNextShow() {
		return getShow(nextShowDate, true);
	}

	// Position reported at retrieval plus the time elapsed since then.
	public Integer getCurrentPositionMs() {
		Integer msPos;
		if(getDateRetrieved() == null) msPos = null;
		else {
			// A position of 60000 retrieved 5000 ms ago gives 65000. The result is null until
			// setDateRetrieved has been called.
			Long msElapsedSinceDataRetrieved = (new Date()).getTime() - getDateRetrieved().getTime();
			msPos = currentPositionMs + msElapsedSinceDataRetrieved.intValue();
		}
		return msPos;
	}
	
	// When the stream data was retrieved.
	public Date getDateRetrieved() {
		return dateRetrieved;
	}

	public Boolean isRetrieved() {
		// A null flag reads as false.
		return retrieved==null ? false : retrieved;
	}

	public Integer getCurrentDurationMs() {
		return currentDurationMs;
	}

	public void setDateRetrieved(Date dateRetrieved) {
		this.dateRetrieved = dateRetrieved;
		// Recording the retrieval time also marks the stream retrieved.
		this.retrieved = true;
	}
}
