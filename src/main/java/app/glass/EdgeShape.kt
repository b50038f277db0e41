/*
 * Declares four EdgeShape constants, which have no fields or methods.
 */
package app.glass

enum class EdgeShape {
    Circle, Squircle, Concave, Lip
}
