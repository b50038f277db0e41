package app.glass

sealed interface SizeSpec<out T> {
    @JvmInline
    value class Fixed<out T>(val value: T) : SizeSpec<T>

    @JvmInline
    value class Responsive<out T> private constructor(
        val points: List<OpticalSizePoint<T>>,
    ) : SizeSpec<T> {
        /**
         * These checks run for both constructors, because the vararg constructor delegates to this
         * primary one.
         */
        init {
            require(points.size >= 2) { "points must contain at least two values" }
            points.forEachIndexed { index, point ->
                if (index > 0) {
                    // Equal neighbours fail the check, so 10dp followed by 10dp throws. Order is
                    // by position, and the points are never sorted.
                    require(point.shortestDimension > points[index - 1].shortestDimension) {
                        "points shortest dimensions must be strictly increasing"
                    }
                }
            }
        }

        /**
         * @param points A sequence of at least two optical points with
         *   strictly increasing [OpticalSizePoint.shortestDimension] values.
         * @throws IllegalArgumentException if [points] contains fewer than two
         *   points or if the shortest dimensions are not strictly increasing.
         */
        constructor(
            vararg points: OpticalSizePoint<T>,
        ) : this(buildList(points.size) { addAll(points) })
    }
}
