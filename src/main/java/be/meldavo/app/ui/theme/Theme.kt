/*
 * Picks light or dark from the stored AppearanceMode, following the system setting only for
 * AUTOMATIC. It then wraps the content in a MaterialTheme built from the shared brand colors. Only
 * the listed color roles are set; the others keep the Material defaults of the chosen scheme.
 */
package be.meldavo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import be.meldavo.app.model.AppearanceMode

/**
 * Brand colors shared by both schemes. Cyan is the dark primary and blue the light one, violet and
 * gold fill the same roles in both, and the navy tones serve as dark backgrounds and light-mode
 * text.
 */
val numiCyan = Color(0xFF00C8F0)
val numiBlue = Color(0xFF2F6BFF)
val numiViolet = Color(0xFF8A4DFF)
val numiGold = Color(0xFFFFB830)
val numiNavy = Color(0xFF050A1E)
val numiNavy2 = Color(0xFF0C1238)

/**
 * Components.kt tells dark from light by the background's luminance (below 0.45 is dark), so the
 * dark scheme uses the navy background and the light one white.
 */
@Composable
fun NUMiTheme(appearance: AppearanceMode, content: @Composable () -> Unit) {
    val dark = when (appearance) {
        AppearanceMode.AUTOMATIC -> isSystemInDarkTheme()
        AppearanceMode.LIGHT -> false
        AppearanceMode.DARK -> true
    }
    val colors = if (dark) {
        darkColorScheme(
            primary = numiCyan, secondary = numiViolet, tertiary = numiGold,
            background = numiNavy, surface = numiNavy2, onBackground = Color.White, onSurface = Color.White
        )
    } else {
        lightColorScheme(
            primary = numiBlue, secondary = numiViolet, tertiary = numiGold,
            background = Color.White, surface = Color.White, onBackground = numiNavy, onSurface = numiNavy
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}
