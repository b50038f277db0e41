package app.glass

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.GlassInputHost
import org.junit.jupiter.api.Test

class GlassJobsTest {
    @Test
    fun explore() {
        JobScene { input -> Box(Modifier.offset(40.dp, 20.dp).size(80.dp).glassSharedElement(input)) }.use {
            val p = it.frames(); it.save("single"); zoom("single")
            for (y in listOf(20, 21, 23, 26, 30, 40, 60)) p.dumpRow(y, 36..124)
        }
    }
}
