/*
 * Builds the Volley request that every remote provider here sends, and ties its result to
 * callbacks in the CallbackRegistry returned by ModelJson. A provider creates a
 * ProviderHttpRequest with a subregistry name, a custom id and a NetworkResponseParser. Volley
 * then calls parseNetworkResponse, which hands the raw response to that parser. The parser is
 * expected to answer or clear the callbacks itself. The request is sent as POST once post items
 * are added, and as GET otherwise. Headers, params and priority are held in fields and set through
 * chainable methods before the request is queued.
 */
package com.pridevel.radioapp.global.remoteproviders;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pridevel.radioapp.global.CallbackRegistry;
import com.pridevel.radioapp.global.ModelJson;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProvider {
	
	/**
	 * The subregistry name and custom id together form the CallbackRegistry key whose callbacks
	 * this request answers or clears.
	 */
	public static class ProviderHttpRequest extends Request<Object> {
		
		String callbackSubregistryName;
		String customId;
		private final HashMap<String, String> headers = new HashMap<String, String>();
		private final HashMap<String, String> postItems = new HashMap<String, String>();
		/**
		 * Starts at Volley's default priority until priority(...) replaces it.
		 */
		private Priority priority = super.getPriority();
		private final NetworkResponseParser networkResponseParser;
		/**
		 * While this is false, deliverResponse does nothing, so callbacks are reached only through
		 * the parser or the error listener.
		 */
		boolean performDelivery = false;
		
		public static abstract class NetworkResponseParser {
			public abstract Response<Object> parseNetworkResponse(NetworkResponse nr);
		}

		/**
		 * Method.GET passed here is only a starting value, because getMethod below decides the
		 * verb. The error listener captures the constructor arguments, so a network failure clears
		 * the same key the parser would have answered.
		 */
		public ProviderHttpRequest(String url, final String callbackSubregistryName, final String customId, final NetworkResponseParser networkResponseParser) {
			super(Method.GET,
					url, //url
			        new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
			                if(callbackSubregistryName != null) {
			                	ModelJson.getCallbackRegistry().clearCallbacks(callbackSubregistryName, customId);
			                }
			            }
			        }
			);
			this.callbackSubregistryName = callbackSubregistryName;
			this.customId = customId;
			this.networkResponseParser = networkResponseParser;
			
		}
		
		@Override
		protected void deliverResponse(Object response) {
			// With a null subregistry name no registry lookup is made, both here and in the error
			// listener.
			if(performDelivery && callbackSubregistryName != null) {
				CallbackRegistry cr = ModelJson.getCallbackRegistry();
				cr.callCallbacks(callbackSubregistryName, this.customId, response);
			}  
		}

		@Override
        protected Response<Object> parseNetworkResponse(NetworkResponse nr) {
			// The parsers answer their callbacks themselves and give no response; Volley still needs
			// one, as a null one counts as a failure whose error listener drops callbacks.
			Response<Object> response = networkResponseParser == null ? null : networkResponseParser.parseNetworkResponse(nr);
			return response != null ? response : Response.success(null, null);
		}

	    @Override
	    public int getMethod() {
	        // Any post item switches the verb. For example, postItems("a", "1") makes this POST
	        // with a=1 sent as the body params.
	        return postItems.size() > 0 ? Method.POST : Method.GET;
	    }
	    
	    @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Returns the live map, so a cookie set after construction is still sent.
            return headers;
        }
        
	    @Override
        public Map<String, String> getParams() throws AuthFailureError {
            return postItems;
        }

	    @Override
        public Priority getPriority() {
            return priority;
        }
        
	    /**
	     * Must be called before the request is queued to affect its ordering in the queue.
	     */
	    public ProviderHttpRequest priority(Priority priority) {
            this.priority = priority;
            return this;
        }
        
	    /**
	     * Reads the arguments as key, value pairs, so callers pass an even count. A repeated key
	     * keeps its last value.
	     */
	    public ProviderHttpRequest postItems(String... postItems) {
            for (int i = 0; i < postItems.length; i += 2) {
                this.postItems.put(postItems[i], postItems[i + 1]);
            }
            return this;
    	}
        
    	public ProviderHttpRequest cookieHeaderValue(String cookie) {
            // Replaces any earlier Cookie value, because the header map holds one value per name.
            headers.put("Cookie", cookie);
            return this;
        }

	}

}
