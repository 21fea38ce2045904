package android.gpswox.com.gpswoxclientv3.models

/** status 1 = done; id of the created item, if any. */
data class SuccessResponse(val status: Int = 0, val id: Int = 0)
