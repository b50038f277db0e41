/*
 * Generates SkSL source text for the glass image-filter passes by composing snippets from
 * GlassShaderSources. Each public function turns its Boolean flags into three parts, the uniform
 * declarations, the helper functions and a main body, and hands them to program. Flags only add
 * declarations and lines, so every flag combination yields a distinct program with its own uniform
 * set. The shape-limited programs open main with SHAPE_PROLOGUE, and later lines read its p, d and
 * coverage. optionsSource and optical both weight the detail band as glassDetailWeight(d,
 * multiplier) * coverage, so the band one pass adds is the band the other cuts.
 */
package app.glass

import app.glass.GlassShaderSources.COMMON
import app.glass.GlassShaderSources.DETAIL
import app.glass.GlassShaderSources.DETAIL_WEIGHT
import app.glass.GlassShaderSources.ELEMENT_SHAPE
import app.glass.GlassShaderSources.FIELD
import app.glass.GlassShaderSources.FIELD_LIGHT
import app.glass.GlassShaderSources.FIELD_OPTICAL
import app.glass.GlassShaderSources.FIELD_OPTICAL_FN
import app.glass.GlassShaderSources.FIELD_SHAPE
import app.glass.GlassShaderSources.FIELD_TINT
import app.glass.GlassShaderSources.FIELD_TINT_FN
import app.glass.GlassShaderSources.GRADE
import app.glass.GlassShaderSources.INTERACTION_DETAIL
import app.glass.GlassShaderSources.INTERACTION_OPTICAL
import app.glass.GlassShaderSources.INTERACTION_POSITION
import app.glass.GlassShaderSources.LAYOUT
import app.glass.GlassShaderSources.OPTICAL
import app.glass.GlassShaderSources.REFRACT
import app.glass.GlassShaderSources.REFRACTION
import app.glass.GlassShaderSources.RIM
import app.glass.GlassShaderSources.RIM_BODY
import app.glass.GlassShaderSources.SAMPLE
import app.glass.GlassShaderSources.SHAPE_EDGE
import app.glass.GlassShaderSources.program

/**
 * SkSL sources of the image-filter programs (GlassEffectFilters.kt). Each filter reads its input as
 * `uniform shader content;`. Stages that are composited only inside the element's shape (optical,
 * detail, rim, lighting) output transparent outside it; the blur passes work on the whole layer.
 */
internal object GlassShaderProgram {

    /**
     * Every program declares its input under this name first, and the main bodies read it with
     * content.eval.
     */
    private const val CONTENT = "uniform shader content;"

    /**
     * Separable blur pass over the whole layer: centerWeight plus 20 mirrored taps (offsetN,
     * weightN) along x when [includeRefraction] is set, else along y. With
     * [includeChromaticAberration] (the progressive variant) every tap offset is scaled by the
     * alpha of the `mask` child, read in mask space (coord - materialOrigin) * maskCoordinateScale,
     * so alpha 0 leaves the pixel sharp. Samples are clamped into sampleSize; with sourceIsOpaque
     * the result is made opaque.
     */
    fun shaderSource(includeRefraction: Boolean, includeChromaticAberration: Boolean = false): String {
        // includeChromaticAberration only decides whether the mask child and its scale uniform are
        // declared and read. With it false, amount is the literal 1.0.
        val masked = includeChromaticAberration
        val uniforms = buildList {
            add(CONTENT)
            if (masked) add("uniform shader mask;")
            add("uniform float2 sampleSize;")
            add("uniform float sourceIsOpaque;")
            add("uniform float2 materialOrigin;")
            if (masked) add("uniform float maskCoordinateScale;")
            add("uniform float centerWeight;")
            // Each tap gets its own scalar uniform rather than an array slot, so with TAPS = 20
            // the program declares offset0..offset19 and weight0..weight19.
            for (i in 0 until TAPS) add("uniform float offset$i;")
            for (i in 0 until TAPS) add("uniform float weight$i;")
        }
        // includeRefraction chooses the axis only: true blurs horizontally and false vertically,
        // so a full blur needs one program of each.
        val direction = if (includeRefraction) "float2(1.0, 0.0)" else "float2(0.0, 1.0)"
        // Mask alpha shrinks the step. With materialOrigin (100, 50), maskCoordinateScale 0.5 and
        // coord (140, 90), the mask is read at (20, 20), and an alpha of 0.5 there halves every
        // tap offset.
        val amount = if (masked) {
            "clamp(float(mask.eval((coord - materialOrigin) * maskCoordinateScale).a), 0.0, 1.0)"
        } else {
            "1.0"
        }
        val main = buildString {
            appendLine("half4 main(float2 coord) {")
            appendLine("    float2 dir = $direction * $amount;")
            // The kernel is centerWeight for the pixel plus each weightN applied to both mirrored
            // samples, so the total weight is centerWeight plus twice the sum of
            // weight0..weight19.
            appendLine("    float4 sum = centerWeight * glassSample(coord);")
            for (i in 0 until TAPS) appendLine("    sum += glassTap(coord, dir, offset$i, weight$i);")
            appendLine("    if (sourceIsOpaque > 0.5) {")
            // Un-premultiplies and forces alpha to 1: a sum of (0.2, 0.2, 0.2, 0.5) becomes (0.4,
            // 0.4, 0.4, 1.0). The 0.0001 floor keeps a fully transparent sum from dividing by
            // zero.
            appendLine("        sum = float4(sum.rgb / max(sum.a, 0.0001), 1.0);")
            appendLine("    }")
            appendLine("    return half4(sum);")
            append("}")
        }
        // glassTap is listed after SAMPLE because it calls glassSample, and SkSL needs a function
        // declared before it is called.
        val tap = """
            float4 glassTap(float2 coord, float2 dir, float offset, float weight) {
                return weight * (glassSample(coord + dir * offset) + glassSample(coord - dir * offset));
            }
        """.trimIndent()
        return program(uniforms, listOf(SAMPLE, tap), main)
    }

