/*
 * Declares an empty internal object with no members or state.
 */
package app.glass

internal object GlassSingleton {

}
