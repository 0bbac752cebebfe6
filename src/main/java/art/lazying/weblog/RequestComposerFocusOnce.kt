/*
 * Requests focus through the given FocusRequester; the body matches requestComposerFocusAgain.
 */
package art.lazying.weblog

import androidx.compose.ui.focus.FocusRequester

internal fun requestComposerFocusOnce(value: FocusRequester) = value.requestFocus()
