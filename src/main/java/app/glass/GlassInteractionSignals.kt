/*
 * Combines raw and source flags: hover and press are active if either flag is set, focus only from
 * the source.
 */
package app.glass

internal data class GlassInteractionSignals(
    val rawHovered: Boolean = false,
    val sourceHovered: Boolean = false,
    val sourceFocused: Boolean = false,
    val rawPressed: Boolean = false,
    val sourcePressed: Boolean = false,
) {
    val isHovered: Boolean
        get() = rawHovered || sourceHovered

    val isFocused: Boolean
        get() = sourceFocused

    val isPressed: Boolean
        get() = rawPressed || sourcePressed

    /**
     * Maps each interaction state to its combined flag so callers can query states uniformly.
     */
    fun isSignalActive(state: InteractionState): Boolean =
        when (state) {
            InteractionState.Focused -> isFocused
            InteractionState.Hovered -> isHovered
            InteractionState.Pressed -> isPressed
        }
}
