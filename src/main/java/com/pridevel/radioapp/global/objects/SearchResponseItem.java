/*
 * Holds one search result entry that Jackson maps from the JSON keys ix, showdate and type.
 */
package com.pridevel.radioapp.global.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SearchResponseItem {
    @JsonProperty("ix")
    public String ix;

    @JsonProperty("showdate")
    public String showDate;

    @JsonProperty("type")
    public String type;
}
