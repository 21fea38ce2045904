/*
 * The detailed history screen reuses the object history view model under this name.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.history.detailed

import android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.object_history.HistoryViewModel

typealias HistoryDetailsViewModel = HistoryViewModel
