/*
 * Forwards loading and toast calls to the host activity; if the host is not a BaseActivity, or is
 * detached, the call does nothing.
 */
package android.gpswox.com.gpswoxclientv3.base

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    fun showLoading() {
        (activity as? BaseActivity)?.showLoading()
    }

    fun hideLoading() {
        (activity as? BaseActivity)?.hideLoading()
    }

    fun makeToast(message: String?) {
        (activity as? BaseActivity)?.makeToast(message)
    }
}
