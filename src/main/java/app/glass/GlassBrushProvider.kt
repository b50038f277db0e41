/*
 * Single-method interface that maps a GlassBrush factory lambda to a GlassBrush.
 */
package app.glass

import app.GlassBrush

internal fun interface GlassBrushProvider {
    fun createBrush(createBrush: () -> GlassBrush): GlassBrush
}
