/*
 * Shared Jetpack Compose pieces for the app's screens: an animated gradient backdrop, the
 * wordmark, cards, action buttons, numbered balls and plain text blocks. Most components set a
 * dark flag when the theme background's luminance is below 0.45, and they pick their colours and
 * alphas from that flag. NUMiBackground keeps a tick counter that a coroutine advances only while
 * the lifecycle is at least STARTED and the system animator scale is above zero. Its canvas
 * derives every drift and pulse from that tick. Lottery numbers go from DrawNumbers to
 * NumberSelection, which lays out one NumberBall per value.
 */
package be.meldavo.app.ui

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import be.meldavo.app.R
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.ui.theme.numiBlue
import be.meldavo.app.ui.theme.numiCyan
import be.meldavo.app.ui.theme.numiGold
import be.meldavo.app.ui.theme.numiNavy
import be.meldavo.app.ui.theme.numiNavy2
import be.meldavo.app.ui.theme.numiViolet
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fills its area with a base gradient, draws glows, ribbons and particles on a Canvas, then draws
 * the caller's content. Because content comes after the Canvas in the Box, it always sits on top
 * of the decoration.
 */
@Composable
fun NUMiBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // A luminance below 0.45 selects the dark palette. A white background (luminance 1) stays
    // light, and a near-black one goes dark.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.45f
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The remembered value is only the starting state. The observer below keeps it in step
    // afterwards.
    var appActive by remember { mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }

    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. onDispose removes it, so
    // the observer does not outlive this composable.
    DisposableEffect(lifecycleOwner) {
        // Every event re-reads the current state instead of checking which event fired. After
        // ON_STOP the state is CREATED, so appActive becomes false.
        val observer = LifecycleEventObserver { _, _ ->
            appActive = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Read once, because remember has no keys, so a change to the setting while this stays
    // composed is not seen. If the read throws, runCatching falls back to true. A scale of 0 turns
    // the motion off.
    val systemAnimationsEnabled = remember {
        runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        }.getOrDefault(true)
    }

    var motionTick by remember { mutableIntStateOf(0) }
    // Restarts whenever either key changes. When the condition is false the block returns at once,
    // so motionTick stops at its last value.
    LaunchedEffect(appActive, systemAnimationsEnabled) {
        if (appActive && systemAnimationsEnabled) {
            while (isActive) {
                // At 125 ms per step the counter advances 8 times a second. The modulo keeps it
                // between 0 and 4095, so it wraps after about 512 seconds.
                delay(125)
                motionTick = (motionTick + 1) % 4096
            }
        }
    }

    val base = if (dark) {
        Brush.linearGradient(
            listOf(numiNavy, Color(0xFF091333), numiNavy2, Color(0xFF05050D))
        )
    } else {
        Brush.linearGradient(
            listOf(Color.White, Color(0xFFF4F9FF), Color(0xFFF7F1FF), Color(0xFFFBFBFF))
        )
    }

    Box(modifier = modifier.fillMaxSize().background(base)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // When motion is off, phase is forced to 0 here, so the scene rests at its base layout
            // even if motionTick is not zero.
            val animate = appActive && systemAnimationsEnabled
            // For example, tick 100 gives a phase of 6.5 radians. The different multipliers below
            // make each element cycle at its own rate.
            val phase = if (animate) motionTick * 0.065f else 0f
            val glow = if (dark) 0.24f else 0.10f
            // Drift and radii scale with the shorter side, so the layout keeps its proportions in
            // both orientations. With a 400 px short side, driftA swings about ±6.4 px.
            val min = size.minDimension
            val driftA = sin(phase) * min * 0.016f
            val driftB = cos(phase * 0.72f) * min * 0.018f
            // Pulse stays between 0.9 and 1.0. A sine of -1 gives 0.9 and a sine of +1 gives 1.0.
            val pulse = 0.9f + 0.1f * (0.5f + 0.5f * sin(phase * 0.58f))

            // The gradient and the circle share a centre and radius, so each glow fades to
            // transparent exactly at the circle's edge.
            val purpleCenter = Offset(size.width * 0.18f + driftA, size.height * 0.16f + driftB)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(numiViolet.copy(alpha = glow * pulse), numiViolet.copy(alpha = glow * 0.35f), Color.Transparent),
                    center = purpleCenter,
                    radius = min * 0.62f
                ),
                radius = min * 0.62f,
                center = purpleCenter
            )

            // Swapping driftA and driftB and flipping a sign sends this glow along a different
            // path from the purple one.
            val blueCenter = Offset(size.width * 0.92f - driftB, size.height * 0.44f + driftA)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(numiBlue.copy(alpha = glow * 0.94f), numiBlue.copy(alpha = glow * 0.30f), Color.Transparent),
                    center = blueCenter,
                    radius = min * 0.68f
                ),
                radius = min * 0.68f,
                center = blueCenter
            )

            // Has only two stops, so the cyan fades straight to transparent with no middle ring.
            val cyanCenter = Offset(size.width * 0.20f + driftB, size.height * 0.90f - driftA)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(numiCyan.copy(alpha = glow * 0.82f * pulse), Color.Transparent),
                    center = cyanCenter,
                    radius = min * 0.52f
                ),
                radius = min * 0.52f,
                center = cyanCenter
            )

            // Two slowly drifting light ribbons.
            val ribbonA = sin(phase * 0.55f) * size.height * 0.012f
            // The curve starts at -12% and ends at 112% of the width, so both stroke ends lie
            // off-screen. The endpoints and control points shift in opposite directions by
            // ribbonA, which bends the curve as the phase moves.
            val topRibbon = Path().apply {
                moveTo(-size.width * 0.12f, size.height * 0.13f + ribbonA)
                cubicTo(
                    size.width * 0.24f, size.height * 0.04f - ribbonA,
                    size.width * 0.68f, size.height * 0.25f + ribbonA,
                    size.width * 1.12f, size.height * 0.13f - ribbonA
                )
            }
            // With no start or end given, the gradient spans the whole canvas. Its transparent
            // outer stops fade the ribbon out toward the sides.
            drawPath(
                path = topRibbon,
                brush = Brush.linearGradient(
                    listOf(
                        Color.Transparent,
                        numiCyan.copy(alpha = if (dark) 0.28f else 0.12f),
                        numiViolet.copy(alpha = if (dark) 0.26f else 0.10f),
                        Color.Transparent
                    )
                ),
                style = Stroke(width = if (dark) 3.2f else 2.1f)
            )

            // Uses cosine at a different rate, with the signs flipped against the top ribbon, so
            // the two ribbons never move in step.
            val ribbonB = cos(phase * 0.48f) * size.height * 0.010f
            val bottomRibbon = Path().apply {
                moveTo(-size.width * 0.10f, size.height * 0.72f - ribbonB)
                cubicTo(
                    size.width * 0.22f, size.height * 0.62f + ribbonB,
                    size.width * 0.72f, size.height * 0.86f - ribbonB,
                    size.width * 1.10f, size.height * 0.72f + ribbonB
                )
            }
            drawPath(
                path = bottomRibbon,
                brush = Brush.linearGradient(
                    listOf(
                        Color.Transparent,
                        numiViolet.copy(alpha = if (dark) 0.20f else 0.08f),
                        numiBlue.copy(alpha = if (dark) 0.25f else 0.10f),
                        Color.Transparent
                    )
                ),
                style = Stroke(width = if (dark) 2.6f else 1.8f)
            )

            // Small particles drifting around fixed, evenly scattered positions.
            val particleCount = 24
            val particleAlpha = if (dark) 0.38f else 0.14f
            for (i in 0 until particleCount) {
                // The positions depend only on the index, so they stay fixed from frame to frame.
                // For i = 3, (3*37)%101 = 10 puts x at 10/101 of the width, and (3*71)%97 = 19
                // puts y at 19/97 of the height.
                val px = size.width * ((i * 37) % 101) / 101f
                val py = size.height * ((i * 71) % 97) / 97f
                // Adding i * 0.61 offsets each particle's wave, so they do not all move together.
                val wave = phase * 0.33f + i * 0.61f
                val dx = sin(wave) * min * 0.009f
                val dy = cos(wave * 0.83f) * min * 0.007f
                // The radius cycles 1.3, 2.05, 2.8 and 3.55 px with i % 4.
                val radius = 1.3f + (i % 4) * 0.75f
                // The colour cycles cyan, blue, violet with i % 3. Together with the radius cycle,
                // the pattern repeats every 12 particles.
                val color = when (i % 3) {
                    0 -> numiCyan
                    1 -> numiBlue
                    else -> numiViolet
                }
                drawCircle(color = color.copy(alpha = particleAlpha), radius = radius, center = Offset(px + dx, py + dy))
            }
        }
        content()
    }
}

