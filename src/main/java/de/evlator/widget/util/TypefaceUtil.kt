package de.evlator.widget.util

import android.content.Context
import android.graphics.Typeface

/**
 * The app's font families by name. Each family is one font file in the assets,
 * `fonts/<family>.ttf` (e.g. `fonts/Questrial.ttf`); the weight is applied to it.
 */
object TypefaceUtil {

    private val sFamilies = HashMap<String, Typeface>()

    /**
     * @param weight 1..1000 (400 regular, 700 bold); values outside are clamped.
     */
    @JvmStatic
    fun getTypeface(context: Context, family: String, weight: Int): Typeface {
        val base = synchronized(sFamilies) {
            sFamilies.getOrPut(family) { Typeface.createFromAsset(context.applicationContext.assets, "fonts/$family.ttf") }
        }
        return Typeface.create(base, weight.coerceIn(1, 1000), false)
    }
}
