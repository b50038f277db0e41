package app.glass

import app.GlassBlurProgress
import app.placementFor

/** Creates the shader for the given value when the field's brush is a shader brush, else null. */
internal fun resolveAnimatedValue(field: GlassBlurProgress, elapsedNanos: Long): androidx.compose.e.i.ag? =
    field.placementFor()
        ?.let { animation -> animation as? androidx.compose.e.i.ah }
        ?.a(elapsedNanos)
