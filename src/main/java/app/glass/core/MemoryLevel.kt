/*
 * Ranks memory pressure; declaration order sets comparison order, so Moderate compares below
 * Critical.
 */
package app.glass.core

/** How hard the system asks the renderers to give back memory. */
internal enum class MemoryLevel {
    Moderate,
    Critical,
}

internal object MemoryLevels {
    /** Retained layers are dropped only under critical pressure. */
    fun shouldRelease(level: MemoryLevel): Boolean = level >= MemoryLevel.Critical
}
