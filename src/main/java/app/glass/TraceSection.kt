package app.glass

/**
 * Runs [block] as the named trace section [name] and returns its result. Inline, so a `return`
 * inside [block] returns from the caller. No tracer is attached on desktop, so the name only
 * labels the section in the code.
 */
internal inline fun <T> traceSection(name: String, block: () -> T): T = block()
