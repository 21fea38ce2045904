package android.gpswox.com.gpswoxclientv3.base

import retrofit2.Response

sealed class Result<out T> {
    class Loading<T> : Result<T>()
    class Success<T>(val data: T) : Result<T>()
    class Failure<T>(val message: Throwable, val errorCode: Int = -1) : Result<T>()

    companion object {
        fun <T> loading(): Result<T> = Loading()
        fun <T> success(data: T): Result<T> = Success(data)
        fun <T> failure(throwable: Throwable, errorCode: Int = -1): Result<T> = Failure(throwable, errorCode)
    }
}

/** A 2xx response with a body is a success; anything else a failure carrying the HTTP code. */
fun <T> Response<T>.toResult(): Result<T> {
    val body = body()
    return if (isSuccessful && body != null) Result.success(body)
    else Result.failure(Throwable(message()), code())
}
