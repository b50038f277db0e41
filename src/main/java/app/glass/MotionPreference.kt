/*
 * Public three-way motion setting: System, Reduced or Full.
 */
package app.glass

enum class MotionPreference {
    System,
    Reduced,
    Full,
}
