/*
 * Holds the compiled Skia runtime effects for the glass stages and the helpers that feed them.
 * Each program is compiled once from GlassShaderProgram source, on first use. The create functions
 * pick a program from feature flags and wrap it in a GlassBrush whose single child input is named
 * content. The apply functions write one stage's uniforms from that stage's key, so every uniform
 * name written here must match the SkSL declarations exactly.
 */
package app.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.Color
import app.GlassBrush
import app.RuntimeShaderFilters
import app.ShaderBuilder
import androidx.compose.ui.geometry.Size
import app.glass.CornerRadii as GlassCornerRadii
import app.glass.GlassCoordinates as GlassSampleCoordinates
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect

/**
 * Compiles the full program with refraction; an SkSL error surfaces as the RuntimeException from
 * compileEffect on the first access of baseEffect.
 */
private fun createBaseEffect(): RuntimeEffect =
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.shaderSource(includeRefraction = true))

/**
 * Each compiled effect is built on first access and then reused. LazyThreadSafetyMode.NONE does no
 * locking, so if several threads touch one of these for the first time at once, the result is
 * undefined.
 */
private val baseEffect by lazy(LazyThreadSafetyMode.NONE) { createBaseEffect() }

/**
 * Edge chroma picks the chromatic-aberration program, and hasOptical then decides whether
 * refraction is compiled in, giving four programs in all.
 */
fun createFilterForFlags(
  hasOptical: Boolean,
  hasEdgeChroma: Boolean,
  content: ImageFilter?
): GlassBrush {
  // Example: hasEdgeChroma true with hasOptical false gives maskedBlurEffect, the chroma program
  // without refraction; both false give edgeEffect.
  val effect =
    if (hasEdgeChroma) {
      if (hasOptical) maskedEffect else maskedBlurEffect
    } else {
      if (hasOptical) baseEffect else edgeEffect
    }
  // "content" is the single child input name every effect here binds. A null content leaves that
  // input to the filter's default source.
  return RuntimeShaderFilters.createShaderBrush(effect, arrayOf("content"), arrayOf(content))
}

/**
 * The refraction-free counterpart of baseEffect, chosen when neither optical nor edge chroma is
 * requested.
 */
private val edgeEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.shaderSource(includeRefraction = false))
}

/**
 * Refraction plus chromatic aberration, used when optical and edge chroma are both requested.
 */
private val maskedEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.shaderSource(includeRefraction = true, includeChromaticAberration = true))
}

/**
 * Chromatic aberration without refraction.
 */
private val maskedBlurEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.shaderSource(includeRefraction = false, includeChromaticAberration = true))
}

/**
 * Binds null to "content", so the shader samples whatever default input the filter supplies.
 */
fun createEmptyFilter(hasOptical: Boolean): GlassBrush {
  // hasOptical picks the flat-mode variant; otherwise the plain fallback variant is used.
  val effect = if (hasOptical) flatEffect else fallbackEffect
  return RuntimeShaderFilters.createShaderBrush(effect, arrayOf("content"), arrayOf(null))
}

private val fallbackEffect by lazy(LazyThreadSafetyMode.NONE) { RuntimeShaderFilters.compileEffect(GlassShaderProgram.variantSource()) }

private val flatEffect by lazy(LazyThreadSafetyMode.NONE) { RuntimeShaderFilters.compileEffect(GlassShaderProgram.variantSource(flatMode = true)) }

/**
 * Order matters: hasBlur wins over hasOptical, so with hasBlur set the optical flag is ignored.
 * Detail then chooses within each group.
 */
