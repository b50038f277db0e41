package app

/**
 * One recorded state of a backdrop: equal snapshots hold the same content.
 */
internal data class InputSnapshot(
    val source: Any,
    val version: Long,
)
