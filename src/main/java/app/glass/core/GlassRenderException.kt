package app.glass.core

/** A Skia failure while building the glass filters, wrapped once. */
internal class GlassRenderException(cause: Throwable) : RuntimeException(cause)
