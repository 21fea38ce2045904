/*
 * Declares the server API for Retrofit. Calls go through NetworkingManager(), which returns the
 * cached client or builds one. Each request gets user_api_hash appended by the interceptor. Bodies
 * and replies are converted by Gson, and callbacks run on the main thread. The base URL is read
 * only when the client is built, so createRetrofit must be called again after it changes. The hash
 * is read on every request, so a new login takes effect at once.
 */
package android.gpswox.com.gpswoxclientv3.utils.networking

import android.gpswox.com.gpswoxclientv3.models.SuccessResponse
import android.gpswox.com.gpswoxclientv3.models.alerts.Alert
import android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands.deviceCommands.DeviceCommandsResponse
import android.gpswox.com.gpswoxclientv3.models.devices.DeviceCreationModel
import android.gpswox.com.gpswoxclientv3.models.devices.DevicesCallResult
import android.gpswox.com.gpswoxclientv3.models.edit_device.EditDeviceResponse
import android.gpswox.com.gpswoxclientv3.models.history.HistoryResponse
import android.gpswox.com.gpswoxclientv3.models.login.LoginResponse
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.UserPoisResponse
import android.gpswox.com.gpswoxclientv3.models.setup.custom_events.CustomEventResponse
import android.gpswox.com.gpswoxclientv3.models.setup.custom_events.CustomEventResponseWrapper
import android.gpswox.com.gpswoxclientv3.models.sharing.ShareLinkResponse
import android.gpswox.com.gpswoxclientv3.models.tasks.TaskData
import android.gpswox.com.gpswoxclientv3.models.tasks.responses.GetTaskPrioritiesResponse
import android.gpswox.com.gpswoxclientv3.models.tasks.responses.GetTaskStatusesResponse
import android.os.Handler
import android.os.Looper
import net.alexandroid.shpref.ShPref
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*

interface NetworkingManager {

    // A reply with status 1 carries the user_api_hash that later requests append.
    @FormUrlEncoded
    @POST("login")
    fun loginUser(@Field("email") email: String, @Field("password") password: String): Call<LoginResponse>

    @FormUrlEncoded
    @POST("user/password")
    fun changePassword(
        @Field("password") password: String,
        @Field("password_confirmation") passwordConfirmation: String
    ): Call<SuccessResponse>

    // Retrofit omits a null token field from the form.
    @FormUrlEncoded
    @POST("user/push_token")
    fun updatePushToken(@Field("token") token: String?): Call<SuccessResponse>

    /** Devices grouped by device group. */
    @GET("devices")
    fun getDevices(): Call<List<DevicesCallResult>>

    /** Lists for the device form: groups, timezones, fuel measurements, icons. */
    @GET("devices/form_data")
    fun getDevicesEditInfo(): Call<EditDeviceResponse>

    // The body is the device form serialized as JSON.
    @POST("devices")
    fun addDevice(@Body device: DeviceCreationModel): Call<SuccessResponse>

    // The same JSON form as addDevice, with the device's id in the path.
    @PUT("devices/{id}")
    fun editDevice(@Path("id") deviceId: Int, @Body device: DeviceCreationModel): Call<SuccessResponse>

    /** Changes the given settings of one device; fields holds its "id". No null values. */
    @FormUrlEncoded
    @POST("devices/update")
    fun updateDevice(@FieldMap fields: Map<String, String?>): Call<SuccessResponse>

    /** Keys: device_id, from_date, from_time, to_date, to_time (yyyy-MM-dd, HH:mm). */
    @GET("history")
    fun getDeviceHistory(@QueryMap params: HashMap<String, String>): Call<HistoryResponse>

    /** Newest first; all devices when deviceId is null. */
    @GET("events")
    fun getEvents(@Query("device_id") deviceId: Int?): Call<List<Event>>

    // Lists the command types that sendCommand accepts for this device.
    @GET("devices/{id}/commands")
    fun getDeviceCommands(@Path("id") deviceId: Int): Call<List<DeviceCommandsResponse>>

    // type is a DeviceCommandsResponse.type of the same device.
    @FormUrlEncoded
    @POST("devices/{id}/commands")
    fun sendCommand(@Path("id") deviceId: Int, @Field("type") type: String): Call<SuccessResponse>

    // Every field is sent as text, with the duration in minutes.
    @FormUrlEncoded
    @POST("share_links")
    fun getSharableLink(
        @Field("active") active: String,
        @Field("name") name: String,
        @Field("device_id") deviceId: String,
        @Field("send_email") sendEmail: String,
        @Field("expiration_type") expirationType: String,
        @Field("duration") durationMinutes: String
    ): Call<ShareLinkResponse>

