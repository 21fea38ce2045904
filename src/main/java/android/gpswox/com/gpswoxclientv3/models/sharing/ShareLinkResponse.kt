/*
 * Holds a share-link request's status and the URL to share.
 */
package android.gpswox.com.gpswoxclientv3.models.sharing

data class ShareLinkResponse(
        val status: Int,
        val url: String,
)
