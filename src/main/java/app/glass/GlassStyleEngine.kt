/*
 * Passes the app style and theme mode to the local style's resolve and returns its resolved
 * values.
 */
package app.glass

/**
 * Resolves the element's style over the local (composition) style: [GlassStyle.resolve] applies
 * the regular preset, then [localStyle], then [appStyle] last, so the element's own fields win.
 */
internal object GlassStyleEngine {
    fun resolve(localStyle: GlassStyle, appStyle: GlassStyle, themeMode: ThemeMode): GlassStyleValues =
        localStyle.resolve(appStyle, themeMode)
}
