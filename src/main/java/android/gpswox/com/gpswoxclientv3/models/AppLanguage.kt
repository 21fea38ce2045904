package android.gpswox.com.gpswoxclientv3.models

/** code: the locale language code, e.g. "es". */
data class AppLanguage(val name: String, val code: String)
