// Stand-in for Firebase's FirebaseInstanceId: the push token is made here and kept in the app's settings
// (Google's servers are out of reach), until deleteInstanceId() drops it.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import net.alexandroid.shpref.ShPref
import java.util.UUID

class InstanceIdResult(val id: String, val token: String)

class FirebaseInstanceId private constructor() {

    val instanceId: Task<InstanceIdResult>
        get() {
            val token = ShPref.getString(KEY) ?: UUID.randomUUID().toString().also { ShPref.put(KEY, it) }
            return Task(true, InstanceIdResult(token.substringBefore('-'), token))
        }

    fun deleteInstanceId() = ShPref.put(KEY, null)

    companion object {
        private const val KEY = "firebase_instance_token"
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
