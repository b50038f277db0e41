package app.glass

/**
 * identity is private; read resolvedIdentity, which prefers the declaration's value when one is
 * present.
 */
internal data class OwnedGlassResponseValue(
    val state: InteractionState?,
    val slot: GlassInteractionSlot?,
    val declaration: GlassResponseValue?,
    private val identity: Float,
) {
    /**
     * The declaration's value when there is a declaration, else the stored identity.
     */
    internal val resolvedIdentity: Float get() = declaration?.value ?: identity
}
