/*
 * Shows the saved grids collected from the view model's savedGrids flow. Each card has its label,
 * game, creation day and numbers, plus a Supprimer action that goes through viewModel.removeGrid.
 * The button at the top leaves navigation to the caller through onOpenPerformance. The list
 * re-renders from the flow, so a removal shows once the view model emits the shorter list.
 */
package be.meldavo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import be.meldavo.app.MainViewModel
import be.meldavo.app.ui.EmptyState
import be.meldavo.app.ui.NumberSelection
import be.meldavo.app.ui.NumiCard
import be.meldavo.app.ui.NumiScreenHeader
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The "Mes grilles" tab: saved grids as the view model keeps them, newest first.
 */
@Composable
fun SavedGridsScreen(viewModel: MainViewModel, onOpenPerformance: () -> Unit, modifier: Modifier = Modifier) {
    val grids by viewModel.savedGrids.collectAsState()
    // createdAt is formatted as an Instant, which has no calendar day until a zone is given, hence
    // withZone. In Brussels winter time (UTC+1), a grid saved at 23:30 UTC shows the next day. The
    // month is written out in French and the day has no leading zero. The formatter is rebuilt on
    // every recomposition.
    val format = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH).withZone(ZoneId.of("Europe/Brussels"))
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { NumiScreenHeader("Mes grilles", "Les grilles sauvegardées depuis l’analyse.") }
        item { OutlinedButton(onOpenPerformance, modifier = Modifier.fillMaxWidth()) { Text("Suivi des performances") } }
        // The empty-state item comes after the header and the button, so both stay visible when
        // there are no grids.
        if (grids.isEmpty()) {
            item { EmptyState("Aucune grille sauvegardée", "Sauvegardez une grille proposée par l’analyse pour la retrouver ici.") }
        }
        // Ids must be unique in the list, because LazyColumn rejects duplicate keys.
        items(grids, key = { it.id }) { grid ->
            NumiCard {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("${grid.label} · ${grid.game.displayName}", fontWeight = FontWeight.Bold)
                    Text(format.format(grid.createdAt), color = MaterialTheme.colorScheme.onSurface.copy(alpha = .52f), style = MaterialTheme.typography.labelSmall)
                }
                NumberSelection(grid.main, grid.secondary)
                TextButton(onClick = { viewModel.removeGrid(grid.id) }) { Text("Supprimer") }
            }
        }
    }
}
