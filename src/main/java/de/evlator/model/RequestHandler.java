/*
 * Runs the app's server and database requests on one background thread and reports each outcome
 * back on the main thread. Every public request method wraps its arguments and listener in a
 * message for sBackgroundHandler. That handler's HandlerThread runs the matching handle method,
 * which checks the weakly held application context, runs an HTTP task or database work, and posts
 * a success, failure or done message carrying the same object to sForegroundHandler. On the main
 * looper that message reaches the listener and, for app start and post-check, updates SessionData.
 * Requests share one thread, so they run one at a time in the order sent.
 */
package de.evlator.model;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import de.evlator.data.AppDataHttpTask;
import de.evlator.data.DatabaseHelper;
import de.evlator.data.FavoriteVault;
import de.evlator.data.RecipeGroup;
import de.evlator.data.RecipeOfTheDay;
import de.evlator.data.SessionData;
import de.evlator.data.SetRecipeRatingHttpTask;
import de.evlator.data.ShoppingListVault;
import de.evlator.data.UpdateKeywordsHttpTask;
import de.evlator.data.UpdateMajorDataHttpTask;
import de.evlator.data.UpdateMinorDataHttpTask;
import de.evlator.httpx.HttpClientUtilsKt;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonStringer;
import de.evlator.rezeptebase.R;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.FormBody;

public class RequestHandler {

    private static final String TAG = "RequestHandler";

    /**
     * Must run before any request method: until it does, sBackgroundHandler is null and
     * sendToTarget has no handler to deliver to. Holding the class lock makes concurrent first
     * calls create only one pair of handlers.
     */
    public static void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (RequestHandler.class) {
            // A repeat call with the same application context changes nothing; the first call, or
            // a call after the reference was cleared or points to another context, starts a new
            // thread and replaces both handlers.
            if ((sContextRef == null) || (sContextRef.get() != appContext)) {
                HandlerThread backgroundThread = new HandlerThread(TAG);
                backgroundThread.start();
                // HandlerThread.getLooper waits until the started thread has prepared its looper;
                // it returns null only if the thread is no longer alive, which is treated as
                // fatal.
                Looper backgroundLooper = backgroundThread.getLooper();
                if (backgroundLooper == null) {
                    throw new RuntimeException("failed to create request handler");
                } else {
                    // Only the application context is kept, and only weakly, so each background
                    // handler re-reads it and posts a failure or done message if it has been
                    // cleared.
                    sContextRef = new WeakReference<>(appContext);
                    sBackgroundHandler = new BackgroundHandler(backgroundLooper);
                    // Results are delivered on the main looper, so listener callbacks and
                    // SessionData updates happen on the UI thread.
                    sForegroundHandler = new ForegroundHandler(Looper.getMainLooper());
                }
            }
        }
    }

//+static RequestHandler

    private static WeakReference<Context> sContextRef;

    /**
     * Receives request messages and runs handleAppStart, handleMajorUpdate and the other
     * background steps; sForegroundHandler receives their result messages.
     */
    private static Handler sBackgroundHandler;
    private static Handler sForegroundHandler;

//-static RequestHandler

