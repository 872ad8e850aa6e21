/*
 * Fetches show data for a query string and records each returned show in the Model. Callbacks are
 * answered by one of two routes. When the query is a show date, parseJsonShowsHash calls the
 * callbacks keyed by each complete show's date. For any other query, one null result is sent to
 * the callbacks keyed by the query itself. A failed download or unparsable JSON clears the query's
 * callbacks. parseJsonShowsHash is public and static so StreamProvider can feed its own "showinfo"
 * block through the same path.
 */
package com.pridevel.radioapp.global.remoteproviders;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.global.CallbackRegistry;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.objects.Show;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ShowProvider extends AbstractProvider {
	private static final String PROVIDER_CLASS_NAME = ShowProvider.class.getName();
    
	private static String buildRequestUrl(String custom, boolean forceFullPlaylists)
	{
		
		// Playlists are only requested for show dates, or always when forced
		boolean noplaylist = UtilStatic.isShowDate(custom) ? false : true;
		// Worked cases: for a non-date query without forcing, noplaylist is true and is sent as 1.
		// For a show date, or whenever forceFullPlaylists is true, it is false and is sent as 0.
		noplaylist = forceFullPlaylists ? false : noplaylist;
		String url = null;
		// custom goes into the URL unencoded, once as the shows list and once as the echoed custom
		// value read back in the parser. Locale.ENGLISH keeps the %d digits ASCII.
		url = String.format(Locale.ENGLISH, "http://www.pridevel.com/info/shows/json2?strict=1&shows=%s&noplaylist=%d&custom=%s&%s", custom, noplaylist ? 1 : 0, custom, ModelJson.urlSuffix());

		return url;		
	}
	
	
    /**
     * Same as the full overload with full playlists not forced.
     */
    public static void request(Context context, String custom, Model.ObjectCallback asynchronousCallback) {
    	request(context, custom, false, asynchronousCallback);
    }
    
    public static void request(Context context, String custom, boolean forceFullPlaylists, Model.ObjectCallback asynchronousCallback) {
    	
    	Log.v("ShowProvider.request", "request show, queryString="+custom);
		if(!UtilStatic.networkConnected(context)){
			Integer repeatAfter = null;
    		if(asynchronousCallback != null && (repeatAfter = asynchronousCallback.getRepeatDelayForError()) != null) {
    			// Repeat request after some time if repeatAfter!=null
    			Log.e("ShowProvider.request", "Request repeat on error IS NOT IMPLEMENTED!");
    		}
	    	return;
		}
	    
	    String url = buildRequestUrl(custom, forceFullPlaylists);
	    Log.v("ShowProvider.request", "want to request show via url="+url);
		
	    // The key is the query alone, not the URL. A forced-playlist call made while an unforced
	    // request for the same query is pending therefore only joins that request and gets its
	    // shorter data.
	    boolean newRequest = !ModelJson.getCallbackRegistry().addCallback(PROVIDER_CLASS_NAME, custom, asynchronousCallback);
	    Log.v("ShowProvider.request", "newRequest="+newRequest);
	    if(newRequest)
    	{
	    	Log.v("ShowProvider.request", "Submitted new HTTP request with callback");
    		MainApplication.getVolleyRequestQueue().add( 
    				buildRequest(url, custom) 
    		);
    	} else 
    	{
    		Log.v("ShowProvider.request", "Only added new callback, because of pending requests with customId="+custom);
    	}
    	
    }
    
    private static ProviderHttpRequest buildRequest(String url, final String customId) {
	    return new ProviderHttpRequest(
				url,	
				PROVIDER_CLASS_NAME, 
				customId,
				new ProviderHttpRequest.NetworkResponseParser() {
					@Override
					public Response<Object> parseNetworkResponse(NetworkResponse nr) {
						Log.v("ShowProvider.request(...).new ProviderHttpRequest() {...}.parseNetworkResponse", "parseNetworkResponse");
						boolean success = false;
						// Only a non-empty 2xx body is parsed. Anything else goes straight to
						// clearing the callbacks.
						if(nr.data.length > 0 && nr.statusCode / 100 == 2) {
							String response = new String(nr.data);
							Log.v("ShowProvider.ResponseReceiver.onReceive", "got show content, length=" + response.length());

							Model model = MainApplication.getModel();
							JsonNode jsonData = null;

							ObjectMapper mapper  = ModelJson.getJsonObjectMapper();
							try {
								ModelJson.setupObjectMapper();
								// A parse failure is logged and leaves jsonData null, which leads
								// to clearing the callbacks below.
								jsonData = mapper.readValue(response, JsonNode.class);
							} catch (JsonParseException e) {
								Log.w("ShowProvider.ResponseReceiver.onReceive", String.format("JsonParseException: %s", e.getMessage()));
							} catch (JsonMappingException e) {
								Log.w("ShowProvider.ResponseReceiver.onReceive", String.format("JsonMappingException: %s", e.getMessage()));
							} catch (IOException e) {
								e.printStackTrace();
								Log.w("ShowProvider.ResponseReceiver.onReceive", String.format("IOException: %s", e.getMessage()));
							}

							if (jsonData != null) {
		
								// path() returns a missing node with no fields when "showinfo" is
								// absent, so no show is stored in that case.
								parseJsonShowsHash(model, mapper, jsonData.path("showinfo"));
								
								// Reads the echoed query, not customId. A missing field gives ""
								// from path().asText().
								String originalRequestQuery = jsonData.path("custom").asText();
								Log.v("ShowProvider.ResponseReceiver.onReceive", "originalRequestQuery=" + originalRequestQuery);
		
								// Show-date requests were already answered per show in parseJsonShowsHash
								if (!UtilStatic.isShowDate(originalRequestQuery)) {
									// The result is null, so these callers learn only that the
									// download finished and must read the shows from the Model.
									ModelJson.getCallbackRegistry().callCallbacks(PROVIDER_CLASS_NAME,
											customId, null);
								}

								// Counts as success whenever the JSON parsed, even if it held no
								// usable show.
								success = true;

							}
						}
		
						if(!success) {
							Log.v("ShowProvider.ResponseReceiver.onReceive", "Failed, success="+success);
							ModelJson.getCallbackRegistry().clearCallbacks(PROVIDER_CLASS_NAME, customId);
						}
						return null;
					}
				}
		);
    
	}
    
    /**
     * Walks each field of the "showinfo" object. Every entry flagged with datafound 1 and a show
     * date is stored in the model. Callbacks are called, and the show stored, only when the show
     * is complete.
     */
    public static void parseJsonShowsHash(Model model, ObjectMapper mapper, JsonNode showsHash){
		
		Iterator<Map.Entry<String, JsonNode>> shows = showsHash.fields();
		
		CallbackRegistry cr = ModelJson.getCallbackRegistry();


		ModelJson.setupObjectMapper();

		while (shows.hasNext()) {
			
    		Map.Entry<String, JsonNode> entry = shows.next();
    		
    		JsonNode json = entry.getValue();
		
    		// intValue() gives 0 for a missing or non-numeric flag, so such entries are skipped
    		// silently.
    		if(json.path("datafound").intValue() == 1) {
	    		Show show = mapper.convertValue(json, Show.class);
	
				String showDate = show.getShowDate();
	    		if(showDate != null)
	    		{
	    			show.setDateRetrieved(new Date());
	    			
			        show.updateItemDurations();
			        // Stored in the model even when incomplete, so partial data is visible before
			        // any callback fires.
			        model.setShow(showDate, show);
			        
			        if(show.isComplete()) {
			        	// Keyed by the show date, which matches the customId of a request whose
			        	// query was that same date string.
			        	cr.callCallbacks(PROVIDER_CLASS_NAME, showDate, show);
			        	// Stored only after the callbacks have run.
			        	show.store();
					}
	    		} else {
	    			Log.v("ShowProvider.parseJsonShowsHash", "failed, showDate=null for key="+entry.getKey());
	    		}
	    	}
    	}
    }
}
