package com.pridevel.radioapp.global;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.Date;
import java.util.HashMap;

/**
 * Static facade over Google Analytics. The tracker and the timer table are created lazily on first
 * use, so callers need no instance.
 */
public class UsageStats {
    
    /**
     * Chooses which branch logEvent takes: VIEW reads the "view" key, EVENT reads "category",
     * "action", "label" and "value".
     */
    public enum EventType {
        VIEW,
        EVENT,
    }
    
    /* GoogleAnalyticsHelper
     * Wrapper for Google Analytics event logging.
     * 
     * See UsageStats for class API documentation
     */
    private static class GoogleAnalyticsHelper {
        // indices at or above this offset are metrics instead of dimensions
        private static final int METRIC_INDEX_OFFSET = 1000000; 
        
        // contains mappings of global parameter names to dimension/metric IDs
        private static final HashMap<String, Integer> map = new HashMap<String, Integer>();
        static {
            // map <parameter> -> <dimension/metric ID>
            map.put("lastOrientation", 1);
            // Dimension IDs are stored as-is. Only keys in this map reach setGlobalParameter, and
            // any other key is silently ignored.
            map.put("premiumAccess", 2);
            map.put("fullscreenPlayer", 3);
            map.put("hasWefunkAccount", 4);
            map.put("lowMemoryMode", 5);
            // metric map, metric index is stored with OFFSET added
            map.put("playAudioSession", 1 + GoogleAnalyticsHelper.METRIC_INDEX_OFFSET);
            map.put("timePreparingAudioMs", 2 + GoogleAnalyticsHelper.METRIC_INDEX_OFFSET);
            map.put("daysSinceInstall", 3 + GoogleAnalyticsHelper.METRIC_INDEX_OFFSET);
        }
        
        /**
         * Cached after the first EasyTracker.getTracker() call. Every log call goes through
         * getTrackerInstance rather than this field.
         */
        private static Tracker tracker;
        
        private static Tracker getTrackerInstance() {
            if (GoogleAnalyticsHelper.tracker == null) {
                GoogleAnalyticsHelper.tracker = EasyTracker.getTracker();
            }
            return GoogleAnalyticsHelper.tracker;
        }

        public static void onActivityStart(Activity activity) {
            EasyTracker.getInstance().activityStart(activity);
        }
        
        public static void onActivityStop(Activity activity) {
            EasyTracker.getInstance().activityStop(activity);
        }
        
        public static void init(Context context) {
            Log.v("UsageStats.GoogleAnalyticsHelper.init", "init");
            EasyTracker.getInstance().setContext(context);
        }

        public static void logView(String viewName) {
            GoogleAnalyticsHelper.getTrackerInstance().sendView(viewName);
        }
        
        public static void logEvent(String category, String action, String label, Long value) {
            GoogleAnalyticsHelper.getTrackerInstance().sendEvent(category, action, label, value);
        }
        
        public static void logTimedEvent(String category, String name, String label, Long value) {
            // sendTiming takes the value second, so the argument order differs from this method's
            // parameter order.
            GoogleAnalyticsHelper.getTrackerInstance().sendTiming(category, value, name, label);
        }
        
        public static void setGlobalParameter(String key, String value) {
            // A null or unmapped key gives null here, and nothing is sent.
            Integer mappedIndex = map.get(key);
            if (mappedIndex != null) {
                // Any index at or above the offset is a metric, and the offset is subtracted
                // before sending. A metric value must parse as a long, or Long.parseLong throws
                // NumberFormatException.
                if (mappedIndex >= GoogleAnalyticsHelper.METRIC_INDEX_OFFSET) {
                    Log.v("UsageStats.GoogleAnalyticsHelper.setGlobalParameter", "setting global parameter as metric=" + key);
                    GoogleAnalyticsHelper.getTrackerInstance().setCustomMetric(
                            mappedIndex - GoogleAnalyticsHelper.METRIC_INDEX_OFFSET, Long.parseLong(value));
                } else {
                    Log.v("UsageStats.GoogleAnalyticsHelper.setGlobalParameter", "setting global parameter as dimension=" + key);
                    GoogleAnalyticsHelper.getTrackerInstance().setCustomDimension(mappedIndex, value);
                }
            }
        }
    }
    
    /**
     * Start time and start parameters of one running timer. A null parameter map becomes an empty
     * one, so the merge loop in logTimingEvent needs no null check.
     */
    private static class TimingItem {
        public Date startTime;
        public HashMap<String, String> parameters;
        
        public TimingItem(Date startTime, HashMap<String, String> parameters) {
            this.startTime = startTime;
            if (parameters != null) {
                this.parameters = parameters;
            }
            else {
                this.parameters = new HashMap<String, String>();
            }
        }
    }
    
    /**
     * Keyed by timer name. Created on the first start or log call, whichever comes first.
     */
    private static HashMap<String, TimingItem> timingItems;

    /*
     * Starts a timing event for later logging to Google Analytics.
     * 
     * @param name Is the key for the timing event. Should match any logTimingEvent
     *        call and must be unique.
     * 
     * Usage:
     * 
     * UsageStats.startTimingEvent("timeActivity");
     * ...
     * UsageStats.logTimingEvent("timeActivity"); // sends to GA and returns duration in ms
     * 
     */
    public static void startTimingEvent(String name, String... keysValuePairs) {
        startTimingEvent(name, UtilStatic.hashMapFromStringArray(keysValuePairs));
    }
    
