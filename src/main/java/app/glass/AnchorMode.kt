package app.glass

/**
 * ## AnchorMode
 *
 * Selects the anchor used for directional response.
 *
 * - [Pointer] follows the pointer / touch location. This is the default.
 * - [Center] anchors at the center.
 */
enum class AnchorMode {
    /**
     * glassSharedElement uses this as its anchorMode default, so callers get pointer anchoring
     * unless they override it.
     */
    Pointer,
    Center,
}
