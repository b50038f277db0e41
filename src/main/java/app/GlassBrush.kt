/*
 * Wraps one compiled Skia runtime effect so callers can write its uniforms and get image filters
 * from it.
 */
package app

import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

/**
 * A compiled runtime effect used as an image filter: each [buildFilter] writes the uniforms and
 * makes a Skia runtime-shader image filter whose child shaders [childNames] are fed by [inputs]
 * (a null input stands for the image being filtered, i.e. the layer the filter is set on).
 *
 * One builder is kept and reused, so uniforms not written by a later build keep their last
 * values. A filter made earlier keeps the values it was made with.
 */
class GlassBrush internal constructor(
    val effect: RuntimeEffect,
    private val childNames: Array<String>,
    inputs: Array<out ImageFilter?>,
) {
    private val builder = RuntimeShaderBuilder(effect)
    private val uniforms = ShaderBuilder(builder)
    /**
     * The spread copies the inputs into a fresh array, so later writes to the caller's array do
     * not reach this brush.
     */
    private var inputs: Array<ImageFilter?> = arrayOf(*inputs)

    /** Writes the uniforms with [apply] and makes a filter over the current inputs. */
    fun buildFilter(apply: (ShaderBuilder) -> Unit): ImageFilter {
        apply(uniforms)
        // Every call makes a new ImageFilter from the builder's current uniform values and the
        // stored inputs.
        return ImageFilter.makeRuntimeShader(builder, childNames, inputs)
    }

    /** Replaces the child inputs (kept for later builds), then builds as [buildFilter] does. */
    fun buildFilter(inputs: Array<out ImageFilter?>, apply: (ShaderBuilder) -> Unit): ImageFilter {
        this.inputs = arrayOf(*inputs)
        return buildFilter(apply)
    }
}
