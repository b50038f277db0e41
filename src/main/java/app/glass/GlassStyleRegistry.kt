/*
 * Wraps a GlassStyleScope block as a GlassStyle and holds a composition local that defaults to
 * GlassStyle.
 */
package app.glass

import androidx.compose.runtime.compositionLocalOf

fun createStyle(block: GlassStyleScope.() -> Unit): GlassStyle = DrawBlockModifier(block)

/**
 * With no style provided, the default is the empty style, so nothing beyond the regular preset is
 * applied.
 */
val styleRegistry = compositionLocalOf<GlassStyle> { GlassStyle }
