/*
 * Holds a glass element's runtime settings and resolves `localStyle`, `style` and `themeMode`
 * through GlassStyleEngine into `uniforms`, which most read-only getters expose. Every setter and
 * every resolve reports changes to `invalidationListener` as integer flags, one call per flag.
 * `refreshKeys` wraps the hovered, focused and pressed responses from `uniforms` into versioned
 * slots, then rebuilds the slot set and the topology derived from it. `beginBatch` and `endBatch`
 * defer resolving so that many style changes cost one resolve.
 */
package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import app.GlassLog as GlassLogger

/**
 * Subclasses supply the construction; the `open` members `isInteracting` and `alpha` may be
 * overridden.
 */
internal abstract class GlassRuntimeConfiguration protected constructor() {
    /**
     * Pre-incremented in `obtainKey`, so the first slot gets version 1 and later slots get
     * strictly larger versions.
     */
    private var versionCounter: Long = 0L
    /**
     * Slot for the hovered response; `secondKey` holds the focused response and `thirdKey` the
     * pressed one, and each is null when its response is null.
     */
    private var firstKey: GlassInteractionSlot? = null
    private var secondKey: GlassInteractionSlot? = null
    private var thirdKey: GlassInteractionSlot? = null

    private var keySet: GlassInteractionSlots = GlassInteractionSlots()
    /**
     * Derived from `keySet`, and replaced only when `keySet` changes.
     */
    private var keyState: GlassInteractionTopology = GlassInteractionTopology.fromSlots(keySet)

    /**
     * Nesting depth of open batches; while it is above zero, `updateUniforms` only sets
     * `pendingUpdate`.
     */
    private var batchDepth: Int = 0
    private var pendingUpdate: Boolean = false

    /**
     * Called once per flag; while it is null, change notifications are dropped.
     */
    var invalidationListener: ((Int) -> Unit)? = null

    internal var brushProvider: GlassBrushProvider = DirectShaderFactory
        set(value) {
            // Identity comparison, so a distinct but equal provider still sends the flag.
            if (field !== value) {
                field = value
                notifyFlags(4194304)
            }
        }

    internal fun refreshKeys() {
        // Returns early when all three responses match the current slots, so versions are not
        // bumped and no flags are sent; a null slot and a null response count as a match.
        if (firstKey?.response == uniforms.hoveredInteraction &&
            secondKey?.response == uniforms.focusedInteraction &&
            thirdKey?.response == uniforms.pressedInteraction) return
        // Read before the slots change, because `animatedValue` comes from `keyState`, which the
        // rebuild replaces.
        val oldAnimatedValue = animatedValue
        firstKey = obtainKey(firstKey, uniforms.hoveredInteraction)
        secondKey = obtainKey(secondKey, uniforms.focusedInteraction)
        thirdKey = obtainKey(thirdKey, uniforms.pressedInteraction)
        onInteractionConfigurationChanged(oldAnimatedValue)
    }

    private fun onInteractionConfigurationChanged(oldAnimatedValue: Float?) {
        rebuildKeyState()
        notifyFlags(2097152)
        // Setters pass null, so only `refreshKeys` can send 1048576, and only when the maximum
        // refraction multiplier actually moved.
        if (oldAnimatedValue != null && oldAnimatedValue != animatedValue)
            notifyFlags(1048576)
    }

    private fun rebuildKeyState() {
        // The arguments are passed positionally in the order focused, hovered, pressed.
        val newKeySet = GlassInteractionSlots(secondKey, firstKey, thirdKey)
        // Equal slot sets keep the existing `keyState` instance instead of recomputing the
        // topology.
        if (newKeySet != keySet) {
            keySet = newKeySet
            keyState = GlassInteractionTopology.fromSlots(keySet)
        }
    }

    // Keeps the slot while its response is unchanged; otherwise a new slot gets the next version.
    private fun obtainKey(
        current: GlassInteractionSlot?,
        response: GlassInteractionResponse?,
    ): GlassInteractionSlot? =
        when {
            // If the response is unchanged, the slot and its version are kept. For example, with
            // the counter at 3, a changed hovered response gets a new slot with version 4.
            current?.response == response -> current
            response == null -> null
            else -> GlassInteractionSlot(++versionCounter, response)
        }

    private val animatedValue: Float
        get() = keyState.maxRefractionMultiplier

    private fun updateUniforms() {
        // Inside a batch, the resolve is deferred to the outermost `endBatch`.
        if (batchDepth > 0) {
            pendingUpdate = true
            return
        }
        val new =
            GlassStyleEngine.resolve(
                localStyle = localStyle,
                appStyle = style,
                themeMode = themeMode,
            )
        val old = uniforms
        // `uniforms` is swapped before reporting, so a listener that reads the getters sees the
        // new values.
        uniforms = new
        reportChanges(old, new)
    }

