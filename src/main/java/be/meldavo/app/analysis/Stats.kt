/*
 * Small numeric helpers for the analysis code: descriptive statistics, a z-score, clamping, a
 * logistic function, a Gaussian log-density and binomial coefficients.
 */
package be.meldavo.app.analysis

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

object Stats {
    fun mean(values: List<Double>): Double = if (values.isEmpty()) 0.0 else values.sum() / values.size

    fun variance(values: List<Double>): Double {
        if (values.size <= 1) return 0.0
        val m = mean(values)
        // Divides by size-1 (sample variance); fewer than two values give 0.
        return values.sumOf { (it - m) * (it - m) } / (values.size - 1)
    }

    fun stddev(values: List<Double>): Double = sqrt(max(variance(values), 0.0))

    fun z(value: Double, mean: Double, sd: Double): Double =
        if (sd <= 1e-12) 0.0 else (value - mean) / sd

    fun clamp(value: Double, low: Double, high: Double): Double = minOf(high, maxOf(low, value))

    fun sigmoid(value: Double): Double = 1.0 / (1.0 + exp(-value))

    fun logGaussian(value: Double, mean: Double, sd: Double): Double {
        if (sd <= 1e-9) return 0.0
        val s = (value - mean) / sd
        // The constant term of the Gaussian log-density is left out, so only differences between
        // results are meaningful; a near-zero sd returns 0.
        return -0.5 * s * s - ln(sd)
    }

    fun combinations(n: Int, k: Int): Double {
        if (k < 0 || k > n) return 0.0
        if (k == 0 || k == n) return 1.0
        val capped = minOf(k, n - k)
        var out = 1.0
        // Working from the smaller k keeps intermediates small: C(5,2) goes 1*4/1 = 4, then 4*5/2
        // = 10.
        for (i in 1..capped) out = out * (n - capped + i) / i
        return out
    }
}
