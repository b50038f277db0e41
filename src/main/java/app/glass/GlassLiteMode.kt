/*
 * Forwards the package-level lite switch, so plan builders all query one named flag.
 */
package app.glass

/**
 * Lite (single-pass) rendering: the renderer's switch [isEnabled] (GlassRuntimeShaders.kt), read where
 * frames are planned. In lite mode the plan drops blur, refraction detail and interaction optics.
 */
internal object GlassLiteMode {
    fun isEnabled(): Boolean = app.glass.isEnabled
}
