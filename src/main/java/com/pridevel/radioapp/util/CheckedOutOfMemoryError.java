/*
 * Carries an OutOfMemoryError or a message as a checked exception, so callers must catch or
 * declare it.
 */
package com.pridevel.radioapp.util;

public class CheckedOutOfMemoryError extends Exception {
	private static final long serialVersionUID = -7060053029547521623L;

	public CheckedOutOfMemoryError(OutOfMemoryError e) {
		super(e);
    }
    public CheckedOutOfMemoryError(String string) {
		super(string);
	}
}
