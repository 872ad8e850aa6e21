/*
 * Lets callers wait on the result of a request by filing each callback under a group name and a
 * request key in one static map, so every CallbackRegistry instance sees the same entries. A false
 * return from addCallback tells the caller that no other callback was already waiting on that key.
 * When the result arrives, callCallbacks hands it to each waiting callback and then empties the
 * list, after which the next addCallback for that key again reports nothing pending.
 */
package com.pridevel.radioapp.global;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is provided so that classes can queue requests, with a function to call
 * when a particular result is received for a request.
 */
public class CallbackRegistry {
	private static HashMap<String, Subregistry> callbackRegistries = new HashMap<String, Subregistry>();

	private class Subregistry {
		private final HashMap<String, List<Model.ObjectCallback>> callbacks = new HashMap<String, List<Model.ObjectCallback>>();

		public Subregistry() {
		}

		/**
		 * Creates and stores an empty list on first use, so callers always get the live list held
		 * in the map, and adding to or clearing it changes the registry directly.
		 */
		public List<Model.ObjectCallback> getCallbacks(String key) {
			List<Model.ObjectCallback> list = callbacks.get(key);
			if (list == null) {
				list = new ArrayList<Model.ObjectCallback>();
				callbacks.put(key, list);
			}
			return list;
		}
	}

	public boolean addCallback(final String subregistryName, final String key, final Model.ObjectCallback callback) {
		boolean keyHasPendingRequests = false;

		final Subregistry subregistry = getSubregistry(subregistryName);
		final List<Model.ObjectCallback> list = subregistry.getCallbacks(key);
		// a non-empty list means a request for this key is already pending
		keyHasPendingRequests = (list.size() > 0);
		// contains uses equals, so registering the same callback twice for one key leaves a single
		// entry, and it runs only once.
		if (!list.contains(callback)) {
			Log.v("CallbackRegistry.addCallback", "Adding callback, subregistry=" + subregistryName);
			Log.v("CallbackRegistry.addCallback", "Adding callback, key=" + key);
			Log.v("CallbackRegistry.addCallback", "Adding callback, isNull=" + (callback == null));

			list.add(callback);
		}

		return keyHasPendingRequests;
	}

	public void callCallbacks(final String subregistryName, final String requestId, final Object object) {
		final Subregistry subregistry = getSubregistry(subregistryName);
		final List<Model.ObjectCallback> list = subregistry.getCallbacks(requestId);
		Log.v("CallbackRegistry.callCallbacks", "checking for callbacks, subregistry=" + subregistryName);
		Log.v("CallbackRegistry.callCallbacks", "checking for callbacks, requestId=" + requestId);
		Log.v("CallbackRegistry.callCallbacks", "checking for callbacks, callbacks list size=" + list.size());

		if (list.size() >= 1) {
			Log.v("CallbackRegistry.callCallbacks", "Checking for callbacks, subregistry=" + subregistryName
					+ ", key=" + requestId);
			for (Model.ObjectCallback callback : list) {
				// Null and disabled callbacks are skipped but are still removed by the clear
				// below. A running callback must not add to or clear this same key's list, since
				// that would break the for-each iteration.
				if (callback != null && !callback.disabled) {
					callback.setRequestId(requestId);
					callback.run(object);
					Log.v("CallbackRegistry.callCallbacks", "Calling a callback");
				}
			}
			clearCallbacks(list);
		}
	}

	public void clearCallbacks(final String subregistryName, final String key) {
		final List<Model.ObjectCallback> list = getSubregistryCallbacks(subregistryName, key);
		list.clear();
	}

	public void clearCallbacks(final List<Model.ObjectCallback> list) {
		list.clear();
	}

	private Subregistry getSubregistry(final String subregistryName) {
		Subregistry subregistry = callbackRegistries.get(subregistryName);
		if (subregistry == null) {
			subregistry = new Subregistry();
			callbackRegistries.put(subregistryName, subregistry);
		}
		return subregistry;
	}

	private List<Model.ObjectCallback> getSubregistryCallbacks(final String subregistryName, final String key) {
		final Subregistry subregistry = getSubregistry(subregistryName);
		final List<Model.ObjectCallback> list = subregistry.getCallbacks(key);
		return list;
	}
}