//+appStart

    public interface AppStartListener {

        /**
         * Wird aufgerufen, wenn die Initialisierung der App erfolgreich war.
         */
        void onAppStartSuccess();

        /**
         * Wird aufgerufen, wenn die Initialisierung der App nicht erfolgreich war.
         *
         * @param pReason Grund für den Fehler als lokalisierter String
         */
        void onAppStartFailure(String pReason);

    }

    /**
     * Travels as the message object from appStart to the background thread, collects the server
     * results there, and returns in the result message so the main thread can pass them to
     * SessionData.
     */
    private static class AppStartData {

        int lastModified;
        RecipeOfTheDay[] recipesOfTheDay;
        RecipeGroup[] recipeGroups;
        String imageServer;
        boolean ratePopupEnabled;

        AppStartListener listener;
        String reason;

    }

    /**
     * Only queues the request and returns at once; the listener is called later on the main thread
     * with success or failure.
     */
    public static void appStart(AppStartListener pListener) {
        AppStartData request = new AppStartData();
        request.listener = pListener;

        Message.obtain(sBackgroundHandler, MSG_APP_START, request).sendToTarget();
    }

    /**
     * Runs on the background thread. On a cleared context the untouched request is sent back as a
     * failure, so the listener still gets a callback.
     */
    private static void handleAppStart(Message pMessage) {
        // Context verifizieren
        Context context = (sContextRef == null) ? null : sContextRef.get();
        if (context == null) {
            Message.obtain(sForegroundHandler, MSG_APP_START_FAILURE, pMessage.obj).sendToTarget();
            return;
        }

        AppStartData request = (AppStartData) pMessage.obj;

        // HTTP-Task ausführen
        AppDataHttpTask httpTask = new AppDataHttpTask();
        // The message target is sBackgroundHandler, so the task receives this background thread's
        // looper along with the context.
        httpTask.execute(58, pMessage.getTarget().getLooper(), context);
        // The task state is read right after execute returns; state 7 is the one case treated as
        // failure, and any other state counts as success.
        if (httpTask.getState() == 7) {
            // TODO Passenden Grund für den Fehler ermitteln
            Message.obtain(sForegroundHandler, MSG_APP_START_FAILURE, request).sendToTarget();
            return;
        }

        // Ergebnis unkorrigiert übergeben
        request.lastModified = httpTask.getDataLastModified();
        request.recipesOfTheDay = httpTask.getRecipesOfTheDay();
        request.recipeGroups = httpTask.getRecipeGroups();
        request.imageServer = httpTask.getImageServer();
        request.ratePopupEnabled = httpTask.isRatePopupEnabled();

        Message.obtain(sForegroundHandler, MSG_APP_START_SUCCESS, request).sendToTarget();
    }

    /**
     * Runs on the main thread, so SessionData is replaced on the thread that reads it for the UI.
     */
    private static void handleAppStartSuccess(Message pMessage) {
        Context context = (sContextRef == null) ? null : sContextRef.get();
        if (context != null) {
            // Gets the readable database and its version before the session update when a context
            // is still available; the returned version is not stored.
            DatabaseHelper.getInstance(context).getReadableDatabase().getVersion();
        }

        // Session-Data vervollständigen
        AppStartData request = (AppStartData) pMessage.obj;

        SessionData.update(request.lastModified, request.recipesOfTheDay, request.recipeGroups, request.imageServer,
                request.ratePopupEnabled);

        // Listener aufrufen
        request.listener.onAppStartSuccess();
    }

    /**
     * The reason passed is whatever the request's reason field holds; no step in this class
     * assigns it.
     */
    private static void handleAppStartFailure(Message pMessage) {
        AppStartData data = (AppStartData) pMessage.obj;

        // Listener aufrufen
        data.listener.onAppStartFailure(data.reason);
    }

//-appStart

