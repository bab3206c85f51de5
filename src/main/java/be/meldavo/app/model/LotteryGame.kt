package be.meldavo.app.model

/**
 * Games supported by the app.
 */
enum class LotteryGame(
    val displayName: String,
    val mainRange: IntRange,
    val mainCount: Int,
    val secondaryRange: IntRange?,
    val secondaryCount: Int,
    val jackpotOdds: Int,
) {
    /**
     * The odds are C(50,5) × C(12,2) = 2,118,760 × 66 = 139,838,160.
     */
    EURO_MILLIONS(
        displayName = "EuroMillions",
        mainRange = 1..50,
        mainCount = 5,
        secondaryRange = 1..12,
        secondaryCount = 2,
        jackpotOdds = 139_838_160,
    ),
    /**
     * The odds are C(45,6) = 8,145,060, and the bonus ball plays no part in them.
     */
    LOTTO(
        displayName = "Lotto",
        mainRange = 1..45,
        mainCount = 6,
        secondaryRange = null,
        secondaryCount = 0,
        jackpotOdds = 8_145_060,
    );

    /** ISO day-of-week for draw weekdays (consistent with `DayOfWeek.value`). */
    val drawWeekdaysIso: Set<Int>
        get() = when (this) {
            // These match DayOfWeek.value, where Monday is 1, so 2 is Tuesday.
            EURO_MILLIONS -> setOf(2, 5) // Tue, Fri
            LOTTO -> setOf(3, 6)         // Wed, Sat
        }
}
