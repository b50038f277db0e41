/*
 * Turns a glass element's configuration into pixel-space render parameters, then into a per-frame
 * plan of retained layers. resolve converts dp values, shapes and alignments for a container size
 * and density, and applyInteraction layers accessibility overrides on top. applyScale then
 * multiplies every pixel quantity by the capture scale into GlassRenderParams. createFrame derives
 * the blur, optical, refraction-detail and rim keys, reusing each previous key when the fields it
 * reads compare equal. It then builds the layer list with buildPlan, or buildCompactPlan in lite
 * mode. Sizes and offsets pass between steps as two floats or ints packed into one Long.
 */
package app.glass

import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAbsoluteAlignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.toIntSize
import androidx.compose.ui.util.lerp
import app.GlassBlurProgress
import app.glass.GlassInteractionTopology as InteractionTopologyStyle
import app.glass.GlassOpticalEffectKey as GlassShadingKey
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Lower bound for the blur radius under reduced transparency, applied in applyInteraction as
 * extra.
 */
private val reducedTransparencyMinBlurDp = 20f.dp

/**
 * The style used when a merged field has only default members, and the base that shadowStyle
 * copies. It turns on neither optics nor lighting and caps the refraction multiplier at 1.
 */
private val defaultStyle = InteractionTopologyStyle(hasOptics = false, hasLighting = false, maxRefractionMultiplier = 1f)

/**
 * Kept as one shared instance because createFrame tests it with ===, not ==.
 */
internal val shadowStyle = defaultStyle.copy(hasLighting = true)

// Size, Offset and IntSize values travel as two 32-bit halves packed into one Long.
private fun packFloats(first: Float, second: Float): Long =
    (first.toRawBits().toLong() shl 32) or (second.toRawBits().toLong() and 0xffffffffL)

/**
 * toInt keeps only the low 32 bits, so the sign fill from the arithmetic shift never reaches the
 * result.
 */
private fun Long.highFloat(): Float = Float.fromBits((this shr 32).toInt())

/**
 * The mask also keeps a negative low half from sign-extending over the high half when packing.
 */
private fun Long.lowFloat(): Float = Float.fromBits((this and 0xffffffffL).toInt())

/**
 * IntSize packs width in the high half and height in the low half, so these read back width and
 * height.
 */
private fun Long.highInt(): Int = (this shr 32).toInt()

private fun Long.lowInt(): Int = (this and 0xffffffffL).toInt()

/**
 * abs(v) <= Float.MAX_VALUE is false for NaN and both infinities, so this rejects non-finite
 * halves as well as zero and negative ones.
 */
internal fun Long.isFinitePositive(): Boolean =
    abs(highFloat()) <= Float.MAX_VALUE &&
        abs(lowFloat()) <= Float.MAX_VALUE &&
        highFloat() > 0f &&
        lowFloat() > 0f

/**
 * Clamps each half into 0 up to the matching half of maxSize. Example: a 300 x -5 size against a
 * 200 x 100 limit becomes 200 x 0. The halves of maxSize must not be negative, since coerceIn
 * throws when its upper bound is below its lower one, and a NaN half passes through unchanged.
 */
internal fun Long.coerceSize(maxSize: Long): Long = packedOffset(
    packFloats(
        highFloat().coerceIn(0f, maxSize.highFloat()),
        lowFloat().coerceIn(0f, maxSize.lowFloat()),
    ),
)

/**
 * Size.toIntSize truncates each side, so a 100.9 x 40.2 sample becomes 100 x 40. The other
 * coordinate fields are kept by copy.
 */
internal fun GlassCoordinates.withRoundedSize(): GlassCoordinates {
    val rounded = sampleSize.toIntSize().packedValue
    return copy(
        sampleSize = Size(packFloats(rounded.highInt().toFloat(), rounded.lowInt().toFloat())),
    )
}

/**
 * Every logical size and offset is multiplied by scaleFactor and the factor itself is kept.
 * Example: a 100 x 50 sample at offset (4, 6) with scale 2 becomes 200 x 100 at (8, 12).
 */
internal fun layer(sampleSize: Long, materialOrigin: Long, materialSize: Long, scaleFactor: Float): GlassCoordinates = GlassCoordinates(
    Size(sampleSize) * scaleFactor,
    Offset(materialOrigin) * scaleFactor,
    Size(materialSize) * scaleFactor,
    scaleFactor,
)

internal fun Float.combineBlur(
    refractionDisplacement: Float,
    field: Float,
    brightness: Float,
    saturation: Float,
    spread: Float,
): Float {
    // Every input is sanitized first, and the product is sanitized again because finite factors
    // can still overflow to infinity. Example: 2 + 4 * 0.5 * (1 + 0.5 * 1) + max(1, 3) = 2 + 3 + 3
    // = 8; a negative sum becomes 0.
    val x = this.finiteOrZero()
    val y = refractionDisplacement.finiteOrZero()
    val z = field.finiteOrZero()
    val w = brightness.finiteOrZero()
    val v = saturation.finiteOrZero()
    val u = spread.finiteOrZero()
    // The displacement term is sanitized on its own before the sum, so an overflowing product
    // drops only that term and leaves the base and the saturation or spread part intact.
    return (x + (y * z * (1f + .5f * w)).finiteOrZero() + max(v, u))
        .finiteOrZero()
        .coerceAtLeast(0f)
}

/**
 * NaN fails the comparison, so NaN and both infinities become 0.
 */
private fun Float.finiteOrZero(): Float = if (abs(this) <= Float.MAX_VALUE) this else 0f
/**
 * Same test as finiteOrZero, but with a chosen fallback for the cases where zero is the wrong
 * default, such as the edge softness falling back to the border thickness.
 */
private fun Float.finiteOr(replacement: Float): Float = if (abs(this) <= Float.MAX_VALUE) this else replacement

/**
 * Non-finite radii become 0, then the radius is held within 0..256.
 */
internal fun Float.clampBlur(): Float = finiteOrZero().coerceIn(0f, 256f)

/**
 * Example: this = 50, dp = 10, scaleFactor = 3 gives min(50, max(20, 60)) = 50.
 */
internal fun Float.scaledRadius(dp: Float, scaleFactor: Float): Float = min(this, max(dp * 2f, scaleFactor * 20f)).coerceAtLeast(0f)

