/*
 * Runs HTTP fetches on the IntentService worker thread and reports each result back by broadcast.
 * A request intent uses the action ACTION_HTTP and carries the extras handlingClass and url, plus
 * customId, postContent and cookieHeaderValue when needed. The reply action is read by reflection
 * from the handling class, so each requester listens for its own action. Intents that lack a
 * handling class, a resolvable reply action or a url are dropped without any broadcast.
 */
package com.pridevel.radioapp.global;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.util.CheckedOutOfMemoryError;

import java.lang.reflect.Field;

public class ModelService extends IntentService {
	
	public final static String ACTION_HTTP = "com.pridevel.radioapp.HTTP";
	
	public ModelService() {
		super("ModelService");
		Log.v("ModelService", "ModelService constructor called");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_HTTP)) {
					Bundle extras = intent.getExtras();
					// extras is dereferenced without a check, so an ACTION_HTTP intent must carry
					// extras.
					String handlingClass = extras.getString("handlingClass");
					Log.v("ModelService.onHandleIntent", "received intent handlingClass=" + handlingClass);
					if (handlingClass != null) {
						final String resultAction = resultActionFromHandlingClass(handlingClass);
						if (resultAction != null) {
							String url = extras.getString("url");
							Log.v("ModelService.onHandleIntent", "received intent url=" + url);
							if (url != null) {
								String customId = extras.getString("customId");
								Log.v("ModelService.onHandleIntent", "received intent customId=" + customId);
								String postContent = extras.getString("postContent");
								if (postContent != null) {
									Log.v("ModelService.onHandleIntent", "received intent postContent, length=" + postContent.length());
								}
								String cookieHeaderValue = extras.getString("cookieHeaderValue");
								if (cookieHeaderValue != null ) {
									Log.v("ModelService.onHandleIntent", "received intent cookieHeaderValue, length=" + cookieHeaderValue.length());
								}
								
								String httpResult = null;								
								
								// On a CheckedOutOfMemoryError, httpResult stays null, so the
								// broadcast below still goes out, flagged as an error.
								try {
									httpResult = UtilStatic.getHttpStringContent(url, postContent, cookieHeaderValue);
								}
								catch (CheckedOutOfMemoryError e) {
									MainApplication mainApp = (MainApplication) this.getApplication();
									mainApp.handleOutOfMemoryError(e, "ModelService.onHandleIntent");
								}
								
								sendResponseActionContent(httpResult, resultAction, url, customId);
							}
						}
					}
				}
				else {
					Log.e("ModelService.onHandleIntent", "action unknown, value=" + action);
				}
			}
		}
	}
	
	/**
	 * Loads the named class, creates an instance through its no-argument constructor and reads its
	 * own declared ACTION_RECEIVE_DATA field, which must hold a String; getDeclaredField does not
	 * find inherited fields. Any of the caught failures yields null.
	 */
	public static String resultActionFromHandlingClass(String handlingClassName) {
		String resultAction = null;
		
		try {
			Class<?> cls = Class.forName(handlingClassName);
			Field f = cls.getDeclaredField("ACTION_RECEIVE_DATA");
			resultAction = (String) f.get(cls.newInstance());
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return resultAction;
	}
	
	private void sendResponseActionContent(String responseContent, String responseAction, String url, String customId) {
		Intent broadcastReceiveIntent = new Intent();
		Log.v("ModelService.sendResponseActionContent", "Sending httpResponseContent with broadcast=" + 
				responseAction);											
		broadcastReceiveIntent.setAction(responseAction);
		broadcastReceiveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastReceiveIntent.putExtra("url", url);
		broadcastReceiveIntent.putExtra("customId", customId);
		// Exactly one of error or httpResponseContent is set, and url and customId are echoed so a
		// receiver can match the reply to its request.
		if (responseContent == null) {
			broadcastReceiveIntent.putExtra("error", true);
		}
		else {
			broadcastReceiveIntent.putExtra("httpResponseContent", responseContent);				
		}
		this.sendBroadcast(broadcastReceiveIntent);
	}
}
