/*
 * Interpolates glass frames between snapshots and picks the snapshot a member should be matched
 * to. Snapshots become GlassMergedMember frames, either as they stand or with corners scaled to
 * their drawn size, and lerpFrame blends them. interpolateMatchedPair writes the result into a
 * copy of the target style. Matching filters candidates by identity, key and bounds, ranks them
 * with ItemMerger baseline bounds, and findBestMatch confirms a candidate by rerunning
 * ItemMerger.mergeItems with the member moved onto it.
 */
package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.lerp
import app.GlassInputHost
import kotlin.math.max
import kotlin.math.min

internal object GlassTransitions {

    /**
     * Returns spec unchanged unless device effects are off. In that case it swaps in a spring with
     * damping ratio 1, which settles without overshoot.
     */
    fun applySpringOverride(
        spec: FiniteAnimationSpec<Float>,
        disableDeviceEffects: Boolean,
    ): FiniteAnimationSpec<Float> {
        if (!disableDeviceEffects) return spec
        // Keeps the stiffness of a SpringSpec and falls back to 1500f for other specs. That is the
        // same stiffness GlassDefaults.offsetSpring uses.
        val stiffness = (spec as? SpringSpec<*>)?.stiffness ?: 1500f
        return spring(dampingRatio = 1f, stiffness = stiffness)
    }

    fun lerpFrame(
        from: GlassMergedMember,
        to: GlassMergedMember,
        fraction: Float,
    ): GlassMergedMember {
        // Only the colors use the clamped fraction. Rect, layoutRect and radii use the raw one, so
        // a fraction of 1.2 pushes geometry past the target while colors stop at it, and negative
        // radii become 0. fallbackBaseColor jumps to the target at once, and the light and optical
        // values are not passed.
        val clampedFraction = fraction.coerceIn(0f, 1f)
        return GlassMergedMember(
            rect = lerpRect(fraction, from.rect, to.rect),
            cornerRadii = CornerRadii(
                topLeft = lerpFloat(fraction, from.cornerRadii.topLeft, to.cornerRadii.topLeft).coerceAtLeast(0f),
                topRight = lerpFloat(fraction, from.cornerRadii.topRight, to.cornerRadii.topRight).coerceAtLeast(0f),
                bottomRight = lerpFloat(
                    fraction,
                    from.cornerRadii.bottomRight,
                    to.cornerRadii.bottomRight,
                ).coerceAtLeast(0f),
                bottomLeft = lerpFloat(
                    fraction,
                    from.cornerRadii.bottomLeft,
                    to.cornerRadii.bottomLeft,
                ).coerceAtLeast(0f),
            ),
            tint = lerp(from.tint, to.tint, clampedFraction),
            backgroundColor = lerp(from.backgroundColor, to.backgroundColor, clampedFraction),
            fallbackBaseColor = to.fallbackBaseColor,
            layoutRect = lerpRect(fraction, from.layoutRect, to.layoutRect),
        )
    }

    /**
     * Uses the snapshot's layoutRect as the frame's rect and passes no layoutRect of its own.
     */
    fun toGlassFrame(snapshot: GlassMemberSnapshot): GlassMergedMember = GlassMergedMember(
        rect = snapshot.layoutRect,
        cornerRadii = snapshot.material.cornerRadii,
        tint = snapshot.material.tint,
        backgroundColor = snapshot.material.backgroundColor,
        fallbackBaseColor = snapshot.material.fallbackBaseColor,
    )

    fun toScaledGlassFrame(snapshot: GlassMemberSnapshot): GlassMergedMember {
        // Takes the smaller of the width and height ratios of rect to layoutRect. For example,
        // rect 50x30 over layoutRect 100x40 gives 0.5 and 0.75, so radii are halved. A zero-width
        // or zero-height layoutRect makes the Float division give Infinity or NaN.
        val widthScale = (snapshot.rect.right - snapshot.rect.left) / (snapshot
            .layoutRect.right - snapshot.layoutRect.left)
        val heightScale = (snapshot.rect.bottom - snapshot.rect.top) / (snapshot
            .layoutRect.bottom - snapshot.layoutRect.top)
        val scale = min(widthScale, heightScale)
        return GlassMergedMember(
            rect = snapshot.rect,
            cornerRadii = snapshot.material.cornerRadii * scale,
            tint = snapshot.material.tint,
            backgroundColor = snapshot.material.backgroundColor,
            fallbackBaseColor = snapshot.material.fallbackBaseColor,
            layoutRect = snapshot.sampleLayoutRect,
        )
    }

    /**
     * The target comes first in the argument order. The from frame is scaled, and the result is
     * to's material with the blended colors, radii and fallback color.
     */
    fun interpolateMatchedPair(
        to: GlassMemberSnapshot,
        from: GlassMemberSnapshot,
        fraction: Float,
    ): Pair<Rect, ResolvedGlassStyle> {
        val interpolated = lerpFrame(
            from = toScaledGlassFrame(from),
            to = toGlassFrame(to),
            fraction = fraction,
        )
        return interpolated.rect to to.material.copy(
            backgroundColor = interpolated.backgroundColor,
            tint = interpolated.tint,
            cornerRadii = interpolated.cornerRadii,
            fallbackBaseColor = interpolated.fallbackBaseColor,
        )
    }