//+updateMajor

    public interface UpdateDatabaseListener {

        /**
         * Wird aufgerufen, wenn das Update der Datenbank erfolgreich war.
         */
        void onDatabaseUpdateSuccess();

        /**
         * Wird aufgerufen, wenn das Update der Datenbank nicht erfolgreich war.
         *
         * @param pReason Grund für den Fehler als lokalisierter String
         */
        void onDatabaseUpdateFailure(String pReason);

        /**
         * Wird aufgerufen, wenn ein Fortschrittsereignis eintritt.
         *
         * @param pTarget Anzahl Aktionen, die vorzunehmen sind, um die Datenbank als vollständig
         *                aktualisiert markieren zu können
         * @param pDone   Anzahl bereits vorgenommener Aktionen
         */
        void onDatabaseUpdateProgress(int pTarget, int pDone);

    }

    /**
     * The listener itself is the message object, so the background and foreground steps need no
     * wrapper type.
     */
    public static void updateMajor(UpdateDatabaseListener pListener) {
        Message.obtain(sBackgroundHandler, MSG_MAJOR_UPDATE, pListener).sendToTarget();
    }

    /**
     * Same flow as handleAppStart: check context, run the task on this thread, then post success
     * or failure with the listener.
     */
    private static void handleMajorUpdate(Message pMessage) {
        // Context verifizieren
        Context context = (sContextRef == null) ? null : sContextRef.get();
        if (context == null) {
            Message.obtain(sForegroundHandler, MSG_MAJOR_UPDATE_FAILURE, pMessage.obj).sendToTarget();
            return;
        }

        final UpdateDatabaseListener listener = (UpdateDatabaseListener) pMessage.obj;

        // HTTP-Task ausführen
        UpdateMajorDataHttpTask httpTask = new UpdateMajorDataHttpTask(context) {

            // Progress is forwarded straight from the task's onProgress to the listener, not
            // through sForegroundHandler as success and failure are.
            @Override
            protected void onProgress(int pTarget, int pDone) {
                listener.onDatabaseUpdateProgress(pTarget, pDone);
            }

        };
        httpTask.execute(40, pMessage.getTarget().getLooper(), context);
        // State 7 again marks failure; every other state posts success.
        if (httpTask.getState() == 7) {
            // TODO Passenden Grund für den Fehler ermitteln
            Message.obtain(sForegroundHandler, MSG_MAJOR_UPDATE_FAILURE, pMessage.obj).sendToTarget();
        } else {
            Message.obtain(sForegroundHandler, MSG_MAJOR_UPDATE_SUCCESS, pMessage.obj).sendToTarget();
        }
    }

    private static void handleMajorUpdateSuccess(Message pMessage) {
        UpdateDatabaseListener listener = (UpdateDatabaseListener) pMessage.obj;

        // Listener aufrufen
        listener.onDatabaseUpdateSuccess();
    }

    /**
     * Failure callbacks from this flow always receive a null reason.
     */
    private static void handleMajorUpdateFailure(Message pMessage) {
        UpdateDatabaseListener listener = (UpdateDatabaseListener) pMessage.obj;

        // Listener aufrufen
        listener.onDatabaseUpdateFailure(null);
    }

//-updateMajor

//+updateMinor

    public static void updateMinor(UpdateDatabaseListener pListener) {
        Message.obtain(sBackgroundHandler, MSG_MINOR_UPDATE, pListener).sendToTarget();
    }

    /**
     * Same steps as handleMajorUpdate, but with UpdateMinorDataHttpTask; it shares
     * UpdateDatabaseListener and reports through the MINOR message codes.
     */
    private static void handleMinorUpdate(Message pMessage) {
        // Context verifizieren
        Context context = (sContextRef == null) ? null : sContextRef.get();
        if (context == null) {
            Message.obtain(sForegroundHandler, MSG_MINOR_UPDATE_FAILURE, pMessage.obj).sendToTarget();
            return;
        }

        final UpdateDatabaseListener listener = (UpdateDatabaseListener) pMessage.obj;

        // HTTP-Task ausführen
        UpdateMinorDataHttpTask httpTask = new UpdateMinorDataHttpTask(context) {

            @Override
            protected void onProgress(int pTarget, int pDone) {
                listener.onDatabaseUpdateProgress(pTarget, pDone);
            }

        };
        httpTask.execute(40, pMessage.getTarget().getLooper(), context);
        if (httpTask.getState() == 7) {
            // TODO Passenden Grund für den Fehler ermitteln
            Message.obtain(sForegroundHandler, MSG_MINOR_UPDATE_FAILURE, pMessage.obj).sendToTarget();
        } else {
            Message.obtain(sForegroundHandler, MSG_MINOR_UPDATE_SUCCESS, pMessage.obj).sendToTarget();
        }
    }

    private static void handleMinorUpdateSuccess(Message pMessage) {
        UpdateDatabaseListener listener = (UpdateDatabaseListener) pMessage.obj;

        // Listener aufrufen
        listener.onDatabaseUpdateSuccess();
    }

    private static void handleMinorUpdateFailure(Message pMessage) {
        UpdateDatabaseListener listener = (UpdateDatabaseListener) pMessage.obj;

        // Listener aufrufen
        listener.onDatabaseUpdateFailure(null);
    }

//-updateMinor

