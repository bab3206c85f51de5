/*
 * Holds the screen state for two lottery games as read-only flows. Draws come from DrawRepository
 * at construction and are then refreshed by a sync and by on-demand year loads, and every write to
 * the draw list passes through one mutex. Analysis runs off the main dispatcher and publishes one
 * AnalysisUiState per run. Saved grids and tracked combinations go back to their stores on each
 * change. Ticket checks may load a missing year before comparing.
 */
package be.meldavo.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import be.meldavo.app.analysis.Backtester
import be.meldavo.app.analysis.CombinationGenerator
import be.meldavo.app.analysis.StatisticalEngine
import be.meldavo.app.crash.CrashReporter
import be.meldavo.app.data.DrawRepository
import be.meldavo.app.data.EngagementStore
import be.meldavo.app.data.SavedGridStore
import be.meldavo.app.model.AppearanceMode
import be.meldavo.app.model.LotteryDraw
import be.meldavo.app.model.LotteryGame
import be.meldavo.app.model.OpenDraw
import be.meldavo.app.model.SavedGrid
import be.meldavo.app.model.SuggestedCombination
import be.meldavo.app.model.TicketGrid
import be.meldavo.app.model.TicketVerification
import be.meldavo.app.ocr.TicketVerifier
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DrawRepository(application)
    private val savedStore = SavedGridStore(application)
    private val engagementStore = EngagementStore(application)
    /**
     * Only the appearance choice is read from or written to these preferences, under the key
     * "appearance".
     */
    private val preferences = application.getSharedPreferences("numi.settings", Application.MODE_PRIVATE)
    /**
     * Starts from the locally stored draws, so the list has content before the sync launched in
     * init finishes.
     */
    private val _draws = MutableStateFlow(repository.load())
    val draws = _draws.asStateFlow()
    private val _openDraws = MutableStateFlow<List<OpenDraw>>(emptyList())
    val openDraws = _openDraws.asStateFlow()
    private val _game = MutableStateFlow(LotteryGame.EURO_MILLIONS)
    val game = _game.asStateFlow()
    /**
     * This text also acts as the busy marker: performSync compares it with "Synchronisation…" to
     * refuse a second run.
     */
    private val _syncStatus = MutableStateFlow("Historique local")
    val syncStatus = _syncStatus.asStateFlow()
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError = _syncError.asStateFlow()
    private val _savedGrids = MutableStateFlow(savedStore.load())
    val savedGrids = _savedGrids.asStateFlow()
    private val _tracked = MutableStateFlow(engagementStore.load())
    val tracked = _tracked.asStateFlow()
    /**
     * valueOf throws on an unknown stored name, and a null string becomes "", which throws too;
     * both cases fall back to AUTOMATIC.
     */
    private val _appearance = MutableStateFlow(
        runCatching {
            AppearanceMode.valueOf(preferences.getString("appearance", AppearanceMode.AUTOMATIC.name) ?: "")
        }.getOrDefault(AppearanceMode.AUTOMATIC)
    )
    val appearance = _appearance.asStateFlow()
    private val _analysis = MutableStateFlow(AnalysisUiState())
    val analysis = _analysis.asStateFlow()
    private val _historyLoading = MutableStateFlow(false)
    val historyLoading = _historyLoading.asStateFlow()
    private val _historyError = MutableStateFlow<String?>(null)
    val historyError = _historyError.asStateFlow()
    private val _verifications = MutableStateFlow<List<TicketVerification>>(emptyList())
    val verifications = _verifications.asStateFlow()
    // Sync and year loads each read the draws, fetch, then write the merge back: one at a time, so
    // neither overwrites the draws that the other added.
    private val drawsLock = Mutex()
    private var analysisJob: Job? = null
    /**
     * One sync is started per ViewModel instance.
     */
    init { sync() }
    fun setGame(game: LotteryGame) { _game.value = game }
    fun setAppearance(mode: AppearanceMode) {
        _appearance.value = mode
        preferences.edit().putString("appearance", mode.name).apply()
    }
    fun sync() { viewModelScope.launch { performSync() } }
    /**
     * Unlike sync, this returns only when the run is over, so a caller can wait for the result.
     */
    suspend fun syncNow() = performSync()
    private suspend fun performSync() {
        // No suspension point lies between this check and the status change below, so a second
        // call on the same dispatcher sees the busy text and returns.
        if (_syncStatus.value == "Synchronisation…") return
        _syncStatus.value = "Synchronisation…"; _syncError.value = null
        // The draw list is replaced inside the lock and only after repository.sync returns. A
        // failure therefore leaves the previous draws untouched.
        runCatching { drawsLock.withLock { repository.sync(_draws.value).also { _draws.value = it.draws } } }
            .onSuccess {
                _openDraws.value = it.openDraws
                _syncStatus.value = buildSyncStatus(it.draws)
                CrashReporter.log("draw_sync_completed")
            }
            .onFailure {
                // Resetting the status also clears the busy marker, so a later sync can run.
                _syncStatus.value = "Historique local"
                _syncError.value = it.localizedMessage
                CrashReporter.nonFatal(it)
            }
    }

    /**
     * Years are judged in Brussels time. For example, a draw at 2023-12-31T23:30Z falls at 00:30
     * local time and counts for 2024.
     */
    fun loadHistoryYear(game: LotteryGame, year: Int) {
        val alreadyAvailable = _draws.value.any {
            it.game == game && it.date.atZone(ZoneId.of("Europe/Brussels")).year == year
        }
        // A year counts as present if it holds any draw of that game. A request made while another
        // year is loading is dropped, not queued.
        if (alreadyAvailable || _historyLoading.value) return
        viewModelScope.launch {
            _historyLoading.value = true
            _historyError.value = null
            runCatching { drawsLock.withLock { _draws.value = repository.ensureYear(_draws.value, game, year) } }
                .onFailure {
                    _historyError.value = it.localizedMessage
                    CrashReporter.nonFatal(it)
                }
            // This runs after success and after failure alike, because runCatching does not
            // rethrow.
            _historyLoading.value = false
        }
    }

    fun calculateAnalysis(game: LotteryGame) {
        // Repeating the request for the game already being calculated is ignored. A different game
        // cancels the run in progress, resets the state and starts again.
        if (_analysis.value.calculating && _analysis.value.game == game) return
        // The new state is set before the old job is cancelled, so the UI shows the new game as
        // calculating at once.
        _analysis.value = AnalysisUiState(game = game, calculating = true)
        analysisJob?.cancel()
        analysisJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.Default) {
                    // Works on a snapshot of the valid draws of this game, oldest first. Draws
                    // merged in later do not affect this run.
                    val source = _draws.value.filter { it.game == game && it.isValid }.sortedBy { it.date }
                    // With no usable draws, the IllegalStateException message becomes the error
                    // shown in the state.
                    check(source.isNotEmpty()) { "Historique insuffisant." }
                    val analysis = StatisticalEngine().analyze(game, source)
                    Triple(
                        analysis,
                        CombinationGenerator().generate(game, source, analysis, 5),
                        Backtester().walkForward(game, source)
                    )
                }
            }.onSuccess { (analysis, suggestions, backtest) ->
                _analysis.value = AnalysisUiState(
                    game = game,
                    calculating = false,
                    snapshot = analysis,
                    suggestions = suggestions,
                    backtest = backtest
                )
            }.onFailure {
                // A cancelled run must not write its state over the newer run that replaced it, so
                // cancellation is passed on.
                if (it is CancellationException) throw it
                _analysis.value = AnalysisUiState(game = game, calculating = false, error = it.localizedMessage)
                CrashReporter.nonFatal(it)
            }
        }
    }

    fun saveAndTrack(combination: SuggestedCombination) {
        // A grid already saved with the same game, main and secondary numbers is not added again.
        // The combination is still tracked below either way.
        if (_savedGrids.value.none {
                it.game == combination.game && it.main == combination.main &&
                    it.secondary == combination.secondary
            }) {
            // New grids go to the front of the list, and the whole list is saved after each
            // change.
            _savedGrids.value = listOf(
                SavedGrid(game = combination.game, main = combination.main, secondary = combination.secondary)
            ) + _savedGrids.value
            savedStore.save(_savedGrids.value)
        }
        _tracked.value = engagementStore.track(_tracked.value, combination, combination.game)
    }

    /**
     * An unknown id leaves the list unchanged, but it is still written to the store.
     */
    fun removeGrid(id: String) { _savedGrids.value = _savedGrids.value.filterNot { it.id == id }; savedStore.save(_savedGrids.value) }
    fun markPlayed(id: String) { _tracked.value = engagementStore.markPlayed(_tracked.value, id) }
    /**
     * Uses the draws loaded at the time of the call, so draws from a later sync need another call.
     */
    fun evaluateTracked() { _tracked.value = engagementStore.evaluate(_tracked.value, _draws.value) }
    fun officialDraw(game: LotteryGame, date: java.time.Instant): LotteryDraw? = repository.officialDraw(_draws.value, game, date)

    /**
     * Checks a ticket grid against the official draw of that game on that Brussels day. A draw
     * missing from the loaded ones is looked for again after loading its year.
     */
    suspend fun verifyTicketGrid(game: LotteryGame, date: java.time.Instant, grid: TicketGrid): TicketVerification {
        // If the draw is still absent after ensureYear, the IllegalStateException reaches the
        // caller. This year load does not check or set historyLoading.
        val draw = officialDraw(game, date) ?: run {
            val year = date.atZone(ZoneId.of("Europe/Brussels")).year
            drawsLock.withLock { _draws.value = repository.ensureYear(_draws.value, game, year) }
            officialDraw(game, date)
        } ?: throw IllegalStateException("Aucun tirage ${game.displayName} officiel trouvé à cette date.")
        val result = TicketVerifier.verify(grid, draw)
        // A grid checked again replaces its earlier result.
        _verifications.value = _verifications.value.filterNot { it.main == result.main && it.secondary == result.secondary } + result
        return result
    }
    /**
     * Returns null when no valid draw of that game is loaded.
     */
    fun latestDraw(game: LotteryGame): LotteryDraw? = _draws.value.filter { it.game == game && it.isValid }.maxByOrNull { it.date }
    /**
     * Picks the earliest known open draw of the game. The result is null until a sync has
     * succeeded.
     */
    fun nextOpenDraw(game: LotteryGame): OpenDraw? = _openDraws.value.filter { it.game == game }.minByOrNull { it.drawDate }

    private fun buildSyncStatus(draws: List<LotteryDraw>): String {
        // Only draws of the current Brussels year are counted, so the status might read "À jour ·
        // EuroMillions 12 · Lotto 20".
        val year = java.time.ZonedDateTime.now(ZoneId.of("Europe/Brussels")).year
        val euro = draws.count {
            it.game == LotteryGame.EURO_MILLIONS && it.date.atZone(ZoneId.of("Europe/Brussels")).year == year
        }
        val lotto = draws.count {
            it.game == LotteryGame.LOTTO && it.date.atZone(ZoneId.of("Europe/Brussels")).year == year
        }
        return "À jour · EuroMillions $euro · Lotto $lotto"
    }
}
