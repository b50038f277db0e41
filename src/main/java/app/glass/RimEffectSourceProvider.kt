/*
 * Returns a rim brush for the given key, or null when there is none.
 */
package app.glass

internal fun interface RimEffectSourceProvider {
    fun resolveSource(key: GlassRimEffectKey): androidx.compose.ui.graphics.Brush?
}
