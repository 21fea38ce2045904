/*
 * When the process starts, it stores itself for mMainApplicationInstance and initialises ShPref;
 * onLanguageChanged saves the picked language's code under LanguageHelper.LANGUAGE_KEY.
 */
package android.gpswox.com.gpswoxclientv3.base

import android.app.Application
import android.gpswox.com.gpswoxclientv3.models.AppLanguage
import android.gpswox.com.gpswoxclientv3.utils.helpers.LanguageHelper
import net.alexandroid.shpref.ShPref

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        ShPref.init(this)
    }

    fun mMainApplicationInstance(): MainApplication = instance

    fun onLanguageChanged(language: AppLanguage) {
        ShPref.put(LanguageHelper.LANGUAGE_KEY, language.code)
    }

    companion object {
        /**
         * Set in onCreate; reading it before then throws.
         */
        private lateinit var instance: MainApplication
    }
}
