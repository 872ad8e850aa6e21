/*
 * Both maps are static caches shared by all callers, so every lookup sees every pair added so far.
 */
package com.pridevel.radioapp.global;

import android.util.SparseArray;

import java.util.HashMap;

/*
 * Two-way lookup between show numbers and show dates, populated through addNumDate.
 */
public class ShowResolver {
	
	private static SparseArray<String> showDateFromNum = new SparseArray<String>();
	private static HashMap<String, Integer> showNumFromDate = new HashMap<String, Integer>(500);

	public static String showDate(Integer showNum) {
		return showNum == null ? null : showDateFromNum.get(showNum);
	}
	
	public static Integer showNum(String showDate) {
		return showDate == null ? null : showNumFromDate.get(showDate);
	}
	
	/**
	 * showNum must not be null, because it is unboxed. Re-adding a number or a date overwrites one
	 * direction but leaves the old pair in the other map.
	 */
	public static void addNumDate(Integer showNum, String showDate) {
		showDateFromNum.put(showNum, showDate);
		showNumFromDate.put(showDate, showNum);
	}

}
