package app.glass

/**
 * Discrete interaction states.
 */
public enum class InteractionState {
    Focused,
    Hovered,
    Pressed
}
