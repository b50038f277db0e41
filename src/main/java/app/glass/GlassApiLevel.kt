/*
 * Lists graphics API levels, each with the integer that compatibility checks compare.
 */
package app.glass

/**
 * The graphics API levels [isCompatible] checks against. The desktop (Skia) renderer has one
 * level, which is the material's minimum.
 */
enum class GlassApiLevel(val level: Int) {
    Unsupported(0),
    MaterialMinimum(1),
}
