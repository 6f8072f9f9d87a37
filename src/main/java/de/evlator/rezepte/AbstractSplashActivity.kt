/*
 * Shows a splash screen that runs the app's start-up data steps in a fixed order, shows their
 * combined progress as a percentage, and then opens the subclass's core activity. The activity
 * owns the views and the network-down panel. The nested DataHandler owns the progress state, which
 * it keeps in bit flags. Each call to its update method starts the next request whose
 * prerequisites are done. Request callbacks set flags and call update again, so the steps move
 * forward until every DONE bit is set. Work that arrives off the main thread is posted through a
 * main-looper Handler. onStart/onStop hook and unhook the handler, and a failure clears all flags
 * so that a retry starts over from the first step.
 */
package de.evlator.rezepte

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import de.evlator.data.SessionData
import de.evlator.model.DeepLinkHandler
import de.evlator.model.RequestHandler
import de.evlator.model.Tracker
import de.evlator.net.NetworkStatusTracker
import de.evlator.rezeptebase.R
import de.evlator.util.Helper
import de.evlator.util.Log
import de.evlator.widget.FadeFrameLayout

abstract class AbstractSplashActivity : AbstractActivity(), NetworkStatusTracker.OnNetworkConnectionStatusChangeListener {

    private var aDataHandler: DataHandler? = null

    private var aErrorContainer: FadeFrameLayout? = null

    private var aTextContainer: FadeFrameLayout? = null

    private var aTextView: TextView? = null

    private var aErrorTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AbstractAppContext.markSplashSeen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        aErrorContainer = findViewById<View>(R.id.container_network_down) as? FadeFrameLayout
        aTextContainer = findViewById<View>(R.id.text_container) as? FadeFrameLayout
        aTextView = findViewById<View>(R.id.text) as? TextView
        aErrorTextView = findViewById<View>(R.id.popupdialog_message) as? TextView

        findViewById<View>(R.id.popupdialog_button_yes)?.setOnClickListener {
            onRefresh()
        }

        if (null == aDataHandler)
            aDataHandler = DataHandler(this)