// Quintic smootherstep of the normalized edge intensity.
internal fun Float.smootherStep(progress: Float, target: Float): Float {
    // The divisor is floored at 1 so a zero or negative target cannot divide by zero. Example:
    // |0.5 * 2| / 2 = 0.5 gives 0.5^3 * (0.5 * (3 - 15) + 10) = 0.5.
    val edgeIntensity = (abs(progress * this) / max(target, 1f)).coerceIn(0f, 1f)
    // Quintic smootherstep gives 0 at intensity 0 and 1 at intensity 1, with flat slope and
    // curvature at both ends, so the falloff eases in and out with no visible step.
    return edgeIntensity * edgeIntensity * edgeIntensity * (edgeIntensity * (edgeIntensity * 6f - 15f) + 10f)
}

/**
 * A Fixed spec ignores the size. A Responsive spec clamps to its first or last breakpoint outside
 * their range and eases between breakpoints inside it.
 */
private fun <T> SizeSpec<T>.sampleGradient(size: Dp?, lerp: (T, T, Float) -> T): T = when (this) {
    is SizeSpec.Fixed -> value
    is SizeSpec.Responsive -> {
        // A null, NaN, infinite, zero or negative size falls through to the first breakpoint's
        // value.
        val target = size?.takeIf { abs(it.value) <= Float.MAX_VALUE && it.value > 0f }
        if (target == null || target <= points.first().shortestDimension) {
            points.first().value
        } else if (target >= points.last().shortestDimension) {
            points.last().value
        } else {
            // Ease between the two breakpoints surrounding the target size.
            val upper = points.indexOfFirst { it.shortestDimension >= target }
            // upper is at least 1 here: target is strictly above the first breakpoint, so
            // start.shortestDimension < target <= end.shortestDimension and smoothStep never
            // divides by zero. Requires points non-empty and sorted by ascending
            // shortestDimension.
            val start = points[upper - 1]
            val end = points[upper]
            // With breakpoints at 100 and 200 and a target of 150, t = 0.5 and the eased fraction
            // is 0.5 * 0.5 * (3 - 1) = 0.5.
            val eased = smoothStep(
                edge0 = start.shortestDimension,
                edge1 = end.shortestDimension,
                x = target,
            )
            // lerp is the caller's interpolation for the value type, Dp for the blur radius and
            // Float for depth.
            lerp(start.value, end.value, eased)
        }
    }
}

/**
 * Normalizes x between the edges, clamps it to 0..1 and applies the cubic ease, so any x outside
 * the edges gives exactly 0 or 1.
 */
private fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
    val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

/**
 * Interpolates in Dp and hands back the raw dp value, which LerpDpFn wraps into Dp again.
 */
private fun lerpDpValue(start: Float, stop: Float, fraction: Float): Float = lerp(Dp(start), Dp(stop), fraction).value

private val LerpDpFn: (Dp, Dp, Float) -> Dp = { start, stop, fraction ->
    Dp(lerpDpValue(start.value, stop.value, fraction))
}

private val LerpFloatFn: (Float, Float, Float) -> Float = { start, stop, fraction ->
    lerp(start, stop, fraction)
}

// Converts the shorter side of the container to dp, or null when the size or density is unusable.
private fun Density.resolveBlurDp(containerSize: Long): Dp? {
    val density = this.density
    if (abs(density) <= Float.MAX_VALUE && density > 0f && containerSize.isFinitePositive()) {
        // Example: a 300 x 200 px container at density 2 gives 200 / 2 = 100 dp.
        return Dp(Size(containerSize).minDimension / density)
    }
    return null
}

internal fun GlassOptics.resolve(
    containerSize: Long,
    density: Density,
): ResolvedGlassOptics {
    // A null size makes both gradients below take their first breakpoints.
    val sizeDp = density.resolveBlurDp(containerSize)
    val radius = blurRadius.sampleGradient(sizeDp, LerpDpFn)
    // Progressive blur is limited to a smaller radius than a uniform blur.
    val blurRadiusPx = with(density) { radius.toPx() }.clampBlur().coerceAtMost(if (progressive == null) 256f else 38.5f)
    val displacementPx = with(density) { refractionDisplacement.toPx() }
    // Example: a 200 x 80 container with a height fraction of 0.25 gives a 20 px refraction
    // height, and a fraction above 1 is held at 80. A non-finite or non-positive short side
    // becomes 0, which pins the height at 0.
    val shortSide = Size(containerSize).minDimension.takeIf { abs(it) <= Float.MAX_VALUE && it > 0f } ?: 0f
    // Arguments are positional, so their order must follow ResolvedGlassOptics. The displacement
    // is clamped first and sanitized second, because coerceIn lets NaN through and finiteOrZero
    // then zeroes it.
    return ResolvedGlassOptics(
        refractionStrength,
        refractionFoldStrength,
        (shortSide * refractionHeightFraction).coerceIn(0f, shortSide),
        displacementPx.coerceIn(0f, 16384f).finiteOrZero(),
        depth.sampleGradient(sizeDp, LerpFloatFn),
        blurRadiusPx,
        progressive,
        refractionDetailIntensity,
        when (val profile = refractionProfile) {
            // -1 marks "no edge width"; applyScale keeps it unscaled and resolveRadius then uses
            // the refraction height.
            OutlineStyle.NoEdge -> -1f
            is OutlineStyle.Edge -> with(density) { profile.width.toPx() }.coerceIn(0f, 16384f).finiteOrZero()
        },
    )
}

