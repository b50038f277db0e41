package app.glass

/**
 * User-facing theme mode.
 */
enum class ThemeMode {
    /**
     * Only two modes exist; there is no value that follows the system setting.
     */
    Light,
    Dark
}
