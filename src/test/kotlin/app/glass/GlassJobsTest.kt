package app.glass

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.GlassInputHost
import org.junit.jupiter.api.Test

class GlassJobsTest {
    val big = createStyle {
        pressedInteraction = GlassInteractionResponse(lightingIntensity = GlassResponseValue(1f), scaleX = GlassResponseValue(1.25f), scaleY = GlassResponseValue(1.25f))
    }
    fun run(name: String, container: Boolean, anchor: AnchorMode, scope: MaterialScope) {
        val source = MutableInteractionSource()
        JobScene { input ->
            Box(Modifier.fillMaxSize().then(if (container) Modifier.glassContainer() else Modifier)) {
                Box(Modifier.offset(80.dp, 20.dp).size(80.dp).glassSharedElement(input, big, interactionSource = source, anchorMode = anchor, materialScope = scope))
            }
        }.use {
            var p = it.frames()
            val press = PressInteraction.Press(Offset(70f, 40f))
            source.tryEmit(press)
            p = it.frames(30)
            it.save(name)
            println("$name: " ); p.dumpRow(60, 60..180 step 4); p.dumpRow(15, 60..180 step 4)
        }
    }
    @Test
    fun explore() {
        run("alone", false, AnchorMode.Pointer, MaterialScope.MaterialOnly)
        run("cont-pointer", true, AnchorMode.Pointer, MaterialScope.MaterialOnly)
        run("cont-center", true, AnchorMode.Center, MaterialScope.MaterialOnly)
        run("cont-content", true, AnchorMode.Center, MaterialScope.MaterialAndContent)
    }
}
