/*
 * Records a list of members together with an excess count, equal only when both the list and the
 * count match; the member list is private and is read only by equality, hashing and text.
 */
package app.glass

internal class GlassClusterOverflow(
    private val members: List<Any>,
    val excessCount: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassClusterOverflow) return false
        if (members != other.members) return false
        if (excessCount != other.excessCount) return false
        return true
    }

    override fun hashCode(): Int {
        var result = members.hashCode()
        result = 31 * result + excessCount
        return result
    }

    override fun toString(): String =
        "GlassClusterOverflow(members=$members, excessCount=$excessCount)"
}

/** The name GlassContainer's overflow log uses. */
internal val GlassClusterOverflow.excess: Int get() = excessCount
