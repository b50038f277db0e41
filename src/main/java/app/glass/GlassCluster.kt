/*
 * Groups of member snapshots, with equality and hashing based only on the nested groups.
 */
package app.glass

internal class GlassCluster(
    val groups: List<List<GlassMemberSnapshot>>
) {
    /**
     * Flattened once at construction, in group order; an empty group adds nothing.
     */
    val members: List<GlassMemberSnapshot> = groups.flatten()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassCluster) return false
        if (groups != other.groups) return false
        return true
    }

    override fun hashCode(): Int = groups.hashCode()

    override fun toString(): String = "GlassCluster(groups=$groups)"
}
