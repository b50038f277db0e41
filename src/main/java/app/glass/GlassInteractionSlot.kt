/*
 * Pairs one interaction response with a Long revision value.
 */
package app.glass

internal data class GlassInteractionSlot(
    val revision: Long,
    val response: GlassInteractionResponse,
)
