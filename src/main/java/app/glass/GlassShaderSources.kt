/*
 * Assembles SkSL program text for Skia runtime shaders out of shared uniform-declaration groups
 * and function blocks. shaderSource builds the rim-light brush around either the single
 * rounded-rect shape or, when merged, the smooth union of up to four member shapes.
 * fullShaderSource builds the merged background mask: it blends member background colours by
 * ownership weight and scales the result by the anti-aliased coverage. Both go through program,
 * which emits the uniforms, then the helper blocks, then main. The refraction, detail, grading and
 * sampling blocks are not used by either builder here; each of them needs its listed uniform group
 * and any helper functions emitted ahead of it.
 */
package app.glass

/**
 * SkSL text shared by every glass runtime effect, plus the two stand-alone shaders (the rim brush
 * and the merged-field background mask). Every program is compiled with
 * RuntimeEffect.makeForShader, so each one is `half4 main(float2 coord)`.
 *
 * Coordinates: `coord` is the layer's pixel space (the sample space, or the interaction patch,
 * whose uniforms are already shifted into it). The element's shape lives in material space,
 * `p = coord - materialOrigin`; merged-field member rects, light and optical positions are in that
 * same material space. Uniform names and sizes must match what GlassEffectFilters.kt and
 * GlassFieldUniforms.kt set: Skia ignores an unknown or mis-sized uniform without a word.
 */
internal object GlassShaderSources {

    /** Rim brush for RuntimeBlurBrush: the rim image filter's body without a content input. */
    fun shaderSource(merged: Boolean): String =
        program(
            uniforms = LAYOUT + RIM + (if (merged) FIELD else emptyList()),
            functions = listOf(COMMON, if (merged) FIELD_SHAPE else ELEMENT_SHAPE, SHAPE_EDGE, RIM_BODY),
            main = "half4 main(float2 coord) {\n    return glassRim(coord);\n}",
        )

    /**
     * Merged-field background mask (RuntimeBlurShader): each member's background colour inside
     * the merged shape, transparent outside, premultiplied.
     */
    fun fullShaderSource(): String =
        program(
            uniforms = listOf("uniform float2 materialOrigin;") + FIELD + FIELD_BACKGROUND,
            functions = listOf(COMMON, FIELD_SHAPE),
            main = """
                half4 main(float2 coord) {
                    float2 p = coord - materialOrigin;
                    float coverage = clamp(0.5 - glassShape(p), 0.0, 1.0);
                    if (coverage <= 0.0) {
                        return half4(0.0);
                    }
                    float4 w = glassOwnership(p);
                    float4 bg = w.x * float4(memberBackground0) + w.y * float4(memberBackground1) +
                        w.z * float4(memberBackground2) + w.w * float4(memberBackground3);
                    return half4(float4(bg.rgb * bg.a, bg.a) * coverage);
                }
            """.trimIndent(),
        )

    /**
     * Joins uniform lines (each declared once, in first-seen order), the function blocks in order
     * (a function must come before its callers) and main.
     */
    internal fun program(uniforms: List<String>, functions: List<String>, main: String): String =
        buildString {
            // LinkedHashSet drops repeated lines but keeps the first-seen order, so overlapping
            // groups can be concatenated freely. For example, INTERACTION_OPTICAL +
            // INTERACTION_DETAIL repeats both INTERACTION_POSITION lines and the
            // interactionRefractionMultiplier line, yet each is declared only once. Matching is by
            // exact text, so the same name written with another type or spacing is emitted twice
            // and the program fails to compile.
            LinkedHashSet(uniforms).forEach { appendLine(it) }
            // Blocks are emitted in the caller's order, with no sorting or dependency check. That
            // is why shaderSource lists COMMON first: glassShape in FIELD_SHAPE calls
            // glassMemberSdf and glassSmoothUnion. It also lists SHAPE_EDGE after the shape block,
            // because glassNormal calls glassShape, and RIM_BODY last, because it calls
            // glassCoverage and glassNormal. trimEnd strips each block's trailing whitespace, so
            // exactly one blank line separates the blocks.
            functions.forEach { appendLine(); appendLine(it.trimEnd()) }
            // main is appended after every block so that it can call any function defined above
            // it.
            appendLine()
            appendLine(main)
        }

