/*
 * Reads and changes a user's favorite shows and songs on a remote service over Volley, handing the
 * caller's cookie header value to each request. requestFavoriteLists and requestSetFavorite build
 * a URL, register the callback in the shared CallbackRegistry under a string key, and queue an
 * HTTP request only when addCallback returns false; when offline nothing is queued. buildRequest
 * attaches a parser that sends a 2xx, non-empty body to handleListResponse or handleSetResponse,
 * chosen by the first ':'-separated part of the key. Those handlers decode the JSON with the
 * shared Jackson mapper into FavoritesResponse or SingleFavoriteResponse and pass it to the
 * callbacks under the key, or clear those callbacks when the response fails or cannot be parsed.
 */
package com.pridevel.radioapp.global.remoteproviders;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.global.CallbackRegistry;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.ShowResolver;
import com.pridevel.radioapp.global.UtilStatic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WefunkFavoritesProvider extends AbstractProvider 
{
   /**
    * Registry namespace for this provider; paired with a customId it forms the key that both the
    * request methods and the response handlers use to find callbacks.
    */
   private final static String PROVIDER_CLASS_NAME = WefunkFavoritesProvider.class.getName();
    
   /**
    * lastModifiedTimestamp is appended verbatim as the since parameter, e.g. 42 ends the URL with
    * since=42.
    */
   private static String buildFavoritesListQueryUrl(int lastModifiedTimestamp)
   {
      String url  = "https://session.pridevel.com/profile"     // base
                    + "?fmt=json&allvalues=1&since="
                    + lastModifiedTimestamp;
      return url;
   }
   
   private static String buildSingleSongFavoriteQueryUrl(String showDate, String ix)
   {
      String url = "https://session.pridevel.com/prefs/gj/get/favorite/0/key/fav_showtrack_%s_%s";
      url = String.format(Locale.ENGLISH,
                          url,
                          showDate, ix);
      return url;
   }

   private static String buildSingleShowFavoriteQueryUrl(String showDate)
   {
      String url = "https://session.pridevel.com/prefs/gj/get/favorite/0/key/fav_show_%s";
      url = String.format(Locale.ENGLISH,
                          url,
                          showDate);
      return url;
   }

   /**
    * value, which is 0 or 1 from requestSetFavorite, fills %d before the key, and showDate and ix
    * complete the key as fav_showtrack_<showDate>_<ix>; Locale.ENGLISH keeps %d in ASCII digits
    * whatever the device locale.
    */
   private static String buildSingleSongFavoriteSetUrl(String showDate,
                                                       String ix,
                                                       int value)
   {
      String url = "https://session.pridevel.com/prefs/pj/set/favorite/%d/key/fav_showtrack_%s_%s";
      url = String.format(Locale.ENGLISH,
                          url,
                          value, showDate, ix);
      return url;
   }

   /**
    * Same form as the song URL but keyed by fav_show_<showDate>; requestSetFavorite passes its
    * item string straight in as showDate.
    */
   private static String buildSingleShowFavoriteSetUrl(String showDate,
                                                       int value)
   {
      String url = "https://session.pridevel.com/prefs/pj/set/favorite/%d/key/fav_show_%s";
      url = String.format(Locale.ENGLISH,
                          url,
                          value, showDate);
      return url;
   }

   
   public enum FavoriteType
   {
      SHOW,
      SONG
   }

   /**
    * Result handed to list callbacks. The defaults (success false, timestamp 1, null lists) are
    * what callbacks receive when the server does not report success 1, since the fields are only
    * filled on success.
    */
   public static class FavoritesResponse
   {
      public boolean success           = false;
      public int timestamp             = 1;
      public ArrayList<String> songs;
      public ArrayList<String> shows;
   }



   /**
    * Requests both favorite lists, passing lastModifiedTimestamp as since. Every list request uses
    * the same key "list", so while addCallback reports one pending, a call with a different
    * timestamp only adds its callback and no request with its own timestamp is sent. When offline
    * the callback is not run by this method.
    */
   public static void requestFavoriteLists(Context         context,
                                           String          cookieHeaderValue,
                                           Model.ObjectCallback  callback,
                                           int             lastModifiedTimestamp)
   {
      Log.v("WefunkFavoritesProvider.request","starting request");
   
      if (!UtilStatic.networkConnected(context))
      {
         if (callback != null)
         {
            Integer tryAgainInMs = callback.getRepeatDelayForError();
            if (tryAgainInMs != null)
            {
               Log.e("WefunkFavoritesProvider.requestFavoriteLists", "Request repeat on error IS NOT IMPLEMENTED!");
               // FIXME start thread
               // FIXME     that repeats request after tryAgainInMs (has to have internal request limits)
               // FIXME       on each execution it checks if still interested
               // FIXME       no need for timer
               // FIXME on wakeup, it would retry all outstanding (not canceled) requests
            }
         }
      }
      else
      {
         String customId = "list";
         
         String url = buildFavoritesListQueryUrl(lastModifiedTimestamp);
         boolean requestAlreadyPendingExceptForCallback =
            ModelJson.getCallbackRegistry().addCallback(
                  PROVIDER_CLASS_NAME,
                  customId,
                  callback);
         
         // The request is queued only when addCallback returns false; on true the callback is
         // merely registered under the key.
         if (! requestAlreadyPendingExceptForCallback)
         {
            MainApplication.getVolleyRequestQueue().add(
                  buildRequest(url, customId).cookieHeaderValue(cookieHeaderValue));
            Log.v("WefunkFavoritesProvider.request", "Submitted new HTTP request with callback");
         }
         else 
         {
            Log.v("WefunkFavoritesProvider.request", "Only added new callback, because of pending requests with customId=" + customId);
         }
      }
   }

   /**
    * Sets or clears one favorite. For SHOW, item is used directly as the show date in the key; for
    * SONG, item must have the form <number>_<ix> (see showDateFromPlix). The customId holds type
    * and item but not value, e.g. SONG with "1234_5" gives "set:favorite:SONG:1234_5", so setting
    * and then clearing the same item while the first request is pending only adds a callback and
    * sends no second request.
    */
   public static void requestSetFavorite(Context         context,
                                         FavoriteType    favType,
                                         String          item,
                                         boolean         value,
                                         String cookieHeaderValue,
                                         Model.ObjectCallback  callback)
   {
      Log.v("WefunkFavoritesProvider.requestSetFavorite","starting request for item=" + item);
   
      if (!UtilStatic.networkConnected(context))
      {
         if (callback != null)
         {
            Integer tryAgainInMs = callback.getRepeatDelayForError();
            if (tryAgainInMs != null)
            {
               Log.e("WefunkFavoritesProvider.requestSetFavorite", "Request repeat on error IS NOT IMPLEMENTED!");
               // FIXME start thread
               // FIXME     that repeats request after tryAgainInMs (has to have internal request limits)
               // FIXME       on each execution it checks if still interested
               // FIXME       no need for timer
               // FIXME on wakeup, it would retry all outstanding (not canceled) requests
            }
         }
      }
      else
      {
         String customId = "set:favorite:" + favType.toString() + ":" + item; 
         String url;

         // The server URL takes the flag as the digit 1 or 0.
         int intValue = 0;
         if (value == true)
         {
            intValue = 1;
         }
         switch (favType)
         {
            case SHOW:
               url = buildSingleShowFavoriteSetUrl(item, intValue);
               break;
            case SONG:
               // An item without the <number>_<ix> form throws NumberFormatException or
               // ArrayIndexOutOfBoundsException here, before any callback is registered.
               String showDate = showDateFromPlix(item);
               String ix = ixFromPlix(item);
               url = buildSingleSongFavoriteSetUrl(showDate, ix, intValue);
               break;
            // Unreachable with the two enum constants, but it makes url definitely assigned for
            // the compiler; it returns without registering the callback.
            default:
               Log.e("WefunkFavoritesProvider.requestSetFavorite", "Invalid FavoriteType value: " + favType);
               return;
         }
         
         boolean requestAlreadyPendingExceptForCallback =
            ModelJson.getCallbackRegistry().addCallback(
                  PROVIDER_CLASS_NAME,
                  customId,
                  callback);
         
         if (! requestAlreadyPendingExceptForCallback)
         {
            MainApplication.getVolleyRequestQueue().add(
                  buildRequest(url, customId).cookieHeaderValue(cookieHeaderValue));
            Log.v("WefunkFavoritesProvider.requestSetFavorite", "Submitted new HTTP request with callback");
         }
         else 
         {
            Log.v("WefunkFavoritesProvider.requestSetFavorite", "Only added new callback, because of pending requests with customId=" + customId);
         }
      }
   }

   
   
   /**
    * Resolves the numeric first part of a plix through ShowResolver, e.g. "1234_5" splits to
    * ["1234", "5"] and 1234 is passed to showDate.
    */
   private static String showDateFromPlix(String plix)
   {
      String showDate = ShowResolver.showDate(Integer.parseInt(plix.split("_")[0])) ;
      return showDate;
   }
   
	/**
	 * Returns the second '_' part, e.g. "5" for "1234_5"; any further parts are dropped.
	 */
	private static String ixFromPlix(String plix)
	{
		return plix.split("_")[1];
	}
   
   /**
    * queryString is the customId, and its ':'-split first part picks the handler: "list" goes to
    * handleListResponse and "set:favorite:SHOW:x" to handleSetResponse. A 2xx reply for a key with
    * any other first part neither calls nor clears callbacks.
    */
   private static ProviderHttpRequest buildRequest(String url, String queryString)
   {
      // the custom id identifies the callbacks for the received response
      final String customId = queryString;
      final String IN_LISTS = "list";
      final String IN_SET = "set";
      final String[] idBits = customId.split(":");
      
      return new ProviderHttpRequest(
            url,
            PROVIDER_CLASS_NAME, customId,
            new ProviderHttpRequest.NetworkResponseParser()
            {
               @Override
               public Response<Object> parseNetworkResponse( NetworkResponse response )
               {
                  CallbackRegistry callbackRegistry = ModelJson.getCallbackRegistry();
                  // statusCode / 100 == 2 accepts any 2xx, e.g. 204 / 100 = 2, but an empty body
                  // still fails the length check and lands in the error branch, which clears the
                  // key's callbacks without running them.
                  if (response.data.length > 0 && response.statusCode / 100 == 2) 
                  {
                     // Bytes are decoded with the platform default charset.
                     String content = new String(response.data);
                     Log.v("WefunkFavoritesProvider.ResponseReceiver.onReceive","got wefunk favorites response, customId="+customId);
                     Log.v("WefunkFavoritesProvider.ResponseReceiver.onReceive","got wefunk favorites response, content length="+ (content.length()));
                     // Long bodies are cut to their first 80 characters in the log.
                     if (content.length() > 80)
                     {
                        Log.v("WefunkFavoritesProvider.ResponseReceiver.onReceive","favorites json content=" + content.substring(0, 80));
                     }
                     else
                     {
                        Log.v("WefunkFavoritesProvider.ResponseReceiver.onReceive","favorites json content=" + content);
                     }
                     
                     if (IN_LISTS.equals(idBits[0]))
                     {
                        handleListResponse(customId, idBits, content, callbackRegistry);
                     }
                     else if (IN_SET.equals(idBits[0]))
                     {
                        handleSetResponse(customId, idBits, content, callbackRegistry);
                     }
                  }
                  else 
                  {
                     Log.e("WefunkFavoritesProvider.ResponseReceiver.onReceive","received error status");
                     callbackRegistry.clearCallbacks(PROVIDER_CLASS_NAME, customId);
                  }
                  // Results reach callers only through the registry calls above, never through
                  // this return value.
                  return null;
               }

            });
   }
   

   
   /**
    * Callbacks run once the JSON is read without a Jackson exception, even when success is not 1;
    * only a caught exception leads to clearCallbacks instead. Example: a body of {"success":0}
    * gives callbacks a FavoritesResponse with success false, timestamp 1 and null lists.
    */
   private static void handleListResponse(String customId,
                                          String[] idBits,
                                          String content,
                                          CallbackRegistry callbackRegistry)
   {
      FavoritesResponse favoritesResponse = new FavoritesResponse(); 

      boolean calledCallbacks = false;

      try
      {
         ObjectMapper mapper = ModelJson.getJsonObjectMapper();
         ModelJson.setupObjectMapper();

         JsonNode root = mapper.readValue(content, JsonNode.class);

         // A missing success field reads as 0, so only a success of 1 fills the response.
         int success = root.path("success").asInt(0);
         Log.v("WefunkFavoritesProvider.ResponseReceiver.onReceive","favorites json success="+ success);
         if (success == 1)
         {
            favoritesResponse.success = (success == 1);
            favoritesResponse.timestamp = root.path("timestamp").asInt(1);
            
            // Each list node is turned back into JSON text and read as List<String>; the cast
            // relies on Jackson building an ArrayList for a List target.
            favoritesResponse.songs = (ArrayList<String>) mapper.readValue(
                  root.path("songs").toString(),
                  new TypeReference<List<String>>() {});
            favoritesResponse.shows = (ArrayList<String>) mapper.readValue(
                  root.path("shows").toString(),
                  new TypeReference<List<String>>() {});
            
            Log.v("WefunkFavoritesProvider.ResponseReceiver.onReceive","after Jackson, favorites json success="+ favoritesResponse.success);
            Log.v("WefunkFavoritesProvider.ResponseReceiver.onReceive","after Jackson, favorites json songs="+ favoritesResponse.songs);
         }
         callbackRegistry.callCallbacks(PROVIDER_CLASS_NAME, customId, favoritesResponse);
         calledCallbacks = true;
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


      // calledCallbacks is still false only after a caught exception, so the waiting callbacks are
      // cleared instead of run.
      if (! calledCallbacks)
      {
         callbackRegistry.clearCallbacks(PROVIDER_CLASS_NAME, customId);
      }
      
              
   }
   
   
   /**
    * Result handed to set callbacks. On success, type and item are recovered from the key the
    * server echoes back; on failure only errorMessage is filled.
    */
   public static class SingleFavoriteResponse
   {
      public boolean success           = false;
      public int value                 = 0;
      public String rawKey;
      public FavoriteType type         = null;
      public String item;
      
      public String errorMessage;
   }
      
   /**
    * asBoolean(false) makes a missing success field count as failure. A key like fav_showtrack_A_B
    * splits into [fav, showtrack, A, B] and gives type SONG with item "A_B"; a second part other
    * than show or showtrack leaves type and item null.
    */
   private static void handleSetResponse(String customId,
                                                   String[] idBits,
                                                   String content,
                                                   CallbackRegistry callbackRegistry)
   {
      SingleFavoriteResponse singleFavoriteResponse = new SingleFavoriteResponse(); 

      boolean calledCallbacks = false;
      try
      {
         ObjectMapper mapper = ModelJson.getJsonObjectMapper();
         ModelJson.setupObjectMapper();

         JsonNode root = mapper.readValue(content, JsonNode.class);
         
         singleFavoriteResponse.success = root.path("success").asBoolean(false);
         if (singleFavoriteResponse.success)
         {
            singleFavoriteResponse.value = root.path("value").asInt(0);
            singleFavoriteResponse.rawKey = root.path("key").asText();
            String[] rawKeyBits = singleFavoriteResponse.rawKey.split("_");
            
            if ("show".equals(rawKeyBits[1]))  // > fav_show_20120224
            {
               singleFavoriteResponse.type = FavoriteType.SHOW;
               singleFavoriteResponse.item = rawKeyBits[2];
            }
            else if ("showtrack".equals(rawKeyBits[1]))  // > fav_showtrack_20111213_11493024
            {
               singleFavoriteResponse.type = FavoriteType.SONG;
               singleFavoriteResponse.item = rawKeyBits[2] + "_" + rawKeyBits[3];
            }
         }
         else 
         {
            // asText on a missing message node yields an empty string.
            singleFavoriteResponse.errorMessage = root.path("message").asText();
         }
         
         Log.v("WefunkFavoritesProvider.handleSetResponse", "favorites json success=" + singleFavoriteResponse.success);
         callbackRegistry.callCallbacks(PROVIDER_CLASS_NAME, customId, singleFavoriteResponse);
         calledCallbacks = true;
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


      // As in handleListResponse, a caught parse exception clears the callbacks rather than
      // running them.
      if (! calledCallbacks)
      {
         callbackRegistry.clearCallbacks(PROVIDER_CLASS_NAME, customId);
      }
      
              
   }
   
   
}