internal fun createFilterWithOptions(
  hasOptical: Boolean,
  hasDetail: Boolean,
  hasBlur: Boolean = false,
  content: ImageFilter? = null
): GlassBrush {
  // Example: hasBlur and hasOptical true with hasDetail false give outlineBlurEffect, while
  // hasOptical and hasDetail alone give glowEffect.
  val effect =
    when {
      hasBlur && hasDetail -> lightOutlineEffect
      hasBlur -> outlineBlurEffect
      hasOptical && hasDetail -> glowEffect
      hasOptical -> shadowEffect
      hasDetail -> plainBlurEffect
      else -> tintEffect
    }
  // Every option program binds the same single input name, content.
  return RuntimeShaderFilters.createShaderBrush(effect, arrayOf("content"), arrayOf(content))
}

private val lightOutlineEffect by lazy(LazyThreadSafetyMode.NONE) { RuntimeShaderFilters.compileEffect(GlassShaderProgram.optionsSource(detail = true, blur = true)) }

private val outlineBlurEffect by lazy(LazyThreadSafetyMode.NONE) { RuntimeShaderFilters.compileEffect(GlassShaderProgram.optionsSource(blur = true)) }

private val glowEffect by lazy(LazyThreadSafetyMode.NONE) { RuntimeShaderFilters.compileEffect(GlassShaderProgram.optionsSource(optical = true, detail = true)) }

private val shadowEffect by lazy(LazyThreadSafetyMode.NONE) { RuntimeShaderFilters.compileEffect(GlassShaderProgram.optionsSource(optical = true)) }

private val plainBlurEffect by lazy(LazyThreadSafetyMode.NONE) { RuntimeShaderFilters.compileEffect(GlassShaderProgram.optionsSource(detail = true)) }

private val tintEffect by lazy(LazyThreadSafetyMode.NONE) { RuntimeShaderFilters.compileEffect(GlassShaderProgram.optionsSource()) }

/**
 * Reached only through createLightBlur.
 */
private val lightBlurEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.variantSource(blurPass = true))
}

/**
 * verticalEffect and horizontalBlurEffect both compile the source-sampling content program, with
 * and without the optical part, and selectEffect chooses between them.
 */
private val verticalEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.contentSource(includeSource = true))
}

private val horizontalBlurEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.contentSource(includeSource = true, includeOptical = false))
}

private val cornerEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.cornerSource())
}

private val plainEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.contentSource())
}

/**
 * These are the edge-chroma content programs: denseEffect keeps the optical part and sparseEffect
 * drops it.
 */
private val denseEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.contentSource(includeEdgeChroma = true))
}

private val sparseEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.contentSource(includeOptical = false, includeEdgeChroma = true))
}

/**
 * outlineEffect serves createDefaultFilter with detail, and lightEffect serves it without detail.
 */
private val outlineEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.outlineSource(true))
}

private val lightEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.outlineSource())
}

/**
 * cornerSource(true) and cornerSource() give the two corner programs that createOutlineBlur and
 * createOutline return.
 */
private val cornerRadiiEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.cornerSource(true))
}

private val edgeBlurEffect by lazy(LazyThreadSafetyMode.NONE) {
  RuntimeShaderFilters.compileEffect(GlassShaderProgram.contentSource(includeOptical = false))
}

/**
 * Writes the interaction position and radius, then the feather width, which is the sample step
 * passed in.
 */
private fun applyFeatherParams(shader: ShaderBuilder, interaction: GlassInteractionUniforms, sampleStep: Float) {
  applyInteractionPosition(shader, interaction)
  shader.setFloat("featherWidth", sampleStep)
}

/**
 * Every interaction writer starts here, with the interaction position as a float2 and its radius.
 */
private fun applyInteractionPosition(shader: ShaderBuilder, interaction: GlassInteractionUniforms) {
  shader.setFloat2("interactionPosition", interaction.position.x, interaction.position.y)
  shader.setFloat("interactionRadius", interaction.radiusPx)
}

/**
 * Adds the refraction multiplier and white-point delta, for programs that declare both.
 */