//+updateKeywords

    public interface UpdateKeywordsListener {

        /**
         * Wird aufgerufen, wenn die Aktualisierung der Suchbegriffe erfolgreich war.
         */
        void onUpdateKeywordsSuccess();

        /**
         * Wird aufgerufen, wenn die Aktualisierung der Suchbegriffe nicht erfolgreich war.
         *
         * @param pReason Grund für den Fehler als lokalisierter String
         */
        void onUpdateKeywordsFailure(String pReason);

        /**
         * Wird aufgerufen, wenn ein Fortschrittsereignis eintritt.
         *
         * @param pTarget Anzahl Aktionen, die vorzunehmen sind, um die Datenbank als vollständig
         *                aktualisiert markieren zu können
         * @param pDone   Anzahl bereits vorgenommener Aktionen
         */
        void onUpdateKeywordsProgress(int pTarget, int pDone);

    }

    public static void updateKeywords(UpdateKeywordsListener pListener) {
        Message.obtain(sBackgroundHandler, MSG_KEYWORDS_UPDATE, pListener).sendToTarget();
    }

    /**
     * Same check, run and post pattern as the database updates, using UpdateKeywordsHttpTask and
     * UpdateKeywordsListener.
     */
    private static void handleUpdateKeywords(Message pMessage) {
        // Context verifizieren
        Context context = (sContextRef == null) ? null : sContextRef.get();
        if (context == null) {
            Message.obtain(sForegroundHandler, MSG_KEYWORDS_UPDATE_FAILURE, pMessage.obj).sendToTarget();
            return;
        }

        final UpdateKeywordsListener listener = (UpdateKeywordsListener) pMessage.obj;

        // HTTP-Task ausführen
        UpdateKeywordsHttpTask httpTask = new UpdateKeywordsHttpTask(context) {

            @Override
            protected void onProgress(int pTarget, int pDone) {
                listener.onUpdateKeywordsProgress(pTarget, pDone);
            }

        };
        httpTask.execute(40, pMessage.getTarget().getLooper(), context);
        if (httpTask.getState() == 7) {
            // TODO Passenden Grund für den Fehler ermitteln
            Message.obtain(sForegroundHandler, MSG_KEYWORDS_UPDATE_FAILURE, pMessage.obj).sendToTarget();
        } else {
            Message.obtain(sForegroundHandler, MSG_KEYWORDS_UPDATE_SUCCESS, pMessage.obj).sendToTarget();
        }
    }

    private static void handleUpdateKeywordsSuccess(Message pMessage) {
        UpdateKeywordsListener listener = (UpdateKeywordsListener) pMessage.obj;

        // Listener aufrufen
        listener.onUpdateKeywordsSuccess();
    }

    /**
     * As with the other update flows, the listener gets a null reason.
     */
    private static void handleKeywordsUpdateFailure(Message pMessage) {
        UpdateKeywordsListener listener = (UpdateKeywordsListener) pMessage.obj;

        // Listener aufrufen
        listener.onUpdateKeywordsFailure(null);
    }

//-updateKeywords

