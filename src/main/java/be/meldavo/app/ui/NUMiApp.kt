/*
 * Picks which screen fills the app's scaffold from three pieces of remembered state: the selected
 * bottom tab, an optional overlay screen and a splash flag. When an overlay is set, it replaces
 * the tab's screen but leaves the bottom bar in place. Tapping any tab clears the overlay. Each
 * screen gets callbacks that write straight into this state, so navigation has no back stack. The
 * splash is drawn over everything until the timer hides it.
 */
package be.meldavo.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import be.meldavo.app.MainViewModel
import be.meldavo.app.model.LegalDocuments
import be.meldavo.app.ui.screens.AnalysisScreen
import be.meldavo.app.ui.screens.DrawDetailScreen
import be.meldavo.app.ui.screens.HistoryScreen
import be.meldavo.app.ui.screens.HomeScreen
import be.meldavo.app.ui.screens.LegalScreen
import be.meldavo.app.ui.screens.MetricsGuideScreen
import be.meldavo.app.ui.screens.PerformanceScreen
import be.meldavo.app.ui.screens.SavedGridsScreen
import be.meldavo.app.ui.screens.ScannerScreen
import be.meldavo.app.ui.screens.SettingsScreen
import be.meldavo.app.ui.theme.NUMiTheme
import be.meldavo.app.ui.theme.numiCyan
import be.meldavo.app.ui.theme.numiViolet
import kotlinx.coroutines.delay

@Composable
fun NUMiApp(viewModel: MainViewModel) {
    // Collected as state, so a new appearance value recomposes the theme and every screen below
    // it.
    val appearance by viewModel.appearance.collectAsState()
    var selectedTab by remember { mutableStateOf(BottomTab.ANALYSE) }
    // Overlay.None means the tab's own screen is showing; any other value takes the tab's place
    // until a callback resets it.
    var overlay by remember { mutableStateOf<Overlay>(Overlay.None) }
    var splashVisible by remember { mutableStateOf(true) }
    // The splash screen fades out after two seconds
    LaunchedEffect(Unit) { delay(2_000); splashVisible = false }
    NUMiTheme(appearance) {
        NUMiBackground {
            Scaffold(bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f), tonalElevation = 0.dp) {
                    BottomTab.entries.forEach { tab ->
                        val selected = overlay == Overlay.None && selectedTab == tab
                        NavigationBarItem(
                            selected = selected,
                            onClick = { overlay = Overlay.None; selectedTab = tab },
                            icon = { Icon(when (tab) { BottomTab.ANALYSE -> Icons.Default.Analytics; BottomTab.GRIDS -> Icons.Default.GridView; BottomTab.SCANNER -> Icons.Default.QrCodeScanner; BottomTab.SETTINGS -> Icons.Default.Settings }, null) },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(selectedIconColor = numiCyan, selectedTextColor = numiCyan, indicatorColor = numiViolet.copy(alpha = .16f), unselectedIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = .56f), unselectedTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = .56f))
                        )
                    }
                }
            }, containerColor = Color.Transparent, contentColor = MaterialTheme.colorScheme.onBackground) { padding ->
                val pageModifier = Modifier.padding(padding)
                // Binding overlay to current lets the branches smart-cast and read game or draw.
                // The lambdas also capture that snapshot rather than the delegated var.
                when (val current = overlay) {
                    is Overlay.Analysis -> AnalysisScreen(viewModel, current.game, { overlay = Overlay.None }, { overlay = Overlay.Guide }, pageModifier)
                    is Overlay.History -> HistoryScreen(viewModel, current.game, { overlay = Overlay.None }, { draw -> overlay = Overlay.DrawDetail(draw, current.game) }, pageModifier)
                    is Overlay.DrawDetail -> DrawDetailScreen(viewModel, current.draw, { overlay = Overlay.History(current.returnToHistory) }, pageModifier)
                    // Closing the guide always returns to None, so a guide opened from Analysis(g)
                    // lands on the tab screen rather than on that analysis.
                    Overlay.Guide -> MetricsGuideScreen({ overlay = Overlay.None }, pageModifier)
                    Overlay.Performance -> PerformanceScreen(viewModel, { overlay = Overlay.None }, pageModifier)
                    // The title and the text from LegalDocuments are passed on. LegalScreen
                    // receives them as given.
                    Overlay.Terms -> LegalScreen("Conditions générales", LegalDocuments.terms, { overlay = Overlay.None }, pageModifier)
                    Overlay.Privacy -> LegalScreen("Politique de confidentialité", LegalDocuments.privacy, { overlay = Overlay.None }, pageModifier)
                    Overlay.None -> when (selectedTab) {
                        // The scanner callback switches tabs instead of opening an overlay, so the
                        // Scanner item becomes highlighted.
                        BottomTab.ANALYSE -> HomeScreen(viewModel, { overlay = Overlay.Analysis(it) }, { selectedTab = BottomTab.SCANNER }, { overlay = Overlay.History(it) }, { overlay = Overlay.Guide }, pageModifier)
                        BottomTab.GRIDS -> SavedGridsScreen(viewModel, { overlay = Overlay.Performance }, pageModifier)
                        BottomTab.SCANNER -> ScannerScreen(viewModel, pageModifier)
                        BottomTab.SETTINGS -> SettingsScreen(viewModel, { overlay = Overlay.Guide }, { overlay = Overlay.Terms }, { overlay = Overlay.Privacy }, pageModifier)
                    }
                }
            }
            // It is placed after the Scaffold inside the same background, so it draws on top and
            // fills the screen. LaunchedEffect(Unit) runs once while this composable stays in the
            // tree, so the splash does not come back after it fades.
            AnimatedVisibility(visible = splashVisible, enter = fadeIn(), exit = fadeOut(), modifier = Modifier.fillMaxSize(), content = Splash.animatedSplash)
        }
    }
}