internal fun GlassRuntimeConfiguration.resolve(
    containerSize: Long,
    density: Density,
    layoutDirection: LayoutDirection,
): ResolvedGlassStyle {
    // The default border width in px, never negative. It serves both as the softness fallback and
    // as the minimum softness for the contrast and border overrides.
    val borderThickness = with(density) { GlassDefaults.borderWidth.toPx() }.finiteOrZero().coerceAtLeast(0f)
    val cornerRadiiPx = shape.toRoundedRectOrDefault(Size(containerSize), density, layoutDirection)
    // The light's alignment becomes a px point inside the container, with relative biases mirrored
    // for right-to-left layouts.
    val lightPosition = Offset(this.lightPosition.resolveBrushOffset(containerSize, layoutDirection))
    // Optics are sized from the reference size first, then the merged field size, and only then
    // the container.
    val opticsSize = opticalSize?.packedValue ?: outline?.opticalSize?.packedValue ?: containerSize
    val resolvedOptics = optics.resolve(opticsSize, density)
    // A non-finite edge softness falls back to the border thickness.
    val edgeSoftnessPx = with(density) { edgeSoftness.toPx() }.finiteOr(borderThickness).coerceAtLeast(0f)
    // An explicit fallback color wins. Without one, dark theme gets black and any other theme
    // white, and with reduced transparency off the fallback stays null.
    val reducedTransparencyFallbackColor = if (accessibility.reduceTransparency) {
        Color(
            accessibility.reducedTransparencyFallbackColor?.value
                ?: if (themeMode == ThemeMode.Dark) Color.Black.value else Color.White.value,
        )
    } else {
        null
    }
    // Positional arguments in ResolvedGlassStyle order. The surface profile and chromatic
    // aberration mode are passed as enum ordinals converted to Float, so reordering either enum
    // changes the value the renderer receives.
    val foreground = ResolvedGlassStyle(
        resolvedOptics,
        specularIntensity,
        edgeShadow,
        ambientResponse,
        backgroundColor,
        tint,
        edgeSoftnessPx,
        lightPosition,
        chromaticAberrationStrength,
        surfaceProfile.ordinal.toFloat(),
        chromaticAberrationMode.ordinal.toFloat(),
        effectiveScale,
        contrast,
        whitePoint,
        chromaMultiplier,
        contentNormalBlend,
        specularExponent,
        fresnelExponent,
        cornerRadiiPx,
        mergedField,
        reducedTransparencyFallbackColor,
    )
    // borderThickness becomes the minimum edge softness and the 20 dp threshold becomes the
    // minimum reduced-transparency blur.
    return foreground.applyInteraction(accessibility, borderThickness, with(density) { reducedTransparencyMinBlurDp.toPx() })
}

// Applies the accessibility overrides: a heavier blur for reduced transparency and stronger edges for contrast.
private fun ResolvedGlassStyle.applyInteraction(
    settings: GlassAccessibilitySettings,
    minRadius: Float,
    extra: Float,
): ResolvedGlassStyle {
    // With none of the three settings on, the style is returned unchanged.
    if (!settings.reduceTransparency && !settings.increaseContrast && !settings.showBorders) return this
    val material = if (settings.reduceTransparency) {
        // Example: a 40 px blur with extra 30 becomes max(60, 30) = 60; a 200 px blur becomes 300,
        // capped at 256. The progressive blur is dropped and depth forced to 1.
        resolvedOptics.copy(
            depth = 1f,
            blurRadiusPx = max(resolvedOptics.blurRadiusPx * 1.5f, extra).coerceAtMost(256f),
            progressive = null,
        )
    } else {
        resolvedOptics
    }
    // Increased contrast and show-borders both raise the specular intensity to at least .58, the
    // edge shadow alpha to at least .32 and the softness to at least the border thickness; only
    // increased contrast raises the contrast, to at least .16.
    val needsEdge = settings.increaseContrast || settings.showBorders
    val raisedContrast = if (settings.increaseContrast) max(contrast, .16f) else contrast
    val specular = if (needsEdge) max(specularIntensity, .58f) else specularIntensity
    val softness = if (needsEdge) max(edgeSoftnessPx, minRadius) else edgeSoftnessPx
    return copy(
        resolvedOptics = material,
        specularIntensity = specular,
        edgeShadow = edgeShadow.copy(
            alpha = if (needsEdge) max(edgeShadow.alpha, .32f) else edgeShadow.alpha,
        ),
        edgeSoftnessPx = softness,
        contrast = raisedContrast,
    )
}

internal fun Alignment.resolveBrushOffset(containerSize: Long, layoutDirection: LayoutDirection): Long = when (this) {
    // Relative alignments mirror their horizontal bias in right-to-left layouts.
    is BiasAlignment -> scaleOffset(
        center = Size(containerSize).center.packedValue,
        x = if (layoutDirection == LayoutDirection.Ltr) horizontalBias else -horizontalBias,
        y = verticalBias,
    )
    is BiasAbsoluteAlignment -> scaleOffset(Size(containerSize).center.packedValue, horizontalBias, verticalBias)
    else -> {
        // Any other alignment places a zero-size box inside the whole-pixel container, so the
        // result is the aligned point itself. Example: an alignment that places at the far corner
        // of a 120 x 80 container gives (120, 80).
        val aligned = align(IntSize.Zero, Size(containerSize).toIntSize(), layoutDirection)
        packedOffset(
            packFloats(aligned.x.toFloat(), aligned.y.toFloat()),
        )
    }
}

/**
 * A bias of -1 maps to 0, 0 to the center and 1 to twice the center. Example: center (50, 30) with
 * bias (-1, 1) gives (0, 60).
 */
private fun scaleOffset(center: Long, x: Float, y: Float): Long = packedOffset(
    packFloats(center.highFloat() * (1f + x), center.lowFloat() * (1f + y)),
)

internal fun ResolvedGlassStyle.applyScale(coordinates: GlassCoordinates): GlassRenderParams {
    // Example: at scale 3, a 40 px blur radius becomes 120 px and a 1.5 px softness becomes 4.5
    // px. Strengths and depth stay unscaled because they are fractions held within 0..1.
    val scale = coordinates.scaleFactor
    val optics = resolvedOptics
    // Every pixel quantity is multiplied by the scale here, and the blur sigma is derived from the
    // already-scaled radius. The finiteOr calls run before coerceIn because coerceIn lets NaN
    // through.
    val blurRadiusPx = optics.blurRadiusPx.finiteOr(0f).coerceAtLeast(0f) * scale
    // Positional arguments in GlassRenderParams order. Colors and the light position cross over as
    // packed Longs, a non-null fallbackBaseColor takes the place of the background color, and an
    // edge refraction width of -1 stays -1 instead of being scaled.
    return GlassRenderParams(
        coordinates,
        optics.refractionStrength.finiteOr(0f).coerceIn(0f, 1f),
        optics.refractionFoldStrength.finiteOr(0f).coerceIn(0f, 1f),
        specularIntensity,
        edgeShadow.value.toLong(),
        optics.depth.finiteOr(0f).coerceIn(0f, 1f),
        tintStrength,
        (fallbackBaseColor ?: backgroundColor).value.toLong(),
        lightColor,
        edgeSoftnessPx * scale,
        blurRadiusPx,
        GaussianBlur.sigmaForRadius(blurRadiusPx),
        optics.progressive,
        optics.refractionHeightPx.finiteOr(0f).coerceAtLeast(0f) * scale,
        exposure,
        lightingModel,
        surfaceModel,
        contrast,
        whitePoint,
        chromaMultiplier,
        optics.refractionDisplacement.finiteOr(0f).coerceAtLeast(0f) * scale,
        contentNormalBlend,
        specularExponent,
        fresnelExponent,
        cornerRadiiPx.scaledBy(scale),
        (lightPosition * scale).packedValue,
        2f * scale,
        optics.refractionDetailIntensity,
        if (optics.edgeRefractionWidthPx >= 0f) optics.edgeRefractionWidthPx * scale else -1f,
        mergedField?.geometry?.scaled(scale),
    )
}

