package app.glass

import app.glass.core.GlassModifier
import kotlin.math.max
import kotlin.math.min

internal object GlassTransitions {

    fun applySpringOverride(
        spec: androidx.compose.a.a.K<Float>,
        disableDeviceEffects: Boolean,
    ): androidx.compose.a.a.K<Float> {
        // The spec passes through untouched unless device effects are disabled.
        if (!disableDeviceEffects) return spec
        // Keeps the stiffness of an ak spec and falls back to 1500f for other specs. That is the
        // same stiffness GlassDefaults.offsetSpring uses.
        val stiffness = (spec as? androidx.compose.a.a.ak<*>)?.b() ?: 1500f
        return androidx.compose.a.a.k.a(1f, stiffness)
    }

    fun lerpFrame(
        from: GlassMergedMember,
        to: GlassMergedMember,
        fraction: Float,
    ): GlassMergedMember {
        // Only the colors use the clamped fraction. Rects and radii take the raw fraction, so
        // spring overshoot can carry geometry past either end.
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
            tint = androidx.compose.e.i.q.a(from.tint, to.tint, clampedFraction),
            backgroundColor = androidx.compose.e.i.q.a(from.backgroundColor, to.backgroundColor, clampedFraction),
            fallbackBaseColor = to.fallbackBaseColor,
            layoutRect = lerpRect(fraction, from.layoutRect, to.layoutRect),
        )
    }

    fun toGlassFrame(snapshot: GlassMemberSnapshot): GlassMergedMember = GlassMergedMember(
        rect = snapshot.layoutRect,
        cornerRadii = snapshot.material.cornerRadii,
        tint = snapshot.material.tint,
        backgroundColor = snapshot.material.backgroundColor,
        fallbackBaseColor = snapshot.material.fallbackBaseColor,
    )

    fun toScaledGlassFrame(snapshot: GlassMemberSnapshot): GlassMergedMember {
        // Corner radii scale by the smaller of the two rect/layoutRect span ratios. For example,
        // spans of 50 over 100 and 80 over 100 give 0.5, which halves every radius. A zero-span
        // layoutRect divides by zero.
        val widthScale = (snapshot.rect.c() - snapshot.rect.a()) / (snapshot
            .layoutRect.c() - snapshot.layoutRect.a())
        val heightScale = (snapshot.rect.d() - snapshot.rect.b()) / (snapshot
            .layoutRect.d() - snapshot.layoutRect.b())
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

    fun interpolateMatchedPair(
        to: GlassMemberSnapshot,
        from: GlassMemberSnapshot,
        fraction: Float,
    ): Pair<androidx.compose.e.h.g, ResolvedGlassStyle> {
        // The source frame is scaled to its drawn rect, while the target frame is used as laid
        // out.
        val interpolated = lerpFrame(
            from = toScaledGlassFrame(from),
            to = toGlassFrame(to),
            fraction = fraction,
        )
        // Only background, tint, radii and fallback color are blended. Every other material field
        // comes from the target.
        return interpolated.rect to to.material.copy(
            backgroundColor = interpolated.backgroundColor,
            tint = interpolated.tint,
            cornerRadii = interpolated.cornerRadii,
            fallbackBaseColor = interpolated.fallbackBaseColor,
        )
    }

    /**
     * Closest node with the same modifier and enabled flag, by bounds distance, excluding the
     * member itself. Returns null when none qualifies.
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
        // Candidates with a baseline in this map are scored from it. Those without one are scored
        // from their own layoutRect.
        val contourBaselines = ItemMerger.boundsByKey(
            members = members,
            excludedIdentities = excludedIdentities,
        )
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

    fun isMatchable(
        member: GlassMemberSnapshot,
        candidate: GlassMemberSnapshot,
    ): Boolean = ItemMerger.isValidBounds(member.layoutRect) &&
        ItemMerger.isValidBounds(candidate.layoutRect) &&
        member.translationOnly &&
        candidate.translationOnly &&
        candidate.key == member.key.copy(resolvedOptics = candidate.key.resolvedOptics) &&
        hasCompatibleKey(member = candidate, match = member)

    fun hasCompatibleKey(
        member: GlassMemberSnapshot,
        match: GlassMemberSnapshot,
    ): Boolean = match.key.modifier is GlassModifier.ExcludedModifier ||
        member.sourceSelection == match.sourceSelection

    private fun lerpFloat(
        fraction: Float,
        from: Float,
        to: Float,
    ): Float = from + (to - from) * fraction

    private fun lerpRect(
        fraction: Float,
        from: androidx.compose.e.h.g,
        to: androidx.compose.e.h.g,
    ): androidx.compose.e.h.g {
        val left = lerpFloat(fraction, from.a(), to.a())
        val top = lerpFloat(fraction, from.b(), to.b())
        val rightCandidate = lerpFloat(fraction, from.c(), to.c())
        val bottomCandidate = lerpFloat(fraction, from.d(), to.d())
        return androidx.compose.e.h.g(
            left,
            top,
            max(rightCandidate, left + 1f),
            max(bottomCandidate, top + 1f),
        )
    }

    private fun Map<Any, androidx.compose.e.h.g>.distanceScore(
        member: GlassMemberSnapshot,
        match: GlassMemberSnapshot,
    ): Float = ItemMerger.boundsDistance(
        match.layoutRect,
        this[member.identity] ?: member.layoutRect,
    )

    private fun Map<Any, androidx.compose.e.h.g>.distanceKey(
        member: GlassMemberSnapshot,
        match: GlassMemberSnapshot,
    ): Float = distanceScore(match, member)

    private fun Map<Any, androidx.compose.e.h.g>.overlapKey(
        member: GlassMemberSnapshot,
        match: GlassMemberSnapshot,
    ): Boolean = !ItemMerger.haveSameKey(match, member)
}
