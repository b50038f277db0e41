/*
 * Exercises the merge rules of mergeItems and groupAdjacent, the uniform slot growth of BufferPool
 * and the transition matching of GlassTransitions. Members sit on one row, 10 units high, so the
 * gap between two members is simply the distance between their edges. The shared optics, material
 * and key defaults make members merge-compatible unless a test overrides alpha, the resolved
 * optics, the input or the source selection.
 */
package app.glass

import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection
import app.GlassInputHost
import app.GlassInputLayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * These fixed optics and the material below are shared by every member, so only the key fields a
 * test overrides set members apart.
 */
private val optics = ResolvedGlassOptics(0.7f, 0f, 10f, 15f, 1f, 14f, null, 0.76f, 0f)
private val material = ResolvedGlassStyle(
    optics, 0.48f, Color.Black, 0.15f, Color.Transparent, Color.Transparent, 1f, Offset.Zero, 0f, 0f, 0f,
    1f, 0f, 0.55f, 1.5f, 0.15f, 24f, 3f, CornerRadii.Zero, null, null,
)

/**
 * alpha and resolved are the only fields tests vary, apart from the input host.
 */
private fun mergeKey(input: GlassInputHost = GlassInputHost.Static, alpha: Float = 1f, resolved: ResolvedGlassOptics = optics) =
    GlassMergeKey(
        input, true, 1f, GlassOptics(), resolved, 0f, 0.48f, 24f, Color.Black, 1f, 0.15f, 0f, 0f, 0f, 0.55f, 1.5f,
        0.15f, 3f, Alignment.Center, LayoutDirection.Ltr, alpha,
    )

/** A 10 by 10 member (unless [width] says otherwise) on one row, [left] pixels from the origin. */
private fun member(
    id: Any,
    left: Float,
    width: Float = 10f,
    key: GlassMergeKey = mergeKey(),
    fading: Boolean = false,
    groupKey: Any? = null,
    link: Any? = null,
    translationOnly: Boolean = true,
    sourceSelection: Set<Any> = emptySet(),
): GlassMemberSnapshot {
    // The same rect is passed twice to the snapshot constructor.
    val rect = Rect(left, 0f, left + width, 10f)
    return GlassMemberSnapshot(id, rect, key, material, translationOnly, rect, link, fading, sourceSelection, groupKey = groupKey)
}

private fun cluster(vararg groups: List<GlassMemberSnapshot>) = GlassCluster(groups.toList())

/**
 * surfaces keeps only the cluster list and drops the model's other fields.
 */
private fun surfaces(items: List<GlassMemberSnapshot>, distance: Float) = mergeItems(items, distance).surfaces

class ClusterRulesTest {
    @Test
    fun membersMergeOnlyWhenTheirGapIsBelowTheDistance() {
        val a = member("a", 0f)
        // a spans 0 to 10 and b spans 15 to 25, a gap of 5. A distance of 5 keeps them apart and
        // 5.5 merges them, so a gap equal to the distance does not merge.
        val b = member("b", 15f)
        assertEquals(
            GlassClusterModel(listOf(cluster(listOf(a)), cluster(listOf(b))), Size(10f, 10f), emptyList()),
            mergeItems(listOf(a, b), 5f),
        )
        assertEquals(listOf(cluster(listOf(a), listOf(b))), surfaces(listOf(a, b), 5.5f))
        // A member with no area takes no part.
        assertEquals(listOf(cluster(listOf(a))), surfaces(listOf(a, member("z", 2f, width = 0f)), 5.5f))
        // A negative distance and a NaN distance are both rejected.
        assertThrows(IllegalArgumentException::class.java) { mergeItems(listOf(a), -1f) }
        assertThrows(IllegalArgumentException::class.java) { mergeItems(listOf(a), Float.NaN) }
    }