/**
 * A non-finite lighting value defaults to 1 within 0..2; rim falls back to 0 within 0..1 and
 * chromatic aberration to 0 within -1..1.
 */
internal fun GlassInteractionRenderState.createStroke(radius: Float): ResolvedGlassInteraction = ResolvedGlassInteraction(
    offset,
    radius,
    rim.finiteOr(0f).coerceIn(0f, 1f),
    lighting.finiteOr(1f).coerceIn(0f, 2f),
    chromaticAberration.finiteOr(0f).coerceIn(-1f, 1f),
)

internal fun GlassRenderParams.createRenderer(): GlassBlurEffectKey {
    // Width and height are held at 1 or more so the blur plan never gets a zero dimension.
    val dimensions = coordinates.sampleSize.toIntSize().packedValue
    // The single-pass flag that createFrame reads later comes from this plan's native wide blur
    // choice, not from a fixed radius threshold.
    val plan = SemanticBlurPlan.create(
        logicalWidth = dimensions.highInt().coerceAtLeast(1),
        logicalHeight = dimensions.lowInt().coerceAtLeast(1),
        logicalRadiusPx = blurRadiusPx,
        referenceRadiusPx = blurSigmaPx,
        canReuseNeutralBlur = blurProgressive == null,
    )
    // Origin, size and inverse scale matter only for a progressive blur; a uniform blur carries
    // fixed values so it does not depend on where the material sits.
    return GlassBlurEffectKey(
        plan,
        blurProgressive,
        if (blurProgressive != null) coordinates.materialOrigin else Offset.Zero,
        if (blurProgressive != null) {
            // Converts the material size back to logical units. Example: a 300 x 150 material at
            // scale 3 gives 100 x 50.
            coordinates.materialSize / coordinates.scaleFactor
        } else {
            Size.Zero
        },
        if (blurProgressive != null) 1f / coordinates.scaleFactor else 1f,
        neutralTint,
    )
}

/**
 * A merged field decides from its members. Otherwise the background color must have an alpha of
 * exactly 1. The flag goes into the blur key and is compared by sameGeometry.
 */
private val GlassRenderParams.neutralTint: Boolean
    get() = mergedField?.allFullyOpaque ?: (Color(backgroundColor.toULong()).alpha == 1f)

/**
 * With a merged field, the single tint is transparent and the per-member backgrounds come through
 * resolveHighlight instead.
 */
internal fun GlassRenderParams.resolveTint(): Color = if (mergedField != null) Color.Transparent else Color(backgroundColor.toULong())

/**
 * Null both when there is no merged field and when none of its members is active, so no mask is
 * drawn in either case.
 */
internal fun GlassRenderParams.resolveHighlight(): GlassMergedField? =
    mergedField?.highlight?.takeIf { it.isVisible }

/**
 * Reads exactly the twenty fields that sameLayout compares, so a previous optical key is reused
 * only when all of its inputs are unchanged. Adding an input here without adding it to sameLayout
 * would carry a stale key into later frames.
 */
internal fun GlassRenderParams.toSurface(): GlassShadingKey = GlassShadingKey(
    coordinates,
    refractionStrength,
    refractionFoldStrength,
    tintStrength,
    lightColor,
    edgeSoftnessPx,
    refractionHeightPx,
    exposure,
    lightingModel,
    surfaceModel,
    contrast,
    whitePoint,
    chromaMultiplier,
    refractionDisplacement,
    contentNormalBlend,
    fresnelExponent,
    cornerRadiiPx,
    sampleStepPx,
    edgeRefractionWidthPx,
    mergedField?.shading,
)

/**
 * Every input is one that sameShading compares, and createFrame passes refractionDetailIntensity
 * as radius. The edge radius is the edge width, or the height when none is set, capped at max(2 *
 * softness, 20 * step). Example: with softness 4, step 2 and a 60 px height it is min(60, max(8,
 * 40)) = 40.
 */
internal fun GlassRenderParams.createBounds(radius: Float): RefractionDetailKey = RefractionDetailKey(
    coordinates.sampleSize,
    coordinates.materialOrigin,
    coordinates.materialSize,
    sampleStepPx,
    refractionStrength,
    refractionFoldStrength,
    refractionHeightPx,
    refractionDisplacement,
    lightingModel,
    edgeSoftnessPx,
    cornerRadiiPx,
    resolveRadius().scaledRadius(edgeSoftnessPx, sampleStepPx),
    radius,
    refractionStrength.smootherStep(refractionDisplacement, sampleStepPx),
    edgeRefractionWidthPx,
    mergedField?.shading,
)

// Skips refraction detail whose contribution stays below one 8-bit step.
internal fun GlassRenderParams.createBoundsIfVisible(radius: Float): RefractionDetailKey? =
    createBounds(radius).takeIf {
        // All three of strength, displacement and edge radius must be positive, besides the
        // visibility threshold.
        it.refractionStrength > 0f && it.refractionDisplacement > 0f && it.edgeRadiusPx > 0f &&
            it.detailIntensity * it.edgeFalloff > 0.003921569f
    }

// Falls back to the refraction height when no explicit edge width is set.
private fun GlassRenderParams.resolveRadius(): Float =
    if (edgeRefractionWidthPx >= 0f) edgeRefractionWidthPx else refractionHeightPx

/**
 * A rim with zero specular intensity and a fully transparent edge shadow would draw nothing, so
 * such a rim gets no key.
 */