//+postCheckData

    public interface PostCheckDataListener {

        /**
         * Wird aufgerufen, wenn die Nachbereitung der aktualisierten Datenbank erledigt ist.
         */
        void onPostCheckDone();

    }

    /**
     * The listener and flag come in from postCheckData; the two arrays are filled on the
     * background thread and applied to SessionData on the main thread.
     */
    private static class PostCheckData {

        PostCheckDataListener listener;

        boolean fullCheck;
        RecipeOfTheDay[] recipesOfTheDay;
        RecipeGroup[] recipeGroups;

    }

    /**
     * Queues a pass that trims session data to recipes present in the database; onPostCheckDone is
     * called on the main thread when it finishes.
     */
    public static void postCheckData(boolean pFullCheck, PostCheckDataListener pListener) {
        PostCheckData request = new PostCheckData();
        request.listener = pListener;
        request.fullCheck = pFullCheck;

        Message.obtain(sBackgroundHandler, MSG_POST_CHECK_DATA, request).sendToTarget();
    }

    /**
     * Runs on the background thread. Filters the current recipes of the day and recipe groups
     * against the database, initializes the favorite and shopping-list stores, then posts the
     * result. It only builds new arrays; the session itself is changed in handlePostCheckDataDone.
     */
    private static void handlePostCheckData(Message pMessage) {
        // Context verifizieren
        Context context = (sContextRef == null) ? null : sContextRef.get();
        // On this path the request's arrays are still null and are posted on as they are.
        if (context == null) {
            Message.obtain(sForegroundHandler, MSG_POST_CHECK_DATA_DONE, pMessage.obj).sendToTarget();
            return;
        }

        PostCheckData data = (PostCheckData) pMessage.obj;

        // Datenbank-Handler holen
        DatabaseHelper helper = DatabaseHelper.getInstance(context);

        // Session-Data in den nach Existenz von Rezepten verifizierten Zustand versetzen
        RecipeOfTheDay[] recipesOfTheDay = SessionData.getRecipesOfTheDay();
        if (0 < recipesOfTheDay.length) {
            // Von den Rezepten-des-Tages prüfen, ob sie noch existieren
            int[] recipeIds = new int[recipesOfTheDay.length];
            for (int i = 0; i < recipesOfTheDay.length; i++) {
                recipeIds[i] = recipesOfTheDay[i].recipeId;
            }
            // Returns the subset of ids still present in the database. An empty result clears the
            // list, a full-length result keeps the original array, and any other length rebuilds
            // it.
            recipeIds = helper.retainAvailableRecipeIds(recipeIds);
            if (recipeIds.length == 0) {
                // Alle Rezepte-des-Tages sind ungültig
                recipesOfTheDay = RecipeOfTheDay.EMPTY;
            } else if (recipeIds.length != recipesOfTheDay.length) {
                // Nicht alle Rezepte-des-Tages sind noch gültig
                RecipeOfTheDay[] fitRecipesOfTheDay = new RecipeOfTheDay[recipeIds.length];
                // Each kept id is searched from where the previous match stopped, so this works
                // when the kept ids come back in source order. Example: sources with ids 5, 8, 9
                // and kept ids 5, 9; 5 matches at index 0, iSource moves to 1, 8 is skipped, 9
                // matches at index 2, giving entries for 5 and 9.
                for (int iSource = 0, iTarget = 0; iTarget < recipeIds.length; iTarget++) {
                    for (; iSource < recipesOfTheDay.length; iSource++) {
                        if (recipeIds[iTarget] == recipesOfTheDay[iSource].recipeId) {
                            // Dies ist ein noch existierendes Rezept
                            fitRecipesOfTheDay[iTarget] = recipesOfTheDay[iSource++];
                            break;
                        }
                    }
                }
                recipesOfTheDay = fitRecipesOfTheDay;
            }
        }
        data.recipesOfTheDay = recipesOfTheDay;

        RecipeGroup[] recipeGroups = SessionData.getRecipeGroups();
        // Compacts the array in place: iTarget is the next free slot and iSource the group being
        // checked. Example: groups A (all valid), B (none valid), C (some valid). A stays at 0 and
        // iTarget becomes 1. B decrements then increments iTarget, so it stays 1. C is rebuilt
        // into slot 1 and iTarget becomes 2. The first 2 slots are then copied.
        if (0 < recipeGroups.length) {
            // Von den Rezepte-Gruppen prüfen, ob die datenbankinterne Rezepte-Id noch gültig ist.
            int iSource = 0;
            int iTarget = 0;
            for (; iSource < recipeGroups.length; iSource++) {
                int[] recipeIds = recipeGroups[iSource].getRecipeIds();
                int[] fitIds = helper.retainAvailableRecipeIds(recipeIds);
                if (recipeIds.length != fitIds.length) {
                    // A group with no remaining recipes is dropped: the decrement cancels the
                    // shared increment below, so its slot is reused.
                    if (fitIds.length == 0) {
                        // Keines der Rezepte der Gruppe ist noch gültig: Gruppe entfernen
                        iTarget--;
                    } else {
                        // Nicht alle Rezepte der Gruppe sind noch gültig: Gruppe verifizieren
                        recipeIds = fitIds;
                        // A group that lost some recipes is rebuilt with only the kept ids; its
                        // name, menu flag, media flag and view id are copied unchanged.
                        recipeGroups[iTarget] = new RecipeGroup(recipeGroups[iSource].getName(), recipeIds,
                                recipeGroups[iSource].isShowInMenuEnabled(), recipeGroups[iSource].isMedia(),
                                recipeGroups[iSource].getViewId());
                    }
                } else if (iSource != iTarget) {
                    // Alle Rezepte der Gruppe sind weiterhin gültig: Gruppe schlicht transferieren
                    recipeGroups[iTarget] = recipeGroups[iSource];
                }
                // Reached for every group, so each kept group advances the write slot by one.
                iTarget++;
            }
            // No kept group means iTarget is 0; iSource != iTarget means at least one was dropped,
            // so only the first iTarget slots are copied out. When nothing was dropped the array
            // is kept as it is.
            if (iTarget == 0) {
                // Alle Rezepte-Gruppen sind ungültig
                recipeGroups = RecipeGroup.getEMPTY();
            } else if (iSource != iTarget) {
                // Nicht alle Rezepte-Gruppen sind noch gültig
                RecipeGroup[] fitRecipeGroups = new RecipeGroup[iTarget];
                // The compaction wrote into the array returned by SessionData.getRecipeGroups, so
                // whether a shorter array is copied out depends only on iTarget.
                System.arraycopy(recipeGroups, 0, fitRecipeGroups, 0, iTarget);
                recipeGroups = fitRecipeGroups;
            }
        }
        data.recipeGroups = recipeGroups;

        // Favoriten initialisieren
        FavoriteVault.initialize(context);

        // Einkaufsliste initialisieren
        ShoppingListVault.initialize(context);

        // The favorite and shopping-list stores are initialized on this thread before the done
        // message is posted, so both finish before the listener runs.
        Message.obtain(sForegroundHandler, MSG_POST_CHECK_DATA_DONE, pMessage.obj).sendToTarget();
    }

    /**
     * Runs on the main thread and replaces only the two filtered arrays; the modification stamp,
     * image server and rating-popup flag are read back from SessionData and passed on unchanged.
     */
    private static void handlePostCheckDataDone(Message pMessage) {
        PostCheckData data = (PostCheckData) pMessage.obj;

        SessionData.update(SessionData.getDatabaseLastModified(), data.recipesOfTheDay, data.recipeGroups, SessionData.getImageServerUrl(),
                SessionData.isRatingPopupEnabled());

        // TODO Muss nicht die Liste der Rezepte-Gruppen die Id der enthaltenen Rezepte aktualisieren?

        // Listener aufrufen
        data.listener.onPostCheckDone();
    }

