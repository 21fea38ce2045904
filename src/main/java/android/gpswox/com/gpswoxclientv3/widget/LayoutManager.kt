/*
 * Closed choice between a linear and a grid layout.
 */
package android.gpswox.com.gpswoxclientv3.widget

sealed class LayoutManager {
    object Linear : LayoutManager()
    object Grid : LayoutManager()
}