    // ---- Uniform groups (names and types as the Kotlin writers set them) ----

    /** applySampleLayoutValues: setFloat2 x3, setFloat x2, setFloat4 (tl, tr, br, bl). */
    internal val LAYOUT = listOf(
        "uniform float2 sampleSize;",
        "uniform float2 materialOrigin;",
        "uniform float2 materialSize;",
        "uniform float sampleStep;",
        "uniform float edgeSoftness;",
        "uniform float4 cornerRadii;",
    )

    /** The refraction uniforms applyRefractionParams and applyDetailParams both set. */
    internal val REFRACTION = listOf(
        "uniform float refractionStrength;",
        "uniform float refractionFoldStrength;",
        "uniform float refractionHeight;",
        "uniform float edgeRefractionWidth;",
        "uniform float refractionScale;",
        "uniform float surfaceProfile;",
    )

    /** applyRefractionParams beyond REFRACTION; tintColor is a Color (setColor). */
    internal val OPTICAL = listOf(
        "uniform float ambientResponse;",
        "uniform float chromaticAberrationStrength;",
        "uniform float chromaticAberrationMode;",
        "uniform float contrast;",
        "uniform float whitePoint;",
        "uniform float chromaMultiplier;",
        "uniform float contentNormalBlend;",
        "uniform float fresnelExponent;",
        "layout(color) uniform half4 tintColor;",
    )

    /** applyDetailParams beyond REFRACTION. */
    internal val DETAIL = listOf(
        "uniform float detailWidth;",
        "uniform float detailIntensity;",
        "uniform float detailVisibility;",
    )

    /** applySpecularParams after the layout; edgeShadow is a Color (setColor). */
    internal val RIM = listOf(
        "uniform float specularIntensity;",
        "layout(color) uniform half4 edgeShadow;",
        "uniform float specularExponent;",
        "uniform float2 lightPosition;",
    )

    /** applyInteractionPosition. */
    internal val INTERACTION_POSITION = listOf(
        "uniform float2 interactionPosition;",
        "uniform float interactionRadius;",
    )

    /** applyActiveInteraction (optical interaction). */
    internal val INTERACTION_OPTICAL = INTERACTION_POSITION + listOf(
        "uniform float interactionRefractionMultiplier;",
        "uniform float interactionWhitePointDelta;",
        "uniform float interactionOpticalActive;",
    )

    /** applyRefractionInteraction (detail interaction). */
    internal val INTERACTION_DETAIL = INTERACTION_POSITION + listOf(
        "uniform float interactionRefractionMultiplier;",
    )

    /** applyFieldUniforms, always sent: 16, 16, 16 and 4 floats, then the count as a float. */
    internal val FIELD = listOf(
        "uniform float4 memberRects[4];",
        "uniform float4 memberLayoutRects[4];",
        "uniform float4 memberRadii[4];",
        "uniform float memberSmoothing[4];",
        "uniform float memberCount;",
    )

    /** applyFieldUniforms tints (setColor per slot). */
    internal val FIELD_TINT = (0 until 4).map { "layout(color) uniform half4 memberTint$it;" }

    /** applyFieldUniforms backgrounds (setColor per slot). */
    internal val FIELD_BACKGROUND = (0 until 4).map { "layout(color) uniform half4 memberBackground$it;" }

    /** applyFieldUniforms lights: 8, 4 and 4 floats. */
    internal val FIELD_LIGHT = listOf(
        "uniform float2 memberLightPositions[4];",
        "uniform float memberLightRadii[4];",
        "uniform float memberLightIntensities[4];",
    )

    /** applyFieldUniforms optics: 4, 8, 4, 4 and 4 floats. */
    internal val FIELD_OPTICAL = listOf(
        "uniform float memberStandaloneWeights[4];",
        "uniform float2 memberOpticalPositions[4];",
        "uniform float memberOpticalRadii[4];",
        "uniform float memberRefractionMultipliers[4];",
        "uniform float memberWhitePointDeltas[4];",
    )

