/*
 * Static composition local for glass accessibility settings; without a provider, readers get
 * all-default settings.
 */
package app.glass

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

public val settingsStore: ProvidableCompositionLocal<GlassAccessibilitySettings> = staticCompositionLocalOf {
    GlassAccessibilitySettings()
}
