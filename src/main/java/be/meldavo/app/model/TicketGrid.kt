/*
 * Holds checked number lists; secondary defaults to empty, as Lotto grids use.
 */
package be.meldavo.app.model

data class TicketGrid(
    val main: List<Int>,
    val secondary: List<Int> = emptyList(),
)
