/*
 * Serves as the base for the show model that saves itself and single shows as JSON files through
 * one shared Jackson mapper. Files sit in the app's external json-cache directory, named by their
 * key plus .json.txt. The static context must be set before any storage call or urlSuffix, because
 * each of them dereferences it. loadStoredShows finds files named by a date and passes each one to
 * loadShow, which parses it, hands it to the subclass through setShow and, for files over four
 * hours old (4 × 60 × 60 × 1000 = 14,400,000 ms), may ask ShowProvider for a fresh copy, rationed
 * by optionalRemoteRequestIsOkay.
 */
package com.pridevel.radioapp.global;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.objects.Stream;
import com.pridevel.radioapp.global.remoteproviders.ShowProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class ModelJson {
	private static CallbackRegistry callbackRegistry = new CallbackRegistry();
	private static ObjectMapper mapper = new ObjectMapper();

	public abstract Stream getStream();

	public abstract Show getShow(String showDate);

	public abstract void setShow(String showDate, Show show);

	public abstract Collection<Show> getShows();

	public abstract Set<String> getShowDates();

	public static CallbackRegistry getCallbackRegistry() {
		return callbackRegistry;
	}

	public static ObjectMapper getJsonObjectMapper() {
		return mapper;
	}

	static Context context = null;

	public void store(String storageKey) {
		if (storageKey != null) {
			Log.v("ModelJson.store", "Serializing object to storageKey=" + storageKey);
			File file = storageFile(storageKey);

			serializeToFile(file);
		}
	}

	public static boolean isStored(String storageKey) {
		File file = storageFile(storageKey);
		return file.exists();
	}

	private static File storageDirectory() {
		return context.getExternalFilesDir("json-cache");
	}

	private static File storageFile(String storageKey) {
		return new File(storageDirectory(), storageKey + ".json.txt");
	}

	public void loadStoredShows() {
		// Model.loadedStoredShows makes this run only once; it is set after every found file has
		// been tried, including files that failed to parse.
		if (!Model.loadedStoredShows) {
			List<String> fileNames = enumerateStoredShows();
			for (String showDate : fileNames) {
				loadShow(showDate);
			}

			Model.loadedStoredShows = true;
		}
	}

	ArrayList<String> enumerateStoredShows() {
		ArrayList<String> fileNames = new ArrayList<String>(100);
		File directory = storageDirectory();
		// getExternalFilesDir returns null when external storage is unavailable, and in that case
		// the list comes back empty.
		if (directory == null) {
			Log.w("ModelJson.enumerateStoredShows", "storageDirectory is null");
		}
		else {
			File[] files = directory.listFiles();
			String storageKey;
			Pattern jsonShowPattern = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})\\.json\\.txt$");
			for (File file : files) {
				// Only non-empty regular files count, and only the four-two-two digit part before
				// .json.txt is kept as the key.
				if (file.isFile() && file.length() > 0) {
					Matcher fileMatcher = jsonShowPattern.matcher(file.getName());
					if (fileMatcher.matches() && fileMatcher.groupCount() > 0) {
						storageKey = fileMatcher.group(1);
						Log.v("ModelJson.enumerateStoredShows", "found saved data for showdate=" + storageKey);
						fileNames.add(storageKey);
					}
				}
			}
		}

		return fileNames;
	}

	public Show loadShow(String storageKey) {
		Show show = null;
		if (isStored(storageKey)) {
			Log.v("ModelJson.loadShow", "found file for storageKey=" + storageKey);
			final ObjectMapper mapper = getJsonObjectMapper();
			try {
				File showFile = storageFile(storageKey);
				show = mapper.readValue(storageFile(storageKey), Show.class);
				// The show is stored under the date inside its own JSON, not under storageKey. If
				// parsing fails, the exceptions below are only printed and null is returned.
				setShow(show.getShowDate(), show);
				Log.v("ModelJson.loadShow", "Loaded json, showDate=" + show.getShowDate());

				// check age of stored file: if persisted show is more than four hours old, request updated version
				long actualInterval = new Date().getTime() - showFile.lastModified();
				if (actualInterval > (4L * 60L * 60L * 1000L)) {
					if (optionalRemoteRequestIsOkay()) {
						Log.v("ModelJson.loadShow", "OPTIONAL REQUEST is okay, requesting updated showDate=" + storageKey);
						Log.v("ModelJson.loadShow", "OPTIONAL REQUEST is okay, current interval_sec=" + averageRemoteFillRequestIntervalSec);
						ShowProvider.request(context, storageKey, true, null);
					}
					else {
						Log.v("ModelJson.loadShow", "OPTIONAL REQUEST is NOT okay, current interval_sec=" + averageRemoteFillRequestIntervalSec);
					}
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			Log.v("ModelJson.loadShow", "file not found for storagekey=" + storageKey);
		}

		return show;
	}

	/**
	 * Throttle state belongs to each instance, so separate ModelJson objects ration their requests
	 * independently. A null average means no interval has been accepted yet.
	 */
	private Float averageRemoteFillRequestIntervalSec;
	private Date lastRemoteFillRequestDate;
	private static final float AVERAGE_REMOTE_FILL_REQUEST_INTERVAL_WEIGHT = 0.5f;
	private static final float MIN_AVERAGE_REMOTE_FILL_REQUEST_INTERVAL_SEC = 10.0f;

	// throttles optional remote requests using a weighted average of the intervals between them
	private boolean optionalRemoteRequestIsOkay() {
		boolean isOkay = true;
		Date thisRequestDate = new Date();

		if (lastRemoteFillRequestDate != null) {
			// This is whole seconds, because the long division truncates before the float
			// conversion, so 9,999 ms gives 9. With weight 0.5 and a 10 s floor, a first call only
			// records its time. A call 30 s later sets the average to 30. A call 4 s after that
			// gives 0.5 × 30 + 0.5 × 4 = 17, which is allowed. A call 2 s later gives 8.5 + 1 =
			// 9.5, which is refused. A refusal changes neither the average nor the last date, so
			// the next interval is measured from the last allowed request.
			float proposedIntervalSec = (thisRequestDate.getTime() - lastRemoteFillRequestDate.getTime()) / 1000;
			float newAverage;
			if (averageRemoteFillRequestIntervalSec != null) {
				newAverage = (averageRemoteFillRequestIntervalSec * AVERAGE_REMOTE_FILL_REQUEST_INTERVAL_WEIGHT) + (proposedIntervalSec * (1 - AVERAGE_REMOTE_FILL_REQUEST_INTERVAL_WEIGHT));
				if (newAverage > MIN_AVERAGE_REMOTE_FILL_REQUEST_INTERVAL_SEC) {
					averageRemoteFillRequestIntervalSec = newAverage;
					lastRemoteFillRequestDate = thisRequestDate;
				}
				else {
					isOkay = false;
				}
			}
			else {
				if (proposedIntervalSec > MIN_AVERAGE_REMOTE_FILL_REQUEST_INTERVAL_SEC) {
					averageRemoteFillRequestIntervalSec = proposedIntervalSec;
					lastRemoteFillRequestDate = thisRequestDate;
				}
				else {
					isOkay = false;
				}
			}
		}
		else {
			lastRemoteFillRequestDate = thisRequestDate;
		}

		return isOkay;
	}

	public static String urlSuffix() {
		String suffix = "client=android";
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The result takes the form client=android-package name-version name; if the package
			// lookup fails, only client=android is returned.
			suffix = suffix.concat("-" + pInfo.packageName + "-" + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return suffix;
	}

	public void serializeToFile(File file) {
		try {
			// Writes this object with the shared mapper, so only members that setupObjectMapper's
			// visibility rules allow are written; failures are printed and not reported to the
			// caller.
			mapper.writeValue(file, this);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void setupObjectMapper() {
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// With all auto-detection off, only explicitly annotated members are read or written, and
		// unknown JSON properties are ignored rather than failing the read. Both settings change
		// the shared mapper, so they affect every later load and store.
		mapper.setVisibilityChecker(mapper.getVisibilityChecker().with(JsonAutoDetect.Visibility.NONE));
	}
}