    @GET("pois")
    fun getUserPois(): Call<UserPoisResponse>

    // Each alert lists the ids of the devices it covers.
    @GET("alerts")
    fun getAlerts(): Call<List<Alert>>

    /** events: custom event ids; overspeed in km/h, offline_duration and period in minutes, distance in km. */
    @FormUrlEncoded
    @POST("alerts")
    fun addAlert(
        @Field("name") name: String,
        @Field("type") type: String,
        @Field("devices[]") devices: List<Int>,
        @Field("events[]") events: List<Int>,
        @Field("overspeed") overspeed: Int?,
        @Field("offline_duration") offlineDuration: Int?,
        @Field("distance") distance: Int?,
        @Field("period") period: Int?
    ): Call<SuccessResponse>

    // The notify, active and send_command flags are sent as numbers.
    @FormUrlEncoded
    @POST("alerts")
    fun addGefenceAlert(
        @Field("name") name: String,
        @Field("type") type: String,
        @Field("devices[]") devices: List<Int>,
        @Field("geofences[]") geofences: List<Int>,
        @Field("notify_email") notifyEmail: Int,
        @Field("notify_sms") notifySms: Int,
        @Field("notify_push") notifyPush: Int,
        @Field("active") active: Int,
        @Field("send_command") sendCommand: Int,
        @Field("command") command: String
    ): Call<SuccessResponse>

    // Success is reported through SuccessResponse.status.
    @DELETE("alerts/{id}")
    fun deleteAlert(@Path("id") alertId: Int): Call<SuccessResponse>

    // Each id becomes its own device_id query parameter, for example device_id=4&device_id=9.
    @GET("custom_events")
    fun getCustomeEventByDevice(@Query("device_id") deviceIds: List<Int>): Call<CustomEventResponseWrapper>

    /** tag/value: the device parameter and the value that raises the event; always: 1 = on every position. */
    @FormUrlEncoded
    @POST("custom_events")
    fun addCustomEvent(
        @Field("protocol") protocol: String,
        @Field("message") message: String,
        @Field("tag") tag: String,
        @Field("type") type: Int,
        @Field("tag_value") tagValue: String,
        @Field("always") always: Int
    ): Call<CustomEventResponse>

    /** center: LatLng.toJSON(); radius in metres. */
    @FormUrlEncoded
    @POST("geofences")
    fun addGeofence(
        @Field("name") name: String,
        @Field("type") type: String,
        @Field("center") center: String,
        @Field("radius") radius: String,
        @Field("color") color: String
    ): Call<SuccessResponse>

    // Takes the geofence id returned when it was added.
    @DELETE("geofences/{id}")
    fun deleteGeofence(@Path("id") geofenceId: Int): Call<SuccessResponse>

    // These options supply the TaskData status ids.
    @GET("tasks/statuses")
    fun getTaskStatuses(): Call<GetTaskStatusesResponse>

    // These options supply the TaskData priority ids.
    @GET("tasks/priorities")
    fun getTaskPriorities(): Call<GetTaskPrioritiesResponse>

    // The task is posted as JSON, and the reply is the saved task.
    @POST("tasks")
    fun saveTask(@Body task: TaskData): Call<TaskData>

    // The cached client is shared by every caller.
    companion object {
        private var instance: NetworkingManager? = null

        // Builds the client on first use; later calls reuse it.
        operator fun invoke(): NetworkingManager = instance ?: createRetrofit()

        fun createRetrofit(): NetworkingManager {
            // This interceptor runs on every call, including login, with an empty hash before
            // sign-in.
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request()
                // For example, "devices" becomes the base URL followed by
                // "devices?user_api_hash=…".
                val url = request.url().newBuilder()
                    .addQueryParameter("user_api_hash", ShPref.getString("user_hash_key_api") ?: "")
                    .build()
                chain.proceed(request.newBuilder().url(url).build())
            }.build()
            // Retrofit requires this URL to end with "/", and the fallback does.
            val baseUrl = ShPref.getString("base_app_url")
            return Retrofit.Builder()
                .baseUrl(if (baseUrl.isNullOrEmpty()) "http://127.0.0.1/api/" else baseUrl)
                .client(client)
                // Callbacks post LiveData values, so they run on the main thread on any runtime
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(NetworkingManager::class.java)
                .also { instance = it }
        }
    }
}
