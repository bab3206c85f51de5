/*
 * Builds the settings screen as one scrolling column of cards: appearance choice, sync status with
 * current-year draw counts, notification controls, a guide link, legal links and an ethics notice.
 * View-model flows are collected as Compose state, so each new value redraws the affected rows.
 * User actions go back to `MainViewModel` (`setAppearance`, `sync`), to `PushManager`, or to the
 * navigation callbacks the caller supplies. `PushManager.configure` runs only after the permission
 * request returns granted.
 */
package be.meldavo.app.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import be.meldavo.app.BuildConfig
import be.meldavo.app.MainViewModel
import be.meldavo.app.model.AppearanceMode
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.push.PushManager
import be.meldavo.app.ui.NumiCard
import be.meldavo.app.ui.NumiEthicsNotice
import be.meldavo.app.ui.NumiScreenHeader
import java.time.ZoneId
import java.time.ZonedDateTime

@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    onOpenGuide: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val appearance by viewModel.appearance.collectAsState()
    val draws by viewModel.draws.collectAsState()
    val syncStatus by viewModel.syncStatus.collectAsState()
    val syncError by viewModel.syncError.collectAsState()
    // The launcher's callback receives whether the permission was granted. Only a grant configures
    // push, and a refusal leaves everything unchanged.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) PushManager.configure(context)
    }
    // The year is taken in the Brussels zone, and each draw date is placed in that same zone
    // before comparing. Because nothing here is remembered, the year and both counts are
    // recomputed on every recomposition.
    val brussels = ZoneId.of("Europe/Brussels")
    val currentYear = ZonedDateTime.now(brussels).year
    // Both counts keep only draws of one game whose Brussels year equals the current year. An
    // empty draw list gives 0 for each.
    val euroCount = draws.count { it.game == LotteryGame.EURO_MILLIONS && it.date.atZone(brussels).year == currentYear }
    val lottoCount = draws.count { it.game == LotteryGame.LOTTO && it.date.atZone(brussels).year == currentYear }
    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(top = 14.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { NumiScreenHeader("Réglages", "NUMi garde le contrôle de vos données, vos rappels et votre apparence.") }
        item {
            NumiCard {
                Text("Apparence", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // Entries are iterated in declaration order. `itemShape(index, size)` uses the
                    // position among the three entries so the first and last buttons get the outer
                    // shape. The label `when` must cover every `AppearanceMode`, so adding a mode
                    // requires a new label here.
                    AppearanceMode.entries.forEachIndexed { index, item ->
                        SegmentedButton(selected = appearance == item, onClick = { viewModel.setAppearance(item) }, shape = SegmentedButtonDefaults.itemShape(index, AppearanceMode.entries.size), label = { Text(when (item) { AppearanceMode.AUTOMATIC -> "Auto"; AppearanceMode.LIGHT -> "Clair"; AppearanceMode.DARK -> "Sombre" }) })
                    }
                }
                Text("Automatique suit le thème clair ou sombre d’Android.", style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            NumiCard {
                Text("Données", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // `syncStatus` is shown exactly as the view model emits it.
                SettingRow("État", syncStatus)
                SettingRow("EuroMillions chargés", euroCount.toString())
                SettingRow("Lotto chargés", lottoCount.toString())
                // The error line appears only while `syncError` is non-null.
                syncError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // After `sync()`, the status, the error and both counts update through the
                // collected flows.
                Button(onClick = { viewModel.sync() }, modifier = Modifier.fillMaxWidth()) { Text("Relancer la synchronisation") }
            }
        }
        item {
            NumiCard {
                Text("Notifications", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The notification permission only has to be requested at runtime from API 33 on
                OutlinedButton(onClick = { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }, modifier = Modifier.fillMaxWidth()) { Text("Autoriser les rappels") }
                // Which sentence appears is fixed when the app is built, by the
                // `FIREBASE_CONFIGURED` build flag.
                Text(if (BuildConfig.FIREBASE_CONFIGURED) "FCM est configuré. NUMi s’abonne au canal des résultats complets." else "Firebase n’est pas encore activé : ajoutez app/google-services.json avant le test des notifications distantes.", style = MaterialTheme.typography.bodySmall)
                // The test notification is sent directly through `PushManager`, independently of
                // the permission button above.
                OutlinedButton(onClick = { PushManager.sendLocalTest(context) }, modifier = Modifier.fillMaxWidth()) { Text("Tester une notification locale") }
            }
        }
        item {
            NumiCard {
                Text("Comprendre NUMi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // These buttons only call the caller's callbacks, so where they lead is decided
                // outside this screen.
                OutlinedButton(onClick = onOpenGuide, modifier = Modifier.fillMaxWidth()) { Text("Ouvrir le guide débutant") }
            }
        }
        item {
            NumiCard {
                Text("Informations légales", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = onOpenTerms, modifier = Modifier.fillMaxWidth()) { Text("Conditions d’utilisation du service") }
                OutlinedButton(onClick = onOpenPrivacy, modifier = Modifier.fillMaxWidth()) { Text("Politique de confidentialité") }
            }
        }
        item { NumiEthicsNotice() }
    }
}

/**
 * Shows a label on the left and its value in bold on the right. `SpaceBetween` pushes the two
 * texts to opposite edges, and top alignment keeps their first lines level when one of them wraps.
 */
@Composable
private fun SettingRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label)
        Text(value, fontWeight = FontWeight.Bold)
    }
}
