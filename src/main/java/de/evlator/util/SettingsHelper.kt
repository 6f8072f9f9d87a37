/*
 * Stores the user's message and newsletter settings in the private "settings" SharedPreferences
 * and tells registered listeners when a value changes. init must run before any property is used,
 * since the preferences field is lateinit. Each setter reads the old value, writes or removes the
 * key, commits with apply(), and calls triggerSettingChanged only on a change. The two message
 * flags also push their new value to AnalyticsHelper, and firstOpen never notifies.
 */
package de.evlator.util

import android.content.Context
import android.content.SharedPreferences
import de.evlator.rezepte.AnalyticsHelper

object SettingsHelper {
    private const val PREFERENCES_SETTINGS = "settings"

    private const val SETTINGS_PROPERTY_MSG_ROTD = "message_rotd"
    private const val SETTINGS_PROPERTY_MSG_ROTW = "message_rotw"
    private const val SETTINGS_PROPERTY_NEWSLETTER_MAIL = "message_newsletter_mail"
    private const val SETTINGS_PROPERTY_NEWSLETTER_DATE = "message_newsletter_date"
    private const val SETTINGS_PROPERTY_FIRST_OPEN = "first_open"

    private lateinit var preferenceSettings: SharedPreferences

    private val settingChangedListeners: MutableList<ISettingsListener> = mutableListOf()

    @JvmStatic
    fun init(context: Context) {
        preferenceSettings = context.getSharedPreferences(PREFERENCES_SETTINGS, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun registerListener(l: ISettingsListener) {
        if (!settingChangedListeners.contains(l)) {
            settingChangedListeners.add(l)
        }
    }

    @JvmStatic
    fun unregisterListener(l: ISettingsListener) {
        settingChangedListeners.remove(l)
    }

    @JvmStatic
    var msg_rotd_enabled: Boolean
        get() = preferenceSettings.getBoolean(SETTINGS_PROPERTY_MSG_ROTD, false)
        set(enabled) {
            val previous = preferenceSettings.getBoolean(SETTINGS_PROPERTY_MSG_ROTD, false)
            val e = preferenceSettings.edit()
            // False is stored by removing the key, which reads back as the default false.
            if (enabled) {
                e.putBoolean(SETTINGS_PROPERTY_MSG_ROTD, true)
            } else {
                e.remove(SETTINGS_PROPERTY_MSG_ROTD)
            }
            e.apply()
            if (previous != enabled) {
                triggerSettingChanged(SETTINGS_PROPERTY_MSG_ROTD)
            }
        }

    @JvmStatic
    var msg_rotw_enabled: Boolean
        get() = preferenceSettings.getBoolean(SETTINGS_PROPERTY_MSG_ROTW, false)
        set(enabled) {
            val previous = preferenceSettings.getBoolean(SETTINGS_PROPERTY_MSG_ROTW, false)
            val e = preferenceSettings.edit()
            if (enabled) {
                e.putBoolean(SETTINGS_PROPERTY_MSG_ROTW, true)
            } else {
                e.remove(SETTINGS_PROPERTY_MSG_ROTW)
            }
            e.apply()
            if (previous != enabled) {
                triggerSettingChanged(SETTINGS_PROPERTY_MSG_ROTW)
            }
        }

    @JvmStatic
    var msg_newsletter_mail: String?
        get() = preferenceSettings.getString(SETTINGS_PROPERTY_NEWSLETTER_MAIL, "")
        set(mail) {
            val previous = preferenceSettings.getString(SETTINGS_PROPERTY_NEWSLETTER_MAIL, "")
            val e = preferenceSettings.edit()
            if (mail != null && mail.isNotEmpty()) {
                e.putString(SETTINGS_PROPERTY_NEWSLETTER_MAIL, mail)
            } else {
                e.remove(SETTINGS_PROPERTY_NEWSLETTER_MAIL)
            }
            e.apply()
            // Compares against the raw argument: with no mail stored, setting null fires a
            // notification while setting "" does not.
            if (previous != mail) {
                triggerSettingChanged(SETTINGS_PROPERTY_NEWSLETTER_MAIL)
            }
        }

    @JvmStatic
    var msg_newsletter_date: Long?
        get() = preferenceSettings.getLong(SETTINGS_PROPERTY_NEWSLETTER_DATE, 0)
        set(date) {
            val previous = preferenceSettings.getLong(SETTINGS_PROPERTY_NEWSLETTER_DATE, 0)
            val e = preferenceSettings.edit()
            if (date != null) {
                e.putLong(SETTINGS_PROPERTY_NEWSLETTER_DATE, date)
            } else {
                e.remove(SETTINGS_PROPERTY_NEWSLETTER_DATE)
            }
            e.apply()
            // Setting null always notifies, even when no date was stored.
            if (date == null || previous != date) {
                triggerSettingChanged(SETTINGS_PROPERTY_NEWSLETTER_DATE)
            }
        }

    @JvmStatic
    var firstOpen: Boolean
        get() = preferenceSettings.getBoolean(SETTINGS_PROPERTY_FIRST_OPEN, true)
        set(firstOpen) {
            val e = preferenceSettings.edit()
            if (!firstOpen) {
                e.putBoolean(SETTINGS_PROPERTY_FIRST_OPEN, false)
            } else {
                e.remove(SETTINGS_PROPERTY_FIRST_OPEN)
            }
            e.apply()
        }

    private fun triggerSettingChanged(setting: String) {
        if (SETTINGS_PROPERTY_MSG_ROTD == setting) {
            // Reads the value back from preferences; apply() has already updated the in-memory
            // values, so the new setting is seen.
            AnalyticsHelper.setPropertySubscribeDay(msg_rotd_enabled)
        }
        if (SETTINGS_PROPERTY_MSG_ROTW == setting) {
            AnalyticsHelper.setPropertySubscribeWeek(msg_rotw_enabled)
        }
        // Backward iteration lets a listener unregister itself during the callback without
        // skipping others.
        for (l in (settingChangedListeners.size - 1) downTo 0) {
            settingChangedListeners[l].onSettingsChanged()
        }
    }

    interface ISettingsListener {
        /**
         * The empty default body lets implementers skip the override.
         */
        fun onSettingsChanged() {}
    }
}
