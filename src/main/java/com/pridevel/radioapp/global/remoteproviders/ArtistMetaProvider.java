/*
 * Looks up metadata for an artist name over HTTP and passes the parsed ArtistMeta to every
 * callback waiting on that name. request checks connectivity, normalises the name with
 * UtilStatic.tweakArtist and registers the callback under that name. It queues an HTTP request
 * only when no request for the name is already pending, so concurrent callers share one download.
 * The parser runs on Volley's network thread. It maps the JSON, stamps it as retrieved and calls
 * the callbacks. Any failure clears them instead.
 */
package com.pridevel.radioapp.global.remoteproviders;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.global.CallbackRegistry;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.objects.ArtistMeta;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class ArtistMetaProvider extends AbstractProvider {
	/**
	 * Used as the registry subregistry name, so keys from different providers cannot collide.
	 */
	private static final String PROVIDER_CLASS_NAME = ArtistMetaProvider.class.getName();
	
	/**
	 * Returns null if URL encoding throws.
	 */
	private static String buildRequestUrl(String requestQuery) {
		String url = null;
		try {
			
			// The artist is form-encoded, so "Miles Davis" becomes "Miles+Davis".
			// ModelJson.urlSuffix() is appended as further query parameters.
			url = String.format("http://nexus.pridevel.com/discogs-artist-minimal.cgi?plid=&bare=1&artist=%s&%s", URLEncoder.encode(requestQuery, "utf-8"), ModelJson.urlSuffix());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public static void request(Context context, String artist, Model.ObjectCallback asynchronousCallback)
	{
		
		Log.v("ArtistMetaProvider.request", "request querystring="+artist);
		
		
		// When offline, it returns before registering the callback, so that callback is never
		// called or cleared.
		if(!UtilStatic.networkConnected(context)){
			Integer repeatAfter = null;
    		
    		if(asynchronousCallback != null && (repeatAfter = asynchronousCallback.getRepeatDelayForError()) != null) {
    			// Repeat request after some time if repeatAfter!=null
    			Log.e("ArtistMetaProvider.request", "Request repeat on error IS NOT IMPLEMENTED!");
    		}
			return;
		}
		
		// The tweaked name is used both in the URL and as the registry key, so different spellings
		// that tweak to the same name share one request.
		artist = UtilStatic.tweakArtist(artist);
		String url = buildRequestUrl(artist);
		
		// addCallback's result is negated here. A true result means callbacks were already pending
		// under this key, so only the callback is added.
		boolean newRequest = !ModelJson.getCallbackRegistry().addCallback(PROVIDER_CLASS_NAME, artist, asynchronousCallback);
    		
    	if(newRequest)
    	{
    		Log.v("ArtistMetaProvider.request", "Submitted new HTTP request with callback");
    		MainApplication.getVolleyRequestQueue().add(buildRequest(url, artist));
    	} else {
    		Log.v("ArtistMetaProvider.request", "Only added new callback, because of pending requests with customId="+artist);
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

						CallbackRegistry cr = ModelJson.getCallbackRegistry();

						ObjectMapper mapper;

						boolean succes = false;
						// Accepts only a non-empty 2xx body. A 204 with no body, or any
						// 3xx/4xx/5xx status, falls through to clearing the callbacks.
						if (nr.data.length > 0 && nr.statusCode / 100 == 2) {
							// Decodes the bytes with the platform default charset.
							String response = new String(nr.data);

							Log.v("ArtistMetaProvider.ResponseReceiver.onReceive", "got artistmeta content, length="
									+ response.length());

							ArtistMeta artistMetaResult = null;

							try {
								mapper = ModelJson.getJsonObjectMapper();
								ModelJson.setupObjectMapper();

								artistMetaResult = mapper.readValue(response, ArtistMeta.class);
								Log.v("ArtistMetaProvider.ResponseReceiver.onReceive","cool, JSON worked, and artist="
										+ artistMetaResult.getArtist());

								artistMetaResult.setRetrieved(true);

								artistMetaResult.setDateRetrieved(new Date());

								Log.v("ArtistMetaProvider.ResponseReceiver.onReceive",
										"Now will call callbacks for ArtistMeta customId="+customId);
								// Callbacks run on Volley's network thread here, not on the main
								// thread.
								cr.callCallbacks(PROVIDER_CLASS_NAME,
										customId, artistMetaResult);
								succes = true;

							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						if (!succes) {
							Log.e("ArtistMetaProvider.ResponseReceiver.onReceive", "failed, succes="+succes);
							cr.clearCallbacks(PROVIDER_CLASS_NAME, customId);

						}
						// AbstractProvider turns this null into an empty success, so Volley's
						// error listener does not clear callbacks a second time.
						return null;


					}

				});
	}
}
