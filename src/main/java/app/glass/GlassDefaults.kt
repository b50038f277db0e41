package app.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Default configuration values for the glass cluster system.
 */
object GlassDefaults {

    /** Default offset spring configuration. */
    val offsetSpring: FiniteAnimationSpec<Offset> = spring(dampingRatio = 1f, stiffness = 1500f)

    /**
     * Shadow color: Color.Black with its alpha set to 0.14f.
     */
    val shadowColor: Color = Color.Black.copy(alpha = 0.14f)

    /** Default tint color. */
    val tintColor: Color = Color.Transparent

    /** Default edge color. */
    val edgeColor: Color = Color.Transparent

    /** Default border width. */
    val borderWidth: Dp = 1.dp

    /** Default corner shape. */
    val borderShape: RoundedCornerShape = RoundedCornerShape(16.dp)

    val shapeType: EdgeShape = EdgeShape.Circle

    val blurMode: GlassDetail = GlassDetail.Simple

    /**
     * Private, so code outside GlassDefaults cannot read this radius.
     */
    private val blurRadius: Dp = 16.dp
}