    @Test
    fun aMergedFieldsUniformSlotGrowsForALargerRequest() {
        val pool = BufferPool()
        // Slot 0 first receives 4 floats, then floatsFrom asks the same slot for 8, and all eight
        // values, 1 to 8, come back.
        pool.floats(0, 4)
        val copied = pool.floatsFrom(0, FloatArray(8) { it + 1f }, 8)
        assertEquals((1..8).map { it.toFloat() }, copied.toList())
    }

    @Test
    fun aLinkJoinsAtAnyDistanceButDifferentKeysNeverJoin() {
        val a = member("a", 0f)
        val linked = member("b", 500f, link = "a")
        // b is 490 away, yet its link to a merges the two even at distance 0.
        assertEquals(listOf(cluster(listOf(a), listOf(linked))), surfaces(listOf(a, linked), 0f))
        val otherKey = member("c", 11f, key = mergeKey(alpha = 0.5f))
        // c's gap of 1 is well below 10, but its alpha differs, so it stays in its own cluster.
        assertEquals(listOf(cluster(listOf(a)), cluster(listOf(otherKey))), surfaces(listOf(a, otherKey), 10f))
    }

    @Test
    fun fadingMembersNeverClusterOrGroup() {
        val a = member("a", 0f, groupKey = "g")
        val fading = member("b", 11f, fading = true, groupKey = "g", link = "a")
        // The fading member stays alone although it shares a's group key, lies within the distance
        // and links to a.
        assertEquals(listOf(cluster(listOf(a)), cluster(listOf(fading))), surfaces(listOf(a, fading), 10f))
        assertEquals(listOf(listOf(a), listOf(fading)), groupAdjacent(listOf(a, fading)))
    }

    @Test
    fun onlyFourGroupsShareAClusterAndTheComponentIsReportedAsOverflow() {
        // Six members spaced 11 apart have gaps of 1, below 2, so they form one chain. The first
        // four groups share a cluster and the last two stand alone.
        val row = (0 until 6).map { member("m$it", it * 11f) }
        val model = mergeItems(row, 2f)
        assertEquals(
            listOf(cluster(*row.take(4).map { listOf(it) }.toTypedArray()), cluster(listOf(row[4])), cluster(listOf(row[5]))),
            model.surfaces,
        )
        // The overflow lists all six identities together with 2, which equals the six groups less
        // the four allowed.
        assertEquals(listOf(GlassClusterOverflow(row.map { it.identity }, 2)), model.overflow)
    }

    @Test
    fun aComponentSplitsIntoRunsOfConsecutiveGroupsInInputOrder() {
        // a, b and d touch in a chain, c stands apart between them in the input order.
        val a = member("a", 0f)
        val b = member("b", 11f)
        val c = member("c", 500f)
        val d = member("d", 22f)
        // a (0 to 10), b (11 to 21) and d (22 to 32) chain through gaps of 1. c comes between b
        // and d in the input, which breaks the run, so d ends up alone although it touches b.
        assertEquals(
            listOf(cluster(listOf(a), listOf(b)), cluster(listOf(c)), cluster(listOf(d))),
            surfaces(listOf(a, b, c, d), 2f),
        )
    }

    @Test
    fun groupKeysFuseConsecutiveMembersWithTheSameKeyIntoOneGroup() {
        val a = member("a", 0f, groupKey = "g")
        val b = member("b", 100f, groupKey = "g")
        val n1 = member("n1", 200f)
        val n2 = member("n2", 300f)
        val e = member("e", 400f, groupKey = "g")
        val f = member("f", 500f, groupKey = "g", key = mergeKey(alpha = 0.5f))
        // a and b fuse because they are consecutive with the same key. e is cut off from them by
        // n1 and n2, and f shares the group key but has a different merge key.
        assertEquals(listOf(listOf(a, b), listOf(n1), listOf(n2), listOf(e), listOf(f)), groupAdjacent(listOf(a, b, n1, n2, e, f)))
        // A fused group is measured by its union: c is 2 from b but far from a.
        val c = member("c", 112f)
        // The fused group spans 0 to 110, so c at 112 has a gap of 2, below 3, and merges.
        assertEquals(listOf(cluster(listOf(a, b), listOf(c))), surfaces(listOf(a, b, c), 3f))
    }
}