    // ---- The SDF / field library ----

    /** No uniforms: rounded-rect SDF (radii tl, tr, br, bl; y down), smooth union, falloff, luma. */
    internal val COMMON = """
        float glassRoundRect(float2 p, float2 halfSize, float4 radii) {
            float r = p.x < 0.0 ? (p.y < 0.0 ? radii.x : radii.w) : (p.y < 0.0 ? radii.y : radii.z);
            r = clamp(r, 0.0, max(min(halfSize.x, halfSize.y), 0.0));
            float2 q = abs(p) - halfSize + r;
            return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;
        }

        float glassMemberSdf(float4 rect, float4 radii, float2 p) {
            float2 h = rect.zw * 0.5;
            return glassRoundRect(p - rect.xy - h, h, radii);
        }

        float glassSmoothUnion(float a, float b, float k) {
            k = max(k, 0.0001);
            float h = clamp(0.5 + 0.5 * (b - a) / k, 0.0, 1.0);
            return mix(b, a, h) - k * h * (1.0 - h);
        }

        // 1 at the centre, 0 from the radius on; 0 everywhere for a radius of 0.
        float glassFalloff(float dist, float radius) {
            if (radius <= 0.0) {
                return 0.0;
            }
            float x = clamp(dist / radius, 0.0, 1.0);
            float y = 1.0 - x * x;
            return y * y;
        }

        float glassLuma(float3 c) {
            return dot(c, float3(0.2126, 0.7152, 0.0722));
        }
    """.trimIndent()

    /** The single element's shape (needs materialSize, cornerRadii). */
    internal val ELEMENT_SHAPE = """
        float glassShape(float2 p) {
            return glassMemberSdf(float4(0.0, 0.0, materialSize), cornerRadii, p);
        }
    """.trimIndent()

    /**
     * The merged field (needs FIELD): smooth union of up to four members, each joined with its
     * own smoothing, and each member's share of a point (weights summing to 1).
     */
    internal val FIELD_SHAPE = """
        float glassShape(float2 p) {
            float d = glassMemberSdf(memberRects[0], memberRadii[0], p);
            for (int i = 1; i < 4; i++) {
                if (float(i) < memberCount) {
                    d = glassSmoothUnion(d, glassMemberSdf(memberRects[i], memberRadii[i], p), memberSmoothing[i]);
                }
            }
            return d;
        }

        float4 glassOwnership(float2 p) {
            float4 w = float4(0.0);
            float4 d = float4(1.0e6);
            for (int i = 0; i < 4; i++) {
                if (float(i) < memberCount) {
                    d[i] = glassMemberSdf(memberRects[i], memberRadii[i], p);
                }
            }
            float nearest = min(min(d.x, d.y), min(d.z, d.w));
            for (int i = 0; i < 4; i++) {
                if (float(i) < memberCount) {
                    w[i] = 1.0 - smoothstep(0.0, max(memberSmoothing[i], 1.0), d[i] - nearest);
                }
            }
            return w / max(w.x + w.y + w.z + w.w, 0.0001);
        }

        // Where the point's content comes from: each member maps its rect onto its layout rect.
        float2 glassLayoutPosition(float2 p, float4 w) {
            float2 q = float2(0.0);
            for (int i = 0; i < 4; i++) {
                float4 r = memberRects[i];
                float4 l = memberLayoutRects[i];
                q += w[i] * (l.xy + (p - r.xy) * l.zw / max(r.zw, float2(0.0001)));
            }
            return q;
        }
    """.trimIndent()

    /** Member tints blended by ownership (needs FIELD_TINT). */
    internal val FIELD_TINT_FN = """
        float4 glassFieldTint(float4 w) {
            return w.x * float4(memberTint0) + w.y * float4(memberTint1) + w.z * float4(memberTint2) +
                w.w * float4(memberTint3);
        }
    """.trimIndent()

