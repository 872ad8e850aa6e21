/*
 * Resolves a stream token into a playable URL by fetching a plain-text reply from a remote
 * endpoint. request registers the callback under the token itself and queues an IMMEDIATE-priority
 * Volley request only when addCallback returns false. The parser hands the callbacks either the
 * URL taken from the body or the string "ERROR", so callbacks receive a String and must test for
 * that marker.
 */
package com.pridevel.radioapp.global.remoteproviders;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.global.CallbackRegistry;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.UtilStatic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WefunkStreamUrlProvider extends AbstractProvider 
{
   final private static String PROVIDER_CLASS_NAME = WefunkStreamUrlProvider.class.getName();

   private final static String baseUrl = "http://www.pridevel.com";
   
   /**
    * The token is placed into the path as is, without URL encoding, followed by the astext flag.
    */
   private static String buildRequestUrl(String token)
   {
      String url  = String.format("%s/mirror/stream/%s?astext", baseUrl, token);

      return url;
   }
   
   
   /**
    * The token doubles as the registry key, so a second call for the same token while addCallback
    * reports one pending only adds its callback.
    */
   public static void request(Context context, String token, Model.ObjectCallback callback)
   {
      Log.v("WefunkStreamUrlProvider.request","starting request");
      
      // When offline nothing is sent and the callback gets "ERROR".
      if (!UtilStatic.networkConnected(context))
      {
         if (callback != null)
         {
            Integer tryAgainInMs = callback.getRepeatDelayForError();
            if (tryAgainInMs != null)
            {
               Log.v("WefunkStreamUrlProvider.request", "Request repeat on error IS NOT IMPLEMENTED!");
               // FIXME start thread
               // FIXME     that repeats request after tryAgainInMs (has to have internal request limits)
               // FIXME       on each execution it checks if still interested
               // FIXME       no need for timer
               // FIXME on wakeup, it would retry all outstanding (not canceled) requests

            }
            callback.run("ERROR");
         }
      }
      else
      {
         // the custom id identifies the callbacks for the received response
         final String customId = token;         
         
         String url = buildRequestUrl(token);
         boolean requestAlreadyPendingExceptForCallback =
            ModelJson.getCallbackRegistry().addCallback(
                  PROVIDER_CLASS_NAME,
                  token,
                  callback);
         
         if (! requestAlreadyPendingExceptForCallback)
         {
            // IMMEDIATE priority lets Volley dispatch this request ahead of lower-priority ones
            // already queued.
            MainApplication.getVolleyRequestQueue().add(buildRequest(url, token).priority(Request.Priority.IMMEDIATE));
            Log.v("WefunkStreamUrlProvider.request", "Submitted new HTTP request with callback");
         }
         else 
         {
            Log.v("WefunkStreamUrlProvider.request", "Only added new callback, because of pending requests with customId=" + customId);
         }
      }
      
   }
   
   
   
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
                  // Only a 2xx status with a non-empty body is examined; everything else ends in
                  // "ERROR".
                  if (response.data.length > 0 && response.statusCode / 100 == 2) 
                  {
                     String content = new String(response.data);
                     if (content != null)
                     {
                        Pattern urlPattern = Pattern.compile("^(http://.*)$");
                        Matcher matcher = urlPattern.matcher(content);
                        if (matcher.find())
                        {
                           String url = matcher.group(1);
                           callbackRegistry.callCallbacks(PROVIDER_CLASS_NAME, callbackRequestId, url);
                           success = true;
                        }
                        else
                        {
                           // A non-matching body is logged in full before falling through to
                           // "ERROR".
                           Log.v("WefunkStreamUrlProvider.ResponseReceiver.onReceive", "content="+content);
                        }
                     }
                  }

                  // Callbacks are answered on both outcomes: with the URL above, or here with
                  // "ERROR".
                  if (! success)
                  {
                     Log.e("WefunkStreamUrlProvider.ResponseReceiver.onReceive", "failed, success=" + success);
                     callbackRegistry.callCallbacks(PROVIDER_CLASS_NAME, callbackRequestId, "ERROR");
                  }
                  return null;
               }

            });
   }
   
}
