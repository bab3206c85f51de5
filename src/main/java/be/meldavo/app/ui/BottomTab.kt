/*
 * Bottom navigation tabs, each carrying its French display label.
 */
package be.meldavo.app.ui

internal enum class BottomTab(val label: String) {
    ANALYSE("Analyse"),
    GRIDS("Mes grilles"),
    SCANNER("Scanner"),
    SETTINGS("Réglages"),
}
