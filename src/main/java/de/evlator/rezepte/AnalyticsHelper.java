/*
 * Sends events, screen views and user properties to Firebase Analytics and holds the process-wide
 * analytics state they share. Each public method reaches initialize before touching that state; it
 * lazily reads the stored opt-out flag and creates the Firebase instance once under the class
 * lock. The cached flag sTrackingEnabled gates all sending, and setTrackingEnabled keeps it, the
 * stored preference, Firebase collection and IOLSession in step. Screen views are filtered against
 * the last path and hint seen, also under the class lock.
 */
package de.evlator.rezepte;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.evlator.ads.AdsFactory;
import de.evlator.iol.IOLSession;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

public class AnalyticsHelper {
	
	private static final String TAG = "TRACKING";
	
	/**
	 * Preferences key for the opt-out: only false is ever written, and enabling removes the key so
	 * the default of true applies again on the next read.
	 */
	private static final String PROP_TRACKING = "tracking";
	
	private static final String USER_PROPERTY_SUB_DAY = "pit_subToDayRecipe";
	private static final String USER_PROPERTY_SUB_WEEK = "pit_subToWeekRecipe";
	private static final String USER_PROPERTY_POST_NOTIFICATION_STATUS = "pit_pushnotif_status";

	// Für die GA-Variablen "category", "action" und "label" ist es von Vorteil, wenn diese nicht mehr als 100 Zeichen enthalten
	static final int MAX_ALLOWED_TRACKING_STRING_SIZE = 100;
	
	/**
	 * Set once in initialize and used afterwards only by setTrackingEnabled to persist changes.
	 */
	private static SharedPreferences sPreferences;
	private static volatile FirebaseAnalytics sFirebaseAnalytics;
	/**
	 * Last screen path and hint passed through the duplicate filter in trackPageView; read and
	 * written only under the class lock.
	 */
	private static String sGoogleAnalyticsLastPageView;
	private static String sGoogleAnalyticsLastPageViewHint;
	/**
	 * Cached copy of the stored flag; volatile so the unsynchronized checks in the track and
	 * property methods see changes made under the lock.
	 */
	private static volatile boolean sTrackingEnabled;
	
	private AnalyticsHelper() {
		
	}
	
	/**
	 * Double-checked initialization: the volatile field is read without the lock, and the inner
	 * check covers another thread finishing first. Returns false only when nothing is initialized
	 * yet and context is null; once initialized, a null context still yields true.
	 */
	static boolean initialize(Context context) {
	    if (sFirebaseAnalytics == null) {
            synchronized (AnalyticsHelper.class) {
                if (sFirebaseAnalytics != null) {
                    return true;
                } else if (context == null) {
                    return false;
                }
                sPreferences = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
                // A missing key reads as true, so tracking is on until the user opts out.
                sTrackingEnabled = sPreferences.getBoolean(PROP_TRACKING, true);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.setAnalyticsCollectionEnabled(sTrackingEnabled);
                // Published last, so a thread that sees a non-null instance also sees the
                // preferences and flag set above.
                sFirebaseAnalytics = firebaseAnalytics;
            }
        }
	    return true;
	}
	
	public static boolean isTrackingEnabled(Context context) {
    	return initialize(context) && sTrackingEnabled;
    }
    
    /**
     * Returns true only when the state actually changed; for example, enabling while already
     * enabled returns false. IOLSession is updated on every call, even when this returns false or
     * initialization fails.
     */
    public static boolean setTrackingEnabled(Context context, boolean enable) {
    	IOLSession.setTrackingEnabled(enable);
    	if (!initialize(context)) {
    		return false;
    	} else if (sTrackingEnabled != enable) {
    		synchronized (AnalyticsHelper.class) {
    			if (sTrackingEnabled == enable) {
    				// Entweder wurde es bereits in einem anderen Thread gesetzt und somit ok,
    				// oder der Benutzer hat die Einstellungen nur schnell hin und her geändert, 
    				// somit auch ok bzw. keine Änderung nötig ;-)
    				return false;
    			}
                if (enable) {
    				sPreferences.edit().remove(PROP_TRACKING).apply();
    			} else {
    				sPreferences.edit().putBoolean(PROP_TRACKING, false).apply();
    			}
    			sFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    			if (enable) {
    				// trackPageView records paths even while tracking is off, so without this
    				// reset the first screen after re-enabling could be dropped as a duplicate of
    				// one seen while disabled.
    				sGoogleAnalyticsLastPageView = null;
    			}
    			sTrackingEnabled = enable;
    		}
    		return true;
    	}
    	return false;
    }
    
