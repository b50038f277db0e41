package app.glass

import androidx.compose.d.aU
import androidx.compose.d.y

/**
 * The lambda builds settings with every flag false and no fallback color.
 */
public val settingsStore: aU<GlassAccessibilitySettings> = y.a {
    GlassAccessibilitySettings()
}