    /**
     * Optical refraction stage: () = one element; [flatMode] = merged field (shape from the
     * smooth union, member tints and per-member optics); [blurPass] = the optical interaction
     * patch (refraction and white point changed around interactionPosition).
     */
    fun variantSource(flatMode: Boolean = false, blurPass: Boolean = false): String =
        optical(merged = flatMode, interaction = blurPass, detail = false)

    /**
     * Refraction detail: the sharp content refracted like the optical stage, in a band
     * detailWidth wide at the edge. [detail] = false is the primary pass (the refracted content
     * times the band weight, composited Plus), true the coverage pass (alpha = the same weight,
     * composited DstOut). [blur] = merged field (outranks [optical]); [optical] = interaction
     * variant (interactionRefractionMultiplier around interactionPosition).
     */
    fun optionsSource(optical: Boolean = false, detail: Boolean = false, blur: Boolean = false): String {
        // blur wins over optical. With both true, the merged-field program is built and the
        // interaction uniforms and multiplier line are left out.
        val merged = blur
        val interaction = optical && !blur
        val uniforms = buildList {
            add(CONTENT)
            addAll(LAYOUT)
            addAll(REFRACTION)
            addAll(DETAIL)
            if (merged) addAll(FIELD + FIELD_OPTICAL)
            if (interaction) addAll(INTERACTION_DETAIL)
        }
        val functions = buildList {
            add(COMMON)
            // Exactly one of FIELD_SHAPE and ELEMENT_SHAPE is included, matching the uniforms
            // chosen above.
            if (merged) addAll(listOf(FIELD_SHAPE, FIELD_OPTICAL_FN)) else add(ELEMENT_SHAPE)
            addAll(listOf(SHAPE_EDGE, SAMPLE, REFRACT, DETAIL_WEIGHT))
        }
        val main = buildString {
            append(SHAPE_PROLOGUE)
            // These are the defaults for a single element: full refraction strength and sampling
            // at the pixel's own position. The blocks below only modify them.
            appendLine("    float multiplier = 1.0;")
            appendLine("    float2 base = coord;")
            // mix at falloff f gives 1 + (m - 1) * f. With interactionRefractionMultiplier 2 and
            // falloff 0.5 the multiplier becomes 1.5, and with falloff 0 it stays 1.
            if (interaction) {
                appendLine(
                    "    multiplier = mix(1.0, interactionRefractionMultiplier, " +
                        "glassFalloff(length(coord - interactionPosition), interactionRadius));",
                )
            }
            // After the interaction step, the field scales the multiplier by glassFieldOptics(p,
            // w).x and moves the sample base to glassLayoutPosition measured from materialOrigin.
            if (merged) {
                appendLine("    float4 w = glassOwnership(p);")
                appendLine("    multiplier *= glassFieldOptics(p, w).x;")
                appendLine("    base = materialOrigin + glassLayoutPosition(p, w);")
            }
            // This is the same expression the optical program subtracts when detail is on, so the
            // band added here matches the band cut there.
            appendLine("    float weight = glassDetailWeight(d, multiplier) * coverage;")
            // The coverage pass emits only alpha, with zero colour, for DstOut. The primary pass
            // emits the refracted sample premultiplied by the weight, for Plus.
            if (detail) {
                appendLine("    return half4(0.0, 0.0, 0.0, weight);")
            } else {
                appendLine("    return half4(glassSample(base + glassOffset(glassSurface(p, d), multiplier)) * weight);")
            }
            append("}")
        }
        return program(uniforms, functions, main)
    }

