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

/**
 * Root composable: a bottom tab bar plus one content area, where an open overlay takes that area's
 * place while the bar stays visible.
 */
@Composable
fun NUMiApp(viewModel: MainViewModel) {
    val appearance by viewModel.appearance.collectAsState()
    // Plain remember, not rememberSaveable: the tab, the overlay and the splash all reset when the
    // activity is recreated.
    var selectedTab by remember { mutableStateOf(BottomTab.ANALYSE) }
    // Overlay.None means the selected tab's screen is shown; any other value hides it without
    // changing selectedTab.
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
                        // Clearing the overlay before setting the tab means that tapping even the
                        // highlighted tab closes an open overlay. While an overlay is open, no tab
                        // is highlighted.
                        NavigationBarItem(
                            selected = selected,
                            onClick = { overlay = Overlay.None; selectedTab = tab },
                            icon = { Icon(when (tab) { BottomTab.ANALYSE -> Icons.Default.Analytics; BottomTab.GRIDS -> Icons.Default.GridView; BottomTab.SCANNER -> Icons.Default.QrCodeScanner; BottomTab.SETTINGS -> Icons.Default.Settings }, null) },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(selectedIconColor = numiCyan, selectedTextColor = numiCyan, indicatorColor = numiViolet.copy(alpha = .16f), unselectedIconColor = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = .56f), unselectedTextColor = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = .56f))
                        )
                    }
                }
            }, containerColor = Color.Transparent, contentColor = MaterialTheme.colorScheme.onBackground) { padding ->
                val pageModifier = Modifier.padding(padding)
                // Overlays are flat, with no back stack; each close callback names its
                // destination. DrawDetail keeps its game so that going back reopens that game's
                // History, while History closes straight to the tab content.
                when (val current = overlay) {
                    is Overlay.Analysis -> AnalysisScreen(viewModel, current.game, { overlay = Overlay.None }, { overlay = Overlay.Guide }, pageModifier)
                    is Overlay.History -> HistoryScreen(viewModel, current.game, { overlay = Overlay.None }, { draw -> overlay = Overlay.DrawDetail(draw, current.game) }, pageModifier)
                    is Overlay.DrawDetail -> DrawDetailScreen(viewModel, current.draw, { overlay = Overlay.History(current.returnToHistory) }, pageModifier)
                    // Guide is opened from Home, Analysis and Settings, but always closes to the
                    // tab content, not to the screen that opened it.
                    Overlay.Guide -> MetricsGuideScreen({ overlay = Overlay.None }, pageModifier)
                    Overlay.Performance -> PerformanceScreen(viewModel, { overlay = Overlay.None }, pageModifier)
                    // The title and full body text are passed inline. LegalScreen receives them as
                    // given.
                    Overlay.Terms -> LegalScreen("Conditions générales", "\nCONDITIONS GÉNÉRALES D’UTILISATION – NUMi\nVersion bêta Android · 12 août 2026\n\n1. OBJET\nNUMi est une application indépendante d’information et d’analyse statistique relative à Lotto et EuroMillions. Elle fournit historiques, indicateurs et outils de génération de grilles. NUMi n’organise aucun jeu, ne vend aucun ticket et n’encaisse aucune mise.\n\n2. ABSENCE DE GARANTIE DE GAIN\nLes tirages sont aléatoires. Fréquences, écarts, scores et analyses historiques ne prédisent pas avec certitude un futur tirage. Dans un tirage équitable, chaque combinaison valide conserve la même probabilité théorique.\n\n3. VERSION BÊTA\nCette version est destinée aux tests. Certaines fonctions, données, synchronisations ou présentations peuvent être incomplètes, modifiées ou temporairement indisponibles.\n\n4. UTILISATION RESPONSABLE\nL’utilisateur reste seul responsable de sa décision de participer à un jeu et de toute somme engagée auprès d’un opérateur autorisé. NUMi ne doit pas justifier une augmentation des mises.\n\n5. EXACTITUDE\nNUMi vise des données fiables et actualisées mais ne garantit pas l’absence totale d’erreur, retard ou interruption. Les résultats officiels doivent être vérifiés auprès de l’opérateur officiel.\n\n6. PROPRIÉTÉ INTELLECTUELLE\nNUMi, son interface, son code, ses créations graphiques et contenus originaux sont protégés dans la mesure prévue par la loi. Les marques et noms de jeux de tiers restent la propriété de leurs titulaires.\n\n7. RESPONSABILITÉ\nDans les limites autorisées par la loi, l’éditeur n’est pas responsable d’une perte liée à une décision de jeu, d’un gain non réalisé ou d’une interprétation d’une analyse.\n\n8. DROIT APPLICABLE\nDroit belge, sans préjudice des règles impératives applicables au consommateur.\n\n9. ÉDITEUR ET CONTACT\nÀ compléter avant publication commerciale.\n", { overlay = Overlay.None }, pageModifier)
                    Overlay.Privacy -> LegalScreen("Politique de confidentialité", "\nPOLITIQUE DE CONFIDENTIALITÉ – NUMi\nVersion bêta Android · 12 août 2026\n\n1. MINIMISATION\nNUMi limite les données personnelles nécessaires au fonctionnement de l’application. Aucun compte NUMi n’est requis dans cette bêta.\n\n2. DONNÉES LOCALES\nLes préférences, grilles sauvegardées, données de tirage mises en cache et paramètres sont enregistrés localement sur l’appareil.\n\n3. SCANNER DE TICKET\nLe traitement OCR est effectué sur l’appareil avec ML Kit. NUMi n’envoie volontairement ni la photo complète du ticket ni le texte OCR complet dans Crashlytics.\n\n4. DIAGNOSTIC BÊTA\nLorsque Firebase est configuré dans la build de test, Crashlytics peut recevoir des informations techniques sur les crashs, ANR et erreurs non fatales, ainsi que des marqueurs techniques nécessaires au diagnostic de l’OCR : étape de traitement, durée, taille d’image, jeu détecté et type d’échec.\n\n5. ANALYTICS\nLa build Firebase peut utiliser Google Analytics afin de fournir les breadcrumbs recommandés avec Crashlytics. Aucun profil publicitaire NUMi n’est créé dans cette bêta.\n\n6. DONNÉES DE TIRAGE\nLes résultats et statistiques des jeux ne constituent pas, en eux-mêmes, des données personnelles de l’utilisateur.\n\n7. VENTE DE DONNÉES\nNUMi ne vend pas les données personnelles.\n\n8. DROITS\nLorsque le RGPD s’applique, les droits d’accès, rectification, effacement, limitation et opposition s’exercent auprès de l’éditeur.\n\n9. CONTACT\nÀ compléter avant publication commerciale.\n", { overlay = Overlay.None }, pageModifier)
                    Overlay.None -> when (selectedTab) {
                        // The scanner callback switches tabs rather than opening an overlay, so
                        // the bar then highlights Scanner.
                        BottomTab.ANALYSE -> HomeScreen(viewModel, { overlay = Overlay.Analysis(it) }, { selectedTab = BottomTab.SCANNER }, { overlay = Overlay.History(it) }, { overlay = Overlay.Guide }, pageModifier)
                        BottomTab.GRIDS -> SavedGridsScreen(viewModel, { overlay = Overlay.Performance }, pageModifier)
                        BottomTab.SCANNER -> ScannerScreen(viewModel, pageModifier)
                        BottomTab.SETTINGS -> SettingsScreen(viewModel, { overlay = Overlay.Guide }, { overlay = Overlay.Terms }, { overlay = Overlay.Privacy }, pageModifier)
                    }
                }
            }
            // This comes after the Scaffold, so the app underneath is composed from the first
            // frame, and the splash only fades over it. The splash sits on top only if the parent
            // container stacks its children.
            AnimatedVisibility(visible = splashVisible, enter = fadeIn(), exit = fadeOut(), modifier = Modifier.fillMaxSize(), content = ComposableSingletonsNUMiAppKt.animatedSplash)
        }
    }
}
