package app.glass

/**
 * ## BufferPool
 *
 * Holds a fixed array of [SLOT_COUNT] reusable [FloatArray]s, keyed by index.
 * Slots are lazy-allocated on first request, then REUSED across calls, so
 * callers must only request index `i` while index `i`'s previous contents are
 * no longer needed.
 */
class BufferPool {
    companion object {
        /// Number of buffer slots.
        private const val SLOT_COUNT = 12
    }

    private val buffers = arrayOfNulls<FloatArray>(SLOT_COUNT)

    /// Returns the buffer in slot `index`, filled with `fill`. The slot is allocated
    /// with `size` entries on first use and REUSED afterward while it holds at least
    /// `size` entries, so callers MUST copy out the data they need before the next
    /// request of the same index.
    fun obtainBuffer(index: Int, size: Int, fill: Float = 0f): FloatArray {
        val slot = buffers[index]
        val resolved = slot?.takeIf { it.size >= size } ?: FloatArray(size).also { buffers[index] = it }
        // The fill covers the whole slot. A later, larger size replaces the slot with a new array
        // of that size.
        java.util.Arrays.fill(resolved, fill)
        return resolved
    }

    /// Zero-fills the slot at `index`, copies up to `size` leading entries of
    /// `source` into it and returns the slot.
    fun copyToBuffer(index: Int, source: FloatArray, size: Int): FloatArray {
        val slot = obtainBuffer(index, size)
        // The copy length is the smaller of the two lengths. A 5-entry source copied into an
        // 8-entry slot leaves entries 5 to 7 at zero.
        System.arraycopy(source, 0, slot, 0, minOf(source.size, size))
        return slot
    }

    /// [obtainBuffer] under the name the uniform writers call it by.
    fun floats(index: Int, size: Int, fill: Float = 0f): FloatArray = obtainBuffer(index, size, fill)

    /// [copyToBuffer] under the name the uniform writers call it by.
    fun floatsFrom(index: Int, source: FloatArray, size: Int): FloatArray = copyToBuffer(index, source, size)

}