    /**
     * Tracks an event (also known as a hit) with google analytics.
     * 
     * @param category The name you supply for the group of objects you want to track. 
     * @param action A string that is uniquely paired with each category, and commonly used to define the type of user interaction for the web object. 
     * @param label An optional string to provide additional dimensions to the event data.
     */
    public static void trackEvent(Context ctx, String category, String action, String label, long value) {
    	// The value is always sent here, even 0; trackVideoStart, for instance, sends pit_ga_value
    	// 0.
    	trackEvent(ctx, category, action, label, value, true);
    }

    public static void trackEvent(Context ctx, String category, String action, String label) {
    	// This overload omits pit_ga_value from the bundle entirely rather than sending 0.
    	trackEvent(ctx, category, action, label, 0L, false);
    }
    
    private static void trackEvent(Context ctx, String category, String action, String label, long value, boolean hasValue) {
    	if (!initialize(ctx)) {
    		return;
    	}
        if (sTrackingEnabled && sFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("pit_ga_action", action);
            bundle.putString("pit_ga_category", category);
            // A null or empty label is left out of the bundle.
            if (!TextUtils.isEmpty(label)) {
                bundle.putString("pit_ga_label", label);
            }
            if (hasValue) {
                bundle.putLong("pit_ga_value", value);
            }
            sFirebaseAnalytics.logEvent("GA_Event", bundle);
    		if (DebugFlags.ANALYTICS_TRACKING) {
                Log.d(TAG, ".trackEvent(" + category + ", " + action + ", " + label + ")");
    		}
    		// Only advertisement events whose label contains the homepage interstitial path reach
    		// IOLSession. "open" must match exactly, but "close" is compared ignoring case, so
    		// "Close" is forwarded while "Open" is not.
    		if ("/Advertisment".equals(category) && !TextUtils.isEmpty(label) && label.contains("/homepage/int")) {
                if ("open".equals(action)) {
                    IOLSession.logEventAdvertisementOpen();
                } else if ("close".equalsIgnoreCase(action)) {
                    IOLSession.logEventAdvertisementClose();
                }
            }
        }
    }
    