//-postCheckData

//+rateRecipe

    public interface RateRecipeListener {

        /**
         * Wird aufgerufen, wenn die Rezeptbewertung erfolgreich war.
         */
        void onRateRecipeSuccess();

        /**
         * Wird aufgerufen, wenn die Rezeptbewertung nicht erfolgreich war.
         *
         * @param pReason Grund für den Fehler als lokalisierter String
         */
        void onRateRecipeFailure(String pReason);

    }

    /**
     * Carries the rating request to the background thread and back; the listener may be null, and
     * the result handlers check for that.
     */
    private static class RateRecipeData {

        int recipeId;
        int rating;

        RateRecipeListener listener;

    }

    /**
     * A recipe id of 0 is rejected at once on the caller's thread with a fixed message and nothing
     * is queued; all other ids, and any rating value, are sent to the background thread.
     */
    public static void rateRecipe(int pRecipeId, int pRating, RateRecipeListener pListener) {
        if (pRecipeId == 0) {
            if (pListener != null) {
                pListener.onRateRecipeFailure("Interner Fehler");
            }
            return;
        }

        RateRecipeData request = new RateRecipeData();
        request.recipeId = pRecipeId;
        request.rating = pRating;
        request.listener = pListener;

        Message.obtain(sBackgroundHandler, MSG_RATE_RECIPE, request).sendToTarget();
    }

    /**
     * Runs on the background thread. It posts the rating, checks that the server returned a
     * rating, a count and a score, stores them in the database, and only then reports success.
     */
    private static void handleRateRecipe(Message pMessage) {
        // Context verifizieren
        Context context = (sContextRef == null) ? null : sContextRef.get();
        if (context == null) {
            Message.obtain(sForegroundHandler, MSG_RATE_RECIPE_FAILURE, pMessage.obj).sendToTarget();
            return;
        }

        final RateRecipeData data = (RateRecipeData) pMessage.obj;

        // HTTP-Task ausführen
        SetRecipeRatingHttpTask httpTask = new SetRecipeRatingHttpTask() {

            // The request URL is the base data URL resource joined with the rate-recipe path
            // resource, both read from the task's context.
            @Override
            public URL getUrl()
                throws MalformedURLException {
                Context context = getContext();
                return HttpClientUtilsKt.join(HttpClientUtilsKt.toURL(context.getString(R.string.data_url_base)),
                        context.getString(R.string.data_uri_rate_recipe));
            }

            // Sends a form field named data holding a JSON object with the recipe id under id, the
            // rating under r and the vendor id under v. If building the JSON throws, the stack
            // trace is printed and no body is posted.
            @Override
            protected void onInit() {
                String json = null;
                try {
                    json = new JsonStringer().beginObject().name("id").value(data.recipeId).
                            name("r").value(data.rating).
                            name("v").value(SessionData.getVendorId()).
                            endObject().
                            toString();
                } catch (JsonException exception) {
                    exception.printStackTrace();
                    return;
                }

                post(new FormBody.Builder().add("data", json).build());
            }

        };
        // As with the other tasks, the background looper and context are passed in and the results
        // are read as soon as execute returns.
        httpTask.execute(42, pMessage.getTarget().getLooper(), context);
        // Integer.MIN_VALUE in the rating, count or score is treated like a failed state, so a
        // partial server answer is never written to the database.
        if ((httpTask.getState() == 7) || (httpTask.getRating() == Integer.MIN_VALUE) ||
                (httpTask.getRatingCount() == Integer.MIN_VALUE) || (httpTask.getScore() == Integer.MIN_VALUE)) {
            // TODO Passenden Grund für den Fehler ermitteln
            Message.obtain(sForegroundHandler, MSG_RATE_RECIPE_FAILURE, pMessage.obj).sendToTarget();
        } else {
            // TODO Rating in Liste der Rezepte des Tages nachführen

            // Bewertung in der Datenbank aktualisieren
            DatabaseHelper helper = DatabaseHelper.getInstance();
            // Stores the user's own rating next to the server's new rating, count and score before
            // success is posted, so a listener reading the database afterwards sees the update.
            helper.updatePersonalRecipeRating(data.recipeId, data.rating, httpTask.getRating(),
                    httpTask.getRatingCount(), httpTask.getScore());

            Message.obtain(sForegroundHandler, MSG_RATE_RECIPE_SUCCESS, pMessage.obj).sendToTarget();
        }
    }

    /**
     * Runs on the main thread; with no listener the success is simply dropped.
     */
    private static void handleRateRecipeSuccess(Message pMessage) {
        RateRecipeData data = (RateRecipeData) pMessage.obj;

        // Listener aufrufen
        if (data.listener != null) {
            data.listener.onRateRecipeSuccess();
        }
    }

    /**
     * The failure callback always receives a null reason here, unlike the early id check in
     * rateRecipe, which gives a message.
     */
    private static void handleRateRecipeFailure(Message pMessage) {
        RateRecipeData data = (RateRecipeData) pMessage.obj;

        // Listener aufrufen
        if (data.listener != null) {
            data.listener.onRateRecipeFailure(null);
        }
    }

