/*
 * Plain holder of an enabled flag and two brushes; it compares by identity.
 */
package app.glass

import app.GlassBrush

internal class GlassSurfacePair(
    val enabled: Boolean,
    val first: GlassBrush,
    val second: GlassBrush
)
