/*
 * Prints debug messages to standard error when enabled; the message lambda runs only when logging
 * is on.
 */
package app

/**
 * Debug log of the glass library; silent unless [isEnabled] is set.
 */
internal object GlassLog {
    @Volatile
    var isEnabled: Boolean = false

    inline fun log(tag: String, throwable: Throwable? = null, message: () -> String) {
        if (!isEnabled) return
        System.err.println("$tag: ${message()}")
        throwable?.printStackTrace()
    }
}
