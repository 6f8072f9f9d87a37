/*
 * Base activity that registers itself with ContextProvider on creation and passes lifecycle and
 * volume-key events to SystemVolumeHelper. It still lets AppCompatActivity handle everything
 * normally.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity

import de.evlator.util.SystemVolumeHelper

abstract class AbstractActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextProvider.setContext(this)
    }

    override fun onStart() {
        // The helper is called before super in onStart, onStop and onResume.
        SystemVolumeHelper.onActivityStart(this)
        super.onStart()
    }

    override fun onStop() {
        SystemVolumeHelper.onActivityStop(this)
        super.onStop()
    }

    override fun onResume() {
        SystemVolumeHelper.onActivityResume(this)
        super.onResume()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The helper's result is ignored and super decides the return value, so the helper never
        // consumes a key event.
        SystemVolumeHelper.onKeyDown(keyCode, event)
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        SystemVolumeHelper.onKeyUp(keyCode, event)
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        SystemVolumeHelper.onKeyLongPressed(keyCode, event)
        return super.onKeyLongPress(keyCode, event)
    }

}
