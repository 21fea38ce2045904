/*
 * Turns HTTP error bodies into message strings. Both handleErrorBody overloads read the body text
 * once and pass it to handleErrorMessage. That method prefers the JSON "message" field and falls
 * back to the serialized "errors" object when the message is blank or equals the default. The
 * Context overload defaults to the localized something_wrong string. The other overload defaults
 * to the key "response_just_error", which getRightErrorMessage maps to readable English along with
 * other status keys.
 */
package android.gpswox.com.gpswoxclientv3.utils.networking

import android.content.Context
import android.util.Log
import com.dalpcorp.ubicar.wox1.R
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.IOException

object NetworkingHelper {

    /**
     * Returns the localized default when the body is null or reading it throws.
     */
    fun handleErrorBody(context: Context, errorBody: ResponseBody?): String {
        var errorMessage = context.getString(R.string.something_wrong)
        if (errorBody != null) {
            try {
                // string() consumes the body stream, so each body can be read only once.
                val message = errorBody.string()
                errorMessage = handleErrorMessage(errorMessage, message)
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
        return errorMessage
    }

    fun handleErrorBody(errorBody: ResponseBody): String? {
        try {
            val message = errorBody.string()
            // Returns null only when reading the body throws IOException.
            return handleErrorMessage("response_just_error", message)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return null
    }

    private fun handleErrorMessage(defaultError: String, responseStringJson: String?): String {
        // A null or empty body gives back the default unchanged.
        if (responseStringJson != null && responseStringJson != "") {

            var finalErrorMessage = defaultError
            try {
                // Invalid JSON, a non-object root, or a missing or non-string "message" throws
                // here, which leaves the default in place.
                val jsonError = JsonParser().parse(responseStringJson)
                val messageValue = jsonError.asJsonObject["message"]
                val currentErrorMessage = messageValue.asString
                finalErrorMessage = currentErrorMessage

                // For example, {"message":"","errors":{"a":["b"]}} yields {"a":["b"]}. If "errors"
                // is absent, the JSONException is caught and the blank message already assigned is
                // returned.
                if (currentErrorMessage == defaultError || currentErrorMessage == " " || currentErrorMessage == "") {

                    val infoJSONError = JSONObject(responseStringJson).getJSONObject("errors")
                    finalErrorMessage = infoJSONError.toString()
                }

            } catch (e: Exception) {
                Log.e("json", "json Exception_>> $e")
            }

            return finalErrorMessage
        } else
            return defaultError //Poner un mensaje por defecto
    }

    /**
     * Unknown keys, including real server messages, pass through unchanged.
     */
    fun getRightErrorMessage(message: String): String {
        return when (message) {
            "response_just_error" -> "Error please check again later STATUS_ERROR"
            "status_zero" -> "Error please check again later STATUS 0 "
            "response_error_no_message" -> "Error  please check again later ERROR BODY NULL 0 "
            "response_null" -> "Error please check again later RESPONSE NULL"
            else -> message
        }
    }

    /**
     * Only the scheme is returned; the caller appends the host.
     */
    fun getCorrectUrlPrefix(httpsEnabled: Boolean): String {
        return if (httpsEnabled) "https://" else  "http://"
    }
}
