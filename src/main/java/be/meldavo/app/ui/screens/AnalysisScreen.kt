/*
 * Shows the statistical analysis for one lottery game, a fixed guide to the indicators it uses,
 * and a card for one suggested grid. AnalysisScreen reads the view model's analysis state and asks
 * it to compute when the state belongs to another game or holds no result with nothing running. It
 * then builds one lazy list whose sections depend on the state's calculating flag, error, snapshot
 * and backtest. Results appear only once computation has finished and the state's game matches the
 * requested game. LabelValue rows are shared by the diagnostic card, the backtest card and
 * NumberCard, while guideCard adds one card item per guide topic.
 */
package be.meldavo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import be.meldavo.app.MainViewModel
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.TicketGrid
import be.meldavo.app.ui.NumberSelection
import be.meldavo.app.ui.NumiCard

/**
 * The game shown comes from the caller. The data comes from viewModel.analysis, so the state may
 * still describe an earlier game until calculateAnalysis replaces it.
 */
@Composable
fun AnalysisScreen(
    viewModel: MainViewModel,
    game: LotteryGame,
    onBack: () -> Unit,
    onOpenGuide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on each new analysis value. The effect below reads
    // whatever value is current when it starts.
    val state by viewModel.analysis.collectAsState()
    // Keyed on game, so the effect runs on first composition and again only when game changes. A
    // state change alone, such as a finished or failed run, never restarts it.
    LaunchedEffect(game) {
        // A state for game A on a screen for game B always recalculates. The same game with a
        // snapshot does nothing. The same game still calculating does not start a second run. A
        // finished run with no snapshot, such as a failure, is retried on entry.
        if (state.game != game || (state.snapshot == null && !state.calculating)) {
            viewModel.calculateAnalysis(game)
        }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onBack) { Text("Retour") }
                Text("Analyse ${game.displayName}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
        }
        // The progress card is the only status shown during a run, because the result sections
        // below also require calculating to be false.
        if (state.calculating) {
            item {
                NumiCard {
                    CircularProgressIndicator()
                    Text("Analyse des tirages réels… L’interface reste disponible pendant ce traitement.")
                }
            }
        }
        // The error card has no calculating or game check, so an error can appear next to the
        // progress card or next to results.
        state.error?.let { error ->
            item {
                NumiCard {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        }
        // The game check keeps a previous game's results off screen during the first composition,
        // before the effect's calculateAnalysis call has updated the state.
        if (!state.calculating && state.snapshot != null && state.game == game) {
            item {
                NumiCard {
                    Text("Bonnes combinaisons (v2)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("Combinaisons valides classées par l’indice NUMi. Aucune garantie de gain.")
                }
            }
            // At most three suggestions are shown, in the order the state holds them. A shorter
            // list shows fewer cards and an empty list shows none.
            val bestSuggestions = state.suggestions.take(3)
            // Keys must be unique within the list, so two suggestions with the same id would break
            // the lazy list. Badges follow position: the first is "Top score", the second "BAL",
            // and the third "DIV". The card is built with no toggle label and selected set to
            // false, so it shows no toggle button.
            itemsIndexed(bestSuggestions, key = { _, item -> item.id }) { index, suggestion ->
                NumberCard(
                    title = "Pick #${index + 1}",
                    badge = when (index) {
                        0 -> "Top score"
                        1 -> "BAL"
                        else -> "DIV"
                    },
                    numbers = TicketGrid(suggestion.main, suggestion.secondary),
                    profileLines = suggestion.rationale,
                    score = suggestion.score,
                    axisLabel = "Indice NUMi v2",
                    selected = false,
                    onToggleActionLabel = "",
                    onToggleSelection = {},
                    onSave = { viewModel.saveAndTrack(suggestion) },
                )
            }
            // The guide button sits between the picks and the diagnostic. It only invokes the
            // caller's onOpenGuide.
            item {
                OutlinedButton(onOpenGuide, modifier = Modifier.fillMaxWidth()) {
                    Text("Comprendre les indicateurs")
                }
            }
            // The snapshot is copied to a local val so Kotlin can smart-cast it after the null
            // check. The delegated state property cannot be smart-cast.
            val snapshot = state.snapshot
            if (snapshot != null) {
                item {
                    NumiCard {
                        Text("Diagnostic", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        LabelValue("Tirages analysés", snapshot.drawCount.toString())
                        // String.format uses the device's default locale, so decimals may show a
                        // comma on French devices. The same applies to every formatted number on
                        // this screen.
                        LabelValue("Indice χ²", String.format("%.1f", snapshot.chiSquare))
                        Text(snapshot.uniformityMessage, color = MaterialTheme.colorScheme.onSurface.copy(alpha = .62f), style = MaterialTheme.typography.bodySmall)
                    }
                }
                item {
                    NumiCard {
                        Text("Numéros les mieux classés", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        // Only the first twelve metrics are shown, in the snapshot's own order.
                        // The divider is drawn before every row except the first, so it separates
                        // rows and never leads the list.
                        snapshot.metrics.take(12).forEachIndexed { index, metric ->
                            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = .07f))
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(metric.number.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp))
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                    Text("Fréquence ${metric.frequency} · écart ${metric.gap} tirage(s)")
                                    Text("z = ${String.format("%.2f", metric.zScore)} · indice NUMi = ${String.format("%.2f", metric.combinedScore)}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .58f), style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            }
            // The backtest card is optional. It appears only when the state carries a backtest,
            // and still only under the finished-and-same-game guard above.
            state.backtest?.let { backtest ->
                item {
                    NumiCard {
                        Text("Backtest walk-forward", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        LabelValue("Tirages testés", backtest.testedDraws.toString())
                        LabelValue("Moyenne de numéros trouvés", String.format("%.2f", backtest.meanMainHits))
                        // The best hit count is shown against the game's main count, for example
                        // 3/5 when three of five main numbers matched.
                        LabelValue("Meilleur résultat", "${backtest.bestMainHits}/${game.mainCount}")
                        LabelValue("Jackpots reconstitués", backtest.exactJackpots.toString())
                        Text("Le backtest n’autorise jamais l’algorithme à regarder le tirage qu’il tente de prévoir.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .62f), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * One row with the label on the left and the bold value pushed to the far edge.
 */
@Composable
private fun LabelValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/**
 * A static list with no state. Only onBack leaves this screen.
 */
@Composable
fun MetricsGuideScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            OutlinedButton(onBack) { Text("Retour") }
        }
        item {
            Text(
                "Comprendre les indicateurs",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        // Each guideCard call adds exactly one item, so the cards appear in the order of these
        // calls.
        guideCard(
            "À quoi servent ces indicateurs ?",
            "NUMi analyse l’historique des tirages pour classer les numéros et les combinaisons. Ces indicateurs aident à lire les données ; ils ne garantissent pas un gain.",
        )
        guideCard(
            "Fréquence",
            "Nombre de fois où un numéro est apparu dans l’historique observé.",
        )
        guideCard(
            "Écart",
            "Nombre de tirages écoulés depuis la dernière sortie d’un numéro. Un grand écart signifie simplement qu’il n’est pas sorti depuis longtemps.",
        )
        guideCard(
            "z-score (z)",
            "Le z-score mesure à quel point la fréquence observée s’éloigne de la moyenne attendue.\n\n• z proche de 0 : comportement très normal\n• z positif : plus fréquent que la moyenne\n• z négatif : moins fréquent que la moyenne",
        )
        guideCard(
            "Indice χ²",
            "Le χ² mesure si la répartition globale des numéros ressemble à une répartition régulière ou si certains numéros s’écartent davantage que prévu.",
        )
        guideCard(
            "Indice NUMi / score",
            "Le score interne combine plusieurs éléments : fréquence, écart, récence, équilibre de la combinaison et pénalités sur certains motifs trop populaires.",
        )
        guideCard(
            "Important",
            "Même avec ces indicateurs, un tirage équitable reste aléatoire. Toutes les combinaisons valides gardent la même probabilité théorique.",
        )
    }
}

/**
 * As an extension on LazyListScope, this can only be called inside a lazy list's content block,
 * where it adds one titled card item.
 */
private fun LazyListScope.guideCard(title: String, text: String) {
    item {
        NumiCard {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = .68f),
            )
        }
    }
}

/**
 * One suggested grid: its numbers, its score under [axisLabel] and the reasons behind it. A blank
 * [onToggleActionLabel] shows no toggle.
 */
@Composable
fun NumberCard(
    title: String,
    badge: String,
    numbers: TicketGrid,
    profileLines: List<String>,
    score: Double,
    axisLabel: String,
    selected: Boolean,
    onToggleActionLabel: String,
    onToggleSelection: () -> Unit,
    onSave: () -> Unit,
) {
    // The selected flag is passed to NumiCard as its interactive flag. The analysis screen always
    // passes false.
    NumiCard(interactive = selected) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(badge, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        }
        // The main and secondary numbers are passed separately, as the TicketGrid holds them.
        NumberSelection(numbers.main, numbers.secondary)
        // The score is shown with two decimals under the caller's axis label.
        LabelValue(axisLabel, String.format("%.2f", score))
        // Each rationale line becomes its own bulleted text. An empty list adds nothing.
        profileLines.forEach { line ->
            Text("• $line", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .68f), style = MaterialTheme.typography.bodySmall)
        }
        // isNotBlank also hides the toggle for a whitespace-only label, not just an empty one.
        if (onToggleActionLabel.isNotBlank()) {
            OutlinedButton(onToggleSelection, modifier = Modifier.fillMaxWidth()) { Text(onToggleActionLabel) }
        }
        // The save button is always shown, whatever the selection state, and calls onSave on each
        // click.
        Button(onSave, modifier = Modifier.fillMaxWidth()) { Text("Sauvegarder cette grille") }
    }
}
