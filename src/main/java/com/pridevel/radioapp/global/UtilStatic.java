/*
 * Static helpers with no instance state: fetching HTTP text bodies, turning streams into strings,
 * cleaning up artist and track names, SHA-256 hex hashing, display and view geometry, fade-out
 * hiding, bitmap release, and listing visible list rows. The only shared value is the timeout
 * constant, which both HTTP paths use. Each HTTP path decodes gzip when the server says so and
 * then reads the body through convertStreamToString. That helper turns an OutOfMemoryError into a
 * checked CheckedOutOfMemoryError, which callers must declare or handle.
 * isDisplayCurrentlyTallerThanWide builds on isDisplayNaturallyTallerThanWide.
 */
package com.pridevel.radioapp.global;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.pridevel.radioapp.R;
import com.pridevel.radioapp.util.CheckedOutOfMemoryError;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;

public class UtilStatic {
	/**
	 * Ten seconds, applied to both connecting and reading in both HTTP methods.
	 */
	private static final int HTTP_REQUEST_TIMEOUT_MS = 10000;

	/**
	 * Reads the array as alternating key/value entries, so ["a","1","b","2"] gives {a=1, b=2}. The
	 * length must be even, or array[i+1] runs past the end and throws. A repeated key keeps the
	 * value from its last pair.
	 */
	public static HashMap<String, String> hashMapFromStringArray(String [] array) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < array.length; i += 2) {
			map.put(array[i], array[i+1]);
		}
		return map;
	}
	
	/*
	 * Calculate dpi for scaled view characteristics for a displayed view, use for text sizing relative to view size.
	 * If view and child aspect ratios are the same, this yields the actual dpi for rendered child content.
	 */
	public static float getScaledChildDpi(int childWidthPix, int childHeightPix, int parentWidthPix, int parentHeightPix, int parentDpi) {
		float childAspectRatio = (float)childWidthPix / (float)childHeightPix;
		float parentAspectRatio = (float)parentWidthPix / (float)parentHeightPix;
		float childDpi;
		
		// The wider of the two shapes decides which dimension fits exactly. For example, a child
		// of 800x600 in a 400x400 parent at 160 dpi has aspect 1.33 > 1, so the parent is 2.5
		// inches tall and childDpi = 600 / 2.5 = 240.
		if (childAspectRatio > parentAspectRatio) {
			float parentHeightInches = (float)parentHeightPix/(float)parentDpi;
			childDpi = (float)childHeightPix / parentHeightInches;  // scale based on child height
		}
		else {
			float parentWidthInches = (float)parentWidthPix / (float)parentDpi;
			childDpi = (float)childWidthPix / parentWidthInches;   // scale based on child width
		}
		return childDpi;
	}

	/*
	 * Calculate the resolution ratio of a child view relative to a parent view, using the dimension (width or height)
	 * in which the child just exactly fits the parent view when the two views have different aspect ratios.
	 */
	public static float getScaledChildResolutionRatio(int childWidthPix, int childHeightPix, int parentWidthPix, int parentHeightPix) {
		float childAspectRatio = (float)childWidthPix / (float)childHeightPix;
		float parentAspectRatio = (float)parentWidthPix / (float)parentHeightPix;
		float resolutionRatio;
		
		// Same fit rule as getScaledChildDpi: the 800x600 child in a 400x400 parent gives 600 /
		// 400 = 1.5. Equal aspect ratios fall to the width branch, which then gives the same
		// ratio.
		if (childAspectRatio > parentAspectRatio) {
			resolutionRatio = (float)childHeightPix / (float)parentHeightPix;
		}
		else {
			resolutionRatio = (float)childWidthPix / (float)parentWidthPix;
		}
		
		return resolutionRatio;
	}
	
	public static boolean isShowDate(String field) {
		boolean retval;
		if (field == null) {
			retval = false;
		}
		else {
			// With both anchors, find() succeeds only if the whole string is four digits, a dash,
			// two digits, a dash and two digits. Month and day values are not range-checked.
			Pattern p = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
			Matcher m = p.matcher(field);
			retval = m.find();
		}
		return retval;
	}

	public static boolean networkConnected(Context context) {
		boolean networkConnected;
		if (context == null) {
			networkConnected = false;
			Log.w("UtilStatic.networkConnected", "WTF, context is null! Returning networkConnected=" + networkConnected);
		}
		else {
			ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
			// No active network (null info) counts as not connected, just like a network that
			// exists but is not connected.
			networkConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		
		return networkConnected;
	}
	
	public static String getHttpStringContent(String url) throws ClientProtocolException, IOException, URISyntaxException, CheckedOutOfMemoryError {
		// Sends a GET with no cookie.
		return getHttpStringContent(url, null, null);
	}
	
	/**
	 * Sends a POST when postData is non-null, otherwise a GET. The body is read without checking
	 * the status code. IO and protocol failures are only printed, and null is returned. An
	 * OutOfMemoryError while reading still reaches the caller as CheckedOutOfMemoryError.
	 */
	public static String getHttpStringContent(String url, String postData, String cookieContent) throws CheckedOutOfMemoryError {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, HTTP_REQUEST_TIMEOUT_MS);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, HTTP_REQUEST_TIMEOUT_MS);
			
			HttpResponse response;
			if (postData != null) {
				HttpPost httppost = new HttpPost(url);
				StringEntity entity = new StringEntity(postData);
				httppost.setEntity(entity);
				
				if (!httppost.containsHeader("Accept-Encoding")) {
					httppost.setHeader("Accept-Encoding", "gzip");
				}
				
				if (cookieContent != null) {
					// For POST the cookie is added as an extra header, whereas the GET branch sets
					// it.
					httppost.addHeader(new BasicHeader("Cookie", cookieContent));
				}
				
				response = httpclient.execute(httppost);
			}
			else {
				HttpGet request = new HttpGet(url);
				if (!request.containsHeader("Accept-Encoding")) {
					request.setHeader("Accept-Encoding", "gzip");
					Log.v("UtilStatic.getHttpStringContent", "GET; added Accept-encoding=gzip for url=" + url);
				}
				
				if (cookieContent != null) {
					request.setHeader("Cookie", cookieContent);
				}
				
				response = httpclient.execute(request);
			}
			
			InputStream instream = response.getEntity().getContent();
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// The body is unzipped only when the response declares gzip, so plain responses pass
			// through unchanged.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}
			result= convertStreamToString(instream);
			instream.close();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on every failure, releasing the client's connections whether or
			// not the body was read.
			httpclient.getConnectionManager().shutdown();
		}
		
        return result;
	}
	
	/**
	 * Unlike the HttpClient variant, failures here are not caught: IOException, including a
	 * malformed URL, propagates to the caller.
	 */
	public static String getHttpStringContent2(String urlStr) throws IOException, CheckedOutOfMemoryError {
		String result = null;
		
		URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
        connection.setRequestProperty("Accept-Encoding","gzip");    // Enable gzip HTTP encoding
        
        // Integer division groups status codes by hundreds: 204 / 100 = 2 reads the body, while
        // 302 / 100 = 3 or 404 / 100 = 4 leaves the result null.
        boolean httpResponseCodeInRange200s = (connection.getResponseCode()/100 == 2);
        if (httpResponseCodeInRange200s) {
        	InputStream responseInputStream = connection.getInputStream();
        	// gzip must be decoded by hand once Accept-Encoding is set explicitly
        	String contentEncoding = connection.getContentEncoding();
        	if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
        		responseInputStream = new GZIPInputStream(responseInputStream);
        	}
        	result = convertStreamToString(responseInputStream);
        	responseInputStream.close();
        }
        connection.disconnect();

        return result;
	}
	
	private static String convertStreamToString(InputStream is) throws CheckedOutOfMemoryError {
		return convertStreamToString(is, "UTF-8");
    }
	
	private static String convertStreamToString(InputStream is, String charsetName) throws CheckedOutOfMemoryError {
		String value = "";
		try {
			// The pattern "\\A" matches only at the start of input, so the single token next()
			// returns is the entire stream decoded with the given charset.
			value = new Scanner(is, charsetName).useDelimiter("\\A").next();
		}
		catch (NoSuchElementException e) {
			// empty stream, return empty string
		}
		catch (OutOfMemoryError e) {
			// Wrapping the Error in a checked type forces callers to handle a too-large response
			// explicitly.
			throw new CheckedOutOfMemoryError(e);
		}
	    return value;
    }
	
	/**
	 * Selects which cleanups tweakArtist applies; several can be combined in one EnumSet.
	 */
	public enum ArtistTweak {
		PERIODS, FEATURINGS
	}
	
	public enum TitleTweak {
		PARENTHESES
	}
	
	public static String tweakArtist(String artistName) {
		// The default applies only period removal, not the cut at "feat".
		return tweakArtist(artistName, EnumSet.of(ArtistTweak.PERIODS));
	}
	
	public static String tweakArtist(String artistName, EnumSet<ArtistTweak> tweaks) {
		String tweakedStr;
		if (artistName == null) {
			tweakedStr = null;
		}
		else {
			Log.v("UtilStatic.tweakArtist", "tweakArtist, orig=" + artistName);
			tweakedStr = artistName;
			if (tweaks.contains(ArtistTweak.PERIODS)) {
				// Only periods that follow a lowercase letter go, so "Jr. Band" becomes "Jr Band"
				// while "A.B.C." stays unchanged.
				tweakedStr = tweakedStr.replaceAll("(?<=[a-z])\\.", "");  // remove periods after lowercase letters
			}
			if (tweaks.contains(ArtistTweak.FEATURINGS)) {
				// Cuts from the first " feat " or " feat. " to the end, so "Band feat. Singer"
				// becomes "Band". The match is case-sensitive and needs at least one character
				// after the space.
				tweakedStr = tweakedStr.replaceFirst(" feat\\.? .+", "");
			}
			Log.v("UtilStatic.tweakArtist", "tweakArtist, tweaked=" + tweakedStr);
		}
		
		return tweakedStr;
	}
	
	public static String tweakTitle(String trackTitle, EnumSet<TitleTweak> tweaks) {
		String tweakedStr;
		if (trackTitle == null) {
			tweakedStr = null;
		}
		else {
			Log.v("UtilStatic.tweakTitle", "tweakTitle, orig=" + trackTitle);
			tweakedStr = trackTitle;
			if (tweaks.contains(TitleTweak.PARENTHESES)) {
				// Cuts from the first "(" onward when at least one character follows it, so "Song
				// (Live)" becomes "Song " with the trailing space kept. The tweaks set must be
				// non-null.
				tweakedStr = tweakedStr.replaceFirst("\\(.+", "");  // remove everything within and following first parentheses
			}
			Log.v("UtilStatic.tweakTitle", "tweakTitle, tweaked=" + tweakedStr);
		}
		
		return tweakedStr;
	}
	
    public static String getHashValue(String entity) {
        byte[] hashVal = null;

        try {
        	MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The text is encoded as UTF-8 before hashing, so the same string gives the same
            // 32-byte digest on every device, which converts to 64 hex characters.
            md.update(entity.getBytes("UTF-8"));
            hashVal = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return byteArrayToHexString(hashVal);
    }

    
    public static String byteArrayToHexString(byte[] b) {
        int len = b.length;
        StringBuffer data = new StringBuffer(len*2);

        for (int i = 0; i < b.length; i++) {
            // Masking undoes sign extension: byte -1 becomes 255, which prints as "ff" rather than
            // "ffffffff".
            int v = ((int) b[i]) & 0xFF;
            // Values below 16 would print as one digit, so 0x0A gets a leading '0' to give "0a"
            // and keep two characters per byte.
            if (v < 16) {
                data.append('0');
            }
            data.append(Integer.toHexString(v));
        }

        // A fixed locale keeps the uppercasing from following device-specific case rules.
        return data.toString().toUpperCase(Locale.ENGLISH);
    }
    
    /*
     * Returns true if the default display is taller than wide in its natural orientation. The metrics
     * follow the current rotation, so they are flipped back when it is 90 or 270 degrees.
     */
    public static boolean isDisplayNaturallyTallerThanWide(Context context) {
    	boolean retval;
    	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int displayRotation = windowManager.getDefaultDisplay().getRotation();
		// For example, a phone reporting 1080x1920 at ROTATION_0 gives true xor false = true. The
		// same phone reporting 1920x1080 at ROTATION_90 gives false xor true = true as well.
		retval = (displayMetrics.heightPixels > displayMetrics.widthPixels) ^ (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270);
    	return retval;
    }
    
    /*
     * Returns true if the display is considered taller than wide in its current rotation: the result of
     * isDisplayNaturallyTallerThanWide() is flipped when the default display is rotated by 90 or 270 degrees.
     */
    public static boolean isDisplayCurrentlyTallerThanWide(Context context) {
    	boolean retval;
    	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int displayRotation = display.getRotation();
		boolean isRotatedPlusMinus90 = displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270;
		// Example: naturally taller than wide (true) at ROTATION_90 (true) gives false.
		retval = isDisplayNaturallyTallerThanWide(context) ^ isRotatedPlusMinus90;  // xor

		return retval;
    }
		
		public static void releaseDrawableImageMemory(Drawable drawable) {
			Log.v("UtilStatic.releaseDrawableImageMemory", "releaseDrawableImageMemory");
			if (drawable != null) {
				// Detaches the drawable from the view that was its callback before its pixels are
				// freed.
				drawable.setCallback(null);
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable)drawable;
					Bitmap bitmap = bd.getBitmap();
					// Skipping bitmaps that are already recycled lets this be called more than
					// once on the same drawable. Once recycled, a bitmap must not be drawn again.
					if (bitmap != null && !bitmap.isRecycled()) {
						Log.v("UtilStatic.releaseDrawableImageMemory", "Recycling bitmap=" + bitmap);
						bitmap.recycle();
					}
				}
					
			}
		}
		
		public static void hideWithFadeOut(final Activity activity, View rootView, int id, final Runnable animationEndCallback) {
			View view;
			if (rootView == null) {
				// Without a root view, the search covers the whole window including decor, not
				// just the content view.
				view = activity.getWindow().getDecorView().findViewById(id);  // relative to Window decor View, not content View
			}
			else {
				view = rootView.findViewById(id);  // relative to rootView
			}

			final View finalView = view;   // needed to supply final argument to listener
			Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fadeout_slower);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					// GONE is set only when the fade ends, so the view stays visible while it
					// fades and then stops taking layout space.
					finalView.setVisibility(View.GONE);
					// The callback is skipped if the activity is finishing by the time the
					// animation ends.
					if (animationEndCallback != null && activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(animationEndCallback);
					}
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
				}
			});
			view.startAnimation(fadeOut);
		}
		
		public static boolean classIsSupported (String className) {
			boolean supported;
			try {
				// Any other failure, such as a linkage error while initializing the class, is not
				// caught here and propagates.
				Class.forName(className);
				supported = true;
			} catch (ClassNotFoundException e) {
				Log.v("UtilStatic.classIsSupported", "Class is not supported: " + className);
				supported = false;
			}
			return supported;
		}

		public static ArrayList<Integer> itemIndexesInView(ListView listView) {
			int firstInView = listView.getFirstVisiblePosition();
			int lastInView = listView.getLastVisiblePosition();
			// The range is inclusive at both ends: first 3 and last 7 give 7 - 3 + 1 = 5 entries,
			// [3, 4, 5, 6, 7], as adapter positions.
			int numInView = lastInView - firstInView + 1;
			ArrayList<Integer> items = new ArrayList<Integer>(numInView);
			for (int i=0; i<numInView; i++) {
				items.add(i + firstInView);
			}
			return items;
		}
		
}
