package app

/** Bit tests on the invalidation flag words. */
internal object BitMasks {
    /** True when any bit of [bit] is set in [flags]. */
    fun hasFlag(flags: Int, bit: Int): Boolean = (flags and bit) != 0
}
