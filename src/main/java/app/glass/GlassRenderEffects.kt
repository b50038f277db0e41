/*
 * Bundles the image filters for one render: a required optical filter plus optional blur,
 * refraction-detail and rim effects. Equality and hashing cover all four parts and treat two nulls
 * as equal, so bundles built from equal parts compare and hash alike.
 */
package app.glass

import org.jetbrains.skia.ImageFilter

internal class GlassRenderEffects(
    val blur: GlassBlurRenderEffects?,
    val optical: ImageFilter,
    val refractionDetail: GlassRefractionDetailRenderEffect?,
    val rim: ImageFilter?,
) {
    override fun toString(): String =
        "GlassRenderEffects(blur=$blur, optical=$optical, " +
            "refractionDetail=$refractionDetail, rim=$rim)"

    override fun hashCode(): Int {
        // A null part contributes 0, matching equals, where null equals null.
        var result = blur?.hashCode() ?: 0
        result = 31 * result + optical.hashCode()
        result = 31 * result + (refractionDetail?.hashCode() ?: 0)
        result = 31 * result + (rim?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassRenderEffects) return false
        if (blur != other.blur) return false
        if (optical != other.optical) return false
        if (refractionDetail != other.refractionDetail) return false
        if (rim != other.rim) return false
        return true
    }
}
