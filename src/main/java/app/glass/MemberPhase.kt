/*
 * Three phases, stored in GlassMemberNode.phase and exposed as its transition.
 */
package app.glass

enum class MemberPhase { MatchedGeometry, Materialize, None }
