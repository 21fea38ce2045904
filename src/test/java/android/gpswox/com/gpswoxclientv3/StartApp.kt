/*
 * Builds LoginActivity from the launcher intent, then has show walk the window's view tree depth
 * first. It prints one line per visible field, text or spinner, under a heading made of the
 * activity's class name and title.
 */
package android.gpswox.com.gpswoxclientv3

import android.content.Context
import android.gpswox.com.gpswoxclientv3.login.views.LoginActivity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start command: opens the launcher activity under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        pauseFrames()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        println("== ${activity.javaClass.simpleName} (${activity.title}) ==")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // An invisible view ends the walk for its whole subtree, so a hidden group prints nothing
        // at all.
        if (view.visibility != View.VISIBLE) return
        // EditText must be matched before TextView because it extends it. A plain TextView prints
        // only non-blank text, prefixed [button] when clickable. A Spinner prints its adapter
        // items joined by " | ", for example "[list] A | B".
        when (view) {
            is EditText -> println("[field] ${view.hint ?: ""} ${view.text}")
            is TextView -> if (view.text.isNotBlank()) println((if (view.isClickable) "[button] " else "") + view.text)
            is Spinner -> println("[list] " + (0 until view.count).joinToString(" | ") { view.getItemAtPosition(it).toString() })
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