class TransitionMatchRulesTest {
    /**
     * Each call builds a new node, so every member has a distinct identity.
     */
    private fun node() = GlassMemberNode(GlassMemberBinding(GlassInputHost.Static, true), MemberPhase.None, null)

    @Test
    fun matchableNeedsValidBoundsTranslationOnlyAndEqualKeysApartFromResolvedOptics() {
        val m = member(node(), 0f)
        // Differing resolved optics (depth 0.5) still allow a match; differing alpha, a
        // transformed member or a zero-width member do not.
        assertTrue(GlassTransitions.isMatchable(m, member(node(), 20f, key = mergeKey(resolved = optics.copy(depth = 0.5f)))))
        assertFalse(GlassTransitions.isMatchable(m, member(node(), 20f, key = mergeKey(alpha = 0.5f))))
        assertFalse(GlassTransitions.isMatchable(m, member(node(), 20f, translationOnly = false)))
        assertFalse(GlassTransitions.isMatchable(m, member(node(), 20f, width = 0f)))
    }

    @Test
    fun aRecordedInputNeedsTheSameSourceSelectionAndStaticInputDoesNot() {
        val layer = mergeKey(GlassInputLayer())
        val m = member(node(), 0f, key = layer, sourceSelection = setOf(1))
        val other = member(node(), 20f, key = layer, sourceSelection = setOf(2))
        // Both members share a recorded input but select sources {1} and {2}, so they are
        // incompatible.
        assertFalse(GlassTransitions.hasCompatibleKey(other, m))
        assertFalse(GlassTransitions.isMatchable(m, other))
        // Pairing with a member on static input passes, although the selections differ.
        assertTrue(GlassTransitions.hasCompatibleKey(other, member(node(), 0f, sourceSelection = setOf(1))))
    }

    @Test
    fun bestMatchIsTheNearestNodeWithinTheDistanceUnlessAGroupKeyIsShared() {
        val m = member(node(), 0f, groupKey = "g")
        val near = member(node(), 13f)
        val nearer = member(node(), 11f)
        val far = member(node(), 100f)
        // m spans 0 to 10, so near has a gap of 3, nearer a gap of 1 and far a gap of 90, beyond
        // 10. nearer wins, and excluding it makes near the match.
        assertSame(nearer, GlassTransitions.findBestMatch(m, listOf(m, near, nearer, far), 10f))
        assertSame(near, GlassTransitions.findBestMatch(m, listOf(m, near, nearer, far), 10f, setOf(nearer.identity)))
        // Identities that are not element nodes are never matched.
        assertNull(GlassTransitions.findBestMatch(m, listOf(m, member("plain", 11f), far), 10f))
        // A shared group key wins over a nearer candidate. A component splits into runs of
        // consecutive groups, so the grouped candidate comes right after the member.
        val grouped = member(node(), 100f, groupKey = "g")
        // grouped is 90 away, beyond the distance, yet the shared group key wins over nearer.
        assertSame(grouped, GlassTransitions.findBestMatch(m, listOf(m, grouped, nearer), 10f))
    }

    @Test
    fun aMatchIsRefusedWhenTheMergedClusterWouldHoldAnIncompatibleNode() {
        val layer = mergeKey(GlassInputLayer())
        val m = member(node(), 0f, key = layer, sourceSelection = setOf(1))
        val candidate = member(node(), 30f, key = layer, sourceSelection = setOf(1))
        val neighbour = member(node(), 41f, key = layer, sourceSelection = setOf(2))
        assertSame(candidate, GlassTransitions.findBestMatch(m, listOf(m, candidate), 40f))
        // candidate alone, 20 away within 40, is matched. neighbour sits 1 from candidate with
        // selection {2}, and merging it in would put an incompatible member in the cluster, so the
        // match is refused.
        assertNull(GlassTransitions.findBestMatch(m, listOf(m, candidate, neighbour), 40f))
    }
}
