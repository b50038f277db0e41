package app.glass.core

/** The uniform writer under the name the renderer gives it. */
typealias UniformBuilder = app.ShaderBuilder
