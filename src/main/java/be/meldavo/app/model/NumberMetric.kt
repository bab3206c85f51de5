/*
 * Holds one number's statistics, from raw frequency and gap to several derived scores.
 */
package be.meldavo.app.model

data class NumberMetric(
    val number: Int,
    val frequency: Int,
    val expected: Double,
    val zScore: Double,
    val gap: Int,
    val recencyScore: Double,
    val bayesianScore: Double,
    val combinedScore: Double,
)