    /**
     * Single-pass program: the optical stage over an already blurred content input.
     * [includeSource] = optical interaction; [includeOptical] = refraction detail present (the
     * detail band is cut out here, and the detail primary filter is added Plus on top);
     * [includeEdgeChroma] = merged field.
     */
    fun contentSource(
        includeSource: Boolean = false,
        includeOptical: Boolean = true,
        includeEdgeChroma: Boolean = false,
    ): String = optical(merged = includeEdgeChroma, interaction = includeSource, detail = includeOptical)

    /**
     * Interaction lighting over a solid patch: a white glow around interactionPosition
     * (interactionLightingIntensity) inside the shape; [masked] = merged field, one glow per
     * member light. Premultiplied white, transparent outside the shape.
     */
    fun cornerSource(masked: Boolean = false): String {
        // Declares the shape uniforms directly instead of LAYOUT, plus either the field's member
        // lights or the single interaction light.
        val uniforms = buildList {
            add(CONTENT)
            add("uniform float2 materialOrigin;")
            add("uniform float2 materialSize;")
            add("uniform float edgeSoftness;")
            add("uniform float4 cornerRadii;")
            if (masked) {
                addAll(FIELD + FIELD_LIGHT)
            } else {
                addAll(INTERACTION_POSITION)
                add("uniform float interactionLightingIntensity;")
            }
        }
        // SkSL runtime effects need loops with constant bounds, so the loop always runs to 4 and
        // the memberCount test skips unused slots. With memberCount 2, only members 0 and 1 are
        // summed, and at most four members ever glow.
        val glow = if (masked) {
            """
                float glow = 0.0;
                for (int i = 0; i < 4; i++) {
                    if (float(i) < memberCount) {
                        glow += memberLightIntensities[i] * glassFalloff(length(p - memberLightPositions[i]), memberLightRadii[i]);
                    }
                }
            """.trimIndent()
        } else {
            "float glow = interactionLightingIntensity * glassFalloff(length(coord - interactionPosition), interactionRadius);"
        }
        // trimMargin strips the margin, then the LIGHT_GAIN token is replaced with 0.35. For
        // example, glow 2, coverage 1 and content alpha 1 give clamp(0.7) = 0.7, returned as
        // half4(0.7), which is premultiplied white; glow 3 gives 1.05, which clamps to 1.0.
        val main = """
            |half4 main(float2 coord) {
            |    float2 p = coord - materialOrigin;
            |    float coverage = glassCoverage(glassShape(p));
            |    if (coverage <= 0.0) {
            |        return half4(0.0);
            |    }
            |${glow.prependIndent("    ")}
            |    float a = clamp(LIGHT_GAIN * glow, 0.0, 1.0) * coverage * float(content.eval(coord).a);
            |    return half4(a);
            |}
        """.trimMargin().replace("LIGHT_GAIN", LIGHT_GAIN)
        // No SAMPLE or REFRACT is needed here, because main reads content only through
        // content.eval, for its alpha.
        val functions = listOf(COMMON, if (masked) FIELD_SHAPE else ELEMENT_SHAPE, SHAPE_EDGE)
        return program(uniforms, functions, main)
    }

    /**
     * Interaction composite: the content kept inside interactionRadius, feathered over
     * featherWidth, transparent beyond.
     */
    fun flatSource(): String =
        program(
            uniforms = listOf(CONTENT) + INTERACTION_POSITION + "uniform float featherWidth;",
            functions = emptyList(),
            main = """
                half4 main(float2 coord) {
                    float dist = length(coord - interactionPosition);
                    float keep = 1.0 - smoothstep(interactionRadius - max(featherWidth, 0.0001), interactionRadius, dist);
                    return half4(float4(content.eval(coord)) * keep);
                }
            """.trimIndent(),
        )

    /**
     * Rim image filter, used when the rim brush did not draw: the same rim as
     * GlassShaderSources.shaderSource, masked by the alpha of the solid-filled rim layer.
     * [merged] = merged-field shape.
     */
    fun outlineSource(merged: Boolean = false): String =
        program(
            uniforms = listOf(CONTENT) + LAYOUT + RIM + (if (merged) FIELD else emptyList()),
            functions = listOf(COMMON, if (merged) FIELD_SHAPE else ELEMENT_SHAPE, SHAPE_EDGE, RIM_BODY),
            main = "half4 main(float2 coord) {\n    return half4(glassRim(coord) * float(content.eval(coord).a));\n}",
        )