//-rateRecipe

//+enum Message

    private static final int MSG_APP_START = 1;
    /**
     * Each request code has matching result codes: SUCCESS and FAILURE, or DONE for the
     * post-check. The request codes go to BackgroundHandler and the result codes to
     * ForegroundHandler.
     */
    private static final int MSG_APP_START_SUCCESS = 2;
    private static final int MSG_APP_START_FAILURE = 3;

    private static final int MSG_MAJOR_UPDATE = 4;
    private static final int MSG_MAJOR_UPDATE_SUCCESS = 5;
    private static final int MSG_MAJOR_UPDATE_FAILURE = 6;

    private static final int MSG_MINOR_UPDATE = 7;
    private static final int MSG_MINOR_UPDATE_SUCCESS = 8;
    private static final int MSG_MINOR_UPDATE_FAILURE = 9;

    private static final int MSG_KEYWORDS_UPDATE = 10;
    private static final int MSG_KEYWORDS_UPDATE_SUCCESS = 11;
    private static final int MSG_KEYWORDS_UPDATE_FAILURE = 12;

    private static final int MSG_POST_CHECK_DATA = 13;
    private static final int MSG_POST_CHECK_DATA_DONE = 14;

    private static final int MSG_RATE_RECIPE = 15;
    private static final int MSG_RATE_RECIPE_SUCCESS = 16;
    private static final int MSG_RATE_RECIPE_FAILURE = 17;

