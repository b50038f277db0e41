package app.glass

/**
 * Single shared instance GlassMemberNode returns as its traverseKey.
 */
object EmptyValue
