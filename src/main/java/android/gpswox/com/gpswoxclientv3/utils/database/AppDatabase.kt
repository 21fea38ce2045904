/*
 * Keeps one device list per process in a JSON file. getInstance builds the single AppDatabase with
 * the application context, and its DeviceDao reads and replaces the file, with both methods locked
 * on that one DAO.
 */
package android.gpswox.com.gpswoxclientv3.utils.database

import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/** The last fetched device list, kept as JSON in the app's files so screens can read it offline. */
class AppDatabase private constructor(context: Context) {
    private val deviceDao = DeviceDao(File(context.filesDir, "devices.json"))

    fun deviceDao() = deviceDao

    class DeviceDao(private val file: File) {
        private val gson = Gson()

        /**
         * A missing file yields an empty list. The TypeToken keeps the List<Device> element type
         * for Gson.
         */
        @Synchronized
        fun getAll(): List<Device> =
            if (file.exists()) gson.fromJson(file.readText(), object : TypeToken<List<Device>>() {}.type) else emptyList()

        /** Replaces the stored list. */
        @Synchronized
        fun insertAll(devices: List<Device>) {
            // The JSON goes to a side file first and is then renamed over the old one, so the file
            // is swapped in one step.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(gson.toJson(devices))
            tmp.renameTo(file)
        }
    }

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * This uses double-checked locking: the volatile read skips the lock once the instance
         * exists, and the second check inside the lock stops two threads from creating it twice.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: AppDatabase(context.applicationContext).also { instance = it }
            }
    }
}
