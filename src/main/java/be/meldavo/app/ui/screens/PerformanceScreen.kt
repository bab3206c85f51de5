/*
 * Lists the tracked grids from the view model's tracked flow and lets the user mark each one as
 * played. Scoring is left to viewModel.evaluateTracked, which this screen calls whenever the draws
 * change and right after each mark. Each card's status depends on isPlayed, then mainHits, then
 * whether the grid has secondary numbers. Both flows are collected as Compose state, so every
 * store update recomposes the list.
 */
package be.meldavo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import be.meldavo.app.MainViewModel
import be.meldavo.app.ui.EmptyState
import be.meldavo.app.ui.NumberSelection
import be.meldavo.app.ui.NumiCard
import be.meldavo.app.ui.NumiScreenHeader

/**
 * Tracked grids. A grid marked as played is scored against the next draw of its game once the
 * loaded draws hold one.
 */
@Composable
fun PerformanceScreen(viewModel: MainViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val tracked by viewModel.tracked.collectAsState()
    // draws is collected only to key the LaunchedEffect below; the list itself renders from
    // tracked alone.
    val draws by viewModel.draws.collectAsState()
    // Scores again whenever the draws change, so a sync that brings the next draw shows the hits.
    LaunchedEffect(draws) { viewModel.evaluateTracked() }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { OutlinedButton(onBack) { Text("Retour") } }
        item { NumiScreenHeader("Suivi des performances", "Les grilles jouées sont comparées au tirage suivant de leur jeu.") }
        if (tracked.isEmpty()) {
            item { EmptyState("Aucune grille suivie", "Les grilles sauvegardées depuis l’analyse apparaissent ici.") }
        }
        // Items are keyed by grid id, so ids must be unique in the list, because LazyColumn
        // rejects duplicate keys.
        items(tracked, key = { it.id }) { grid ->
            NumiCard {
                Text(grid.game.displayName, fontWeight = FontWeight.Bold)
                NumberSelection(grid.main, grid.secondary)
                when {
                    // The first matching branch wins. An unplayed grid shows only the button. A
                    // played grid with null mainHits has not yet met a later draw. A grid with no
                    // secondary numbers, such as a Lotto grid, shows a plain count. Otherwise the
                    // star count is added, and a null secondaryHits shows as 0.
                    !grid.isPlayed -> Button(
                        onClick = { viewModel.markPlayed(grid.id); viewModel.evaluateTracked() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Marquer comme jouée") }
                    grid.mainHits == null -> Text("En attente du prochain tirage", color = MaterialTheme.colorScheme.onSurface.copy(alpha = .62f))
                    grid.secondary.isEmpty() -> Text("Résultat : ${grid.mainHits} numéro(s) trouvé(s)", fontWeight = FontWeight.Bold)
                    else -> Text("Résultat : ${grid.mainHits} numéro(s) + ${grid.secondaryHits ?: 0} étoile(s)", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