    @PublishedApi
    internal fun beginBatch() {
        batchDepth++
    }

    @PublishedApi
    internal fun endBatch() {
        // Each call must follow a `beginBatch`; only the call that brings the depth back to zero
        // flushes, and it does a single resolve however many changes were deferred.
        batchDepth--
        if (batchDepth == 0 && pendingUpdate) {
            pendingUpdate = false
            updateUniforms()
        }
    }

    private fun notifyFlags(flags: Int) {
        invalidationListener?.invoke(flags)
    }

    // Sends the listener one flag for each resolved value that differs.
    private fun reportChanges(old: GlassStyleValues, new: GlassStyleValues) {
        // A change in the radius fraction sends the same two flags as a change in the interaction
        // configuration.
        if (old.interactionLightRadiusFraction != new.interactionLightRadiusFraction) {
            notifyFlags(2097152)
            notifyFlags(1048576)
        }
        if (old.interactionPositionAnimationSpec != new.interactionPositionAnimationSpec)
            notifyFlags(2097152)
        if (old.optics != new.optics) notifyFlags(1)
        if (old.specularIntensity != new.specularIntensity)
            notifyFlags(2)
        if (old.edgeShadow != new.edgeShadow) notifyFlags(64)
        if (old.ambientResponse != new.ambientResponse)
            notifyFlags(4)
        if (old.lightPosition != new.lightPosition)
            notifyFlags(128)
        if (old.specularExponent != new.specularExponent)
            notifyFlags(131072)
        if (old.fresnelExponent != new.fresnelExponent)
            notifyFlags(262144)
        if (old.backgroundColor != new.backgroundColor) notifyFlags(8)
        if (old.tint != new.tint) notifyFlags(16)
        if (old.shape != new.shape) notifyFlags(512)
        // Uses the same flag as `sizeScale`, because `alpha` is the product of both.
        if (old.alpha != new.alpha) notifyFlags(4096)
        if (old.contrast != new.contrast) notifyFlags(8192)
        if (old.whitePoint != new.whitePoint) notifyFlags(16384)
        if (old.chromaMultiplier != new.chromaMultiplier) notifyFlags(32768)
        if (old.edgeSoftness != new.edgeSoftness) notifyFlags(32)
        if (old.contentNormalBlend != new.contentNormalBlend)
            notifyFlags(65536)
        if (old.surfaceProfile != new.surfaceProfile)
            notifyFlags(1024)
        if (old.chromaticAberrationStrength != new.chromaticAberrationStrength)
            notifyFlags(256)
        if (old.chromaticAberrationMode != new.chromaticAberrationMode)
            notifyFlags(2048)
    }

    internal val dynamics
        get() = keyState

    internal val interactionDriver
        get() = keySet

    /**
     * Focus alone does not count as interacting; only a hovered or pressed slot does.
     */
    internal open val isInteracting: Boolean
        get() = keySet.hovered != null || keySet.pressed != null

    internal val interactionLightRadiusFraction: Float
        get() = uniforms.interactionLightRadiusFraction

    internal val optics: GlassOptics
        get() = uniforms.optics

    internal val specularIntensity: Float
        get() = uniforms.specularIntensity

    internal val edgeShadow: Color
        get() = uniforms.edgeShadow

    internal val ambientResponse: Float
        get() = uniforms.ambientResponse

    internal val backgroundColor: Color
        get() = uniforms.backgroundColor

    internal val tint: Color
        get() = uniforms.tint

    internal val edgeSoftness: Dp
        get() = uniforms.edgeSoftness

    internal val lightPosition: Alignment
        get() = uniforms.lightPosition

    internal val chromaticAberrationStrength: Float
        get() = uniforms.chromaticAberrationStrength

    internal val surfaceProfile: EdgeShape
        get() = uniforms.surfaceProfile

    internal val chromaticAberrationMode: GlassDetail
        get() = uniforms.chromaticAberrationMode

    internal val shape: RoundedCornerShape
        get() = uniforms.shape

    /**
     * The style's resolved alpha before `sizeScale` is applied.
     */
    internal val baseScale: Float
        get() = uniforms.alpha

    internal val contrast: Float
        get() = uniforms.contrast

    internal val whitePoint: Float
        get() = uniforms.whitePoint

    internal val chromaMultiplier: Float
        get() = uniforms.chromaMultiplier

    internal val contentNormalBlend: Float
        get() = uniforms.contentNormalBlend

    internal val specularExponent: Float
        get() = uniforms.specularExponent

