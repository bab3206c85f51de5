/*
 * Shows a lottery game's past draws year by year, plus a detail page for one draw with statistics
 * computed by StatisticalEngine. HistoryScreen collects the draws, loading and error flows from
 * MainViewModel and keeps the selected year in local state. For the current year it lists
 * DrawHistoryCard items, newest first. For earlier years it asks the view model to load that year
 * and shows twelve MonthCalendar grids, which fill in when the draws flow updates. Tapping a card
 * or a calendar day hands the draw to onOpenDraw, and DrawDetailScreen then passes the game, all
 * draws and that draw's date to the engine and shows the result.
 */
package be.meldavo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import be.meldavo.app.MainViewModel
import be.meldavo.app.analysis.StatisticalEngine
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.ui.DrawNumbers
import be.meldavo.app.ui.NumiCard
import be.meldavo.app.ui.theme.numiBlue
import be.meldavo.app.ui.theme.numiCyan
import be.meldavo.app.ui.theme.numiViolet

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun HistoryScreen(
    viewModel: MainViewModel,
    game: LotteryGame,
    onBack: () -> Unit,
    onOpenDraw: (LotteryDraw) -> Unit,
    modifier: Modifier = Modifier
) {
    val draws by viewModel.draws.collectAsState()
    val historyLoading by viewModel.historyLoading.collectAsState()
    val historyError by viewModel.historyError.collectAsState()
    // One zone serves both the current-year check and the draw filter, so year boundaries follow
    // Brussels local time on both sides.
    val brussels = ZoneId.of("Europe/Brussels")
    val currentYear = ZonedDateTime.now(brussels).year
    // Lower bound for the back arrow: 2004 for EuroMillions and 2000 for every other game.
    val firstYear = if (game == LotteryGame.EURO_MILLIONS) 2004 else 2000
    // Held with remember, so the choice is lost when this composable leaves the composition, and
    // it starts again at the current year.
    var selectedYear by remember { mutableIntStateOf(currentYear) }
    // Recomputed on every recomposition. It keeps only draws of this game whose Brussels-local
    // year equals the selected year, so draws loaded for other years stay in the flow but are
    // hidden.
    val yearDraws = draws.filter { it.game == game && it.date.atZone(brussels).year == selectedYear }

    // Restarts whenever the year or game changes. The current year is never requested here: its
    // draws must already be in the draws flow, which is why its empty state asks the user to check
    // the connection.
    LaunchedEffect(selectedYear, game) {
        if (selectedYear != currentYear) {
            viewModel.loadHistoryYear(game, selectedYear)
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 14.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = onBack) { Text("⌂ menu") }
                Text("Historique ${game.displayName}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
        }
        item {
            NumiCard {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Decrementing stops at firstYear. With a current year of 2025, EuroMillions
                    // can browse 2004 through 2025, which is 22 years.
                    IconButton(
                        onClick = { selectedYear -= 1 },
                        enabled = selectedYear > firstYear
                    ) { Text("◀") }
                    Text(
                        if (selectedYear == currentYear) "Année en cours · $selectedYear" else "Année $selectedYear",
                        fontWeight = FontWeight.Bold
                    )
                    // The forward arrow cannot pass the current year, so selectedYear always stays
                    // within firstYear..currentYear.
                    IconButton(
                        onClick = { selectedYear += 1 },
                        enabled = selectedYear < currentYear
                    ) { Text("▶") }
                }
            }
        }
        // The loading row and the error text are independent items placed above the content. Both
        // can appear together, and neither hides the list or the calendars.
        if (historyLoading) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp))
                    Text("  Chargement des tirages $selectedYear…")
                }
            }
        }
        historyError?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }

        // The current year gets a flat list, while past years get the calendar view even while
        // their draws are still loading.
        if (selectedYear == currentYear) {
            if (yearDraws.isEmpty()) {
                item { NumiCard { Text("Aucun tirage disponible. Vérifiez la connexion.", fontWeight = FontWeight.Bold) } }
            } else {
                // Newest first. Keying by id keeps each row's identity when the list changes, and
                // LazyColumn rejects duplicate keys, so draw ids must be unique within a year.
                val sorted = yearDraws.sortedByDescending { it.date }
                items(sorted.size, key = { i -> sorted[i].id }) { i ->
                    DrawHistoryCard(sorted[i]) { onOpenDraw(sorted[i]) }
                }
            }
        } else {
            // Always twelve months, even with no draws loaded, so the grids show the scheduled
            // days at once and the cyan cells appear when the draws arrive.
            items(12) { index ->
                val month = index + 1
                MonthCalendar(
                    game = game,
                    year = selectedYear,
                    month = month,
                    draws = yearDraws,
                    onOpenDraw = onOpenDraw
                )
            }
        }
    }
}

@Composable
private fun DrawHistoryCard(draw: LotteryDraw, onClick: () -> Unit) {
    // Built once per card. The zone lets the draw date be printed as a Brussels calendar date in
    // French with full weekday and month names.
    val formatter = remember {
        DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH).withZone(ZoneId.of("Europe/Brussels"))
    }
    NumiCard(Modifier.clickable(onClick = onClick), true) {
        // French day names are lowercase, so only the first letter is raised: "samedi 4 janvier"
        // becomes "Samedi 4 janvier".
        Text(formatter.format(draw.date).replaceFirstChar { it.titlecase(Locale.FRENCH) }, fontWeight = FontWeight.Bold)
        DrawNumbers(draw, true)
        Text("Touchez pour ouvrir le tirage et son analyse.", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.48f))
    }
}

