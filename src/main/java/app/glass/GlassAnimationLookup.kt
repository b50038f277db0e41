package app.glass

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import app.GlassBlurProgress
import app.placementFor

/** Creates the shader for the given value when the field's brush is a shader brush, else null. */
internal fun resolveAnimatedValue(field: GlassBlurProgress, size: Size): Shader? =
    field.placementFor()
        ?.let { animation -> animation as? ShaderBrush }
        ?.createShader(size)