internal fun applyInteractionParams(shader: ShaderBuilder, interaction: GlassInteractionUniforms) {
  applyInteractionPosition(shader, interaction)
  shader.setFloat("interactionRefractionMultiplier", interaction.refractionMultiplier)
  shader.setFloat("interactionWhitePointDelta", interaction.whitePointDelta)
}

/**
 * Does the same as applyInteractionParams without the white-point delta.
 */
internal fun applyRefractionInteraction(shader: ShaderBuilder, interaction: GlassInteractionUniforms) {
  applyInteractionPosition(shader, interaction)
  shader.setFloat("interactionRefractionMultiplier", interaction.refractionMultiplier)
}

/**
 * With a merged field, its uniforms (lighting included) replace the interaction position, radius
 * and lighting intensity set in the else branch.
 */
internal fun applyShapeParams(shader: ShaderBuilder, geometry: GlassInteractionLightingKey, interaction: GlassInteractionUniforms, scratch: BufferPool) {
  // Origin, size, softness and corner radii are written whether or not a merged field follows.
  shader.setFloat2(
    "materialOrigin",
    geometry.coordinates.materialOrigin.x,
    geometry.coordinates.materialOrigin.y
  )
  shader.setFloat2(
    "materialSize",
    geometry.coordinates.materialSize.width,
    geometry.coordinates.materialSize.height
  )
  shader.setFloat("edgeSoftness", geometry.edgeSoftnessPx)
  // Corners go in clockwise from top-left (topLeft, topRight, bottomRight, bottomLeft), which is
  // the order the float4 must be read in.
  shader.setFloat4(
    "cornerRadii",
    geometry.cornerRadii.topLeft,
    geometry.cornerRadii.topRight,
    geometry.cornerRadii.bottomRight,
    geometry.cornerRadii.bottomLeft
  )
  val field = geometry.mergedField
  if (field != null) {
    shader.applyFieldUniforms(field, includeLighting = true, pool = scratch)
  } else {
    applyInteractionPosition(shader, interaction)
    shader.setFloat("interactionLightingIntensity", interaction.lightingIntensity)
  }
}

private fun applySampleLayout(
  shader: ShaderBuilder,
  coordinates: GlassSampleCoordinates,
  sampleStep: Float,
  edgeSoftness: Float,
  cornerRadii: GlassCornerRadii
) {
  // Unpacks the coordinates into the value form so both layout writers share one uniform sequence.
  applySampleLayoutValues(
    shader,
    coordinates.sampleSize,
    coordinates.materialOrigin,
    coordinates.materialSize,
    sampleStep,
    edgeSoftness,
    cornerRadii
  )
}

/**
 * Sample size, origin and size are passed apart so callers without a GlassSampleCoordinates, such
 * as applyDetailParams, can reuse this.
 */
private fun applySampleLayoutValues(
  shader: ShaderBuilder,
  sampleSize: Size,
  materialOrigin: Offset,
  materialSize: Size,
  sampleStep: Float,
  edgeSoftness: Float,
  cornerRadii: GlassCornerRadii
) {
  // These six uniforms form the layout written for the refraction, specular and detail keys.
  shader.setFloat2("sampleSize", sampleSize.width, sampleSize.height)
  shader.setFloat2("materialOrigin", materialOrigin.x, materialOrigin.y)
  shader.setFloat2("materialSize", materialSize.width, materialSize.height)
  shader.setFloat("sampleStep", sampleStep)
  shader.setFloat("edgeSoftness", edgeSoftness)
  shader.setFloat4(
    "cornerRadii",
    cornerRadii.topLeft,
    cornerRadii.topRight,
    cornerRadii.bottomRight,
    cornerRadii.bottomLeft
  )
}

/**
 * Depth uses compareTo rather than ==. A NaN depth then matches a NaN key, so such a key still
 * hits, and -0f and 0f count as different.
 */
