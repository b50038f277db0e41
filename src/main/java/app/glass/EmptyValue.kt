package app.glass

/**
 * Single shared instance returned by r_() in GlassMemberNode.
 */
object EmptyValue