    /**
	 * Tracks a screen visit (also known as a hit) with google analytics.
	 *  
	 * @param activity 
	 */
	public static void trackPageView(Context ctx, String pageView, String hint, Activity activity) {
    	if (TextUtils.isEmpty(pageView)) {
    		// Nothing to track
    		return;
		}
    	// Paths are normalized to start with a slash, e.g. "recipes" becomes "/recipes".
    	if (pageView.charAt(0) != '/') {
    		pageView = "/" + pageView;
    	}
    	// The length is checked after the prefix is added, so a 100-character path without a slash
    	// becomes 101 characters and is rejected.
    	if (pageView.length() > MAX_ALLOWED_TRACKING_STRING_SIZE) {
    		if (DebugFlags.ANALYTICS_TRACKING) {
    			Log.e(TAG, ".trackPageView(" + pageView + ", " + hint + ") failed, string greater than " + MAX_ALLOWED_TRACKING_STRING_SIZE + " characters, length: " + pageView.length());
    		} else {
                Log.w(TAG, ".trackPageView(" + pageView + ", " + hint + ") failed, string greater than " + MAX_ALLOWED_TRACKING_STRING_SIZE + " characters, length: " + pageView.length());
    		}
    		// Nothing to track
    		return;
    	}
    	// Invalid paths return before initialize, so they never trigger initialization.
    	if (!initialize(ctx)) {
    		return;
    	}
		// Two calls count as duplicates only when both path and hint match, with two null hints
		// treated as equal.
		synchronized (AnalyticsHelper.class) {
			// Doppelte Aufrufe ausfiltern.
			if (pageView.equals(sGoogleAnalyticsLastPageView) && 
					(sGoogleAnalyticsLastPageViewHint == null ? hint == null
							: sGoogleAnalyticsLastPageViewHint.equals(hint))) {
				if (DebugFlags.ANALYTICS_TRACKING) {
                    Log.w(TAG, ".trackPageView(" + pageView + ", " + hint + ") [DUPLICATE]");
				}
				return;
			}
			sGoogleAnalyticsLastPageView = pageView;
			sGoogleAnalyticsLastPageViewHint = hint;

			if (sTrackingEnabled) {
				if (sFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, pageView);
                    sFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
					// The interaction count rises only for screen views that were actually logged.
					AdsFactory.increaseInteractionCount(activity);
				}
				if (DebugFlags.ANALYTICS_TRACKING) {
				    Log.d(TAG, ".trackPageView(" + pageView + ", " + hint + ")");
				}
			}
		}
	}
	
	public static void setPropertySubscribeDay(boolean daily) {
		if (!initialize(ContextProvider.getContext())) {
			return;
		}
		// Nothing is sent while tracking is off, so a subscription change made during that time
		// never reaches Firebase.
		if (sTrackingEnabled) {
			if (sFirebaseAnalytics != null) {
				sFirebaseAnalytics.setUserProperty(USER_PROPERTY_SUB_DAY, daily ? "true" : "false");
			}
		}
	}
	
	public static void setPropertySubscribeWeek(boolean weekly) {
		if (!initialize(ContextProvider.getContext())) {
			return;
		}
		if (sTrackingEnabled) {
			if (sFirebaseAnalytics != null) {
				sFirebaseAnalytics.setUserProperty(USER_PROPERTY_SUB_WEEK, weekly ? "true" : "false");
			}
		}
	}
	
	public static void setPropertyPostNotificationStatus() {
		if (!initialize(ContextProvider.getContext())) {
			return;
		}
		if (sTrackingEnabled) {
			if (sFirebaseAnalytics != null) {
				String status;
				// Android 13 (TIRAMISU) introduced the runtime notification permission; older
				// versions report "notDetermined" instead of checking.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					Context cxt = ContextProvider.getAnyContext();
					status = cxt.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ? "authorized" : "denied";
				} else {
					status = "notDetermined";
				}
				sFirebaseAnalytics.setUserProperty(USER_PROPERTY_POST_NOTIFICATION_STATUS, status);
			}
		}
	}
	
	public static void trackVideoStart(Context ctx, String videoTitle) {
		trackEvent(ctx, TRACK_CATEGORY_VIDEO, TRACK_ACTION_VIDEO_PLAY, videoTitle, 0L);
	}
	
	public static final String TRACK_CATEGORY_VIDEO = "Video";
	public static final String TRACK_ACTION_VIDEO_PLAY = "play";
	
	public static void trackVideoCompleted(Context ctx, String videoTitle) {
		trackEvent(ctx, TRACK_CATEGORY_VIDEO, TRACK_ACTION_VIDEO_COMPLETED, videoTitle, 0L);
	}
	
	public static final String TRACK_ACTION_VIDEO_COMPLETED = "videoCompleted";
	
	public static void trackRotDSwipe(Context ctx, int position) {
		// The swipe position becomes the label string, e.g. position 3 is sent as "3", with value
		// 0.
		trackEvent(ctx, TRACK_CATEGORY_ROTD_SWIPE, TRACK_ACTION_ROTD_SWIPE, String.valueOf(position), 0L);
	}
	
	private static final String TRACK_CATEGORY_ROTD_SWIPE = "StartPage";
	private static final String TRACK_ACTION_ROTD_SWIPE = "swipe_rod";

	public static final String TRACK_REWE_BUTTON_CATEGORY = "REWEButton";
	public static final String TRACK_REWE_BUTTON_ACTION = "linkToRewe";
	
}