    /**
     * Per-member interaction optics (needs FIELD_OPTICAL): (refraction multiplier, white point
     * delta) at p. A standalone member acts only on its own share; a merged one on the whole body.
     */
    internal val FIELD_OPTICAL_FN = """
        float2 glassFieldOptics(float2 p, float4 w) {
            float multiplier = 1.0;
            float delta = 0.0;
            for (int i = 0; i < 4; i++) {
                if (float(i) < memberCount) {
                    float f = glassFalloff(length(p - memberOpticalPositions[i]), memberOpticalRadii[i]) *
                        mix(1.0, w[i], clamp(memberStandaloneWeights[i], 0.0, 1.0));
                    multiplier += (memberRefractionMultipliers[i] - 1.0) * f;
                    delta += memberWhitePointDeltas[i] * f;
                }
            }
            return float2(max(multiplier, 0.0), delta);
        }
    """.trimIndent()

    /** Anti-aliased coverage and the outward edge normal of glassShape (needs edgeSoftness). */
    internal val SHAPE_EDGE = """
        float glassCoverage(float d) {
            float s = 0.5 + 0.5 * max(edgeSoftness, 0.0);
            return 1.0 - smoothstep(-s, s, d);
        }

        // Central differences [h] px apart; a wider step rounds the normal's turn at sharp corners.
        float2 glassNormal(float2 p, float h) {
            float2 g = float2(glassShape(p + float2(h, 0.0)) - glassShape(p - float2(h, 0.0)),
                glassShape(p + float2(0.0, h)) - glassShape(p - float2(0.0, h)));
            return g / max(length(g), 0.0001);
        }
    """.trimIndent()

    /** Content sample clamped into the sampled area (needs content, sampleSize). */
    internal val SAMPLE = """
        float4 glassSample(float2 q) {
            return float4(content.eval(clamp(q, float2(0.5), max(sampleSize - 0.5, float2(0.5)))));
        }
    """.trimIndent()

    /**
     * Height profile and refraction offset (needs LAYOUT + REFRACTION). The profile rises over the
     * edge band (edgeRefractionWidth, or refractionHeight when that is negative) to
     * refractionHeight; surfaceProfile is the EdgeShape ordinal (Circle, Squircle, Concave, Lip).
     * The offset pulls the sample toward the inside by up to refractionScale * refractionStrength
     * and folds it back outward at steep slopes by refractionFoldStrength.
     */
    internal val REFRACT = """
        float glassProfile(float t) {
            t = clamp(t, 0.0, 1.0);
            float u = 1.0 - t;
            if (surfaceProfile < 0.5) {
                return sqrt(max(1.0 - u * u, 0.0));
            }
            if (surfaceProfile < 1.5) {
                return sqrt(sqrt(max(1.0 - u * u * u * u, 0.0)));
            }
            if (surfaceProfile < 2.5) {
                return 1.0 - sqrt(max(1.0 - u * u, 0.0));
            }
            return smoothstep(0.0, 0.45, t) - 0.35 * smoothstep(0.45, 1.0, t);
        }

        // Surface normal at p, d = glassShape(p): xy points outward where the height rises inward.
        float3 glassSurface(float2 p, float d) {
            float width = max(edgeRefractionWidth >= 0.0 ? edgeRefractionWidth : refractionHeight, 0.0001);
            float t = -d / width;
            float slope = 0.0;
            if (t < 1.0) {
                slope = (glassProfile(t + 0.02) - glassProfile(t - 0.02)) / 0.04 * refractionHeight / width;
            }
            return normalize(float3(glassNormal(p, clamp(0.25 * width, 1.0, 8.0)) * slope, 1.0));
        }

        float2 glassOffset(float3 n, float multiplier) {
            float2 o = -n.xy * refractionScale * refractionStrength * multiplier;
            return o * (1.0 - 2.0 * clamp(refractionFoldStrength, 0.0, 1.0) * (1.0 - n.z));
        }
    """.trimIndent()

    /**
     * Edge-detail weight (needs DETAIL): strongest at the edge, gone detailWidth inside. The
     * detail coverage pass cuts it out of the optical layer (DstOut), the primary pass adds the
     * sharp refracted content with the same weight (Plus).
     */
    internal val DETAIL_WEIGHT = """
        float glassDetailWeight(float d, float multiplier) {
            float band = 1.0 - smoothstep(0.0, max(detailWidth, 0.0001), -d);
            return clamp(detailIntensity * detailVisibility * band * min(multiplier, 1.0), 0.0, 1.0);
        }
    """.trimIndent()

