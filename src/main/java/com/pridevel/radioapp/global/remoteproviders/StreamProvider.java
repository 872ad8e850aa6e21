/*
 * Fetches the current stream state over HTTP and publishes it to the model. Every call uses the
 * fixed registry key "stream", so overlapping calls share one pending request. The parser maps the
 * "stream" node to a Stream object. It then passes the "showinfo" block to
 * ShowProvider.parseJsonShowsHash, assigns the result to the static Model.stream and calls the
 * stream callbacks with it. When the flag is missing, or on any parse error or non-2xx response,
 * the callbacks are cleared.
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
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.objects.Stream;

import java.io.IOException;
import java.util.Date;

public class StreamProvider extends AbstractProvider {
	private static final String PROVIDER_CLASS_NAME = StreamProvider.class.getName();
	
	private static String buildRequestUrl()
	{
		// Takes no query of its own; only ModelJson.urlSuffix() varies the URL.
		return "http://www.pridevel.com/radio/json2?"+ModelJson.urlSuffix();
	}
	
	
    public static void request(Context context, Model.ObjectCallback asynchronousCallback)
    {

    	Log.v("StreamProvider.request", "request stream");
		if(!UtilStatic.networkConnected(context)){
			Integer repeatAfter = null;
    		
    		if(asynchronousCallback != null && (repeatAfter = asynchronousCallback.getRepeatDelayForError()) != null) {
    			// Repeat request after some time if repeatAfter!=null
    			Log.e("StreamProvider.request", "Request repeat on error IS NOT IMPLEMENTED!");
    		}
	    	return;
		}
	    
	    // A constant key, so all stream requests made while one is pending share it.
	    String queryString = "stream";
	    
	    String url = buildRequestUrl();
	    
    	boolean newRequest = !ModelJson.getCallbackRegistry().addCallback(PROVIDER_CLASS_NAME, queryString, asynchronousCallback);
    		
    	if(newRequest)
    	{
    		// Queued before logging; the log line carries no state the request needs.
    		MainApplication.getVolleyRequestQueue().add(buildRequest(url, queryString));
    	
    		Log.v("StreamProvider.request", "Submitted new HTTP request with callback");
    	} else {
    		Log.v("StreamProvider.request", "Only added new callback, because of pending requests with customId="+queryString);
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
						Log.v("ShowProvider.request(...).new ProviderHttpRequest() {...}.parseNetworkResponse", "parseNetworkResponse, customId="+customId);
						boolean success = false;
						if(nr.data.length > 0 && nr.statusCode / 100 == 2) {
							String response = new String(nr.data);
							Log.v("StreamProvider.ResponseReceiver.onReceive", "got content, length="+response.length());

				        	final Model model = MainApplication.getModel();
				        	
				        	try {
				        		ObjectMapper mapper  = ModelJson.getJsonObjectMapper();

				        		ModelJson.setupObjectMapper();
				        		
				        		// This placeholder is replaced when the data is found, and dropped
				        		// otherwise.
				        		Stream stream = new Stream();
				            	JsonNode jsonData;

								jsonData = mapper.readValue(response, JsonNode.class);

				            	JsonNode streamNode = jsonData.path("stream");
				        		// A missing or non-1 "datafound" reads as 0, so the request counts
				        		// as failed and its callbacks are cleared.
				        		if(streamNode.path("datafound").intValue() == 1) {
				        			
				        			stream = mapper.convertValue(streamNode, Stream.class);
				        			
				        			stream.setDateRetrieved(new Date());
				        			// Shows are parsed first, so show callbacks can fire before
				        			// Model.stream is set and before the stream callbacks run.
				        			ShowProvider.parseJsonShowsHash(model, mapper, jsonData.path("showinfo"));

				        			// Assigned from Volley's network thread, because this code
				        			// runs inside parseNetworkResponse.
				        			Model.stream = stream;


				        			Log.v("StreamProvider.ResponseReceiver.onReceive", "Now will call callbacks for stream customId="+customId);
				        			ModelJson.getCallbackRegistry().callCallbacks(PROVIDER_CLASS_NAME, customId, stream);
									
				    				success = true;
				        		} else {
				            		Log.v("StreamProvider.ResponseReceiver.onReceive", "json parsed but data not found");
				            	}
				            	
				        		
				        	} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} 
						if(!success){
		            		Log.v("ShowProvider.ResponseReceiver.onReceive", "Failed, success="+success);
		            		ModelJson.getCallbackRegistry().clearCallbacks(PROVIDER_CLASS_NAME, customId);
		            	}
						// AbstractProvider replaces this null with an empty success, so the error
						// listener is not triggered.
						return null;
					}
				}
				
					
			);

	}

}
