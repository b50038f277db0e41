package app.glass

/**
 * Equality compares every field, identity included; sampleLayoutRect defaults to layoutRect.
 */
data class GlassMemberSnapshot(
    val identity: Any,
    val rect: androidx.compose.e.h.g,
    val key: GlassMergeKey,
    val material: ResolvedGlassStyle,
    val translationOnly: Boolean,
    val layoutRect: androidx.compose.e.h.g,
    val link: Any? = null,
    val fading: Boolean = false,
    val sourceSelection: Set<Any> = emptySet(),
    val sampleLayoutRect: androidx.compose.e.h.g = layoutRect,
    val groupKey: Any? = null,
    val shape: androidx.compose.b.k.g? = null,
)
