/*
 * Keeps the WEFUNK account login state in the private "PrideVelPrefs" shared preferences and
 * passes changes on to the rest of the app. setCredentials and clearCredentials write the
 * username, password and access token. They then broadcast an access-change intent, refresh the
 * model's favorite lists and, when a token is present, log an analytics event. Credentials and
 * hasStoredCredentials read the same preference keys back, so every writer and reader must agree
 * on those key names. Static helpers build the login request URL and form body, and open a dialog
 * that leads to account creation in the browser.
 */
package com.pridevel.radioapp.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.pridevel.radioapp.MainApplication;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class WefunkAccount {
    /**
     * Category added to the broadcast in notifyWefunkAccessChanged, so receivers of the shared
     * configuration-changed action can filter for account changes only.
     */
    public static final String WEFUNK_ACCOUNT_CHANGED_CATEGORY = "WEFUNK_ACCOUNT_CHANGED";
    
    /**
     * Non-static inner class, so it can call the instance method accessTokenViaLogin; creating one
     * therefore needs an enclosing WefunkAccount instance.
     */
    public class Credentials {
        public String username;
        public String password;
        public String accessToken;
        
        public Credentials(Context context) {
            resolveFromPreferences(context);
        }
        
        /**
         * Returns true when a username and password are stored and a token is either already
         * stored or obtained through accessTokenViaLogin. A newly obtained non-null token is
         * committed to preferences, so later loads take the already-logged-in branch. With a null
         * context nothing is loaded and all three fields stay null.
         */
        public boolean resolveFromPreferences(Context context) {
            boolean valid = false;
            // load credentials
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences(
                    "PrideVelPrefs", Context.MODE_PRIVATE);
                // Empty-string defaults keep the fields non-null after loading, so the length
                // checks below cannot throw.
                this.username = prefs.getString("wefunk_username", "");
                this.password = prefs.getString("wefunk_password", "");
                this.accessToken = prefs.getString("wefunk_accesstoken", "");
                // if we already have stored credentials
                if (this.username.length() > 0 && this.password.length() > 0) {
                    // if we're already logged in
                    if (this.accessToken.length() > 0) {
                        valid = true;
                    }
                    // if we're need to login
                    else {
                        this.accessToken = accessTokenViaLogin(this);
                        if (this.accessToken != null) {
                            // write access token
                            SharedPreferences.Editor prefsEdit = prefs.edit();
                            prefsEdit.putString("wefunk_accesstoken", this.accessToken);
                            prefsEdit.commit();
                            valid = true;
                        }
                    }
                }
            }
            return valid;
        }
    }
    
    /**
     * Returns null rather than an empty string when no token exists, including when context is
     * null and the fields were never loaded.
     */
    public String accessToken(Context context) {
        Credentials credentials = new Credentials(context);
        return credentials.accessToken != null && credentials.accessToken.length() > 0 ? credentials.accessToken : null;
    }
    
    public String accessTokenViaLogin(Credentials credentials) {
        return null;
    }
    
    public static URL buildRequestUrlAccountToken(String username, String password) {
        URL url = null;
        try {
            url = new URL("https://www.pridevel.com/login?type=json");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        
        return url;
    }
    
    /**
     * Form-encodes both values. For example, username "dj k" and password "p&1" give
     * "action=login&l=dj+k&p=p%261". Returns null only if the encoding call throws.
     */
    public static String buildPostContentAccountToken(String username, String password) {
        String postContent = null;
        try {
            postContent = String.format("action=login&l=%s&p=%s",
                                        URLEncoder.encode(username, "utf-8"),
                                        URLEncoder.encode(password, "utf-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        
        return postContent;
    }
    
    /**
     * Stores whether favorites are linked to the account under "wefunk_favorites"; a null context
     * writes nothing.
     */
    public static void setFavoritesLinked(Context context, boolean linked) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                     "PrideVelPrefs", Context.MODE_PRIVATE);
             SharedPreferences.Editor prefsEdit = prefs.edit();
             prefsEdit.putBoolean("wefunk_favorites", linked);
             prefsEdit.commit();
        }
    }
    
    /* WefunkAccount
     * Save login credentials to preferences, and refresh favorites lists.
     */
    public static void setCredentials(Activity context, String username, String password, String accessToken) {
        if (context != null) {
           SharedPreferences prefs = context.getSharedPreferences(
                    "PrideVelPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("wefunk_username", username);
            prefsEdit.putString("wefunk_password", password);
            prefsEdit.putString("wefunk_accesstoken", accessToken);
            // commit writes synchronously, so the preferences already hold the new values when the
            // broadcast and the favorites refresh below run.
            prefsEdit.commit();
            // clearCredentials stores an empty token, which is no access.
            final boolean hasAccessToken = accessToken != null && accessToken.length() > 0;
            
            // notify listeners of access change
            WefunkAccount.notifyWefunkAccessChanged(context, hasAccessToken);
            
            // retrieve favorites lists
            WefunkFavoriteLists wefunkFavoriteLists = MainApplication.getModel().getWefunkFavoriteLists();
            wefunkFavoriteLists.update();
            
            // log associate event
            if (hasAccessToken) UsageStats.logEvent(
                    UsageStats.EventType.EVENT,
                    "category", "feature",
                    "action", "addAccount",
                    "label", "wefunkAccount");
        }
    }
    
    public static void clearCredentials(Activity context) {
        if (context != null) {
            // clearing same as setting to empty string
            WefunkAccount.setCredentials(context, "", "", "");
        }
    }
    
    /**
     * Sends an intent with the shared configuration-changed action plus the account category,
     * carrying the new access state in the boolean extra "hasWefunkAccess".
     */
    private static void notifyWefunkAccessChanged(Context context, boolean hasAccessToken) {
        if (context != null) {
            // broadcast account change
            Intent broadcastIntent = new Intent();
            Log.v("AccountWefunkActivity.notifyWefunkAccessChanged", "notifyWefunkAccessChanged()");
            broadcastIntent.setAction("com.pridevel.radioapp.CONFIGURATION_CHANGED");
            broadcastIntent.addCategory(WefunkAccount.WEFUNK_ACCOUNT_CHANGED_CATEGORY);
            broadcastIntent.putExtra("hasWefunkAccess", hasAccessToken);
            context.sendBroadcast(broadcastIntent);
        }
    }
    
    /**
     * Nothing is shown for a null or finishing activity, so the dialog is never attached to a
     * window that is going away. OK opens the account-creation page through an ACTION_VIEW intent;
     * Cancel only dismisses the dialog.
     */
    public static void openCreateWefunkAccount(final Activity activityContext) {
        if (activityContext != null && !activityContext.isFinishing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
            alertDialog.setTitle("Create WEFUNK account");
            alertDialog.setMessage("Press OK to continue to the WEFUNK website and create your account. " +
                    "After creating an account, press Back to return here and enter your new login and password.");
            alertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("http://www.pridevel.com/login?view=create"));
                            activityContext.startActivity(i);
                        }
                    });
            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }
    
    /**
     * Reads the stored values only and never attempts a login. True needs both a non-empty
     * username and a non-empty token; the password is not checked. After clearCredentials stores
     * empty strings, this returns false.
     */
    public static boolean hasStoredCredentials(Context context) {
        boolean valid = false;
        // detect whether we have credentials
        if (context != null) {
            // detect whether we have stored credentials
            SharedPreferences prefs = context.getSharedPreferences(
                    "PrideVelPrefs", Context.MODE_PRIVATE);
            String username = prefs.getString("wefunk_username", "");
            String accessToken = prefs.getString("wefunk_accesstoken", "");
            valid = true;
            if (username.length() < 1) {
                valid = false;
            }
            if (accessToken.length() < 1) {
                valid = false;
            }
        }
        return valid;
    }
}