@Composable
private fun MonthCalendar(
    game: LotteryGame,
    year: Int,
    month: Int,
    draws: List<LotteryDraw>,
    onOpenDraw: (LotteryDraw) -> Unit
) {
    val brussels = ZoneId.of("Europe/Brussels")
    val yearMonth = YearMonth.of(year, month)
    val first = yearMonth.atDay(1)
    // DayOfWeek.value runs from Monday=1 to Sunday=7, so this is the number of blanks before day
    // 1. A month starting on a Wednesday gets 2 blanks.
    val leading = first.dayOfWeek.value - 1
    // Monday-first grid: empty cells before day 1 and after the last day fill whole weeks.
    val dates = mutableListOf<LocalDate?>()
    repeat(leading) { dates += null }
    for (day in 1..yearMonth.lengthOfMonth()) dates += yearMonth.atDay(day)
    // Padding example: a 31-day month starting on Wednesday has 2 + 31 = 33 cells, which is padded
    // to 35, giving five rows.
    while (dates.size % 7 != 0) dates += null
    // associateBy keeps the last draw for a given Brussels date, so if two draws fall on the same
    // day only one is reachable from the grid.
    val byDay = draws.associateBy { it.date.atZone(brussels).toLocalDate() }

    NumiCard {
        Text(yearMonth.month.getDisplayName(java.time.format.TextStyle.FULL, Locale.FRENCH).replaceFirstChar { it.titlecase(Locale.FRENCH) }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            listOf("L", "M", "M", "J", "V", "S", "D").forEach { Text(it, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }
        }
        dates.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                week.forEach { date ->
                    if (date == null) {
                        Box(Modifier.weight(1f).height(36.dp))
                    } else {
                        val draw = byDay[date]
                        // drawWeekdaysIso is compared against the same ISO numbering (Monday=1),
                        // so a scheduled day is highlighted even when no draw for it is loaded.
                        val scheduled = game.drawWeekdaysIso.contains(date.dayOfWeek.value)
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(2.dp)
                                .height(34.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    when {
                                        // Order matters: an available draw gets blue even on an
                                        // unscheduled day. Scheduled days without a draw get a
                                        // faint violet, and all other days stay transparent.
                                        draw != null -> numiBlue.copy(alpha = 0.20f)
                                        scheduled -> numiViolet.copy(alpha = 0.08f)
                                        else -> Color.Transparent
                                    }
                                )
                                .border(1.dp, if (draw != null) numiCyan.copy(alpha = 0.72f) else Color.Transparent, RoundedCornerShape(8.dp))
                                .clickable(enabled = draw != null) { draw?.let(onOpenDraw) },
                            contentAlignment = Alignment.Center
                        ) {
                            // Days that are neither scheduled nor hold a draw are dimmed. Bold
                            // follows the schedule alone, so a draw on an unscheduled day shows at
                            // full colour but normal weight.
                            Text(
                                date.dayOfMonth.toString(),
                                color = if (scheduled || draw != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.32f),
                                fontWeight = if (scheduled) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
        }
        // This legend matches the colouring rules above and must change together with them.
        Text("Cyan : tirage disponible. Les autres jours surlignés indiquent les jours de tirage prévus.", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
    }
}

@Composable
fun DrawDetailScreen(
    viewModel: MainViewModel,
    draw: LotteryDraw,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val draws by viewModel.draws.collectAsState()
    // Recomputed only when the draw or the draws list changes. Each run creates a new engine and
    // calls analyze on the composition thread, with the draw's date as the third argument.
    val snapshot = remember(draw, draws) { StatisticalEngine().analyze(draw.game, draws, draw.date) }
    val formatter = remember { DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH).withZone(ZoneId.of("Europe/Brussels")) }

    LazyColumn(modifier = modifier.fillMaxSize().padding(16.dp), contentPadding = PaddingValues(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Like the history screen, this back button just calls onBack; where it leads is decided
        // by the caller.
        item { OutlinedButton(onClick = onBack) { Text("⌂ menu") } }
        item {
            Text(draw.game.displayName, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text(formatter.format(draw.date).replaceFirstChar { it.titlecase(Locale.FRENCH) }, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.60f))
        }
        item { NumiCard { DrawNumbers(draw) } }
        item {
            NumiCard {
                Text("Analyse jusqu’à ce tirage", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("Tirages analysés : ${snapshot.drawCount}")
                // The chi-square value is shown with one decimal, using the default locale's
                // decimal separator.
                Text("Indice χ² : ${"%.1f".format(snapshot.chiSquare)}")
                Text(snapshot.uniformityMessage, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f), style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            NumiCard {
                Text("Classement à cette date", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Shows the first eight metrics in the order the engine returns them, so the
                // ranking depends on how analyze orders its list. Fewer rows appear if it returns
                // fewer.
                snapshot.metrics.take(8).forEach { metric ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("#${metric.number}", fontWeight = FontWeight.Bold)
                        // Both the z score and the combined score are rounded to two decimals for
                        // display only.
                        Text("z ${"%.2f".format(metric.zScore)} · NUMi ${"%.2f".format(metric.combinedScore)}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