internal fun matchesKey(
  key: GlassFusedEffectKey,
  sample: GlassBlurEffectKey?,
  depth: Float,
  optical: GlassOpticalEffectKey,
  detail: RefractionDetailKey?,
  render: GlassInteractionUniforms?,
  texture: Color?,
  merge: GlassMergedField?
): Boolean =
  key.blur == sample &&
    key.depth.compareTo(depth) == 0 &&
    key.optical == optical &&
    key.detail == detail &&
    key.interaction == render &&
    key.backdropBackground == texture &&
    key.backdropMergedBackground == merge

/**
 * The material origin is passed only when a merged background exists. Otherwise that argument is
 * null.
 */
internal fun fusedEffectSpec(key: GlassFusedEffectKey, enabled: Boolean): GlassFusedEffectSpec =
  GlassFusedEffectSpec(
    key.blur,
    key.depth,
    enabled,
    key.detail != null,
    key.backdropBackground,
    key.backdropMergedBackground,
    key.backdropMergedBackground?.let { key.optical.coordinates.materialOrigin },
    key.optical.mergedField != null
  )

/**
 * Merged-field uniforms are written last and only when a field is present. Without one, no field
 * uniforms are set here.
 */
internal fun applyRefractionParams(shader: ShaderBuilder, optical: GlassOpticalEffectKey, pool: BufferPool) {
  // The layout comes from the optical key's coordinates, sample step, edge softness and corner
  // radii.
  applySampleLayout(
    shader,
    optical.coordinates,
    optical.sampleStepPx,
    optical.edgeSoftnessPx,
    optical.cornerRadii
  )
  // Each of the following optical key fields maps to one uniform, named as the field is but
  // without any Px suffix.
  shader.setFloat("refractionStrength", optical.refractionStrength)
  shader.setFloat("refractionFoldStrength", optical.refractionFoldStrength)
  shader.setFloat("ambientResponse", optical.ambientResponse)
  shader.setFloat("refractionHeight", optical.refractionHeightPx)
  shader.setFloat("edgeRefractionWidth", optical.edgeRefractionWidthPx)
  shader.setFloat("chromaticAberrationStrength", optical.chromaticAberrationStrength)
  shader.setFloat("surfaceProfile", optical.surfaceProfile)
  shader.setFloat("chromaticAberrationMode", optical.chromaticAberrationMode)
  shader.setFloat("contrast", optical.contrast)
  shader.setFloat("whitePoint", optical.whitePoint)
  shader.setFloat("chromaMultiplier", optical.chromaMultiplier)
  shader.setFloat("refractionScale", optical.refractionScalePx)
  shader.setFloat("contentNormalBlend", optical.contentNormalBlend)
  shader.setFloat("fresnelExponent", optical.fresnelExponent)
  // The tint goes through setColor, so it arrives as non-premultiplied sRGB.
  shader.setColor("tintColor", optical.tint)
  val field = optical.mergedField
  if (field != null) {
    // A merged field adds its optical and refraction uniforms, taking buffers from the pool passed
    // in.
    shader.applyFieldUniforms(field, includeOptical = true, includeRefraction = true, pool = pool)
  }
}

/**
 * The default argument allocates a fresh BufferPool on every call that omits pool.
 */
internal fun ShaderBuilder.applySpecularParams(rim: GlassRimEffectKey, pool: BufferPool = BufferPool()) {
  // The rim key supplies the same layout uniforms as the optical stage.
  applySampleLayout(
    this,
    rim.coordinates,
    rim.sampleStepPx,
    rim.edgeSoftnessPx,
    rim.cornerRadii
  )
  // The specular uniforms follow the layout: intensity, edge shadow colour, exponent and light
  // position, all from the rim key.
  setFloat("specularIntensity", rim.specularIntensity)
  setColor("edgeShadow", rim.edgeShadow)
  setFloat("specularExponent", rim.specularExponent)
  setFloat2("lightPosition", rim.lightPosition.x, rim.lightPosition.y)
  val field = rim.mergedField
  if (field != null) {
    // Field uniforms here use the default include flags of applyFieldUniforms, unlike the
    // refraction and detail writers, which ask for refraction.
    applyFieldUniforms(field, pool = pool)
  }
}

