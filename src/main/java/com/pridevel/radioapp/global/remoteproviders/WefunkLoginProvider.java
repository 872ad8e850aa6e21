/*
 * Sends a sign-in with username and password and hands callers a LoginResponse. request first
 * checks the network, then registers the callback under the username. Only when no request for
 * that username is pending does it start ModelService with the URL and POST body. One receiver,
 * registered lazily, turns each reply broadcast into a LoginResponse through parseLoginResponse
 * and runs every callback waiting on that username. wefunkActiveAccessToken reads the stored
 * token, gated by the favourites-sync preference.
 */
package com.pridevel.radioapp.global.remoteproviders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.ModelService;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.WefunkAccount;

import java.io.IOException;

/**
 * Signs in to the station account. The login is sent through ModelService, which broadcasts the
 * reply under ACTION_RECEIVE_DATA; callbacks are keyed by username in the callback registry.
 * The reply is {"success":1,"accesstoken":TOKEN} or {"success":0,"message":TEXT}.
 */
public class WefunkLoginProvider extends AbstractProvider
{
   /**
    * Key for this provider's callbacks in the registry, and the handler name ModelService is
    * given.
    */
   private final static String PROVIDER_CLASS_NAME = WefunkLoginProvider.class.getName();
   public final static String ACTION_RECEIVE_DATA = "com.pridevel.radioapp.WEFUNK_LOGIN_RECEIVE_DATA";

   /**
    * Registered once on the application context and never unregistered here, so every later login
    * shares it.
    */
   private static BroadcastReceiver responseReceiver;

   public static class LoginResponse
   {
      public boolean success = false;
      public String accessToken;
      public String message;
   }

   /**
    * The stored access token while favourites sync is on (it is unless switched off), else null.
    */
   public static String wefunkActiveAccessToken(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences("PrideVelPrefs", Context.MODE_PRIVATE);
      return prefs.getBoolean("wefunk_favorites", true) ? new WefunkAccount().accessToken(context) : null;
   }

   public static void request(Context context, String username, String password, Model.ObjectCallback callback)
   {
      Log.v("WefunkLoginProvider.request", "starting request");

      if (!UtilStatic.networkConnected(context))
      {
         // Only a callback that won't repeat hears about the missing network at once; one with a
         // repeat delay gets nothing, and no request is started either way.
         if (callback != null && callback.getRepeatDelayForError() == null)
         {
            LoginResponse response = new LoginResponse();
            response.message = "No network connection";
            callback.run(response);
         }
         return;
      }

      // When a request for this username is already pending, no second one is sent and this
      // callback waits for that reply. So two sign-ins with the same username but different
      // passwords both get the first one's answer.
      boolean requestAlreadyPendingExceptForCallback =
         ModelJson.getCallbackRegistry().addCallback(PROVIDER_CLASS_NAME, username, callback);
      if (!requestAlreadyPendingExceptForCallback)
      {
         // Registered before the service starts, so a receiver is in place when the reply is
         // broadcast.
         registerResponseReceiver(context.getApplicationContext());
         Intent intent = new Intent(context, ModelService.class);
         intent.setAction(ModelService.ACTION_HTTP);
         intent.putExtra("handlingClass", PROVIDER_CLASS_NAME);
         intent.putExtra("url", WefunkAccount.buildRequestUrlAccountToken(username, password).toString());
         intent.putExtra("postContent", WefunkAccount.buildPostContentAccountToken(username, password));
         // Comes back in the reply broadcast and selects which username's callbacks run.
         intent.putExtra("customId", username);
         context.startService(intent);
      }
   }

   /**
    * synchronized stops two first requests from each creating and registering a receiver.
    */
   private static synchronized void registerResponseReceiver(Context context)
   {
      if (responseReceiver == null)
      {
         responseReceiver = new BroadcastReceiver()
         {
            @Override
            public void onReceive(Context context, Intent intent)
            {
               // A reply without content, as a failed request sends, gives parseLoginResponse
               // null, so the waiting callbacks still get a failed response rather than nothing.
               ModelJson.getCallbackRegistry().callCallbacks(PROVIDER_CLASS_NAME,
                     intent.getStringExtra("customId"),
                     parseLoginResponse(intent.getStringExtra("httpResponseContent")));
            }
         };
         IntentFilter filter = new IntentFilter(ACTION_RECEIVE_DATA);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         context.registerReceiver(responseReceiver, filter);
      }
   }

   /**
    * A missing or unreadable reply is a failed login with a message of its own.
    */
   static LoginResponse parseLoginResponse(String content)
   {
      LoginResponse response = new LoginResponse();
      // This message remains only when the content is null or can't be parsed; a parsed reply
      // overwrites it.
      response.message = "Could not reach the server, please try again";
      if (content != null)
      {
         try
         {
            JsonNode root = ModelJson.getJsonObjectMapper().readValue(content, JsonNode.class);
            // A missing success field counts as failure. Example: {"success":0} with no message
            // gives success false and message "Login failed"; {"success":1,"accesstoken":"T"}
            // gives token T and a null message.
            response.success = root.path("success").asInt(0) == 1;
            response.accessToken = root.path("accesstoken").asText(null);
            response.message = root.path("message").asText(response.success ? null : "Login failed");
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      return response;
   }
}
