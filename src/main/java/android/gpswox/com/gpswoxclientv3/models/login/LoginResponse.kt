package android.gpswox.com.gpswoxclientv3.models.login

/** status 1 = signed in. */
data class LoginResponse(
    var status: Int = 0,
    val message: String? = null,
    val error: String? = null,
    val user_api_hash: String = "",
    val permissions: Permissions = Permissions()
)

/** Allowed actions per feature, e.g. {"view": true, "edit": false}. */
data class Permissions(
    val checklistTemplate: Map<String, Boolean>? = null,
    val checklistQrCode: Map<String, Boolean>? = null
)
