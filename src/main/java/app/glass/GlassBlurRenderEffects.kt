/*
 * Pairs the key a set of blur filters was built for with up to three Skia ImageFilters, a native
 * one plus a horizontal and a vertical one, any of which may be null. Equality and hashing cover
 * the key and all three filters.
 */
package app.glass

import org.jetbrains.skia.ImageFilter

internal class GlassBlurRenderEffects(
    val key: GlassBlurEffectKey,
    val nativeFilter: ImageFilter?,
    val horizontalFilter: ImageFilter?,
    val verticalFilter: ImageFilter?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassBlurRenderEffects) return false
        if (key != other.key) return false
        // A null filter equals only a null filter, and a null hashes as 0.
        if (nativeFilter != other.nativeFilter) return false
        if (horizontalFilter != other.horizontalFilter) return false
        if (verticalFilter != other.verticalFilter) return false
        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + (nativeFilter?.hashCode() ?: 0)
        result = 31 * result + (horizontalFilter?.hashCode() ?: 0)
        result = 31 * result + (verticalFilter?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "GlassBlurRenderEffects(" +
            "key=$key, " +
            "native=$nativeFilter, " +
            "horizontal=$horizontalFilter, " +
            "vertical=$verticalFilter" +
            ")"
    }
}