    /**
     * The optical program: refraction of the content toward the inside, dispersion, colour
     * grading and tint inside the shape, transparent outside.
     */
    private fun optical(merged: Boolean, interaction: Boolean, detail: Boolean): String {
        // The uniform set grows with the flags: merged adds the field, tint and field-optics
        // inputs, detail adds the band inputs, and interaction adds the optical interaction
        // inputs.
        val uniforms = buildList {
            add(CONTENT)
            addAll(LAYOUT)
            addAll(REFRACTION)
            addAll(OPTICAL)
            if (merged) addAll(FIELD + FIELD_TINT + FIELD_OPTICAL)
            if (detail) addAll(DETAIL)
            if (interaction) addAll(INTERACTION_OPTICAL)
        }
        val functions = buildList {
            add(COMMON)
            if (merged) addAll(listOf(FIELD_SHAPE, FIELD_TINT_FN, FIELD_OPTICAL_FN)) else add(ELEMENT_SHAPE)
            addAll(listOf(SHAPE_EDGE, SAMPLE, REFRACT, GRADE))
            // DETAIL_WEIGHT is needed only when the detail cut below calls glassDetailWeight.
            if (detail) add(DETAIL_WEIGHT)
        }
        val main = buildString {
            append(SHAPE_PROLOGUE)
            // These are per-pixel defaults from the plain uniforms. The interaction and merged
            // blocks then adjust the multiplier, white point, sample base and tint, in that order.
            appendLine("    float multiplier = 1.0;")
            appendLine("    float wp = whitePoint;")
            appendLine("    float2 base = coord;")
            appendLine("    float4 tint = float4(tintColor);")
            if (interaction) {
                appendLine(
                    "    float f = clamp(interactionOpticalActive, 0.0, 1.0) * " +
                        "glassFalloff(length(coord - interactionPosition), interactionRadius);",
                )
                // interactionOpticalActive is clamped to 0..1 and gates both effects. With active
                // 1, falloff 0.5, multiplier 3 and white-point delta 0.2, the multiplier becomes 2
                // and wp rises by 0.1; with active 0, both stay untouched.
                appendLine("    multiplier = mix(1.0, interactionRefractionMultiplier, f);")
                appendLine("    wp += interactionWhitePointDelta * f;")
            }
            if (merged) {
                appendLine("    float4 w = glassOwnership(p);")
                appendLine("    float2 fieldOptics = glassFieldOptics(p, w);")
                appendLine("    multiplier *= fieldOptics.x;")
                appendLine("    wp += fieldOptics.y;")
                appendLine("    base = materialOrigin + glassLayoutPosition(p, w);")
                // The merged tint replaces tintColor outright rather than blending with it.
                appendLine("    tint = glassFieldTint(w);")
            }
            appendLine("    float3 n = glassSurface(p, d);")
            // The refraction offset adds a content-slope term at base, scaled by
            // contentNormalBlend, refractionScale, refractionStrength and multiplier. With
            // contentNormalBlend 0, only the surface offset remains.
            appendLine(
                "    float2 o = glassOffset(n, multiplier) + " +
                    "contentNormalBlend * refractionScale * refractionStrength * multiplier * glassContentSlope(base);",
            )
            // glassDisperse takes base and the offset o, and glassGrade then gets the white point,
            // the surface normal's z and the tint.
            appendLine("    float4 c = glassGrade(glassDisperse(base, o), wp, n.z, tint);")
            // The same cut as the coverage pass drawn DstOut over the optical layer.
            if (detail) appendLine("    c *= 1.0 - glassDetailWeight(d, multiplier) * coverage;")
            // Scaling by coverage fades the edge. With the detail cut, a weight of 0.4 at coverage
            // 1 keeps 0.6 of the colour.
            appendLine("    return half4(c * coverage);")
            append("}")
        }
        return program(uniforms, functions, main)
    }

    /** Taps per blur pass; applySampleParams always uploads offset0..19 and weight0..19. */
    private const val TAPS = 20

    /** Scales the interaction light (intensity 0..2) to the glow's alpha. */
    private const val LIGHT_GAIN = "0.35"

    /** Opens main: the point in the material, its shape distance and coverage; nothing outside. */
    private const val SHAPE_PROLOGUE =
        "half4 main(float2 coord) {\n" +
            "    float2 p = coord - materialOrigin;\n" +
            "    float d = glassShape(p);\n" +
            "    float coverage = glassCoverage(d);\n" +
            "    if (coverage <= 0.0) {\n" +
            "        return half4(0.0);\n" +
            "    }\n"
}
