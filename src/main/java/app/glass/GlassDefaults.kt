package app.glass

/**
 * Default configuration values for the glass cluster system.
 */
object GlassDefaults {

    /** Default offset spring configuration. */
    val offsetSpring: androidx.compose.a.a.K<androidx.compose.e.h.e> = androidx.compose.a.a.k.a(1f, 1500f)

    /**
     * Shadow color taken from o.a.a() and passed through a(0.14f).
     */
    val shadowColor: androidx.compose.e.i.o = androidx.compose.e.i.o.a.a().a(0.14f)

    /** Default tint color. */
    val tintColor: androidx.compose.e.i.o = androidx.compose.e.i.o.a.f()

    /** Default edge color. */
    val edgeColor: androidx.compose.e.i.o = androidx.compose.e.i.o.a.f()

    /** Default border width. */
    val borderWidth: androidx.compose.e.z.f = androidx.compose.e.z.f.d(1)

    /** Default corner shape. */
    val borderShape: androidx.compose.b.k.g = androidx.compose.b.k.h.a(androidx.compose.e.z.f.d(16))

    val shapeType: EdgeShape = EdgeShape.Circle

    val blurMode: GlassDetail = GlassDetail.Simple

    /**
     * Private, so code outside GlassDefaults cannot read this radius.
     */
    private val blurRadius: androidx.compose.e.z.f = androidx.compose.e.z.f.d(16)
}
