package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.content.res.Configuration
import net.alexandroid.shpref.ShPref
import java.util.Locale

object LanguageHelper {
    const val LANGUAGE_KEY = "app_language_code"

    /** A context whose resources are in the language picked on the login screen (the device's until one is picked). */
    fun changeLang(context: Context?): Context {
        val code = ShPref.getString(LANGUAGE_KEY)
        if (code.isNullOrEmpty()) return context!!
        val locale = Locale(code)
        Locale.setDefault(locale)
        val config = Configuration(context!!.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