//-enum Message

//+BackgroundHandler

    private static class BackgroundHandler
            extends Handler {

        /**
         * Bound to the looper of the HandlerThread created in initialize, so every request handler
         * runs there in turn.
         */
        private BackgroundHandler(Looper pLooper) {
            super(pLooper);
        }

        @Override
        public void handleMessage(Message pMessage) {
            // Only request codes are handled here; any other code falls through the switch and is
            // ignored.
            switch (pMessage.what) {
                case MSG_APP_START:
                    handleAppStart(pMessage);
                    break;

                case MSG_MAJOR_UPDATE:
                    handleMajorUpdate(pMessage);
                    break;

                case MSG_MINOR_UPDATE:
                    handleMinorUpdate(pMessage);
                    break;

                case MSG_KEYWORDS_UPDATE:
                    handleUpdateKeywords(pMessage);
                    break;

                case MSG_POST_CHECK_DATA:
                    handlePostCheckData(pMessage);
                    break;

                case MSG_RATE_RECIPE:
                    handleRateRecipe(pMessage);
                    break;
            }
        }

    }

//-BackgroundHandler

//+ForegroundHandler

    private static class ForegroundHandler
            extends Handler {

        /**
         * Bound to the main looper by initialize, so all listener success, failure and done
         * callbacks, and the SessionData updates, run on the UI thread.
         */
        private ForegroundHandler(Looper pLooper) {
            super(pLooper);
        }

        @Override
        public void handleMessage(Message pMessage) {
            // Each result code goes to its own handle method; codes not listed are ignored.
            switch (pMessage.what) {
                case MSG_APP_START_SUCCESS:
                    handleAppStartSuccess(pMessage);
                    break;

                case MSG_APP_START_FAILURE:
                    handleAppStartFailure(pMessage);
                    break;

                case MSG_MAJOR_UPDATE_SUCCESS:
                    handleMajorUpdateSuccess(pMessage);
                    break;

                case MSG_MAJOR_UPDATE_FAILURE:
                    handleMajorUpdateFailure(pMessage);
                    break;

                case MSG_MINOR_UPDATE_SUCCESS:
                    handleMinorUpdateSuccess(pMessage);
                    break;

                case MSG_MINOR_UPDATE_FAILURE:
                    handleMinorUpdateFailure(pMessage);
                    break;

                case MSG_KEYWORDS_UPDATE_SUCCESS:
                    handleUpdateKeywordsSuccess(pMessage);
                    break;

                case MSG_KEYWORDS_UPDATE_FAILURE:
                    handleKeywordsUpdateFailure(pMessage);
                    break;

                case MSG_POST_CHECK_DATA_DONE:
                    handlePostCheckDataDone(pMessage);
                    break;

                case MSG_RATE_RECIPE_SUCCESS:
                    handleRateRecipeSuccess(pMessage);
                    break;

                case MSG_RATE_RECIPE_FAILURE:
                    handleRateRecipeFailure(pMessage);
                    break;
            }
        }

    }

//-ForegroundHandler

}