fun createContentFilter(content: ImageFilter?, src: Boolean, hasOptical: Boolean, hasEdgeChroma: Boolean): GlassBrush {
  // The flags pick one of six content programs, and the brush's content input is then bound to
  // content, or left to the default source when content is null.
  val effect = selectEffect(src, hasOptical, hasEdgeChroma)
  return RuntimeShaderFilters.createShaderBrush(effect, arrayOf("content"), arrayOf(content))
}

/**
 * Edge chroma outranks src: with hasEdgeChroma set, src is ignored and only hasOptical picks
 * between the two chroma programs.
 */
private fun selectEffect(src: Boolean, hasOptical: Boolean, hasEdgeChroma: Boolean): RuntimeEffect =
  when {
    // Example: src and hasOptical true without edge chroma give verticalEffect, and all three
    // false give edgeBlurEffect.
    hasEdgeChroma && hasOptical -> denseEffect
    hasEdgeChroma -> sparseEffect
    src && hasOptical -> verticalEffect
    src -> horizontalBlurEffect
    hasOptical -> plainEffect
    else -> edgeBlurEffect
  }

internal fun applyActiveInteraction(shader: ShaderBuilder, interaction: GlassInteractionUniforms) {
  // The full interaction set is written first, then the refraction flag.
  applyInteractionParams(shader, interaction)
  // The uniform is a float, so the flag goes in as 1f or 0f.
  shader.setFloat("interactionOpticalActive", if (interaction.isRefracting) 1f else 0f)
}

/**
 * sampleSize comes straight from profileSize and layoutKey, not from the blur key.
 */
internal fun applySampleParams(shader: ShaderBuilder, blur: GlassBlurEffectKey, pass: SemanticBlurKernel, profileSize: Float, layoutKey: Float) {
  // profileSize fills the first component and layoutKey the second.
  shader.setFloat2("sampleSize", profileSize, layoutKey)
  // Booleans go in as 1f or 0f because every uniform written here is a float.
  shader.setFloat("sourceIsOpaque", if (blur.sourceIsOpaque) 1f else 0f)
  shader.setFloat2("materialOrigin", blur.maskOrigin.x, blur.maskOrigin.y)
  // maskCoordinateScale is written only for progressive blurs and is left unset otherwise.
  if (blur.progressive != null) {
    shader.setFloat("maskCoordinateScale", blur.maskCoordinateScale)
  }
  shader.setFloat("centerWeight", pass.centerWeight)
  // The shader always reads 20 taps; taps the kernel lacks are zeroed.
  repeat(20) { index ->
    val tap = pass.taps.getOrNull(index)
    // getOrNull keeps a short kernel from throwing. Taps past index 19 are never uploaded.
    shader.setFloat("offset$index", tap?.offsetPx ?: 0f)
    // For a three-tap kernel, index 5 writes offset5 = 0 and weight5 = 0, while indices 0 to 2
    // carry that kernel's taps.
    shader.setFloat("weight$index", tap?.weight ?: 0f)
  }
}

internal fun applyInteractionFeather(shader: ShaderBuilder, interaction: GlassInteractionUniforms, sampleStep: Float) {
  // Only forwards to the private applyFeatherParams, so callers elsewhere can reach it.
  applyFeatherParams(shader, interaction, sampleStep)
}

/**
 * Returns the shared lightBlurEffect, which is compiled on the first call.
 */
fun createLightBlur(): RuntimeEffect = lightBlurEffect

/**
 * Returns the same compiled instance createFilterWithOptions uses for optical without detail or
 * blur.
 */
fun createLightOutline(): RuntimeEffect = shadowEffect

/**
 * Binds null to "content", as createEmptyFilter does.
 */