/**
 * Picks the dark or light wordmark drawable from the same luminance test. Compact gives a height
 * of 42 dp, otherwise 68 dp, across the full width.
 */
@Composable
fun NUMiLogo(modifier: Modifier = Modifier, compact: Boolean = true) {
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.45f
    Image(
        painter = painterResource(if (dark) R.drawable.numi_wordmark_dark else R.drawable.numi_wordmark_light),
        contentDescription = "NUMi",
        modifier = modifier
            .fillMaxWidth()
            .height(if (compact) 42.dp else 68.dp)
    )
}

/**
 * A thin 68 by 3 dp pill with a cyan-blue-violet gradient and a tinted glow.
 */
@Composable
fun NumiAccentLine() {
    Box(
        modifier = Modifier
            .width(68.dp)
            .height(3.dp)
            .shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(100.dp),
                ambientColor = numiBlue.copy(alpha = 0.35f),
                spotColor = numiViolet.copy(alpha = 0.35f)
            )
            .clip(RoundedCornerShape(100.dp))
            .background(Brush.horizontalGradient(listOf(numiCyan, numiBlue, numiViolet)))
    )
}

/**
 * Draws a translucent rounded card with a gradient border. The caller's content goes into a padded
 * Column spaced 10 dp apart.
 */
@Composable
fun NumiCard(
    modifier: Modifier = Modifier,
    interactive: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.45f
    val border = Brush.linearGradient(
        listOf(
            numiCyan.copy(alpha = if (dark) 0.38f else 0.24f),
            numiBlue.copy(alpha = if (dark) 0.20f else 0.15f),
            numiViolet.copy(alpha = if (dark) 0.40f else 0.24f)
        )
    )
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (interactive) Modifier.shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(26.dp),
                    ambientColor = numiBlue.copy(alpha = 0.13f),
                    spotColor = numiViolet.copy(alpha = 0.16f)
                ) else Modifier
            )
            .border(if (dark) 0.9.dp else 0.7.dp, border, RoundedCornerShape(26.dp)),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (dark) Color(0xFF0B1229).copy(alpha = 0.84f) else Color.White.copy(alpha = 0.90f),
            contentColor = MaterialTheme.colorScheme.onSurface
        )
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

