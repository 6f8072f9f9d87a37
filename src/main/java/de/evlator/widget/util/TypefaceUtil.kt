package de.evlator.widget.util

import android.content.Context
import android.graphics.Typeface

/**
 * The app's font families by name. Each family is one font file in the assets,
 * `fonts/<family>.ttf` (e.g. `fonts/Questrial.ttf`); the weight is applied to it.
 */
object TypefaceUtil {

    private val sFamilies = HashMap<String, Typeface>()

    /** Bit of the weight argument that asks for the italic style. */
    private const val ITALIC = 0x400

    /**
     * @param weight 1..1000 (400 regular, 700 bold), plus [ITALIC] (1024) for italic: 1424 is
     *        italic at 400.
     */
    @JvmStatic
    fun getTypeface(context: Context, family: String, weight: Int): Typeface {
        val base = synchronized(sFamilies) {
            sFamilies.getOrPut(family) { Typeface.createFromAsset(context.applicationContext.assets, "fonts/$family.ttf") }
        }
        return Typeface.create(base, (weight and ITALIC.inv()).coerceIn(1, 1000), (weight and ITALIC) != 0)
    }
}
