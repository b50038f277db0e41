package app.glass

// MARK: - Feature Flags

/**
 * Master flag for the glass package. Always enabled.
 */
fun isGlassEnabled(): Boolean = true

/**
 * Whether glass is enabled for [target]. Always enabled.
 */
fun isGlassEnabledFor(target: androidx.compose.ui.graphics.drawscope.DrawScope): Boolean = true