    /**
     * Optical colour (needs OPTICAL): chromatic aberration around the refraction offset (Simple:
     * one extra sample for red and blue; Full: two each), a luma-gradient offset blended in by
     * contentNormalBlend, then saturation, contrast, white point, fresnel and tint.
     */
    internal val GRADE = """
        float4 glassDisperse(float2 q, float2 o) {
            float4 g = glassSample(q + o);
            float k = 0.5 * chromaticAberrationStrength;
            if (k <= 0.0) {
                return g;
            }
            float r;
            float b;
            if (chromaticAberrationMode > 0.5) {
                r = 0.5 * (glassSample(q + o * (1.0 + k)).r + glassSample(q + o * (1.0 + 0.5 * k)).r);
                b = 0.5 * (glassSample(q + o * (1.0 - k)).b + glassSample(q + o * (1.0 - 0.5 * k)).b);
            } else {
                r = glassSample(q + o * (1.0 + k)).r;
                b = glassSample(q + o * (1.0 - k)).b;
            }
            return float4(min(r, g.a), g.g, min(b, g.a), g.a);
        }

        float2 glassContentSlope(float2 q) {
            float s = max(sampleStep, 1.0);
            return 0.5 * float2(
                glassLuma(glassSample(q + float2(s, 0.0)).rgb) - glassLuma(glassSample(q - float2(s, 0.0)).rgb),
                glassLuma(glassSample(q + float2(0.0, s)).rgb) - glassLuma(glassSample(q - float2(0.0, s)).rgb));
        }

        float4 glassGrade(float4 c, float wp, float nz, float4 tint) {
            float a = c.a;
            float3 rgb = a > 0.0 ? c.rgb / a : float3(0.0);
            rgb = mix(float3(glassLuma(rgb)), rgb, chromaMultiplier);
            rgb = (rgb - 0.5) * (1.0 + contrast) + 0.5;
            rgb = wp >= 0.0 ? mix(rgb, float3(1.0), min(wp, 1.0)) : rgb * max(1.0 + wp, 0.0);
            float fresnel = pow(clamp(1.0 - nz, 0.0001, 1.0), fresnelExponent) * ambientResponse;
            rgb = clamp(mix(rgb, float3(1.0), clamp(fresnel, 0.0, 1.0)), 0.0, 1.0);
            return mix(float4(rgb * a, a), float4(tint.rgb, 1.0), clamp(tint.a, 0.0, 1.0));
        }
    """.trimIndent()

    /**
     * Rim light (needs LAYOUT + RIM and a glassShape): a specular line along the edge, lit where
     * the edge normal lines up with the direction from lightPosition (both sides), over an
     * edgeShadow band that fades inward. Transparent elsewhere.
     */
    internal val RIM_BODY = """
        float4 glassRim(float2 coord) {
            float2 p = coord - materialOrigin;
            float d = glassShape(p);
            float coverage = glassCoverage(d);
            if (coverage <= 0.0) {
                return float4(0.0);
            }
            float width = max(edgeSoftness, 0.5 * sampleStep) + 1.0;
            float inside = max(-d, 0.0);
            float line = 1.0 - smoothstep(0.0, width, inside);
            float shade = 1.0 - smoothstep(0.0, 4.0 * width, inside);
            float2 n = glassNormal(p, 1.0);
            float2 ray = p - lightPosition;
            float2 l = length(ray) > 0.0001 ? ray / length(ray) : n;
            float spec = clamp(specularIntensity * pow(max(abs(dot(n, l)), 0.0001), specularExponent) * line, 0.0, 1.0) * coverage;
            float4 shadow = float4(edgeShadow.rgb * edgeShadow.a, edgeShadow.a) * (shade * coverage);
            return float4(spec) + shadow * (1.0 - spec);
        }
    """.trimIndent()
}
