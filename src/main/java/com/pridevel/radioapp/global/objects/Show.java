/*
 * Describes one show by extending Playlist with show metadata mapped from JSON, including the
 * dates of the next and previous shows. The show date drives both the web address built in getURL
 * and the key passed to the inherited store(String). A show counts as complete only once
 * setDateRetrieved has marked it retrieved and its playlist is non-empty.
 */
package com.pridevel.radioapp.global.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Show extends Playlist {
    @JsonProperty(value="shownum")
    private Integer showNum;
    
    // Show identifier, also used as the storage key.
    @JsonProperty(value="showdate") 
    private String showDate;
    
    @JsonProperty(value="shownotes") 
    private String description;
    
    @JsonProperty(value="shownotes_extra") 
    private String descriptionExtra;
    
    @JsonProperty(value="launchdate")
    private Integer launchDate;
    
    @JsonProperty(value="next_showdate")
    private String nextShowDate;
    
    @JsonProperty(value="prev_showdate")
    private String previousShowDate;
    
    @JsonProperty
    private String personnel;
    
    @JsonProperty(value="showdateformatted")
    private String showDateFormatted;
    
    /**
     * This flag is serialized with the JSON, so a stored show keeps its retrieved state. It starts
     * false, and only setDateRetrieved sets it true.
     */
    @JsonProperty
    Boolean retrieved = false;
    
    public String getURL() {
    	String URL = null;
    	if(showDate != null) {
    		// Returns null while showDate is unset; otherwise the date goes into the path
    		// unchanged.
    		URL = String.format("http://www.showarchive.example/show/%s", showDate);
    	}
    	return URL;
    }
		
	public void store() {
		// The show date identifies the show in storage.
		String storageKey = getShowDate();
		// The key is passed up unchanged, so a null showDate reaches store as null.
		super.store(storageKey);
	}
	
	public Boolean isComplete() {
		// Both conditions must hold, so a retrieved show with an empty playlist is still
		// incomplete. isRetrieved here reads this class's own flag.
		return (isRetrieved() && !getPlaylist().isEmpty()) ? true : false;
	}

	public Integer getShowNum() {
		return showNum;
	}
	public void setShowNum(Integer v) {
		this.showNum = v;
	}
	public String getShowDate() {
		return showDate;
	}
	public void setShowDate(String v) {
		this.showDate = v;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String v) {
		this.description = v;
	}
	public String getDescriptionExtra() {
		return descriptionExtra;
	}
	public void setDescriptionExtra(String v) {
		this.descriptionExtra = v;
	}
	public Integer getLaunchDate() {
		return launchDate;
	}
	public void setLaunchDate(Integer v) {
		this.launchDate = v;
	}
	public String getNextShowDate() {
		return nextShowDate;
	}
	public void setNextShowDate(String v) {
		this.nextShowDate = v;
	}
	public String getPreviousShowDate() {
		return previousShowDate;
	}
	public void setPreviousShowDate(String v) {
		this.previousShowDate = v;
	}
	public String getPersonnel() {
		return personnel;
	}
	public void setPersonnel(String v) {
		this.personnel = v;
	}
	public String getShowDateFormatted() {
		return showDateFormatted;
	}
	public void setShowDateFormatted(String v) {
		this.showDateFormatted = v;
	}
	public Boolean isRetrieved() {
		return retrieved;
	}
	
	// When the show data was retrieved; setting it marks the show as retrieved.
	@JsonProperty
	private Date dateRetrieved;
	public Date getDateRetrieved() {
		return dateRetrieved;
	}
	public void setDateRetrieved(Date dateRetrieved) {
		this.dateRetrieved = dateRetrieved;
		// Setting any date, even null, flips retrieved to true, and nothing here resets it.
		this.retrieved = true;
	}
}