    internal val fresnelExponent: Float
        get() = uniforms.fresnelExponent

    /**
     * For example, a style alpha of 0.8 with a `sizeScale` of 0.5 gives 0.4.
     */
    internal open val alpha: Float
        get() = baseScale * sizeScale

    /** The style's alpha times [sizeScale]; [alpha] under the name the flag comments use. */
    internal val effectiveScale: Float
        get() = alpha

    internal var interactionSource: InteractionSource? = null
        set(value) {
            // Identity comparison; the change is logged and the slots are re-evaluated without
            // sending 1048576.
            if (field !== value) {
                GlassLogger.log(TAG) {
                    "interactionSource changed. Current: $field. New: $value"
                }
                field = value
                onInteractionConfigurationChanged(oldAnimatedValue = null)
            }
        }

    internal var interactionTransformTarget: MaterialScope = MaterialScope.MaterialOnly
        set(value) {
            // Same handling as `interactionSource`: an identity check, a log entry, then a
            // configuration rebuild.
            if (field !== value) {
                GlassLogger.log(TAG) {
                    "interactionTransformTarget changed. Current: $field. New: $value"
                }
                field = value
                onInteractionConfigurationChanged(oldAnimatedValue = null)
            }
        }

    internal var interactionTransformPivot: AnchorMode = AnchorMode.Pointer
        set(value) {
            if (field !== value) {
                GlassLogger.log(TAG) {
                    "interactionTransformPivot changed. Current: $field. New: $value"
                }
                field = value
                onInteractionConfigurationChanged(oldAnimatedValue = null)
            }
        }

    internal val interactionPositionAnimationSpec: FiniteAnimationSpec<Offset>
        get() = uniforms.interactionPositionAnimationSpec

    internal var reducedMotionPolicy: MotionPreference = MotionPreference.System
        set(value) {
            // A policy change reuses the interaction reconfiguration path, which sends 2097152.
            if (field !== value) {
                GlassLogger.log(TAG) {
                    "interactionReducedMotionPolicy changed. Current: $field. New: $value"
                }
                field = value
                onInteractionConfigurationChanged(oldAnimatedValue = null)
            }
        }

    internal var style: GlassStyle = GlassStyle.DEFAULT
        set(value) {
            // Structural equality, so an equal copy does nothing; the per-field flags from the
            // resolve come first, then 524288.
            if (field != value) {
                GlassLogger.log(TAG) {
                    "style changed. Current: $field. New: $value"
                }
                field = value
                updateUniforms()
                notifyFlags(524288)
            }
        }

    internal var outline: GlassMergedField? = null
        set(value) {
            // Structural equality; the outline only sends its flag and does not trigger a resolve.
            if (field != value) {
                field = value
                notifyFlags(33554432)
            }
        }

    internal var opticalSize: Size? = null
        set(value) {
            if (field != value) {
                field = value
                notifyFlags(67108864)
            }
        }

    internal var sizeScale: Float = 1f
        set(value) {
            if (field != value) {
                field = value
                notifyFlags(4096)
            }
        }

    internal var themeMode: ThemeMode = ThemeMode.Light
        set(value) {
            // The flag is sent before the resolve, so at that moment a listener still sees the old
            // `uniforms`; `accessibility` uses the same flag.
            if (field !== value) {
                field = value
                notifyFlags(16777216)
                updateUniforms()
            }
        }

    internal var localStyle: GlassStyle = GlassStyle.DEFAULT
        set(value) {
            // Only the assignment and the log depend on identity.
            if (field !== value) {
                GlassLogger.log(TAG) { "LocalGlassStyle changed. Current: $field. New: $value" }
                field = value
            }
            // The resolve runs on every assignment, even of the same instance, but `reportChanges`
            // sends flags only for values that differ.
            updateUniforms()
        }

    internal var accessibility: GlassAccessibilitySettings = GlassAccessibilitySettings()
        set(value) {
            // Structural equality; this sends the flag but does not re-resolve `uniforms`.
            if (field != value) {
                GlassLogger.log(TAG) {
                    "Glass accessibility changed. Current: $field. New: $value"
                }
                field = value
                notifyFlags(16777216)
            }
        }

    /**
     * Declared after `style`, `themeMode` and `localStyle`, so their initial values are set when
     * this resolve runs; only `updateUniforms` replaces it afterwards.
     */
    internal var uniforms: GlassStyleValues =
        GlassStyleEngine.resolve(
            localStyle = localStyle,
            appStyle = style,
            themeMode = themeMode,
        )
        private set

    companion object {
        private const val TAG = "GlassRuntimeConfiguration"
    }
}
