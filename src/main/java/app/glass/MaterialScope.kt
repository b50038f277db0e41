package app.glass

/**
 * ## MaterialScope
 *
 * Controls whether the optical effect covers the material alone or the
 * material together with the content.
 *
 * [MaterialOnly] applies the effect to the material only. This is the default.
 *
 * [MaterialAndContent] applies the effect to the material and the content.
 */
enum class MaterialScope {
    /**
     * glassSharedElement defaults materialScope to this value, so the content is left unaffected
     * unless a caller opts in.
     */
    MaterialOnly,
    MaterialAndContent,
}