internal fun hasVisibleArea(intensity: Float, color: Long): Boolean =
    intensity > 0f || Color(color.toULong()).alpha > 0f

/**
 * Reads the same nine fields that sameAppearance compares, so reusing the previous rim key is
 * valid only while they all match.
 */
internal fun GlassRenderParams.createEffect(): GlassRimEffectKey = GlassRimEffectKey(
    coordinates,
    specularIntensity,
    Color(edgeShadow.toULong()),
    specularExponent,
    edgeSoftnessPx,
    cornerRadiiPx,
    lightPosition,
    sampleStepPx,
    mergedField?.highlight,
)

/**
 * Builds a plan from flags instead of effect keys. Blur counts only when depth and radius are both
 * positive, and a single pass is chosen only when allowed and the clamped radius exceeds 4 px.
 */
internal fun createPlan(
    layerSize: Long,
    groupSize: IntSize?,
    blurRadiusPx: Float,
    depth: Float,
    allowSinglePassBlur: Boolean,
    hasRefractionDetail: Boolean,
    hasRim: Boolean,
    interactionSize: Long,
    hasInteractionOptics: Boolean,
    hasInteractionLighting: Boolean,
): GlassRetainedLayerPlan {
    // Both halves must be positive; a zero in either dimension means no interaction layer.
    val hasInteractionLayer = interactionSize.highInt() > 0 && interactionSize.lowInt() > 0
    // Lite mode plans only source, optical, rim, lighting and group layers: no blur, no refraction
    // detail and no interaction optics.
    if (GlassLiteMode.isEnabled()) {
        return buildCompactPlan(layerSize, hasRim, interactionSize, hasInteractionLayer && hasInteractionLighting, groupSize)
    }
    // Example: a 3 px radius blurs in two passes. A 10 px radius with allowSinglePassBlur set
    // drops BlurHorizontal. A depth of 1 leaves out DepthMixed.
    val blurred = depth > 0f && blurRadiusPx > 0f
    return buildPlan(
        layerSize,
        blurred,
        blurred && allowSinglePassBlur && blurRadiusPx.clampBlur() > 4f,
        blurred && depth < 1f,
        hasRefractionDetail,
        hasRim,
        interactionSize,
        hasInteractionLayer && hasInteractionOptics,
        hasInteractionLayer && hasInteractionLighting,
        groupSize,
    )
}

/**
 * Plans neither source, blur nor optical layers, only a rim and interaction lighting. It passes
 * true as the second plan argument, which the other builders here leave out.
 */
internal fun createFlatPlan(
    layerSize: Long,
    showRim: Boolean,
    interactionSize: Long,
    showLighting: Boolean,
): GlassRetainedLayerPlan = GlassRetainedLayerPlan(
    buildList {
        if (showRim) {
            add(GlassRetainedLayer(GlassLayerKind.Rim, layerSize))
        }
        // The interaction size must be positive in both halves, the same test createPlan applies.
        if (showLighting && interactionSize.highInt() > 0 && interactionSize.lowInt() > 0) {
            add(GlassRetainedLayer(GlassLayerKind.InteractionLighting, interactionSize))
        }
    },
    true,
)

/**
 * Adds layers in a fixed order, with Source first and Optical after any blur layers. Sampled
 * layers take layerSize, interaction layers take interactionSize, and only the group layer takes
 * groupSize.
 */
private fun buildPlan(
    layerSize: Long,
    blurred: Boolean,
    singlePassBlur: Boolean,
    depthMixed: Boolean,
    refractionDetail: Boolean,
    rim: Boolean,
    interactionSize: Long,
    interactionOptics: Boolean,
    interactionLighting: Boolean,
    groupSize: IntSize?,
): GlassRetainedLayerPlan = GlassRetainedLayerPlan(
    buildList {
        add(GlassRetainedLayer(GlassLayerKind.Source, layerSize))
        if (blurred) {
            // The horizontal blur layer is needed only when the blur runs in two passes.
            if (!singlePassBlur) {
                add(GlassRetainedLayer(GlassLayerKind.BlurHorizontal, layerSize))
            }
            add(GlassRetainedLayer(GlassLayerKind.Blurred, layerSize))
            if (depthMixed) {
                add(GlassRetainedLayer(GlassLayerKind.DepthMixed, layerSize))
            }
        }
        add(GlassRetainedLayer(GlassLayerKind.Optical, layerSize))
        if (refractionDetail) {
            add(GlassRetainedLayer(GlassLayerKind.RefractionDetail, layerSize))
            add(GlassRetainedLayer(GlassLayerKind.RefractionDetailCoverage, layerSize))
            add(GlassRetainedLayer(GlassLayerKind.RefractionComposite, layerSize))
        }
        if (rim) {
            add(GlassRetainedLayer(GlassLayerKind.Rim, layerSize))
        }
        if (interactionOptics) {
            add(GlassRetainedLayer(GlassLayerKind.InteractionOptical, interactionSize))
            // Interaction detail layers appear only when interaction optics and refraction detail
            // are both on.
            if (refractionDetail) {
                add(GlassRetainedLayer(GlassLayerKind.InteractionDetail, interactionSize))
                add(GlassRetainedLayer(GlassLayerKind.InteractionDetailCoverage, interactionSize))
                add(GlassRetainedLayer(GlassLayerKind.InteractionComposite, interactionSize))
            }
        }
        if (interactionLighting) {
            add(GlassRetainedLayer(GlassLayerKind.InteractionLighting, interactionSize))
        }
        if (groupSize != null) {
            // The group layer is sized from groupSize rather than from the sampled layer.
            add(GlassRetainedLayer(GlassLayerKind.GroupComposite, groupSize.packedValue))
        }
    },
)

/**
 * Always plans at least Source and Optical. No blur, refraction detail or interaction optics
 * layers appear here, whatever the inputs.
 */
private fun buildCompactPlan(
    layerSize: Long,
    rim: Boolean,
    interactionSize: Long,
    interactionLighting: Boolean,
    groupSize: IntSize?,
): GlassRetainedLayerPlan = GlassRetainedLayerPlan(
    buildList {
        add(GlassRetainedLayer(GlassLayerKind.Source, layerSize))
        add(GlassRetainedLayer(GlassLayerKind.Optical, layerSize))
        if (rim) {
            add(GlassRetainedLayer(GlassLayerKind.Rim, layerSize))
        }
        if (interactionLighting) {
            add(GlassRetainedLayer(GlassLayerKind.InteractionLighting, interactionSize))
        }
        if (groupSize != null) {
            add(GlassRetainedLayer(GlassLayerKind.GroupComposite, groupSize.packedValue))
        }
    },
)

