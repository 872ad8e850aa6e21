/*
 * Tracks which access levels this process has granted and runs the premium upgrade flows. Grants
 * live in a static list read and written by hasAccess, addAccess and removeAccess. For manual
 * activation, a dialog takes a code and testActivationToken checks it against a response derived
 * from a device token built from the device's IDs. On success, useActivationToken saves the code
 * to shared preferences, adds PREMIUM and broadcasts a configuration-changed intent.
 * showUpgradeDialog offers to open the upgrade screen instead.
 */
package com.pridevel.radioapp.accesslevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pridevel.radioapp.AccessUpgradeActivity;
import com.pridevel.radioapp.R;
import com.pridevel.radioapp.billing.BillingManager;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.global.UtilStatic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class  AccessManager {
	
	public static enum Access { PREMIUM, DEVELOPER }
	/**
	 * Used as a set: addAccess skips duplicates, so each level appears at most once and
	 * removeAccess clears it by removing its single entry.
	 */
	private static ArrayList<Access> accessList = new ArrayList<Access>(0);
	
	/**
	 * Added as a category on the broadcast so receivers can tell premium changes from other
	 * broadcasts with the same configuration-changed action.
	 */
	public static final String PREMIUM_ACCESS_CHANGED_CATEGORY = "AccessManager_PremiumAccessChanged";
	
	public static boolean hasAccess(Access access) {
		return accessList.contains(access);
	}
	
	public static void addAccess(Access access) {
		if (!accessList.contains(access)) {
			accessList.add(access);
		}
	}
	
	public static void removeAccess(Access access) {
		int position = accessList.indexOf(access);
		if (position >= 0) {
			accessList.remove(position);
		}
	}
	
	public static void openUpgradeAction(Context context) {
	    Intent intent = new Intent(context, AccessUpgradeActivity.class);
	    context.startActivity(intent);
	}
	
	/**
	 * Does nothing if the activity is already finishing. The button listeners hold the activity
	 * only through a weak reference, so a pending dialog does not keep it alive. Both buttons log
	 * the choice with the activity's class name as label. With a null feature, only the generic
	 * upgrade question is shown.
	 */
	public static void showUpgradeDialog(final Activity context, String toBeEnabledFeature) {
		if (!context.isFinishing()) {
		
		final WeakReference<Context> contextReference = new WeakReference<Context>(context);
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		
		alertDialog.setTitle("Upgrade");  
		
		StringBuilder message = new StringBuilder(5);
		if (toBeEnabledFeature != null) {
			message.append(toBeEnabledFeature + " is a premium feature.\n\n");
		}
		message.append("Do you want to upgrade and get extra features like search, favorites, and access to our full audio archive?");
		alertDialog.setMessage(message.toString());
		
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				Context ctxt = contextReference.get();
				if (ctxt != null) {
					UsageStats.logEvent(UsageStats.EventType.EVENT, 
										"category", "upgrade", 
										"action", "dialogClickthrough", 
										"label", ctxt.getClass().getName());
					openUpgradeAction(ctxt);
				}
			}
		});
		alertDialog.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				Context ctxt = contextReference.get();
				if (ctxt != null) {
					UsageStats.logEvent(UsageStats.EventType.EVENT, 
										"category", "upgrade", 
										"action", "dialogDecline", 
										"label", ctxt.getClass().getName());
					dialog.dismiss();
				}
			}
		});
		alertDialog.show();
		}
	}

	/**
	 * A Runnable that carries a boolean result. run(boolean) stores the value before calling run,
	 * so implementations read it with getValue. The manual upgrade dialog passes true after a
	 * successful activation and false when closed.
	 */
	public static abstract class BooleanRunnable implements Runnable
	{
		private boolean booleanValue = false;
		public void setValue(boolean value) {booleanValue = value;}
		public boolean getValue() {return booleanValue;}
		
		public void run(boolean value) {setValue(value); run();}
	};
	
	/**
	 * Activate checks the entered code: on success it saves it, closes the dialog, reports true
	 * and shows a toast; otherwise it reveals the invalid message and keeps the dialog open. Close
	 * reports false. A tap on the request button opens an email chooser prefilled with the device
	 * token, app version and billing state. A long press on it shows the token in an alert.
	 */
	public static void openManualUpgradeAction(final Activity activityContext, final BooleanRunnable callback) {
		
		if (!activityContext.isFinishing()) {
		
		final Dialog dialog = new Dialog(activityContext);
		
		final WeakReference<Context> contextReference = new WeakReference<Context>(activityContext);
		
		dialog.setContentView(R.layout.access_upgrade_manual_dialog);
		dialog.setTitle("Manual Upgrade");
		
		Button activate = (Button) dialog.findViewById(R.id.activate);
		activate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String activationToken = ((TextView)dialog.findViewById(R.id.activation_code)).getText().toString();
				Context context = contextReference.get();
				// Empty input is ignored silently, without showing the invalid message.
				if (context != null && activationToken != null && activationToken.length() > 0) {
					
					if (testActivationToken(context, activationToken)) {
						useActivationToken(context, activationToken);
						dialog.dismiss();
						if (callback != null) {
							callback.run(true);
						}
						Toast.makeText(context, "Upgrade successful!\nThanks for supporting WEFUNK", Toast.LENGTH_LONG).show();
					}
					else {
						dialog.findViewById(R.id.invalid).setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		Button close = (Button) dialog.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (callback != null) {
					callback.run(false);
				}
			}
		});
		
		Button requestActivation = (Button) dialog.findViewById(R.id.request_activation);
		requestActivation.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("DefaultLocale") @Override
			public void onClick(View v) {
				
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, activityContext.getString(R.string.activation_email_subject));
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {activityContext.getString(R.string.support_email_address)});
				
				// The billing helper's state is lowercased and appended to the email text along
				// with the version, for example "v" followed by the version name.
				String storeStateText = BillingManager.getInAppBillingHelperState().toString().toLowerCase();
				
				String versionText = "";
				try {
					PackageInfo pInfo = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0);
					versionText = "v" + pInfo.versionName;

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				String emailContent = activityContext.getString(R.string.support_manual_activation) + 
										deviceToken(activityContext) + "\n" + 
										versionText + "  " + storeStateText; 
				emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
				activityContext.startActivity(Intent.createChooser(emailIntent, "Send your email in:"));
			}
		});
		
		Button requestActivation2 = (Button) dialog.findViewById(R.id.request_activation);
		requestActivation2.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
				alertDialog.setTitle("Token"); 
				alertDialog.setMessage("Please send this number to WEFUNK to request your activation code:\n\n" + deviceToken(activityContext));
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						if (callback != null) {
							callback.run(false);
						}
					}
				});
				alertDialog.show();
				return false;
			}
		});
		
		// The copied parameters set MATCH_PARENT width and are applied after show(), so the dialog
		// window spans the screen width.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		
		dialog.show();
		dialog.getWindow().setAttributes(lp);
		}
	}
	
	/**
	 * The token is checked again even though the caller already tested it, so only a valid code is
	 * ever stored under "activationToken". commit writes synchronously before premium access is
	 * granted.
	 */
	private static void useActivationToken(Context context, String activationToken) {
		
		// Make sure activation token is correct and save it off.
    	if (testActivationToken(context, activationToken)) {
	        SharedPreferences settings = context.getSharedPreferences("PrideVelPrefs", 0);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("activationToken", activationToken);
			editor.commit();
			
			addPremiumAccess(context);
			Log.v("AccessManager.useActivationToken", "validated and saved activationToken");
			Log.v("AccessManager.useActivationToken", "Access -> PREMIUM (via activationToken)");
    	}
    }
	
	/**
	 * Sets the premiumAccess usage parameter to "upgrade" before adding the level and broadcasting
	 * the change.
	 */
	public static void addPremiumAccess(Context context) {
		UsageStats.setGlobalParameter("premiumAccess", "upgrade");
		addAccess(Access.PREMIUM);
		
		//Broadcast the premium access change
		notifyPremiumAccessChanged(context, false);
	}
	
	public static void removePremiumAccess(Context context) {
		removeAccess(Access.PREMIUM);
		notifyPremiumAccessChanged(context, false);
	}
	
    /**
     * Receivers matching the action and category are notified. The boolean argument travels as the
     * hasPremiumAccess extra.
     */
    private static void notifyPremiumAccessChanged(Context context, boolean isDailyDownload) {
		Intent intent = new Intent();

		Log.v("AccessManager.notifyPremiumAccessChanged", "notifyPremiumAccessChanged");
		
		intent.setAction("com.pridevel.radioapp.CONFIGURATION_CHANGED");
		intent.addCategory(PREMIUM_ACCESS_CHANGED_CATEGORY);
		
		intent.putExtra("hasPremiumAccess", isDailyDownload);
		context.sendBroadcast(intent);
    }

	/**
	 * Builds the text "<ANDROID_ID>_<telephony device ID>", hashes it and keeps the first 15
	 * characters. A null ID becomes the text "null" in the concatenation, so the token is still
	 * produced. Both IDs are written to the verbose log.
	 */
	static public String deviceToken(Context context) {
		//Get the unique android device ID
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		Log.v("MainApplication.initAccess", "ID: ANDROID_ID=" + android_id);

		// Also get the telephony device ID
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String dev_id = tm.getDeviceId();
		Log.v("MainApplication.initAccess", "ID: tm.getDeviceId=" + dev_id);

		// Concat and hash both IDs into a short token
		String rawToken = android_id + "_" + dev_id;
		String token = UtilStatic.getHashValue(rawToken).substring(0, 15);
		
		return token;
	}
	
	/**
	 * Hashes the token with a fixed suffix, takes the first four characters and reads them as a
	 * base-16 number, returning its decimal text. For example, a prefix "00ff" gives "255".
	 */
	static private String deviceTokenResponse(String deviceToken) {
		// Concat and hashing to compute our response code to the deviceToken
		String md5Str = UtilStatic.getHashValue(deviceToken + "ACTIVATION_SALT_PLACEHOLDER").substring(0, 4);
		String response = Integer.toString(java.lang.Integer.parseInt(md5Str, 16));
		
		return response;
	}
	
	/**
	 * A code is a one-character scheme followed by the code proper, and codes shorter than 3
	 * characters are rejected. Only scheme "1" is recognised: it passes when the rest equals the
	 * response computed for this device's token. For example, "1255" passes when that response is
	 * "255". Any other scheme returns false.
	 */
	static public boolean testActivationToken(Context context, String activationToken) {
		boolean result = false;
		
		if (activationToken == null || activationToken.length() < 3) {
			return false;
		}
		
		String scheme = activationToken.substring(0, 1);
		String realToken = activationToken.substring(1);
		
		Log.v("AccessManager.testActivationToken", "testing scheme=" + scheme);
		Log.v("AccessManager.testActivationToken", "testing realToken, length=" + realToken.length());
		
		if ("1".equals(scheme)) {
			result = realToken.equals(deviceTokenResponse(deviceToken(context)));
		}
		
		return result;
	}
}
