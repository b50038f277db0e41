/*
 * Holds the mutable, fully resolved set of glass parameters that styles write into; the defaults
 * here apply wherever no layer assigns a field.
 */
package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * As a data class, its equals and hashCode cover every property, including the vars, so an
 * instance mutated after being used as a hash key can no longer be found. lightPosition, alpha,
 * interactionLightRadiusFraction and interactionPositionAnimationSpec are vals with no scope
 * setter, so they keep these defaults unless passed to the constructor or to copy.
 */
internal data class GlassStyleValues(
    var shape: RoundedCornerShape = GlassDefaults.borderShape,
    var optics: GlassOptics = GlassOptics.Base,
    var specularIntensity: Float = 0.48f,
    var edgeShadow: Color = GlassDefaults.shadowColor,
    var ambientResponse: Float = 0.15f,
    var backgroundColor: Color = GlassDefaults.tintColor,
    var tint: Color = GlassDefaults.edgeColor,
    var edgeSoftness: Dp = GlassDefaults.borderWidth,
    val lightPosition: Alignment = Alignment.Center,
    var chromaticAberrationStrength: Float = 0f,
    var surfaceProfile: EdgeShape = GlassDefaults.shapeType,
    var chromaticAberrationMode: GlassDetail = GlassDefaults.blurMode,
    val alpha: Float = 1f,
    var contrast: Float = 0f,
    var whitePoint: Float = 0.55f,
    var chromaMultiplier: Float = 1.5f,
    var contentNormalBlend: Float = 0.15f,
    var specularExponent: Float = 24f,
    var fresnelExponent: Float = 3f,
    var hoveredInteraction: GlassInteractionResponse? = null,
    var focusedInteraction: GlassInteractionResponse? = null,
    var pressedInteraction: GlassInteractionResponse? = null,
    val interactionLightRadiusFraction: Float = 0.7f,
    val interactionPositionAnimationSpec: FiniteAnimationSpec<Offset> = GlassDefaults.offsetSpring
)