// A group layer is needed for partial alpha, or for interaction optics outside lite mode.
internal fun resolveCompositing(
    containerSize: Long,
    alpha: Float,
    hasInteractionLayer: Boolean,
    style: InteractionTopologyStyle,
): IntSize? =
    IntSize(containerSize.highInt(), containerSize.lowInt()).takeIf {
        // The result is the container size split into its integer halves. A null result means no
        // GroupComposite layer is planned.
        UnitInterval.isInOpenUnitRange(alpha) ||
            (!GlassLiteMode.isEnabled() && hasInteractionLayer && style.hasOptics)
    }

internal fun GlassRenderParams.createFrame(
    state: GlassInteractionUniforms,
    style: InteractionTopologyStyle,
    interactionRadius: Float,
    alpha: Float,
    containerSize: Long,
    previous: GlassPreparedRender?,
): GlassPreparedRender {
    // A merged field's own style replaces the caller's style for every later step of the frame.
    val topologyStyle = mergedField?.style ?: style
    // Compared by identity: only the shared shadowStyle instance (as returned by
    // GlassMergedField.style) switches to the coordinate-derived transform and aspect-ratio
    // radius; an equal copy made elsewhere takes the caller's state instead.
    val (interactionState, radius) = if (topologyStyle === shadowStyle) {
        // The aspect ratio stands in for the interaction radius in this path.
        coordinates.createTransform() to coordinates.aspectRatio
    } else {
        // Other styles keep the caller's interaction uniforms and radius unchanged.
        state to interactionRadius
    }
    // Lite mode without lighting forces a zero layer size, which makes hasInteractionLayer false
    // and drops every interaction layer.
    val layerSize = if (GlassLiteMode.isEnabled() && !topologyStyle.hasLighting) {
        IntSize.Zero.packedValue
    } else {
        resolveInteractionLayerSize(this, radius, topologyStyle)
    }
    // Both halves must be positive, so a zero-width or zero-height size counts as no interaction
    // layer.
    val hasInteractionLayer = layerSize.highInt() > 0 && layerSize.lowInt() > 0
    val groupSize = resolveCompositing(containerSize, alpha, hasInteractionLayer, topologyStyle)
    // Effect keys from the previous frame are reused while their inputs are unchanged.
    val blurKey = if (depth > 0f && blurRadiusPx > 0f) {
        // sameGeometry compares exactly what createRenderer reads, so the previous blur key stays
        // valid. When the previous frame had no blur key, a new one is made.
        if (previous != null && previous.params.sameGeometry(this)) {
            previous.blurKey ?: createRenderer()
        } else {
            createRenderer()
        }
    } else {
        null
    }
    // The optical key is never null: every frame either reuses the previous one or builds a new
    // one.
    val shadingKey = if (previous != null && previous.params.sameLayout(this)) previous.shadingKey else toSurface()
    // A reused refraction key may be null, which carries forward the previous decision that detail
    // is invisible; nothing is rechecked until a shading input changes.
    val refractionKey = if (previous != null && previous.params.sameShading(this)) {
        previous.refractionKey
    } else {
        createBoundsIfVisible(refractionDetailIntensity)
    }
    // As with refraction, a reused null rim key keeps the Rim layer out of the plan until an
    // appearance input changes.
    val rimKey = if (previous != null && previous.params.sameAppearance(this)) {
        previous.rimKey
    } else {
        // A rim key is made only when hasVisibleArea holds, and its presence alone decides whether
        // a Rim layer is planned.
        createEffect().takeIf { hasVisibleArea(specularIntensity, edgeShadow) }
    }
    // The plan is rebuilt from the keys computed above, so those keys must be settled before this
    // step; canReuseFrame checks the same flags that buildPlan and buildCompactPlan consume.
    val plan = if (previous != null && canReuseFrame(previous, this, topologyStyle, layerSize, blurKey, refractionKey, rimKey, groupSize)) {
        // Reuse returns the previous plan object itself, so the retained layers it names carry
        // over unchanged.
        previous.plan
    } else if (GlassLiteMode.isEnabled()) {
        buildCompactPlan(
            coordinates.sampleSize.toIntSize().packedValue,
            rimKey != null,
            layerSize,
            hasInteractionLayer && topologyStyle.hasLighting,
            groupSize,
        )
    } else {
        // Unlike createPlan, the single-pass flag comes from the blur key's plan here, and
        // DepthMixed needs a blur key together with a depth below 1.
        buildPlan(
            coordinates.sampleSize.toIntSize().packedValue,
            blurKey != null,
            blurKey?.plan?.usesSinglePass ?: false,
            blurKey != null && depth < 1f,
            refractionKey != null,
            rimKey != null,
            layerSize,
            hasInteractionLayer && topologyStyle.hasOptics,
            hasInteractionLayer && topologyStyle.hasLighting,
            groupSize,
        )
    }
    // The layer size is passed packed and split back into an IntSize by the private overload
    // below.
    return GlassPreparedRender(
        this,
        interactionState,
        topologyStyle,
        layerSize,
        plan,
        alpha,
        groupSize,
        blurKey,
        shadingKey,
        refractionKey,
        rimKey,
    )
}

/**
 * Returns the shared shadowStyle instance itself, and createFrame's identity test depends on that.
 */
internal val GlassMergedField.style: InteractionTopologyStyle
    get() = if (anyNonDefault()) shadowStyle else defaultStyle

/**
 * Centers the interaction on the material. Example: origin (10, 20) with a 100 x 40 material gives
 * the point (60, 40). The second value is the longer sample side.
 */
internal fun GlassCoordinates.createTransform(): GlassInteractionUniforms = GlassInteractionUniforms(
    materialOrigin + materialSize.center,
    sampleSize.maxDimension,
    1f,
    1f,
    0f,
)

/**
 * Longer sample side over shorter material side. Example: a 200 x 100 sample over a 100 x 50
 * material gives 4. A zero material side makes Float division give infinity, or NaN when the
 * sample side is also zero.
 */
