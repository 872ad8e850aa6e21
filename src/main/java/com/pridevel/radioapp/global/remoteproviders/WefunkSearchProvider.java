/*
 * Runs playlist searches against a remote service and delivers the results as SearchResponse
 * objects through the shared CallbackRegistry. request URL-encodes the query, registers the
 * callback under a "query::type" key and queues a Volley request only when addCallback returns
 * false. The parser built in buildRequest maps the body's list_songs array into SearchResponseItem
 * objects. Failures still call the callbacks, with an empty SearchResponse whose success is false
 * and list null.
 */
package com.pridevel.radioapp.global.remoteproviders;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.global.CallbackRegistry;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.UtilStatic;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WefunkSearchProvider extends AbstractProvider 
{
   final static String PROVIDER_CLASS_NAME = WefunkSearchProvider.class.getName();
    
   /**
    * The query is URL-encoded as UTF-8, e.g. "a b&c" becomes "a+b%26c", while type is appended as
    * given; ModelJson.urlSuffix() follows after a final '&'.
    */
   private static String buildRequestUrl(String query, String type)
   {
      String url = null;
      String queryUriEncoded = null;
      
      try
      {
         queryUriEncoded = URLEncoder.encode(query, "utf-8");
      
         url  = "http://www.pridevel.com/playlistsearch.plx"     // base
                + "?fmt=json_simple_1" 
                + "&search=" + queryUriEncoded
                + "&searchtype=" + type
                + "&" + ModelJson.urlSuffix();
      }
      catch (UnsupportedEncodingException e)
      {
         e.printStackTrace();
      }
      return url;
   }
   

   /**
    * A caller may be answered synchronously, from this method when offline, or later from the
    * response parser on the network thread's result, so callbacks should not assume either.
    */
   public static void request(Context context, String query, String type, Model.ObjectCallback callback)
   {
      Log.v("WefunkSearchProvider.request","starting request");
      
      if (!UtilStatic.networkConnected(context))
      {
         if (callback != null)
         {
            Integer tryAgainInMs = callback.getRepeatDelayForError();
            if (tryAgainInMs != null)
            {
               Log.e("WefunkSearchProvider.request", "Request repeat on error IS NOT IMPLEMENTED!");
               // FIXME start thread
               // FIXME     that repeats request after tryAgainInMs (has to have internal request limits)
               // FIXME       on each execution it checks if still interested
               // FIXME       no need for timer
               // FIXME on wakeup, it would retry all outstanding (not canceled) requests
            }
            else
            {
               // no retry: answer the callback right away with an empty search response
               SearchResponse response = new SearchResponse();
               callback.run(response);
            }
         }
      }
      else
      {
         // Callbacks are keyed by query and type, so the same query with another type makes its
         // own request.
         String callbackRequestId = query + "::" + ( (type != null) ? type : "" );
         String url = buildRequestUrl(query, type);
         
         boolean requestAlreadyPendingExceptForCallback =
            ModelJson.getCallbackRegistry().addCallback(
                  PROVIDER_CLASS_NAME,
                  callbackRequestId,
                  callback);
         
         // A new request is queued only when addCallback returns false; otherwise the callback is
         // just registered under callbackRequestId, e.g. "soul::" for query "soul" with a null
         // type.
         if (! requestAlreadyPendingExceptForCallback)
         {
            MainApplication.getVolleyRequestQueue().add(buildRequest(url, callbackRequestId));
            Log.v("WefunkSearchProvider.request", "Submitted new HTTP request with callback, requestId=" + callbackRequestId);
         }
         else 
         {
            Log.v("WefunkSearchProvider.request", "Only added new callback, because of pending requests with requestId=" + callbackRequestId);
         }
      }
      
   }
   
   
   
   /**
    * callbackRequestId must equal the key used at registration, since the parser calls back
    * through the registry by it.
    */
   private static ProviderHttpRequest buildRequest(String url, final String callbackRequestId)
   {
      return new ProviderHttpRequest(
            url,
            PROVIDER_CLASS_NAME,
            callbackRequestId,
            new ProviderHttpRequest.NetworkResponseParser()
            {
               @Override
               public Response<Object> parseNetworkResponse( NetworkResponse response )
               {
                  Log.v("ShowProvider.request(...).new ProviderHttpRequest() {...}.parseNetworkResponse", "parseNetworkResponse");
                  CallbackRegistry callbackRegistry = ModelJson.getCallbackRegistry();
                  boolean success = false;
                  // Only a 2xx status with a non-empty body is parsed; anything else falls through
                  // to the failure call below.
                  if (response.data.length > 0 && response.statusCode / 100 == 2) 
                  {
                     String content = new String(response.data);
                     Log.v("WefunkSearchProvider.ResponseReceiver.onReceive", "got wefunk search content, length=" + (content.length()) );
                     
                     SearchResponse searchResponse = new SearchResponse();
                     
                     try
                     {
                        ObjectMapper mapper = ModelJson.getJsonObjectMapper();
                        ModelJson.setupObjectMapper();

                        // Second parameter means - parse into JsonNode.  
                        JsonNode root = mapper.readValue(content, JsonNode.class);
                        JsonNode wefunkList = root.path("list_songs");
                        
                        if (wefunkList != null)
                        {
                           searchResponse.success = true;
                           // The cast relies on Jackson building an ArrayList for a List target.
                           searchResponse.list = (ArrayList<SearchResponseItem>) mapper.readValue(
                              wefunkList.toString(),
                              new TypeReference<List<SearchResponseItem>>() {});
                           Log.v("WefunkSearchProvider.ResponseReceiver.onReceive", "after Jackson, search json success=" + searchResponse.success);
                           Log.v("WefunkSearchProvider.ResponseReceiver.onReceive", "after Jackson, search items num=" + searchResponse.list.size());
                        }
                        callbackRegistry.callCallbacks(PROVIDER_CLASS_NAME, callbackRequestId, searchResponse);
                        // success here means the callbacks were called, not that results were
                        // found; it keeps the branch below from calling them a second time.
                        success = true;
                     }
                     catch (JsonParseException e)
                     {
                        e.printStackTrace();
                     }
                     catch (JsonMappingException e)
                     {
                        e.printStackTrace();
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                     }
                  }


                  // Reached for non-2xx replies, empty bodies and caught Jackson exceptions;
                  // callers see this case as success false with a null list.
                  if (! success)
                  {
                     Log.e("WefunkSearchProvider.ResponseReceiver.onReceive", "failed, success=" + success);
                     SearchResponse searchResponse = new SearchResponse();
                     callbackRegistry.callCallbacks(PROVIDER_CLASS_NAME, callbackRequestId, searchResponse);
                  }
                  return null;
               }

            }
       );
   }


   /**
    * success becomes true only after list_songs has been read into list; otherwise list stays
    * null.
    */
   public static class SearchResponse
   {
      public boolean success = false;
      public ArrayList<SearchResponseItem> list;
   }
   
   /**
    * One search hit, filled by Jackson from the JSON fields ix, showdate and type, each kept as a
    * string.
    */
   public static class SearchResponseItem
   {
      @JsonProperty("ix")
      public String ix;
      
      @JsonProperty("showdate")
      public String showDate;
      
      @JsonProperty("type")
      public String type;
   }
   
}