        // The intent that starts the app may carry a deep link; CoreActivity consumes it on resume.
        DeepLinkHandler.instance?.handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Registration here is paired with the unregister call in onStop, so network and data
        // callbacks reach the activity only while it is started.
        NetworkStatusTracker.registerOnNetworkChangeListener(this, this)
        aDataHandler?.hook(this)
    }

    override fun onStop() {
        NetworkStatusTracker.unregisterOnNetworkChangeListener(this)
        aDataHandler?.unhook(this)
        super.onStop()
    }

    /**
     * Retry path for the error panel's button and for reconnects. hook calls update, and because
     * fireErrorCaught cleared every flag, this starts the whole sequence again from the app-data
     * request.
     */
    private fun onRefresh() {
        aErrorContainer?.hide()
        aTextContainer?.show()
        aDataHandler?.hook(this)
    }

    override fun onNetworkConnectionStatusChanged(connectionStatus: Int) {
        // A status of 1 is treated as connected, which matches the check in triggerError.
        if (1 == connectionStatus) {
            onRefresh()
        }
    }

    /**
     * Subclasses must override this. The default throws IllegalAccessException, which
     * DataHandler.finish does not catch because it only catches ActivityNotFoundException.
     */
    open fun getCoreActivityClass(): Class<*> {
        throw IllegalAccessException("Missing impl")
    }

    /**
     * Source-only marker on aFlags. It shows that the field holds a combination of the FLAG_
     * constants below.
     */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class Flags

    /**
     * Posted with runOnUiThread because failure callbacks may arrive on other threads. The message
     * depends on whether the device is connected: no connection shows the no-internet text,
     * otherwise the sync-failure text.
     */
    private fun triggerError() {
        runOnUiThread {
            if (1 != NetworkStatusTracker.connectionStatus(this@AbstractSplashActivity))
                aErrorTextView?.text = getString(R.string.text_error_no_internet_connection)
            else
                aErrorTextView?.text = getString(R.string.text_error_failure_sync)
            aTextContainer?.hide()
            aErrorContainer?.show()
        }
    }

    companion object {

        /**
         * Each stage has a TRIGGERED bit, set when its request is sent, and a DONE bit, set by its
         * success callback. Keeping both stops update from sending a request twice while one is
         * still pending.
         */
        private const val FLAG_NO_FLAG: Int = 0x0000
        private const val FLAG_APP_DATA_TRIGGERED: Int = 0x0001
        private const val FLAG_APP_DATA_DONE: Int = 0x0002
        private const val FLAG_RECIPES_UPDATE_TRIGGERED: Int = 0x0004
        private const val FLAG_RECIPES_UPDATE_DONE: Int = 0x0008
        private const val FLAG_KEYWORDS_UPDATE_TRIGGERED: Int = 0x0010
        private const val FLAG_KEYWORDS_UPDATE_DONE: Int = 0x0020
        private const val FLAG_POST_DATA_CHECK_TRIGGERED: Int = 0x0040
        private const val FLAG_POST_DATA_CHECK_DONE: Int = 0x0080
        /**
         * All four DONE bits. Only when every one is set does update schedule MSG_FINISH.
         */
        private const val FLAG_FINISHED_MASK: Int =
            FLAG_APP_DATA_DONE or
                    FLAG_RECIPES_UPDATE_DONE or
                    FLAG_KEYWORDS_UPDATE_DONE or
                    FLAG_POST_DATA_CHECK_DONE

        /**
         * The three DONE bits that must all be set before the post-data check request is sent.
         */
        private const val FLAG_PRE_POST_DATA_CHECK_MASK: Int =
            FLAG_APP_DATA_DONE or
                    FLAG_RECIPES_UPDATE_DONE or
                    FLAG_KEYWORDS_UPDATE_DONE

        /*
         * data handler
         */
        private class DataHandler(context: Context) : Handler.Callback,
            RequestHandler.AppStartListener,
            RequestHandler.UpdateDatabaseListener,
            RequestHandler.UpdateKeywordsListener,
            RequestHandler.PostCheckDataListener {

            private val TAG = "DATA_HANDLER"

            private val MSG_UPDATE: Int = 1
            private val MSG_TEXT: Int = 2
            private val MSG_FINISH: Int = 32768

            /**
             * Last values passed to setSteps, starting at -1 so that the first call always draws.
             * After that, text is redrawn only when a value changes.
             */
            private var aMaxSteps = -1
            private var aCurrentStep = -1

            private var aActivity: AbstractSplashActivity? = null
            private val aHandler: Handler?
            private val aApplication: Application

            private var aText: CharSequence? = null
            private var aTextView: TextView? = null

            @Flags
            private var aFlags: Int = 0

            private var aAppDataCurrentStep: Int = 0
            /**
             * The app-data and post-check stages count one step each. The other two stages get
             * their step counts when they are triggered or from progress callbacks.
             */
            private var aAppDataSteps: Int

            private var aUpdateDatabaseCurrentStep: Int = 0
            private var aUpdateDatabaseSteps: Int = 0

            private var aUpdateKeywordsCurrentStep: Int = 0
            private var aUpdateKeywordsSteps: Int = 0

            private var aPostCheckCurrentStep: Int = 0
            private var aPostCheckSteps: Int


            /**
             * Binds the handler to a started activity. aText is cleared before setText is called
             * so that the cached text is not treated as unchanged and is actually written to the
             * new view. The call to update then resumes the sequence from the current flags.
             */
            fun hook(activity: AbstractSplashActivity) {
                aActivity = activity
                aTextView = activity.findViewById<View>(R.id.text) as? TextView

                val text = aText
                aText = null
                setText(text)

                update()
            }

            /**
             * Ignores any activity that is not the bound one. Removing pending messages drops
             * queued text, update and finish work. Callbacks that arrive while unhooked still
             * record their flags, and the next hook picks them up through update.
             */
            fun unhook(activity: AbstractSplashActivity?) {
                if (null != activity && aActivity == activity) {
                    if (null != aHandler)
                        aHandler.removeCallbacksAndMessages(null)
                    aActivity = null
                    aTextView = null
                }
            }

            /**
             * Pending messages are removed after the start attempt so that no queued work runs
             * against an activity that is finishing.
             */
            private fun finish(activity: AbstractSplashActivity) {
                val intent = Intent(activity, activity.getCoreActivityClass())
                try {
                    activity.startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    Log.e(this, ex)
                }
                aHandler!!.removeCallbacksAndMessages(null)
                activity.finish()
            }

            init {
                aAppDataSteps = 1
                aPostCheckSteps = 1

                aHandler = Handler(context.mainLooper, this)
                aApplication = context.applicationContext as Application
            }

            /**
             * Progress is summed across all stages. For a major update the totals are 1+7+2+1 =
             * 11, so once app data is done the text reads 1*100/11 = 9%. A minor update gives
             * 1+3+2+1 = 7 steps.
             */
            private fun updateSteps() {
                setSteps(
                    aAppDataCurrentStep + aUpdateDatabaseCurrentStep + aUpdateKeywordsCurrentStep + aPostCheckCurrentStep,
                    aAppDataSteps + aUpdateDatabaseSteps + aUpdateKeywordsSteps + aPostCheckSteps
                )
            }

            private fun setSteps(currentStep: Int, maxSteps: Int) {
                if (currentStep != aCurrentStep || maxSteps != aMaxSteps) {
                    aCurrentStep = currentStep
                    aMaxSteps = maxSteps
                    // Integer division, so the result is rounded down. The denominator starts at 2
                    // from the two fixed one-step stages.
                    val percent = currentStep * 100 / maxSteps
                    setText(
                        percent.toString() + when (
                            aApplication.resources?.getBoolean(R.bool.uiVersionEatClub) == true
                        ) {
                            true -> " %"
                            else -> "%"
                        }
                    )
                }
            }

            private fun setText(inText: CharSequence?) {
                // A null input becomes empty text. With no view bound, the text is only cached,
                // and hook shows it later.
                val text: CharSequence = Helper.selectNotNull<CharSequence>(inText, "")
                if (null == aTextView) {
                    aText = text
                    return
                }

                if (TextUtils.equals(text, aText))
                    return

                // Views may only be changed on the main thread. Other threads post MSG_TEXT
                // instead. Any older pending text message is removed first, so only the newest
                // text is shown.
                if (Thread.currentThread() != Looper.getMainLooper().thread) {
                    if (null != aHandler) {
                        if (aHandler.hasMessages(MSG_TEXT))
                            aHandler.removeMessages(MSG_TEXT)
                        Message.obtain(aHandler, MSG_TEXT, text).sendToTarget()
                        return
                    }
                }

                aText = text
                aTextView?.text = text
            }

            private fun update() {
                // Off the main thread, one MSG_UPDATE is queued at most. A message that is already
                // pending will run the same check anyway.
                if (Thread.currentThread() != Looper.getMainLooper().thread) {
                    if (null != aHandler) {
                        if (!aHandler.hasMessages(MSG_UPDATE))
                            aHandler.sendEmptyMessage(MSG_UPDATE)
                        return
                    }
                }

                // Stage 1 is always the app-data request. Nothing else starts until its DONE bit
                // is set.
                if (FLAG_NO_FLAG == (aFlags and FLAG_APP_DATA_TRIGGERED)) {
                    aFlags = aFlags or FLAG_APP_DATA_TRIGGERED
                    updateSteps()
                    RequestHandler.appStart(this)
                }

                if (FLAG_NO_FLAG == (aFlags and FLAG_APP_DATA_DONE))
                    return

                aAppDataCurrentStep = aAppDataSteps

                // Stages 2 and 3 start together. If a major database update is required, it counts
                // 7 steps; a minor one counts 3. Stages that are already done have their current
                // step set to their full count.
                if (FLAG_NO_FLAG == (aFlags and FLAG_RECIPES_UPDATE_DONE)) {
                    if (FLAG_NO_FLAG == (aFlags and FLAG_RECIPES_UPDATE_TRIGGERED)) {
                        aFlags = aFlags or FLAG_RECIPES_UPDATE_TRIGGERED
                        aUpdateDatabaseCurrentStep = 0
                        aUpdateDatabaseSteps =
                            if (SessionData.isMajorDatabaseUpdateRequired()) {
                                RequestHandler.updateMajor(this)
                                7
                            } else {
                                RequestHandler.updateMinor(this)
                                3
                            }
                    }
                } else
                    aUpdateDatabaseCurrentStep = aUpdateDatabaseSteps

                if (FLAG_NO_FLAG == (aFlags and FLAG_KEYWORDS_UPDATE_DONE)) {
                    if (FLAG_NO_FLAG == (aFlags and FLAG_KEYWORDS_UPDATE_TRIGGERED)) {
                        aFlags = aFlags or FLAG_KEYWORDS_UPDATE_TRIGGERED
                        aUpdateKeywordsCurrentStep = 0
                        aUpdateKeywordsSteps = 2
                        RequestHandler.updateKeywords(this)
                    }
                } else
                    aUpdateKeywordsCurrentStep = aUpdateKeywordsSteps

                if (FLAG_PRE_POST_DATA_CHECK_MASK != aFlags and FLAG_PRE_POST_DATA_CHECK_MASK)
                    return

                if (FLAG_NO_FLAG == (aFlags and FLAG_POST_DATA_CHECK_DONE)) {
                    if (FLAG_NO_FLAG == (aFlags and FLAG_POST_DATA_CHECK_TRIGGERED)) {
                        aFlags = aFlags or FLAG_POST_DATA_CHECK_TRIGGERED
                        // The post check is told whether a recipe update was triggered in this
                        // run.
                        RequestHandler.postCheckData(
                            aFlags and FLAG_RECIPES_UPDATE_TRIGGERED != FLAG_NO_FLAG,
                            this
                        )
                    }
                } else
                    aPostCheckCurrentStep = aPostCheckSteps

                if (FLAG_FINISHED_MASK != aFlags and FLAG_FINISHED_MASK)
                    return

                // The pending MSG_FINISH guards against scheduling twice. The activity switch runs
                // 200 ms later on the main thread.
                if (null != aHandler && !aHandler.hasMessages(MSG_FINISH)) {
                    updateSteps()
                    aCurrentStep = aMaxSteps
                    updateSteps()
                    aHandler.sendEmptyMessageDelayed(MSG_FINISH, 200L)
                }
            }

            /**
             * Clearing every flag means the next update, started from onRefresh, sends every
             * request again. The progress text is cleared before the error panel is shown.
             */
            private fun fireErrorCaught() {
                aFlags = FLAG_NO_FLAG
                setText(null)
                aActivity?.triggerError()
            }

            /**
             * All three message types run on the main looper. That is where view updates and
             * activity transitions happen.
             */
            override fun handleMessage(msg: Message): Boolean {
                when (msg.what) {
                    MSG_FINISH -> {
                        // If the activity was unhooked, finish is skipped. unhook has already
                        // removed this message, and the next hook's update will post it again.
                        aActivity?.let { finish(it) }
                        return true
                    }
                    MSG_TEXT -> {
                        val msgText = msg.obj
                        if (msgText is CharSequence) {
                            setText(msgText)
                        } else {
                            setText(null)
                        }
                        // The text message also moves the sequence forward, because text changes
                        // from background callbacks are often followed by stage changes.
                        update()
                        return true
                    }
                    MSG_UPDATE -> {
                        update()
                        return true
                    }
                    else -> return false
                }
            }

            override fun onAppStartSuccess() {
                aFlags = aFlags or FLAG_APP_DATA_DONE
                Tracker.flush(aActivity)
                update()
            }

            override fun onAppStartFailure(reason: String?) {
                fireErrorCaught()
            }

            override fun onDatabaseUpdateSuccess() {
                aFlags = aFlags or FLAG_RECIPES_UPDATE_DONE
                update()
            }

            override fun onDatabaseUpdateFailure(reason: String?) {
                fireErrorCaught()
            }

            /**
             * Progress replaces both counts for the database stage, so the total in updateSteps
             * can change partway through.
             */
            override fun onDatabaseUpdateProgress(currentStep: Int, maxSteps: Int) {
                aUpdateDatabaseCurrentStep = currentStep
                aUpdateDatabaseSteps = maxSteps
                updateSteps()
            }

            override fun onUpdateKeywordsSuccess() {
                aFlags = aFlags or FLAG_KEYWORDS_UPDATE_DONE
                aUpdateKeywordsCurrentStep = aUpdateKeywordsSteps
                updateSteps()
                update()
            }

            override fun onUpdateKeywordsFailure(reason: String?) {
                fireErrorCaught()
            }

            override fun onUpdateKeywordsProgress(currentStep: Int, maxSteps: Int) {
                aUpdateKeywordsCurrentStep = currentStep
                aUpdateKeywordsSteps = maxSteps
                updateSteps()
            }

            /**
             * The post-check stage has no progress callback, so it jumps straight to its single
             * step.
             */
            override fun onPostCheckDone() {
                aFlags = aFlags or FLAG_POST_DATA_CHECK_DONE
                aPostCheckCurrentStep = 1
                updateSteps()
                update()
            }

        }
    }
}