internal val GlassCoordinates.aspectRatio: Float
    get() = sampleSize.maxDimension / materialSize.minDimension

/**
 * Compares exactly the inputs createRenderer reads, with coordinates compared as a whole rather
 * than side by side.
 */
private fun GlassRenderParams.sameGeometry(other: GlassRenderParams): Boolean =
    coordinates == other.coordinates && blurRadiusPx == other.blurRadiusPx && blurSigmaPx == other.blurSigmaPx &&
        neutralTint == other.neutralTint && blurProgressive == other.blurProgressive

/**
 * Matches the field set that toSurface reads, so the two lists must change together.
 */
private fun GlassRenderParams.sameLayout(other: GlassRenderParams): Boolean =
    coordinates == other.coordinates && refractionStrength == other.refractionStrength &&
        refractionFoldStrength == other.refractionFoldStrength && tintStrength == other.tintStrength &&
        lightColor == other.lightColor && edgeSoftnessPx == other.edgeSoftnessPx &&
        refractionHeightPx == other.refractionHeightPx && edgeRefractionWidthPx == other.edgeRefractionWidthPx &&
        exposure == other.exposure && lightingModel == other.lightingModel && surfaceModel == other.surfaceModel &&
        contrast == other.contrast && whitePoint == other.whitePoint &&
        contentNormalBlend == other.contentNormalBlend && refractionDisplacement == other.refractionDisplacement &&
        chromaMultiplier == other.chromaMultiplier && fresnelExponent == other.fresnelExponent &&
        cornerRadiiPx == other.cornerRadiiPx && mergedField?.shading == other.mergedField?.shading &&
        sampleStepPx == other.sampleStepPx

/**
 * Matches the field set that createBounds reads, including refractionDetailIntensity, which
 * createFrame passes in as the detail radius.
 */
private fun GlassRenderParams.sameShading(other: GlassRenderParams): Boolean =
    coordinates == other.coordinates && sampleStepPx == other.sampleStepPx &&
        refractionStrength == other.refractionStrength && refractionFoldStrength == other.refractionFoldStrength &&
        refractionHeightPx == other.refractionHeightPx && edgeRefractionWidthPx == other.edgeRefractionWidthPx &&
        refractionDisplacement == other.refractionDisplacement && lightingModel == other.lightingModel &&
        edgeSoftnessPx == other.edgeSoftnessPx && cornerRadiiPx == other.cornerRadiiPx &&
        mergedField?.shading == other.mergedField?.shading &&
        refractionDetailIntensity == other.refractionDetailIntensity

/**
 * Matches the field set that createEffect reads, so a rim key is rebuilt whenever any of them
 * changes.
 */
private fun GlassRenderParams.sameAppearance(other: GlassRenderParams): Boolean =
    coordinates == other.coordinates && specularIntensity == other.specularIntensity &&
        edgeShadow == other.edgeShadow &&
        specularExponent == other.specularExponent && edgeSoftnessPx == other.edgeSoftnessPx &&
        cornerRadiiPx == other.cornerRadiiPx && mergedField?.highlight == other.mergedField?.highlight &&
        lightPosition == other.lightPosition && sampleStepPx == other.sampleStepPx

// The retained layer plan can be kept when every input that shapes it is unchanged.
private fun canReuseFrame(
    previous: GlassPreparedRender,
    params: GlassRenderParams,
    topologyStyle: InteractionTopologyStyle,
    layerSize: Long,
    blurKey: GlassBlurEffectKey?,
    refractionKey: RefractionDetailKey?,
    rimKey: GlassRimEffectKey?,
    groupSize: IntSize?,
): Boolean =
    previous.params.coordinates.sampleSize == params.coordinates.sampleSize &&
        previous.blurKey?.plan?.usesSinglePass == blurKey?.plan?.usesSinglePass &&
        (previous.blurKey != null && previous.params.depth < 1f) == (blurKey != null && params.depth < 1f) &&
        (previous.refractionKey != null) == (refractionKey != null) &&
        (previous.rimKey != null) == (rimKey != null) &&
        previous.topologyStyle == topologyStyle &&
        previous.layerSize == layerSize &&
        previous.groupSize == groupSize

// The packed form of an Offset is the Long itself.
private fun packedOffset(packed: Long): Long = packed

/** Compares Dp breakpoints in dp units, as the eased sampling above does. */
private fun smoothStep(edge0: Dp, edge1: Dp, x: Dp): Float = smoothStep(edge0.value, edge1.value, x.value)

/**
 * An element's style resolved for a container size given as a Size rather than as its packed
 * value.
 */
internal fun GlassRuntimeConfiguration.resolve(
    containerSize: Size,
    density: Density,
    layoutDirection: LayoutDirection,
): ResolvedGlassStyle = resolve(containerSize.packedValue, density, layoutDirection)

// GlassRenderParams fields under the names the frame planning above reads them by.
private val GlassRenderParams.blurProgressive: GlassBlurProgress? get() = progressive
private val GlassRenderParams.tintStrength: Float get() = ambientResponse
/**
 * The tint is held as a packed Long and turned back into a Color through its ULong bits.
 */
private val GlassRenderParams.lightColor: Color get() = Color(tint.toULong())
private val GlassRenderParams.exposure: Float get() = chromaticAberrationStrength
private val GlassRenderParams.lightingModel: Float get() = surfaceProfile
private val GlassRenderParams.surfaceModel: Float get() = chromaticAberrationMode
private val GlassRenderParams.refractionDisplacement: Float get() = refractionScalePx
private val GlassRenderParams.cornerRadiiPx: CornerRadii get() = cornerRadii

// The merged-field projections the effect keys carry: the optical and refraction-detail keys
// leave out the per-member light, the rim key and the backdrop mask leave out the per-member
// optics; a mask is drawn only when some member has a visible background.
private val GlassMergedField.shading: GlassMergedField get() = withoutLight()
private val GlassMergedField.highlight: GlassMergedField get() = withoutOptical()
private val GlassMergedField.isVisible: Boolean get() = anyActive

// Refraction-detail key fields under the names createBoundsIfVisible reads.
private val RefractionDetailKey.refractionDisplacement: Float get() = refractionScalePx
private val RefractionDetailKey.edgeRadiusPx: Float get() = detailWidthPx
private val RefractionDetailKey.edgeFalloff: Float get() = detailVisibility

