package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec

/**
 * Starts at 0f with both specs null. The value is compared with compareTo, so NaN equals NaN and
 * -0f differs from 0f.
 */
class GlassResponseValue {
    var value: Float = 0f
        private set

    var toSpec: FiniteAnimationSpec<Float>? = null
        private set

    var fromSpec: FiniteAnimationSpec<Float>? = null
        private set

    /**
     * Declares one animated field's response: the target [value] while the state is active, the
     * spec used to animate toward it ([toSpec]) and the spec used when leaving it ([fromSpec]).
     * A null spec snaps.
     */
    constructor(value: Float = 0f, toSpec: FiniteAnimationSpec<Float>? = null, fromSpec: FiniteAnimationSpec<Float>? = null) {
        this.value = value
        this.toSpec = toSpec
        this.fromSpec = fromSpec
    }

    override fun toString(): String = "GlassResponseValue(value=$value, toSpec=$toSpec, fromSpec=$fromSpec)"

    override fun hashCode(): Int {
        var result = value.hashCode()
        result = 31 * result + (toSpec?.hashCode() ?: 0)
        result = 31 * result + (fromSpec?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassResponseValue) return false

        if (value.compareTo(other.value) != 0) return false
        if (toSpec != other.toSpec) return false
        if (fromSpec != other.fromSpec) return false

        return true
    }
}
