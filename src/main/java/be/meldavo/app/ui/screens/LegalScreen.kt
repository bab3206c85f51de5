/*
 * Renders a legal page as a lazy list of three items: a Retour button that calls onBack, the bold
 * title, and the whole body in one Text inside a card.
 */
package be.meldavo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import be.meldavo.app.ui.NumiCard

/**
 * Shows a legal text as given, under its title, with a way back.
 */
@Composable
fun LegalScreen(title: String, text: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { OutlinedButton(onBack) { Text("Retour") } }
        item { Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold) }
        // trim() removes only leading and trailing whitespace. Blank lines at either end of a
        // multi-line text therefore do not pad the card, while the inner line breaks stay.
        item { NumiCard { Text(text.trim(), style = MaterialTheme.typography.bodyMedium) } }
    }
}
