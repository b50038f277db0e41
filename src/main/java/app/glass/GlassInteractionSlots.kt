/*
 * One optional slot per state; fromSlots reads focused, hovered, then pressed.
 */
package app.glass

internal data class GlassInteractionSlots(
    val focused: GlassInteractionSlot? = null,
    val hovered: GlassInteractionSlot? = null,
    val pressed: GlassInteractionSlot? = null,
)
