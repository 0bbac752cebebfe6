/*
 * Requests focus through the given FocusRequester each time it is called.
 */
package art.lazying.weblog

import androidx.compose.ui.focus.FocusRequester

internal fun requestComposerFocusAgain(value: FocusRequester) = value.requestFocus()
