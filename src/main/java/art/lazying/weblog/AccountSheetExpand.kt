package art.lazying.weblog

import androidx.compose.material3.SheetState

// Open the sheet fully when the keyboard is showing or the font scale is large.
suspend fun expandSheetIfNeeded(ime: Int, fontScale: Float, sheet: SheetState) {
    // Never collapses the sheet; when neither condition holds it stays as it is.
    if (ime > 0 || fontScale >= 1.5f) sheet.expand()
}
