/*
 * Defines layered glass styles. A style is the empty companion, a flat list of styles, a
 * draw-block modifier or a variant, and plus and configure join styles into flat lists. resolve
 * and the applyStyle helpers all go through applyTo, which dispatches on the subtype and writes
 * into one mutable GlassStyleValues for the given ThemeMode. Each layer writes over the same
 * values object, so the order of application decides which setting wins.
 */
package app.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

sealed interface GlassStyle {
    // The companion doubles as the empty style and holds the presets.
    companion object : GlassStyle {
        /**
         * Every field here repeats the default in GlassStyleValues, so applying baseStyle to fresh
         * values leaves each field it sets unchanged.
         */
        val baseStyle: GlassStyle = createStyle {
            optics = GlassOptics.Base
            specularIntensity = 0.48f
            edgeShadow = GlassDefaults.shadowColor
            ambientResponse = 0.15f
            edgeSoftness = GlassDefaults.borderWidth
            chromaticAberrationStrength = 0f
            surfaceProfile = GlassDefaults.shapeType
            chromaticAberrationMode = GlassDefaults.blurMode
            contrast = 0f
            whitePoint = 0.55f
            chromaMultiplier = 1.5f
            contentNormalBlend = 0.15f
            specularExponent = 24f
            fresnelExponent = 3f
        }

        /**
         * configure appends a patch after baseStyle, so only these six fields differ from it;
         * whitePoint goes negative, which the scope allows down to -1f.
         */
        val tintedStyle: GlassStyle = baseStyle.configure {
            specularIntensity = 0.38f
            edgeShadow = Color.Black.copy(alpha = 0.32f)
            ambientResponse = 0.08f
            contrast = 0.08f
            whitePoint = -0.22f
            chromaMultiplier = 1.1f
        }

        val regularStyle: GlassStyle get() = GlassVariant.Regular

        val clearBaseStyle: GlassStyle = createStyle {
            optics = GlassOptics.Regular
            specularIntensity = 0.55f
            edgeShadow = Color.Black.copy(alpha = 0.1f)
            ambientResponse = 0.42f
            edgeSoftness = 1.dp
            chromaticAberrationStrength = 0.04f
            surfaceProfile = EdgeShape.Circle
            chromaticAberrationMode = GlassDetail.Simple
            contrast = 0.08f
            whitePoint = 0.17f
            chromaMultiplier = 1.05f
            contentNormalBlend = 0.1f
            specularExponent = 16f
            fresnelExponent = 2.5f
        }

        val clearTintedStyle: GlassStyle = clearBaseStyle.configure {
            specularIntensity = 0.42f
            edgeShadow = Color.Black.copy(alpha = 0.25f)
            ambientResponse = 0.22f
            contrast = 0.12f
            whitePoint = -0.18f
            chromaMultiplier = 1.0f
        }

        val clearStyle: GlassStyle get() = GlassVariant.Clear

        /** The empty style, under the name callers use. */
        val DEFAULT: Companion get() = this

        // The presets GlassVariant picks per theme mode: dark themes get the tinted ones.
        internal fun darkRegular(): GlassStyle = tintedStyle

        internal fun lightRegular(): GlassStyle = baseStyle

        internal fun darkClear(): GlassStyle = clearTintedStyle

        internal fun lightClear(): GlassStyle = clearBaseStyle
    }

    operator fun plus(other: GlassStyle): GlassStyle {
        return combine(this, other)
    }

    /**
     * Example: baseStyle.configure { contrast = 0.1f } yields combine(baseStyle, patch); calling
     * configure on that result extends the same flat list instead of nesting it.
     */
    fun configure(block: GlassStyleScope.() -> Unit): GlassStyle {
        return this + createStyle(block)
    }
}

internal fun GlassStyle.resolve(
    overrideStyle: GlassStyle,
    themeMode: ThemeMode
): GlassStyleValues {
    val values = GlassStyleValues()
    // The regular variant is written first, then the receiver, then overrideStyle, so the override
    // wins for any field that both set; passing the empty companion as overrideStyle keeps the
    // receiver's values.
    with(GlassStyle.regularStyle) {
        applyTo(values, themeMode)
    }
    applyTo(values, themeMode)
    with(overrideStyle) {
        applyTo(values, themeMode)
    }
    return values
}

internal fun GlassStyle.applyStyle(
    values: GlassStyleValues,
    themeMode: ThemeMode
) {
    applyTo(values, themeMode)
}

/**
 * Without a distinct JVM name, this top-level function and the extension above would both compile
 * to applyStyle(GlassStyle, GlassStyleValues, ThemeMode) and clash.
 */
@JvmName("applyStyleTo")
internal fun applyStyle(
    style: GlassStyle,
    values: GlassStyleValues,
    themeMode: ThemeMode
) {
    style.applyTo(values, themeMode)
}

private fun GlassStyle.applyTo(
    values: GlassStyleValues,
    themeMode: ThemeMode
) {
    when (this) {
        // The empty style writes nothing, so the values keep whatever earlier layers set.
        GlassStyle.Companion -> {}

        is GlassStyleList -> applyAll(values, themeMode)

        is DrawBlockModifier -> drawWith(values)
        is GlassVariant -> apply(values, themeMode)
    }
}

// The empty style is dropped; nested lists are flattened into one.
private fun combine(style: GlassStyle, other: GlassStyle): GlassStyle {
    return when {
        style === GlassStyle.Companion -> other
        other === GlassStyle.Companion -> style
        else -> {
            // Example: [A, B] + C gives [A, B, C], and [A] + [B, C] gives [A, B, C]; the companion
            // on either side returns the other operand unchanged.
            val left = if (style is GlassStyleList) style.styles else listOf(style)
            val right = if (other is GlassStyleList) other.styles else listOf(other)
            GlassStyleList(left + right)
        }
    }
}
