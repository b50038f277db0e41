/*
 * Tests how glass styles compose and resolve. plus and configure layer styles with later values
 * winning, the empty style is dropped, and chained styles flatten into one GlassStyleList.
 * Variants supply per-theme presets, and resolve applies the Regular preset, then the style, then
 * an override. One case loads the classes again in a separate class loader to check that the
 * variant presets exist when GlassVariant is initialised before GlassStyle.
 */
package app.glass

import androidx.compose.ui.graphics.Color
import app.glass.ThemeMode.Dark
import app.glass.ThemeMode.Light
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URLClassLoader

class StyleRulesTest {
    init {
        // The other cases here do not depend on which style class this JVM loaded first; the first
        // case below checks that order in a fresh class loader.
        GlassStyle.DEFAULT
    }

    @Test
    fun theVariantPresetsAreSetWhenAVariantIsTheFirstStyleTouched() {
        // The child loader gets the test class path with the platform loader as parent, so app
        // classes are loaded and initialised again rather than shared with this JVM's copies.
        val urls = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }
        URLClassLoader(urls.toTypedArray(), ClassLoader.getPlatformClassLoader()).use { loader ->
            Class.forName("app.glass.GlassVariant", true, loader)
            // Kotlin exposes the companion object as a static field named Companion; reading it
            // initialises GlassStyle in the fresh loader.
            val companion = Class.forName("app.glass.GlassStyle", true, loader).getField("Companion").get(null)
            // These are the JVM getters of the companion's regularStyle and clearStyle properties,
            // and the test requires both to return non-null.
            for (getter in listOf("getRegularStyle", "getClearStyle")) {
                assertNotNull(companion.javaClass.getMethod(getter).invoke(companion), getter)
            }
        }
    }

    /**
     * Resolves in the light theme with no effective override unless a test says otherwise.
     */
    private fun GlassStyle.resolved(mode: ThemeMode = Light, override: GlassStyle = GlassStyle.DEFAULT) =
        resolve(override, mode)

    @Test
    fun laterStylesWinInPlusAndConfigure() {
        val a = createStyle { contrast = 0.1f; whitePoint = 0.2f }
        val b = createStyle { contrast = 0.3f }
        // Whichever style is added last decides contrast.
        assertEquals(0.3f, (a + b).resolved().contrast)
        assertEquals(0.1f, (b + a).resolved().contrast)
        // A field the later style leaves alone keeps the earlier value.
        assertEquals(0.2f, (a + b).resolved().whitePoint)
        assertEquals(0.5f, a.configure { contrast = 0.5f }.resolved().contrast)
        // The 0.5 set through configure on b is overridden because a is added after it.
        assertEquals(0.1f, b.configure { contrast = 0.5f }.plus(a).resolved().contrast)
    }

    @Test
    fun theEmptyStyleIsDroppedAndListsFlattenInOrder() {
        val a = createStyle { contrast = 0.1f }
        val b = createStyle { contrast = 0.2f }
        val c = createStyle { contrast = 0.3f }
        // Combining with the empty style, on either side, returns the other operand itself rather
        // than a wrapper.
        assertSame(a, GlassStyle + a)
        assertSame(a, a + GlassStyle.DEFAULT)
        // Grouping does not matter: both nestings flatten to the same three-element list in order.
        assertEquals(GlassStyleList(listOf(a, b, c)), (a + b) + c)
        assertEquals(GlassStyleList(listOf(a, b, c)), a + (b + c))
    }

    @Test
    fun variantsPickTheirPresetPerThemeMode() {
        val regularDark = GlassVariant.Regular.resolved(Dark)
        assertEquals(-0.22f, regularDark.whitePoint)
        assertEquals(1.1f, regularDark.chromaMultiplier)
        assertEquals(Color.Black.copy(alpha = 0.32f), regularDark.edgeShadow)
        assertEquals(GlassOptics.SUBTLE, regularDark.optics)
        assertEquals(24f, regularDark.specularExponent)

        val clearLight = GlassVariant.Clear.resolved(Light)
        assertEquals(0.17f, clearLight.whitePoint)
        assertEquals(0.04f, clearLight.chromaticAberrationStrength)
        assertEquals(GlassOptics.STRONG, clearLight.optics)

        val clearDark = GlassVariant.Clear.resolved(Dark)
        assertEquals(-0.18f, clearDark.whitePoint)
        assertEquals(1.0f, clearDark.chromaMultiplier)
        assertEquals(0.1f, clearDark.contentNormalBlend)
        assertEquals(GlassOptics.STRONG, clearDark.optics)

        // Regular in a light theme writes the base preset back over Clear.
        val backToRegular = (GlassVariant.Clear + GlassVariant.Regular).resolved(Light)
        assertEquals(0.55f, backToRegular.whitePoint)
        assertEquals(GlassOptics.SUBTLE, backToRegular.optics)
    }

    @Test
    fun resolveAppliesTheRegularPresetThenTheStyleThenTheOverride() {
        // With no style values set, the Dark Regular preset shows through, matching regularDark
        // above.
        assertEquals(-0.22f, GlassStyle.DEFAULT.resolved(Dark).whitePoint)
        val style = createStyle { whitePoint = 0.3f; contrast = 0.2f }
        val override = createStyle { whitePoint = 0.4f }
        val values = style.resolved(Dark, override)
        assertEquals(0.4f, values.whitePoint)
        assertEquals(0.2f, values.contrast)
        // chromaMultiplier is set by neither the style nor the override, so it comes from the Dark
        // Regular preset.
        assertEquals(1.1f, values.chromaMultiplier)
        assertEquals(0.3f, style.resolved(Dark).whitePoint)
    }
}