    /**
     * Returns the nearest node that is not member itself by reference and shares its modifier and
     * enabled flag, measured by layout-rect distance. Returns null when none qualify.
     */
    fun findClosestMatch(
        member: GlassMemberSnapshot,
        members: List<GlassMemberSnapshot>,
    ): GlassMemberSnapshot? = members.filter { candidate ->
        candidate.identity is GlassMemberNode &&
            candidate.identity !== member.identity &&
            candidate.key.modifier == member.key.modifier &&
            candidate.key.enabled == member.key.enabled
    }.minByOrNull { candidate ->
        ItemMerger.boundsDistance(member.layoutRect, candidate.layoutRect)
    }

    fun findBestMatch(
        member: GlassMemberSnapshot,
        members: List<GlassMemberSnapshot>,
        distanceThreshold: Float,
        excludedIdentities: Set<Any> = emptySet(),
    ): GlassMemberSnapshot? {
        // Holds baseline bounds per identity, skipping excluded ones. They feed both the filter's
        // distance and the ranking.
        val contourBaselines = ItemMerger.boundsByKey(
            members = members,
            excludedIdentities = excludedIdentities,
        )
        // Candidates must be matchable and either share member's key or lie within
        // distanceThreshold. Same-key candidates sort first, then nearer ones.
        return members.filter { candidate ->
            candidate.identity is GlassMemberNode &&
                candidate.identity !== member.identity &&
                candidate.identity !in excludedIdentities &&
                isMatchable(member = member, candidate = candidate) &&
                (
                    ItemMerger.haveSameKey(candidate, member) ||
                        contourBaselines.distanceScore(
                            candidate,
                            member,
                        ) < distanceThreshold
                    )
        }.sortedWith(
            compareBy(
                { candidate -> contourBaselines.overlapKey(member, candidate) },
                { candidate -> contourBaselines.distanceKey(member, candidate) },
            ),
        ).firstOrNull { candidate ->
            val simulatedMembers = members.map { existingMember ->
                if (existingMember.identity === member.identity) {
                    // Simulates member taking the candidate's rect, key and layout, linked to the
                    // candidate, while every other member stays as is.
                    existingMember.copy(
                        rect = candidate.rect,
                        key = candidate.key,
                        layoutRect = candidate.layoutRect,
                        link = candidate.identity,
                    )
                } else {
                    existingMember
                }
            }
            // Accepts a candidate only if the merge puts member and candidate in one group whose
            // nodes all have a key compatible with member. The first accepted candidate in ranked
            // order wins, and each try reruns the merge.
            ItemMerger.mergeItems(
                members = simulatedMembers,
                threshold = distanceThreshold,
            ).groups.any { group ->
                group.members.any { groupMember -> groupMember.identity === member.identity } &&
                    group.members.any { groupMember -> groupMember.identity === candidate.identity } &&
                    group.members.filter { groupMember ->
                        groupMember.identity is GlassMemberNode
                    }.all { groupMember ->
                        hasCompatibleKey(member = groupMember, match = member)
                    }
            }
        }
    }

    /**
     * Both layout rects must be valid and both snapshots translation-only. Keys must match apart
     * from resolvedOptics, which is copied from the candidate before comparing.
     */
    fun isMatchable(
        member: GlassMemberSnapshot,
        candidate: GlassMemberSnapshot,
    ): Boolean = ItemMerger.isValidBounds(member.layoutRect) &&
        ItemMerger.isValidBounds(candidate.layoutRect) &&
        member.translationOnly &&
        candidate.translationOnly &&
        candidate.key == member.key.copy(resolvedOptics = candidate.key.resolvedOptics) &&
        hasCompatibleKey(member = candidate, match = member)

    /**
     * Only match's modifier is checked: a Static host accepts any source selection, and otherwise
     * both selections must be equal.
     */
    fun hasCompatibleKey(
        member: GlassMemberSnapshot,
        match: GlassMemberSnapshot,
    ): Boolean = match.key.modifier is GlassInputHost.Static ||
        member.sourceSelection == match.sourceSelection

    private fun lerpFloat(
        fraction: Float,
        from: Float,
        to: Float,
    ): Float = from + (to - from) * fraction

    /**
     * Keeps right and bottom at least 1 past left and top, so the rect never collapses or flips.
     * For example, left 10 with a blended right of 10.4 gives right 11.
     */
    private fun lerpRect(
        fraction: Float,
        from: Rect,
        to: Rect,
    ): Rect {
        val left = lerpFloat(fraction, from.left, to.left)
        val top = lerpFloat(fraction, from.top, to.top)
        val rightCandidate = lerpFloat(fraction, from.right, to.right)
        val bottomCandidate = lerpFloat(fraction, from.bottom, to.bottom)
        return Rect(
            left,
            top,
            max(rightCandidate, left + 1f),
            max(bottomCandidate, top + 1f),
        )
    }

    /**
     * Measures from match's layout rect to member's baseline bounds, or to member's own layout
     * rect when the map has no entry for it.
     */
    private fun Map<Any, Rect>.distanceScore(
        member: GlassMemberSnapshot,
        match: GlassMemberSnapshot,
    ): Float = ItemMerger.boundsDistance(
        match.layoutRect,
        this[member.identity] ?: member.layoutRect,
    )

    /**
     * Swaps the arguments, so the baseline looked up belongs to the candidate when called as
     * distanceKey(member, candidate).
     */
    private fun Map<Any, Rect>.distanceKey(
        member: GlassMemberSnapshot,
        match: GlassMemberSnapshot,
    ): Float = distanceScore(match, member)

    /**
     * Same-key candidates give false, which sorts before true.
     */
    private fun Map<Any, Rect>.overlapKey(
        member: GlassMemberSnapshot,
        match: GlassMemberSnapshot,
    ): Boolean = !ItemMerger.haveSameKey(match, member)
}
