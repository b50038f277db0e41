package app

/**
 * The backdrop a glass element samples. [Static] samples nothing, so the element is drawn with
 * its plain fallback material.
 */
interface GlassInputHost {
    object Static : GlassInputHost
}
