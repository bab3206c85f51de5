/*
 * Holds the splash as two composable lambdas. splashContent lays out the mascot and logo with a
 * BoxScope receiver. animatedSplash hands that content to NUMiBackground, typed so it can be
 * passed straight as the content of an animated visibility block. Being values rather than
 * functions, both drop into content slots without extra wrapping.
 */
package be.meldavo.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import be.meldavo.app.R

// The splash that NUMiApp fades out over the app after two seconds.
internal object Splash {
    // Centered floating mascot above the NUMi logo.
    val splashContent: @Composable BoxScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the mascot as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(R.drawable.numi_floating),
                contentDescription = null, modifier = Modifier.size(96.dp)
            )
            // The horizontal padding narrows the logo's width within the full-width column.
            NUMiLogo(Modifier.padding(
                horizontal = 88.dp
            ), false)
        }
    }

    /**
     * The AnimatedVisibilityScope receiver is not used inside. It only lets this lambda serve as
     * AnimatedVisibility content. splashContent is passed as NUMiBackground's content, so that
     * parameter accepts a BoxScope receiver lambda.
     */
    val animatedSplash: @Composable AnimatedVisibilityScope.() -> Unit = {
        NUMiBackground(
            content = splashContent
        )
    }
}