// The blur plan for a sample size, radius and sigma; a native wide blur is allowed only when the
// blur is uniform (a progressive blur cannot reuse the neutral wide blur).
private fun SemanticBlurPlan.Companion.create(
    logicalWidth: Int,
    logicalHeight: Int,
    logicalRadiusPx: Float,
    referenceRadiusPx: Float,
    canReuseNeutralBlur: Boolean,
): SemanticBlurPlan = create(logicalWidth, logicalHeight, logicalRadiusPx, referenceRadiusPx, canReuseNeutralBlur)

// The blur sigma for a radius.
private object GaussianBlur {
    fun sigmaForRadius(radiusPx: Float): Float = SemanticBlurKernel.sigmaFromRadius(radiusPx)
}

/** The same test for a style color. */
internal fun hasVisibleArea(intensity: Float, color: Color): Boolean = hasVisibleArea(intensity, color.value.toLong())

// ResolvedGlassStyle fields under the names applyScale reads them by; lightColor is the tint,
// packed as the render params hold it.
private val ResolvedGlassStyle.tintStrength: Float get() = ambientResponse
/**
 * Kept as the Color's packed value in a Long, the form the render params hold colors in;
 * Color(value.toULong()) reverses it.
 */
private val ResolvedGlassStyle.lightColor: Long get() = tint.value.toLong()
private val ResolvedGlassStyle.exposure: Float get() = chromaticAberrationStrength
private val ResolvedGlassStyle.lightingModel: Float get() = surfaceProfile
private val ResolvedGlassStyle.surfaceModel: Float get() = chromaticAberrationMode
private val ResolvedGlassStyle.cornerRadiiPx: CornerRadii get() = cornerRadii
private val ResolvedGlassOptics.refractionDisplacement: Float get() = refractionScalePx
/**
 * Multiplies every corner radius by the capture scale, as applyScale does for all other pixel
 * quantities.
 */
private fun CornerRadii.scaledBy(factor: Float): CornerRadii = this * factor

// A merged field scales as a whole: its member geometry, merge distance and optical size.
private val GlassMergedField.geometry: GlassMergedField get() = this
private fun GlassMergedField.scaled(factor: Float): GlassMergedField = scale(factor)
private fun GlassMergedField.anyNonDefault(): Boolean = anyNonDefault

// The merged field of the element, read by the style resolution as its merged field.
private val GlassRuntimeConfiguration.mergedField: GlassMergedField? get() = outline

// The interaction state under the names createStroke reads: the rim light is its lighting
// intensity, the lighting its refraction multiplier and the chromatic aberration its white point
// delta (the ranges ResolvedGlassInteraction and GlassMergedMember give these fields).
private val GlassInteractionRenderState.offset: Offset get() = position
private val GlassInteractionRenderState.rim: Float get() = lightingIntensity
private val GlassInteractionRenderState.lighting: Float get() = refractionMultiplier
private val GlassInteractionRenderState.chromaticAberration: Float get() = whitePointDelta

// The single-pass (native wide) blur flag of a blur plan.
private val SemanticBlurPlan.usesSinglePass: Boolean get() = usesNativeWideBlur

// Prepared-render fields under the names the frame reuse above reads.
private val GlassPreparedRender.shadingKey: GlassShadingKey get() = opticalKey
private val GlassPreparedRender.refractionKey: RefractionDetailKey? get() = refractionDetailKey
private val GlassPreparedRender.topologyStyle: InteractionTopologyStyle get() = interactionTopology
/**
 * The patch size is stored as an IntSize and read back packed, so canReuseFrame can compare it
 * directly with the new Long.
 */
private val GlassPreparedRender.layerSize: Long get() = interactionPatchSize.packedValue

/** [layer] for a sample size, material origin and material size given as values. */
internal fun layer(sampleSize: Size, materialOrigin: Offset, materialSize: Size, scaleFactor: Float): GlassCoordinates =
    layer(sampleSize.packedValue, materialOrigin.packedValue, materialSize.packedValue, scaleFactor)

/**
 * [createFrame] for a container size in pixels; the group composite layer is sized from it in
 * whole pixels.
 */
internal fun GlassRenderParams.createFrame(
    state: GlassInteractionUniforms,
    style: InteractionTopologyStyle,
    interactionRadius: Float,
    alpha: Float,
    containerSize: Size,
    previous: GlassPreparedRender?,
): GlassPreparedRender = createFrame(state, style, interactionRadius, alpha, containerSize.toIntSize().packedValue, previous)

// The interaction layer size for a frame (computeTextureSize), packed as createFrame holds it.
private fun resolveInteractionLayerSize(
    params: GlassRenderParams,
    radius: Float,
    topology: InteractionTopologyStyle,
): Long = computeTextureSize(params, radius, topology).packedValue

// A prepared render whose interaction layer size is given packed, as createFrame holds it.
private fun GlassPreparedRender(
    params: GlassRenderParams,
    interactionUniforms: GlassInteractionUniforms,
    interactionTopology: InteractionTopologyStyle,
    interactionPatchSize: Long,
    plan: GlassRetainedLayerPlan,
    alpha: Float,
    groupCompositeSize: IntSize?,
    blurKey: GlassBlurEffectKey?,
    opticalKey: GlassShadingKey,
    refractionDetailKey: RefractionDetailKey?,
    rimKey: GlassRimEffectKey?,
): GlassPreparedRender = GlassPreparedRender(
    params,
    interactionUniforms,
    interactionTopology,
    IntSize(interactionPatchSize.highInt(), interactionPatchSize.lowInt()),
    plan,
    alpha,
    groupCompositeSize,
    blurKey,
    opticalKey,
    refractionDetailKey,
    rimKey,
)

// A rim key whose light position is given packed, as the render params hold it.
private fun GlassRimEffectKey(
    coordinates: GlassCoordinates,
    specularIntensity: Float,
    edgeShadow: Color,
    specularExponent: Float,
    edgeSoftnessPx: Float,
    cornerRadii: CornerRadii,
    lightPosition: Long,
    sampleStepPx: Float,
    mergedField: GlassMergedField?,
): GlassRimEffectKey = GlassRimEffectKey(
    coordinates,
    specularIntensity,
    edgeShadow,
    specularExponent,
    edgeSoftnessPx,
    cornerRadii,
    Offset(lightPosition),
    sampleStepPx,
    mergedField,
)
