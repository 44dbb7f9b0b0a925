package coffee.liz.rookery.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import coffee.liz.rookery.audio.Chime
import coffee.liz.rookery.epochMillis
import coffee.liz.rookery.images.ImageHit
import coffee.liz.rookery.importer.Importer
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Penalty
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.puzzle.Cube3x3
import coffee.liz.rookery.puzzle.PuzzleState
import coffee.liz.rookery.puzzle.Puzzles
import coffee.liz.rookery.puzzle.ScrambleTracker
import coffee.liz.rookery.randomId
import coffee.liz.rookery.scramble.Scrambler
import coffee.liz.rookery.stats.PersonalBest
import coffee.liz.rookery.stats.StatKind
import coffee.liz.rookery.stats.StatSummary
import coffee.liz.rookery.stats.newPersonalBests
import coffee.liz.rookery.store.Repo
import coffee.liz.rookery.timer.TimerMachine
import coffee.liz.rookery.today
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Application state and every screen's behavior. Compose observes the mutable
 * properties directly.
 */
class AppModel(
    val repo: Repo,
    internal val scrambler: Scrambler,
    val host: Host,
    private val scope: CoroutineScope,
) {
    // --- navigation ------------------------------------------------------------------
    var tab by mutableStateOf(Tab.TIMER)
    var displayMode by mutableStateOf(false); private set
    var bldMode by mutableStateOf(BldMode.P2W)
    /** null = the last session. Set when the user picks one. */
    var sessionId by mutableStateOf<String?>(repo.pref("lastSession")); private set
    var penguinSays by mutableStateOf<String?>(null); internal set
    private var sayJob: Job? = null

    // --- derived data ----------------------------------------------------------------
    var derived by mutableStateOf(Derived()); private set

    // --- the timer -------------------------------------------------------------------
    val machine = TimerMachine()
    var timer by mutableStateOf<TimerMachine.State>(TimerMachine.State.Idle); private set
    var now by mutableLongStateOf(0L); private set
    /** When the timer was last synced. */
    var lastActivity by mutableLongStateOf(monoMillis()); private set
    private var cue = 0 // inspection cues already played: 0 none, 1 = 8 s, 2 = 12 s

    /** The scramble on deck; changes go through [newScramble]. */
    var scramble by mutableStateOf(""); private set
    private var scrambleEvent: Event? = null
    private var scrambleJob: Job? = null
    var previewSvg by mutableStateOf<String?>(null); private set
    var previewState by mutableStateOf<PuzzleState?>(null); private set
    /** Non-null while a solve replays. */
    var replay by mutableStateOf<Replay?>(null); private set
    private var replayJob: Job? = null

    /** Non-null shows the celebration overlay; null hides it. */
    var party by mutableStateOf<Party?>(null)
    /** The PBs set by the last solve. */
    var lastPbs by mutableStateOf<List<PersonalBest>>(emptyList()); private set
    var lastSolveId by mutableStateOf<String?>(null); private set

    /** Which solve is selected in the history list. */
    var selectedSolveId by mutableStateOf<String?>(null)

    // --- settings --------------------------------------------------------------------
    var inspection by mutableStateOf(repo.boolPref("inspection", true)); private set
    var sound by mutableStateOf(repo.boolPref("sound", true)); private set
    var reducedMotion by mutableStateOf(repo.boolPref("reducedMotion", false)); private set
    var themeMode by mutableStateOf(ThemeMode.entries.firstOrNull { it.name == repo.pref("theme") } ?: ThemeMode.SYSTEM)
        private set

    // --- import log (appended by the importers) ---
    var importLog by mutableStateOf<List<String>>(emptyList())

    // --- guided plan ---
    var smartPlan by mutableStateOf(listOf<String>()); private set
    var smartCorrected by mutableStateOf(false); private set

    // --- smart cube ---
    var smartSequence by mutableStateOf(listOf<String>()); private set
    var smartDone by mutableStateOf(setOf<Int>()); private set
    var smartCurrent by mutableStateOf(-1); private set
    var smartKnown by mutableStateOf(false); private set
    var smartScrambled by mutableStateOf(false); private set
    /** Following the smart plan right now (vs. just watching). */
    var smartRun by mutableStateOf(false); private set
    /** Memo time for a blind solve (timer start -> first move). */
    var memoMs by mutableStateOf<Long?>(null); private set
    /** Autostart the running cube-timer after the scramble completes: -1 never, 0 instant, else N s. */
    var autoStart by mutableStateOf(repo.pref("cube.autoStart")?.toIntOrNull() ?: 2)
        private set
    /** The moves of a followed solve as "move@offset" tokens. */
    private val smartMoves = StringBuilder()

    /** True when a connected cube should drive the timer (3x3 events other than FMC and MBLD). */
    val smartActive: Boolean
        get() = cube.connected != null && event.puzzle == Puzzle.CUBE3 && event != Event.E333FM && event != Event.E333MBF

    /** The cube's last known facelets. */
    var liveFacelets by mutableStateOf<String?>(null); private set
    /** The scramble before [scramble]. */
    var previousScramble by mutableStateOf<String?>(null); private set
    /** Which pane the Timer tab shows. */
    var timerPane by mutableStateOf<String>("timer")
    /** Show hundredths on the running clock. */
    var runningHundredths by mutableStateOf(repo.boolPref("runningHundredths", false)); private set

    fun changeRunningHundredths(on: Boolean) {
        runningHundredths = on; repo.setPref("runningHundredths", on)
    }

    /** Seconds until the cube-timer autostarts; persisted. */
    fun changeAutoStart(seconds: Int) {
        autoStart = seconds; repo.setPref("cube.autoStart", seconds.toString())
    }

    // --- Stackmat ---
    val stackmat = StackmatModel(host, scope) { ms ->
        if (tab == Tab.TIMER) finishSolve(ms, Penalty.NONE)
    }

    /** The connected smart cube; its moves and facelets feed the tracker. */
    val cube = CubeModel(repo, host.cubes, scope).also {
        it.onMove = { e -> onCubeMove(e.move) }
        it.onFacelets = ::onCubeFacelets
    }

    val bld: BldModel by lazy { BldModel(repo) }

    var imageStatus by mutableStateOf(""); private set
    private var imageJob: Job? = null

    private val tracker = ScrambleTracker(scrambler::solve3x3)

    /** Thumbnail bytes for the current image hits. */
    val thumbs: SnapshotStateMap<String, ByteArray> = mutableStateMapOf()
    private var lastMoveAt = 0L // when the last cube move arrived
    private var countdownJob: Job? = null

    val event: Event
        get() = derived.session?.event ?: Event.E333

    init {
        // The machine starts with the persisted inspection setting; changeInspection keeps the two
        // in step.
        machine.inspection = inspection
        machine.onFinish = ::finishSolve

        // Store changes trigger a refresh.
        scope.launch { repo.store.version.collect { scope.launch { refresh() } } }
        // Look for cubes every two seconds, off the caller's thread.
        scope.launch {
            // This runs until the scope is cancelled.
            while (true) {
                delay(2_000)
                withContext(Dispatchers.Default) {
                    // Other devices' ops written to the sync folder are merged while the app runs.
                    runCatching { repo.store.sync() }
                    cube.rediscover(host)
                }
            }
        }
    }

    fun changeDisplayMode(on: Boolean) {
        displayMode = on
        // Display mode always shows the timer.
        if (on) tab = Tab.TIMER
        host.setFullscreen(on)
    }

    /** The penguin shows [text] for [ms] milliseconds. */
    fun say(text: String, ms: Long = 2_600) {
        // The earlier timeout is cancelled so it can't clear newer text.
        sayJob?.cancel()
        penguinSays = text
        sayJob = scope.launch {
            PenguinSayTimer(ms, this@AppModel).run()
        }
    }

    // --- sessions --------------------------------------------------------------------

    private var refreshes = 0 // refreshes started, so one that a newer refresh overtook is dropped

    private suspend fun refresh() {
        // The id is read on the caller's thread before switching dispatchers.
        val wanted = sessionId
        val mine = ++refreshes
        val d = withContext(Dispatchers.Default) {
            val sessions = repo.sessions()
            // An unknown or null id falls back to the newest session.
            val session = sessions.firstOrNull { it.id == wanted } ?: sessions.lastOrNull()
            val all = repo.solves()
            val inSession = all.filter { it.sessionId == session?.id }
            val inEvent = all.filter { it.event == session?.event }
            Derived(
                sessions, session, inSession,
                StatSummary.of(inSession.map { it.result }),
                StatSummary.of(inEvent.map { it.result }),
                repo.letterPairs(),
            )
        }
        if (mine != refreshes) return
        val session = d.session
        // With no sessions at all, one is created. Its selectSession starts another refresh, so
        // nothing is assigned here.
        if (session == null) {
            createSession(Event.E333)
            return
        }
        // This compares against the old derived value, so it must run before derived is replaced.
        val eventChanged = session.event != derived.session?.event
        derived = d
        // A fallback id is adopted in memory but not written to prefs; only selectSession persists
        // it.
        if (sessionId != session.id) sessionId = session.id
        // A scramble is also drawn when none exists yet, as on first start, unless one is on its way.
        if (eventChanged || scramble.isEmpty() && scrambleJob?.isActive != true) newScramble()
    }

    fun selectSession(id: String) {
        sessionId = id
        repo.setPref("lastSession", id)
        scope.launch { refresh() }
    }

    /** New session of the given event, named with a date (renamable later). */
    fun createSession(event: Event) {
        val id = randomId()
        val base = "${event.short.lowercase()}-${today()}"
        // Duplicate names get a counter: if "base" is taken, "base-2", then "base-3", and so on.
        val name = if (base !in derived.sessions.map { it.name }.toSet()) base
                   else generateSequence(2) { it + 1 }.map { "$base-$it" }
                        .first { it !in derived.sessions.map { s -> s.name }.toSet() }
        repo.createSession(id, name, event, epochMillis())
        selectSession(id)
    }

    fun renameSession(id: String, name: String) { if (name.isNotBlank()) repo.renameSession(id, name.trim()) }
    fun deleteSession(id: String) {
        // The next session is picked before deletion. If none remains, refresh falls back or
        // creates a fresh one.
        val next = derived.sessions.lastOrNull { it.id != id }
        repo.deleteSession(id)
        if (next != null) selectSession(next.id)
    }

    // --- the timer -------------------------------------------------------------------

    /** New scramble for the current event, previews included. */
    fun newScramble() {
        val e = event
        // Only a change of event clears the scramble and previews. For the same event, the old
        // scramble stays visible until the new one arrives.
        if (scrambleEvent != e) { scramble = ""; previousScramble = null; previewSvg = null; previewState = null }
        scrambleJob = scope.launch {
            val s = withContext(Dispatchers.Default) { scrambler.next(e) }
            val svg = withContext(Dispatchers.Default) { ScramblePreviewSvg(this@AppModel, e, s)() }
            val st = withContext(Dispatchers.Default) { PuzzleState.from(e, s) }
            // drop the result if the event changed meanwhile
            if (event == e) {
                // The outgoing scramble is kept as previous only when it belongs to the same
                // event.
                if (scrambleEvent == e && scramble.isNotEmpty()) previousScramble = scramble
                scrambleEvent = e; scramble = s; previewSvg = svg; previewState = st
                resetTracker()
            }
        }
    }

    private fun sync() {
        val prev = timer
        timer = machine.state
        lastActivity = monoMillis()
        // This runs only on the transition into Running, not on every sync while running.
        if (timer is TimerMachine.State.Running && prev !is TimerMachine.State.Running) {
            // a solve begins
            smartRun = smartActive && tracker.known && !tracker.solved && !stackmat.enabled
            smartMoves.clear()
            memoMs = null
            countdownJob?.cancel(); countdownJob = null
        }
    }

    private fun publish() {
        smartSequence = tracker.sequence; smartDone = tracker.done; smartCurrent = tracker.current
        smartPlan = tracker.plan; smartCorrected = tracker.corrected
        smartKnown = tracker.known; smartScrambled = tracker.scrambled
    }

    private fun resetTracker() {
        countdownJob?.cancel(); countdownJob = null
        // The tracker is reset only with a cube active and a scramble present. publish runs either
        // way so the UI matches.
        if (smartActive && scramble.isNotEmpty()) tracker.reset(scramble, cube.facelets)
        publish()
    }

    /** A full facelet picture arrived from the cube: orient, correct or finish. */
    private fun onCubeFacelets(facelets: String) {
        val now = monoMillis()

        if (!tracker.known) {
            // No orientation yet: this picture gives one.
            if (smartActive) {
                // The first picture fixes orientation. If the cube is already scrambled, the
                // countdown starts right away.
                tracker.reset(scramble, facelets)
                publish()
                if (tracker.scrambled) onScrambled()
            } else tracker.correct(facelets)
            liveFacelets = tracker.facelets
            return
        }

        // Pictures only count once the moves have stopped for a moment.
        val settled = now - lastMoveAt > 400
        val running = machine.state as? TimerMachine.State.Running
        if (running != null && smartRun) {
            // A solved cube's facelets in URFDLB order. The solve only ends once moves have
            // settled, or when the tracker already counts the cube solved. A passing picture
            // mid-turn can't stop the clock early.
            if (facelets == Cube3x3.SOLVED && (settled || tracker.solved)) {
                tracker.correct(facelets); liveFacelets = facelets
                // The stop time is the last move's time, not when this picture arrived, and never
                // earlier than the start.
                machine.finish(maxOf(lastMoveAt, running.since)); sync()
            } else if (settled && tracker.correct(facelets)) liveFacelets = facelets
            return
        }
        if (settled && tracker.correct(facelets)) {
            liveFacelets = facelets
            // Off the clock: replan from the corrected state.
            if (smartActive && running == null) {
                countdownJob?.cancel(); countdownJob = null
                tracker.replanFromHere(); publish()
                if (tracker.scrambled) onScrambled()
            }
        }
    }

    private fun onCubeMove(move: String) {
        lastMoveAt = monoMillis()
        if (!smartActive) {
            tracker.turn(move); liveFacelets = tracker.facelets; return
        }
        val now = lastMoveAt
        // finally keeps liveFacelets current even when handling a move throws.
        try { handleCubeMove(move, now) }
        finally { liveFacelets = tracker.facelets }
    }

    private fun handleCubeMove(move: String, now: Long) {
        // With the Stackmat timing, moves only track the cube.
        if (stackmat.enabled) {
            if (tracker.scrambled) {
                tracker.turn(move)
            } else {
                tracker.move(move); publish()
            }
            return
        }
        val s = machine.state
        if (s is TimerMachine.State.Running) {
            if (!smartRun) tracker.turn(move)
            else {
                // For blind events, memo time is from the timer start to the first move, recorded
                // once.
                if (event.blind && memoMs == null) memoMs = now - s.since
                recordCubeMove(move, now, s.since)
                tracker.turn(move)
                // The solve stops at this move's time, not at the next frame.
                if (tracker.solved) { machine.finish(now); sync() }
            }
        } else if (s is TimerMachine.State.Inspecting) {
            // the first move ends inspection and starts the solve
            machine.beginRunning(now); sync()
            // Since equals now, so the first move's offset is 0.
            recordCubeMove(move, now, now)
            tracker.turn(move)
        } else {
            // scrambling, or idle waiting for the solver
            val wasScrambled = tracker.scrambled
            // This applies when the cube is scrambled, no countdown is pending and the event isn't
            // blind. The first move then starts the solve with no inspection. Blind solves wait
            // for the countdown.
            if (wasScrambled && countdownJob == null && !event.blind) {
                // scrambled and no countdown: the first move starts the timer
                machine.beginRunning(now); sync()
                recordCubeMove(move, now, now)
                tracker.turn(move)
            } else {
                // Any other move cancels a pending countdown, since the scramble may be undone.
                countdownJob?.cancel(); countdownJob = null
                tracker.move(move); publish()
                // onScrambled fires only on the unscrambled-to-scrambled transition, not on each
                // further move.
                if (!wasScrambled && tracker.scrambled) onScrambled()
            }
        }
    }

    private fun recordCubeMove(move: String, now: Long, since: Long) {
        // Each token reads "move@ms " with a trailing space. A move 1234 ms after start gives
        // "R@1234 ", trimmed when stored.
        smartMoves.append(move).append('@').append(now - since).append(' ')
    }

    /** The scramble completed: start the autostart countdown. */
    private fun onScrambled() {
        if (stackmat.enabled) return // the Stackmat drives timing
        // A negative autoStart disables autostart. Without inspection, only blind events
        // autostart.
        if (autoStart < 0 || !(event.blind || inspection)) return
        countdownJob?.cancel()
        countdownJob = scope.launch {
            // autoStart is in seconds: 2 waits 2000 ms, 0 starts at once.
            delay(autoStart * 1000L)
            // This is cleared first, so later moves see no pending countdown and can start the
            // timer directly.
            countdownJob = null
            // still scrambled and the timer untouched
            if (tracker.scrambled && (machine.state is TimerMachine.State.Idle
                        || machine.state is TimerMachine.State.Stopped)) {
                val now = monoMillis()
                // Blind events skip inspection and start running.
                if (event.blind) machine.beginRunning(now) else machine.beginInspection(now)
                sync()
            }
        }
    }

    fun press() { machine.press(monoMillis()); sync() }
    fun release() { machine.release(monoMillis()); sync() }
    fun cancel() { machine.cancel(); sync() }

    fun frame() {
        now = monoMillis()
        val before = machine.state
        machine.tick(now)
        // frame runs every frame, so sync happens only when the state actually changed.
        if (machine.state != before) sync()
        // inspection cues: chimes at 8 s and 12 s, only while inspecting
        val since = when (val s = machine.state) {
            is TimerMachine.State.Inspecting -> s.since
            is TimerMachine.State.Holding -> s.inspectingSince
            is TimerMachine.State.Ready -> s.inspectingSince
            else -> null
        }
        // Leaving inspection resets the cues so the next inspection chimes again. Each cue fires
        // once. A frame late past 12 s plays both.
        if (since == null) cue = 0 else {
            val t = now - since
            if (cue < 1 && t >= 8_000) { cue = 1; if (sound) host.playChime(Chime.EIGHT) }
            if (cue < 2 && t >= 12_000) { cue = 2; if (sound) host.playChime(Chime.TWELVE) }
        }

    }

    private fun finishSolve(ms: Long, penalty: Penalty) {
        val session = derived.session ?: return
        val followed = smartRun
        smartRun = false
        // smartRun is already cleared above, so even a bounce ends following. Times under 250 ms
        // are dropped unless they are DNFs.
        if (ms < 250 && penalty != Penalty.DNF) return // a bounce, not a solve
        // a followed solve that the tracker never saw solved is a DNF
        val effective = if (followed && !tracker.solved && penalty != Penalty.DNF)
            Penalty.DNF else penalty
        val solve = Solve(
            randomId(), session.id, session.event,
            ms, effective, scramble,
            "", epochMillis(),
            smartMoves.toString().trim().takeIf { followed && it.isNotEmpty() },
            memoMs.takeIf { followed },
        )
        // PBs are measured against the solves before this one
        val before = derived.eventStats
        // Both the stats and the prior results are read before addSolve. That way the new result
        // is compared only against earlier solves.
        val priorResults = repo.solves().filter { it.event == session.event }.map { it.result }
        repo.addSolve(solve)
        lastSolveId = solve.id
        // The Solve above already captured the scramble, so replacing it here doesn't touch the
        // stored solve.
        newScramble()

        // lastPbs is replaced after every solve, with an empty list when nothing improved.
        scope.launch {
            val pbs = newPersonalBests(before, StatSummary.of(priorResults + solve.result))
            lastPbs = pbs
            if (pbs.isNotEmpty()) celebrate(pbs)
        }
    }

    /** The celebration overlay for new PBs. */
    private fun celebrate(pbs: List<PersonalBest>) {
        // The stat with the most solves leads the headline and chime.
        val biggest = pbs.maxBy { it.kind.n } // a fresh ao5 outweighs a fresh single
        val head = if (biggest.kind == StatKind.SINGLE) "new pb"
                   else "new ${biggest.kind.label} pb"
        val detail = pbs.joinToString("   ") {
            "${it.kind.label} ${formatTime(it.value, it.kind != StatKind.SINGLE)}"
        }
        party = Party(head, detail)
        if (sound) host.playChime(
            if (biggest.kind == StatKind.SINGLE) Chime.PB else Chime.AVERAGE_PB)
    }

    fun startReplay(solve: Solve) {
        // Solves without recorded moves have nothing to replay.
        val moves = solve.moves ?: return
        replayJob?.cancel()
        replayJob = scope.launch {
            // build the state line first, then step through it
            val puzzle = Puzzles.of(solve.event.puzzle) ?: return@launch
            // The line starts at the scrambled cube (step 0) and keeps each move's recorded offset.
            var state = puzzle.solved().apply(solve.scramble)
            val line = arrayListOf(state to 0L)
            // Offsets are only shown; replay steps at a fixed 150 ms per move, not the recorded
            // timing.
            for ((turn, ms) in ReplayMoveParser(moves, puzzle).timed()) {
                state = state.apply(turn)
                line += state to ms
            }
            for ((i, step) in line.withIndex()) {
                // The last step stays up with the solve's outcome until close or another replay.
                val last = i == line.lastIndex
                replay = Replay(solve.id, step.first, null, i, line.lastIndex, step.second, !last, state.isSolved.takeIf { last })
                delay(150)
            }
        }
    }

    fun stopReplay() { replayJob?.cancel(); replay = null }

    fun setPenalty(id: String, p: Penalty) = repo.setPenalty(id, p)
    /**
     * The selection is dropped if it pointed at the deleted solve.
     */
    fun deleteSolve(id: String) { repo.deleteSolve(id); if (selectedSolveId == id) selectedSolveId = null }

    /** Most recent solve this session. */
    fun lastSolve(): Solve? = derived.sessionSolves.lastOrNull()

    // --- settings --------------------------------------------------------------------

    fun changeInspection(on: Boolean) { inspection = on; machine.inspection = on; repo.setPref("inspection", on) }
    fun changeSound(on: Boolean) { sound = on; repo.setPref("sound", on) }
    fun changeReducedMotion(on: Boolean) { reducedMotion = on; repo.setPref("reducedMotion", on) }
    fun setTheme(m: ThemeMode) { themeMode = m; repo.setPref("theme", m.name) }
    /** Settings → sound preview. */
    fun testChime() = host.playChime(Chime.PB)
    /** Settings → party preview: fire the celebration with a made-up result. */
    fun testParty() = celebrate(listOf(PersonalBest(StatKind.SINGLE, 9_990, 10_420)))

    // --- data import ------------------------------------------------------------------

    fun importCsTimer(): Job = scope.launch {
        val path = host.pickFile("Import csTimer export", listOf("txt", "json")) ?: return@launch
        runImport("csTimer: $path") { Importer.csTimer(repo, host.readFile(path)) }
    }

    fun importLetterPairGym(): Job = scope.launch {
        val path = host.pickFile("Import Letter Pair Gym export", listOf("zip", "json")) ?: return@launch
        runImport("Letter Pair Gym: $path") { Importer.letterPairGym(repo, host.readFile(path)) }
    }

    /** Runs an importer off the main thread and logs its summary or failure. */
    private suspend fun runImport(what: String, block: suspend () -> Importer.Summary) {
        // The header is logged before the import runs, so a failure still shows which import it
        // was.
        importLog = importLog + what
        try {
            val s = withContext(Dispatchers.Default) { ImportRunner(block).run() }
            importLog = importLog + s.lines.map { "    $it" } + s.warnings.map { "    warning: $it" }
        } catch (e: Exception) {
            importLog = importLog + "    failed: ${e.message}"
        }
    }

    fun setPrimaryWord(pair: String, word: String) = repo.setPrimaryWord(pair, word.trim(), epochMillis())
    /**
     * A blank note is stored as null.
     */
    fun setPairNote(pair: String, note: String) = repo.setPairNote(pair, note.ifBlank { null })
    fun removeWord(pair: String, word: String) = repo.setWordInSet(pair, word, false)
    fun addWord(pair: String, word: String) { if (word.isNotBlank()) repo.setWordInSet(pair, word.trim(), true) }

    /** A reference image from a file, shrunk when the host can. */
    fun setPairImageFromFile(pair: String) = scope.launch {
        host.pickFile("Image for $pair", listOf("jpg", "jpeg", "png", "webp", "gif"))?.let { path ->
            val src = host.readFile(path)
            // If the host can't shrink the image, the original bytes are stored with the file's
            // extension, or "jpg" if there is none.
            val (data, ext) = host.shrinkImage(src) ?: (src to path.substringAfterLast('.', "jpg"))
            repo.setPairImage(pair, repo.store.blobs.put(data, ext))
        }
    }

    /** A reference image off the clipboard. */
    fun setPairImageFromClipboard(pair: String) = scope.launch {
        imageStatus = "pasting…"
        val stored = withContext(Dispatchers.Default) { ClipboardImageStorer(this@AppModel).run() }
        if (stored == null) { imageStatus = "no picture on the clipboard."; return@launch }
        repo.setPairImage(pair, repo.store.blobs.put(stored.first, stored.second))
        imageStatus = ""
    }

    fun blob(name: String): ByteArray? = repo.store.blobs.get(name)

    // --- image search -------------------------------------------------------------------

    /** A key saved in prefs wins; otherwise the host's key is copied into prefs. */
    var braveKey by mutableStateOf(
        repo.pref("braveApiKey")?.takeIf { it.isNotBlank() }
            ?: host.braveApiKey?.also { repo.setPref("braveApiKey", it) }
    ); private set
    var imageHits by mutableStateOf<List<ImageHit>>(emptyList()); private set


    fun changeBraveKey(key: String?) {
        // Blank or null keys are stored as null.
        repo.setPref("braveApiKey", key?.trim()?.takeIf { it.isNotEmpty() })
        // Clearing also drops the host key. Otherwise the initializer above would copy it back
        // into prefs on the next start.
        if (key.isNullOrBlank()) host.braveApiKey = null
        braveKey = repo.pref("braveApiKey")
    }

    /** Brave image search with the stored key; thumbnails load into [thumbs]. */
    fun searchImages(query: String) {
        imageJob?.cancel()
        // Old hits and thumbnails are cleared before the new search, so they never mix.
        imageHits = emptyList(); thumbs.clear()
        imageStatus = "searching…"
        imageJob = scope.launch {
            try {
                // A missing key throws here, and the catch below turns the message into the
                // status.
                val key = braveKey ?: error("No Brave Search key (see settings).")
                val hits = host.searchImages(query, key)
                imageHits = hits
                imageStatus = if (hits.isEmpty()) "nothing found for “$query”." else ""
                hits.forEach { h ->
                    launch {
                        ThumbnailFetcher(this@AppModel, h).run()
                    }
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { imageStatus = e.message ?: "search failed." }
        }
    }

    fun clearImageSearch() { imageJob?.cancel(); imageHits = emptyList(); thumbs.clear(); imageStatus = "" }

    /** Download the chosen image and attach it to the pair. */
    fun useImage(pair: String, hit: ImageHit) = scope.launch {
        imageStatus = "fetching…"
        val stored = withContext(Dispatchers.Default) {
            val src = runCatching { host.fetchBytes(hit.url) }.getOrNull() ?: return@withContext null
            // The extension from the URL is capped at five characters.
            host.shrinkImage(src) ?: (src to hit.url.substringAfterLast('.', "jpg").take(5))
        }
        if (stored == null) { imageStatus = "couldn't read that one. try another."; return@launch }
        repo.setPairImage(pair, repo.store.blobs.put(stored.first, stored.second))
        // Attaching the image also closes the search.
        clearImageSearch()
    }

    /** A fresh scramble without touching the timer's stored one. */
    suspend fun freshScramble(e: Event): String =
        withContext(Dispatchers.Default) { scrambler.next(e) }
}