/**
 * A full-width gradient button with an icon, a title and an optional subtitle.
 */
@Composable
fun NumiPrimaryAction(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(22.dp),
                ambientColor = numiBlue.copy(alpha = 0.22f),
                spotColor = numiViolet.copy(alpha = 0.22f)
            )
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF0D8AD8), numiBlue, numiViolet)))
            .border(1.dp, Color.White.copy(alpha = 0.24f), RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 17.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // The icon has no description, so accessibility services rely on the title text.
            Icon(icon, contentDescription = null, tint = Color.White)
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleSmall)
                // Skips the subtitle line when it is null, empty or only whitespace.
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, color = Color.White.copy(alpha = 0.84f), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * A tile whose background, border and icon circle are all tinted with the caller's colour. The
 * tint alpha rises in dark mode, 0.16 against 0.08 for the background.
 */
@Composable
fun NumiActionTile(
    icon: ImageVector,
    title: String,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.45f
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                if (dark) Brush.linearGradient(listOf(Color(0xFF111831).copy(alpha = 0.92f), tint.copy(alpha = 0.16f)))
                else Brush.linearGradient(listOf(Color.White.copy(alpha = 0.94f), tint.copy(alpha = 0.08f)))
            )
            .border(0.8.dp, tint.copy(alpha = 0.34f), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(tint.copy(alpha = if (dark) 0.15f else 0.10f))
                    .border(0.8.dp, tint.copy(alpha = 0.42f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, contentDescription = null, tint = tint)
            }
            Spacer(Modifier.width(10.dp))
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * A 42 dp round icon-only button. contentDescription is required because there is no visible text
 * to describe it.
 */
@Composable
fun NumiGlassIconButton(
    icon: ImageVector,
    contentDescription: String,
    tint: Color = numiCyan,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.45f
    Box(
        modifier = modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(if (dark) Color(0xFF111831).copy(alpha = 0.84f) else Color.White.copy(alpha = 0.92f))
            .border(0.8.dp, tint.copy(alpha = 0.36f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = contentDescription, tint = tint)
    }
}

/**
 * Accent switches the ball from the cyan-blue-violet gradient to a gold-orange one. Diameter is in
 * dp.
 */
@Composable
fun NumberBall(number: Int, accent: Boolean = false, diameter: Int = 42) {
    val colors = if (accent) {
        listOf(numiGold, Color(0xFFFF8B2B), Color(0xFFE77C0A))
    } else {
        listOf(numiCyan, numiBlue, numiViolet)
    }
    Box(
        modifier = Modifier
            .size(diameter.dp)
            .shadow(
                elevation = 9.dp,
                shape = CircleShape,
                ambientColor = (if (accent) numiGold else numiViolet).copy(alpha = 0.30f),
                spotColor = (if (accent) numiGold else numiBlue).copy(alpha = 0.20f)
            )
            .clip(CircleShape)
            .background(Brush.linearGradient(colors))
            .border(0.8.dp, Color.White.copy(alpha = 0.62f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "%02d".format(number),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Shows the main numbers, then an optional secondary row and an optional bonus ball. The secondary
 * and bonus balls use the 37 dp accent style.
 */
@Composable
fun NumberSelection(main: List<Int>, secondary: List<Int> = emptyList(), bonus: Int? = null, showLabels: Boolean = true) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // Six or more main numbers shrink each ball to 35 dp, fewer use 39 dp. For example,
            // five numbers give 39 dp balls spaced evenly across the width.
            main.forEach { NumberBall(it, false, if (main.size >= 6) 35 else 39) }
        }
        // An empty list drops the whole secondary row, label included.
        if (secondary.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (showLabels) Text("Étoiles", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f), style = MaterialTheme.typography.labelMedium)
                secondary.forEach { NumberBall(it, true, diameter = 37) }
            }
        }
        // A null bonus leaves out the complementary row.
        if (bonus != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (showLabels) Text("Complémentaire", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f), style = MaterialTheme.typography.labelMedium)
                NumberBall(bonus, true, diameter = 37)
            }
        }
    }
}

/**
 * Passes the draw's fields straight through, so the draw's field order decides which row each list
 * fills.
 */
@Composable
fun DrawNumbers(draw: LotteryDraw, showLabels: Boolean = true) {
    NumberSelection(draw.main, draw.secondary, draw.bonus, showLabels)
}

/**
 * A centred title with a dimmed message, padded by 28 dp.
 */
@Composable
fun EmptyState(title: String, message: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(message, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f), textAlign = TextAlign.Center)
    }
}

/**
 * A title and a subtitle drawn with onBackground colours, followed by the accent line.
 */
@Composable
fun NumiScreenHeader(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground)
        Text(subtitle, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f), style = MaterialTheme.typography.bodyMedium)
        NumiAccentLine()
    }
}

/**
 * Fixed French notice that results stay random and that players should stake only what they can
 * afford to lose. It is shown muted at 0.45 alpha and centred.
 */
@Composable
fun NumiEthicsNotice() {
    Text(
        "Les tirages restent aléatoires : NUMi ne garantit aucun gain. Jouez avec modération, uniquement des sommes que vous pouvez perdre.",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
    )
}