fun createDefaultFilter(hasDetail: Boolean): GlassBrush {
  val effect = if (hasDetail) outlineEffect else lightEffect
  return RuntimeShaderFilters.createShaderBrush(effect, arrayOf("content"), arrayOf(null))
}

/**
 * Returns the same compiled instance createFilterWithOptions uses for optical with detail.
 */
fun createSparse(): RuntimeEffect = glowEffect

/**
 * This and the next two functions each return one shared compiled instance, built on its first
 * call.
 */
fun createOutlineBlur(): RuntimeEffect {
  return cornerRadiiEffect
}

fun createOutline(): RuntimeEffect {
  return cornerEffect
}

fun createFlatBlur(): RuntimeEffect {
  return flatBlurEffect
}

/**
 * The layout comes from the detail key's own sample fields, which withCoordinates keeps in step
 * with a GlassSampleCoordinates.
 */
internal fun applyDetailParams(shader: ShaderBuilder, detail: RefractionDetailKey, pool: BufferPool) {
  applySampleLayoutValues(
    shader,
    detail.sampleSize,
    detail.materialOrigin,
    detail.materialSize,
    detail.sampleStepPx,
    detail.edgeSoftnessPx,
    detail.cornerRadii
  )
  // Unlike applyRefractionParams, no tint, contrast, white point or chroma uniforms are written,
  // and the three detail uniforms follow the shared refraction ones.
  shader.setFloat("refractionStrength", detail.refractionStrength)
  shader.setFloat("refractionFoldStrength", detail.refractionFoldStrength)
  shader.setFloat("refractionHeight", detail.refractionHeightPx)
  shader.setFloat("edgeRefractionWidth", detail.edgeRefractionWidthPx)
  shader.setFloat("refractionScale", detail.refractionScalePx)
  shader.setFloat("surfaceProfile", detail.surfaceProfile)
  shader.setFloat("detailWidth", detail.detailWidthPx)
  shader.setFloat("detailIntensity", detail.detailIntensity)
  shader.setFloat("detailVisibility", detail.detailVisibility)
  val field = detail.mergedField
  if (field != null) {
    // The field adds refraction uniforms but not optical ones, unlike applyRefractionParams.
    shader.applyFieldUniforms(field, includeRefraction = true, pool = pool)
  }
}

/**
 * Only sample size, material origin and material size are replaced. Every other detail field is
 * kept.
 */
internal fun withCoordinates(detail: RefractionDetailKey, coordinates: GlassSampleCoordinates): RefractionDetailKey =
  detail.copy(
    sampleSize = coordinates.sampleSize,
    materialOrigin = coordinates.materialOrigin,
    materialSize = coordinates.materialSize
  )

/**
 * flatSource compiles to the program that createFlatBlur returns.
 */
private val flatBlurEffect by lazy(LazyThreadSafetyMode.NONE) { RuntimeShaderFilters.compileEffect(GlassShaderProgram.flatSource()) }

/**
 * Makes the same selection as createFilterWithOptions, but is public and takes every flag
 * explicitly.
 */
fun createOptionalFilter(
  hasOptical: Boolean,
  hasDetail: Boolean,
  hasBlur: Boolean,
  content: ImageFilter?
): GlassBrush = createFilterWithOptions(hasOptical, hasDetail, hasBlur, content)

// Snaps to either shape at the ends of the transition; null while blending between two distinct shapes.
fun lerpShape(c1: GraphicsLayer, c2: GraphicsLayer, f: Float): GraphicsLayer? =
  when {
    // Checked before identity, so f <= 0 always returns c1. A NaN f fails every comparison and
    // yields null unless both shapes are the same instance.
    f <= 0f -> c1
    c2 === c1 -> c1
    // Example: two distinct layers with f = 1.5 give c2, and with f = 0.5 they give null.
    f >= 1f -> c2
    else -> null
  }