    /*
     * Hash map based API. See above.
     */
    public static void startTimingEvent(String name, HashMap<String, String> parameters) {
        Log.v("UsageStats.startTimingEvent", "start timing event, name=" + name);
        // initialize
        if (timingItems == null) {
            timingItems = new HashMap<String, TimingItem>();
        }
        // save timing item
        TimingItem item = new TimingItem(new Date(), parameters);
        // Starting a name that is already running replaces it, so the timer restarts from now.
        timingItems.put(name, item);
    }
    
    /*
     * Logs a timing event, using an event created by an earlier call to
     * startTimingEvent() having the same name.
     * 
     * Timing event parameters from startTimingEvent() will be inherited.
     * 
     * If an explicit "value" member is provided in the parameterKeysValues
     * dictionary, it will override the value calculated from the timer.
     * 
     * @returns value used in log, or null if no timing event with provided
     *          name is currently started and no 'value' attribute is specified
     */
    public static Long logTimingEvent(String name, String... keysValuePairs) {
        // Keys and values alternate in the varargs, for example "category", "audio", "action",
        // "play".
        return logTimingEvent(name, UtilStatic.hashMapFromStringArray(keysValuePairs));
    }
    
    /*
     * Hash map base API for logTimingEvent(). See above.
     */
    public static Long logTimingEvent(String name, HashMap<String, String>  parameterKeysValues) {
        Log.v("UsageStats.logTimingEvent", "done timing event, name=" + name);
        // initialize
        if (timingItems == null) {
            timingItems = new HashMap<String, TimingItem>();
        }
        if (parameterKeysValues == null) {
            parameterKeysValues = new HashMap<String, String>();
        }
        
        // calculate time from timer, and event parameters
        Long msValue = null;
        // With no running timer of this name, msValue stays null unless an explicit "value" is
        // given below.
        if (timingItems.containsKey(name)) {
            TimingItem item = timingItems.get(name);
            msValue = new Date().getTime() - item.startTime.getTime();
            // add start parameters to event parameters
            for (String startKey : item.parameters.keySet()) {
                // Parameters passed at log time win over those given at start. Note that the
                // caller's map is filled in place.
                if (!parameterKeysValues.containsKey(startKey)) {
                    parameterKeysValues.put(startKey, item.parameters.get(startKey));
                }
            }
            // remove this start action
            timingItems.remove(name);
        }
        
        // override value in calculated case
        if (parameterKeysValues.containsKey("value")) {
            // An explicit "value" replaces the measured time and must be numeric. Unlike logEvent,
            // a parse failure is not caught here.
            msValue = Long.parseLong(parameterKeysValues.get("value"));
        }
        
        // do event log
        if (msValue != null) {
            Log.v("UsageStats.logTimingEvent", "sending event, value=" + msValue);
            // setup timing time in seconds as global parameter
            UsageStats.setGlobalParameter(parameterKeysValues.get("action"), Long.valueOf(msValue / 1000).toString());
            GoogleAnalyticsHelper.logTimedEvent(
                    parameterKeysValues.get("category"),
                    parameterKeysValues.get("action"),
                    parameterKeysValues.get("label"),
                    msValue);
        }

        // return logged value
        return msValue;
    }
    
    /*
     * Adds a parameter to associate with all GoogleAnalytics events.
     */
    public static void setGlobalParameter(String key, String value) {
        GoogleAnalyticsHelper.setGlobalParameter(key, value);
    }
    
    /*
     * Should be called once somewhere in your code to initialize the Google
     * Analytics tracking instance.
     */
    public static void init(Context context) {
        GoogleAnalyticsHelper.init(context);
    }
    
    /*
     * Logs one of two non-timing events:
     *  1. VIEW -- a view or activity was opened, with parameters:
     *     - view: view or activity identifier
     *  2. EVENT a general google analytics event.
     *      
     *  For parameters to pass as keys-value pairs, see documentation for 
     *  startTiming Event.
     */
    public static void logEvent(EventType type, String... keysValuePairs) {
        // resolve HashMap from arguments and pass to typed method
        logEvent(type, UtilStatic.hashMapFromStringArray(keysValuePairs));
    }
    
    /*
     * Tags and logs a 'view' event. Use method variant where parameters are
     * specified directly in a hash map only when more control is needed.
     */
    public static void logView(String view) {
        Log.v("UsageStats.logView", "logView, view=" + view);
        GoogleAnalyticsHelper.logView(view);
    }
    
    /*
     * Logs an event with given type and parameters. For event type VIEW, above keys work.
     */
    public static void logEvent(EventType type, HashMap<String, String>  parameterKeysValues) {
        // parameterKeysValues must be non-null, because it is dereferenced for this log line.
        Log.v("UsageStats.logEvent", "logEvent, type=" + type 
                + ", category=" + parameterKeysValues.get("category")
                + ", action=" + parameterKeysValues.get("action")
                + ", label=" + parameterKeysValues.get("label"));
        if (type == EventType.VIEW) {
            GoogleAnalyticsHelper.logView(parameterKeysValues.get("view"));
        }
        else if (type == EventType.EVENT) {
            // parse integer values
            Long valueInt = null;
            // A missing or non-numeric "value" leaves valueInt null, and the event is still sent
            // without a value.
            if (parameterKeysValues.containsKey("value")) {
                try {
                    valueInt = Long.parseLong(parameterKeysValues.get("value"));
                }
                catch (Exception ex) {}
            }
            GoogleAnalyticsHelper.logEvent(
                    parameterKeysValues.get("category"),
                    parameterKeysValues.get("action"),
                    parameterKeysValues.get("label"),
                    valueInt);
        }
    }

    public static void onActivityStart(Activity activity) {
        GoogleAnalyticsHelper.onActivityStart(activity);
    }
    
    public static void onActivityStop(Activity activity) {
        GoogleAnalyticsHelper.onActivityStop(activity);
    }
}
