/*
 * The view model every screen reads. It holds the signed-in user's synced collections as Compose
 * state, fed by Cloud's snapshot listeners (and SharedCloud's for shared projects) while a user is
 * signed in, mirrors the focus controller's flows, and hands each action on to the helper that
 * owns it: Cloud for writes, FocusController for the timer, Agent and Study for the server's
 * assistant, Billing for purchases, UsageRepo and BlockHealth for the device, Prefs for settings.
 * Task changes also reach Store (read by the widget and alarms), the widget and the reminders.
 */
package com.tornerex.task

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.ListenerRegistration
import com.tornerex.task.billing.Billing
import com.tornerex.task.block.BlockConfig
import com.tornerex.task.block.BlockHealth
import com.tornerex.task.focus.FocusController
import com.tornerex.task.focus.FocusMode
import com.tornerex.task.focus.FocusRecord
import com.tornerex.task.focus.FocusState
import com.tornerex.task.ui.Accent
import com.tornerex.task.ui.Wallpaper
import com.tornerex.task.usage.DayUsage
import com.tornerex.task.usage.UsageRepo
import com.tornerex.task.widget.TodayWidget
import java.io.File
import java.net.URLEncoder
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DriftViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx: Application get() = getApplication()
    val prefs = Prefs(app)
    private val store = Store(app)
    val usageRepo = UsageRepo(app)
    val billing = Billing(app) { user?.uid }
    val photoFile = File(app.filesDir, "wallpaper.jpg")

    // ── day and appearance ──────────────────────────────────────────────────
    var today by mutableStateOf(LocalDate.now().toEpochDay()); private set
    var themeMode by mutableStateOf(prefs.themeMode); private set
    var accent by mutableStateOf(Accent.of(prefs.accent)); private set
    var wallpaper by mutableStateOf(Wallpaper.of(prefs.wallpaper)); private set
    var mascot by mutableStateOf(prefs.mascot); private set
    var photoVersion by mutableStateOf(0); private set

    // ── account ─────────────────────────────────────────────────────────────
    private val auth = FirebaseAuth.getInstance()
    var user by mutableStateOf<FirebaseUser?>(null); private set
    val userId: String? get() = user?.uid
    val myUid: String? get() = userId
    var busy by mutableStateOf(false); private set
    var authError by mutableStateOf<String?>(null)
        internal set

    // ── synced collections ──────────────────────────────────────────────────
    private var ownTasks by mutableStateOf<List<Task>>(emptyList())
    private var ownExtras by mutableStateOf<Map<Long, TaskX>>(emptyMap())
    /** Own to-dos; those of the shared projects this user belongs to are the shared copy's, not the owner's own copies. */
    val tasks: List<Task> by derivedStateOf {
        if (sharedProjects.isEmpty()) ownTasks
        else ownTasks.filter { sharedProject(ownExtras[it.id]?.project ?: 0) == null } + sharedTasks.map { it.task }
    }
    val extras: Map<Long, TaskX> by derivedStateOf {
        if (sharedTasks.isEmpty()) ownExtras else ownExtras + sharedTasks.associate { it.task.id to it.x }
    }
    private var ownProjects by mutableStateOf<List<Project>>(emptyList())
    private var sharedProjects by mutableStateOf<List<SharedProject>>(emptyList())
    /** Own projects plus the shared ones this user belongs to. */
    val projects: List<Project>
        get() = ownProjects + sharedProjects.filter { s -> ownProjects.none { it.id == s.id } }.map { it.toProject() }
    var areas by mutableStateOf<List<Area>>(emptyList()); private set
    var filters by mutableStateOf<List<SavedFilter>>(emptyList()); private set
    var comments by mutableStateOf<List<TaskComment>>(emptyList()); private set
    var habits by mutableStateOf<List<Habit>>(emptyList()); private set
    var habitX by mutableStateOf<Map<Long, HabitX>>(emptyMap()); private set
    var sessions by mutableStateOf<List<Session>>(emptyList()); private set
    var notes by mutableStateOf<List<Note>>(emptyList()); private set
    var exams by mutableStateOf<List<Exam>>(emptyList()); private set
    var cards by mutableStateOf<List<Card>>(emptyList()); private set
    private var calLinks: Map<Long, CalLink> = emptyMap()
    var syncError by mutableStateOf<String?>(null); private set

    private var cloud: Cloud? = null
    internal var shared: SharedCloud? = null
        private set
    private var listeningAs: String? = null
    private var regs: List<ListenerRegistration> = emptyList()
    private val authListener = FirebaseAuth.AuthStateListener { onUser(it.currentUser) }

    // ── study ───────────────────────────────────────────────────────────────
    internal var planning by mutableStateOf<Long?>(null)
    internal var planNote by mutableStateOf<Pair<Long, String>?>(null)
    internal var planNeedsPro by mutableStateOf(false)
    internal var undo by mutableStateOf<Undo?>(null)
    /** A past exam's score: its readiness when it was done. */
    val examScores: Map<Long, Int> get() = exams.associate { it.id to Study.readiness(it) }

    // ── focus ───────────────────────────────────────────────────────────────
    internal var focus by mutableStateOf<FocusState?>(null)
    var justCompleted by mutableStateOf<FocusRecord?>(null)
    /** The running session's task; setting it relinks the session. */
    var focusTask: Long?
        get() = focus?.taskId
        set(v) { FocusController.setTask(v) }

    // ── assistant ───────────────────────────────────────────────────────────
    internal var chat by mutableStateOf<List<ChatMsg>>(emptyList())
    internal var chatSeq = 0L
    internal var agentBusy by mutableStateOf(false)
    internal var agentError by mutableStateOf<String?>(null)
    internal var agentNeedsPro by mutableStateOf(false)
    internal var agentJob: Job? = null
    internal var agentUndoing by mutableStateOf<Long?>(null)

    // ── shared projects ─────────────────────────────────────────────────────
    internal var shareError by mutableStateOf<String?>(null)
    var projectChat by mutableStateOf<List<Message>>(emptyList()); private set
    var invites by mutableStateOf<List<Invite>>(emptyList()); private set
    var projectChatError by mutableStateOf<String?>(null)
    private var chatReg: ListenerRegistration? = null
    var sharedTasks by mutableStateOf<List<SharedTask>>(emptyList()); private set
    var sharedComments by mutableStateOf<List<Comment>>(emptyList()); private set
    private val sharedCommentsBy = mutableMapOf<Long, List<Comment>>()
    private val sharedTaskRegs = mutableMapOf<Long, List<ListenerRegistration>>()

    // ── calendar ────────────────────────────────────────────────────────────
    var calStatus by mutableStateOf<CalStatus?>(null); private set
    var calEvents by mutableStateOf<List<CalEvent>>(emptyList()); private set
    var calError by mutableStateOf<String?>(null); private set
    var calendarConnectPending = false
        private set

    // ── usage, blocking, health ─────────────────────────────────────────────
    var usageToday by mutableStateOf<DayUsage?>(null); private set
    var usageWeek by mutableStateOf<List<DayUsage>>(emptyList()); private set
    var block by mutableStateOf(prefs.block); private set
    var health by mutableStateOf<BlockHealth?>(null); private set

    // ── billing ─────────────────────────────────────────────────────────────
    var entitlement by mutableStateOf(Billing.entitlement(null)); private set

    init {
        FocusController.init(app)
        viewModelScope.launch { FocusController.state.collect(FocusStateCollector(this@DriftViewModel)) }
        viewModelScope.launch { FocusController.lastCompleted.collect(FocusRecordCollector(this@DriftViewModel)) }
        auth.addAuthStateListener(authListener)
        onUser(auth.currentUser)
        billing.connect()
    }

    override fun onCleared() {
        auth.removeAuthStateListener(authListener)
        stopSync()
        billing.close()
    }

    // ── sign-in state and sync ──────────────────────────────────────────────

    /** Starts the listeners for a newly signed-in user and removes them on sign-out. */
    private fun onUser(u: FirebaseUser?) {
        user = u
        if (u?.uid == listeningAs) return
        stopSync()
        if (u == null) {
            // Signed out: the last user's to-dos leave the widget's store and their alarms go.
            Reminders.schedule(ctx, store.tasks().map { it.copy(status = Status.DONE) })
            return tasksChanged(emptyList())
        }
        listeningAs = u.uid
        val c = Cloud(u.uid)
        val s = SharedCloud(u.uid, u.email, u.displayName)
        cloud = c
        shared = s
        regs = c.listen(Cloud.Listeners(
            onTasks = { syncError = null; ownTasks = it; tasksChanged(tasks) },
            onHabits = { habits = it },
            onSessions = { sessions = it },
            onTaskX = { ownExtras = it },
            onHabitX = { habitX = it },
            onPrefs = {},
            onCal = { calLinks = it },
            onAreas = { areas = it },
            onProjects = { ownProjects = it },
            onComments = { comments = it },
            onFilters = { filters = it },
            onError = { syncError = it.message ?: "Couldn't sync with the server." },
            onNotes = { notes = it },
            onExams = { exams = it },
            onCards = { cards = it },
        )) + s.listenProjects { sharedProjects = it; listenSharedTasks(s) } + s.listenInvites { invites = it }
        FocusController.flushPending(c)
        loadEntitlement()
    }

    private fun stopSync() {
        regs.forEach { it.remove() }
        regs = emptyList()
        closeProjectChat()
        sharedTaskRegs.values.flatten().forEach { it.remove() }
        sharedTaskRegs.clear()
        sharedTasks = emptyList()
        sharedCommentsBy.clear()
        sharedComments = emptyList()
        listeningAs = null
        cloud = null
        shared = null
        ownTasks = emptyList(); ownExtras = emptyMap(); ownProjects = emptyList(); sharedProjects = emptyList()
        areas = emptyList(); filters = emptyList(); habits = emptyList(); habitX = emptyMap()
        sessions = emptyList(); notes = emptyList(); exams = emptyList(); cards = emptyList()
        calLinks = emptyMap(); invites = emptyList(); comments = emptyList()
        entitlement = Billing.entitlement(null)
    }

    /** The widget and alarms read tasks from Store, so every change is mirrored there, then reminders follow. */
    private fun tasksChanged(list: List<Task>) {
        store.saveTasks(list)
        runCatching { TodayWidget.update(ctx) }
        Reminders.schedule(ctx, list)
    }

    /** Runs an account step with [busy] on; a failure shows in [authError], or [fallback] when it has no message. */
    private fun accountStep(fallback: String, step: suspend () -> Unit) {
        busy = true
        authError = null
        viewModelScope.launch {
            try {
                step()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                authError = e.message ?: fallback
            } finally {
                busy = false
            }
        }
    }

    fun signIn(activity: Activity) = accountStep("Sign-in didn't work. Try again.") {
        SignInLambda(activity, this@DriftViewModel).invoke()
        onUser(auth.currentUser)
    }

    fun signInEmulator() {
        viewModelScope.launch {
            runCatching { SignInEmulatorLambda().invoke() }
                .onSuccess { onUser(auth.currentUser) }
                .onFailure { if (it is CancellationException) throw it else authError = it.message }
        }
    }

    fun signOut(activity: Activity) = accountStep("Sign-out didn't work. Try again.") {
        SignOutLambda(activity).invoke()
        onUser(null)
    }

    /** Confirms the account with Google, wipes its cloud data, then deletes the account and local data. */
    fun deleteAccount(activity: Activity) {
        val u = user ?: return
        val c = cloud ?: return
        accountStep("Couldn't delete the account. Try again.") {
            u.reauthenticate(GoogleAuth.credential(GoogleAuth.idToken(activity))).await()
            c.deleteEverything()
            u.delete().await()
            prefs.clearAll()
            onUser(null)
            store.clear()
        }
    }

    // ── day and appearance ──────────────────────────────────────────────────

    fun refreshDay() { today = LocalDate.now().toEpochDay() }

    fun updateTheme(mode: ThemeMode) { prefs.themeMode = mode; themeMode = mode }
    fun updateAccent(a: Accent) { prefs.accent = a.name; accent = a }
    fun updateWallpaper(w: Wallpaper) { prefs.wallpaper = w.name; wallpaper = w }
    fun updateMascot(on: Boolean) { prefs.mascot = on; mascot = on }

    /** Saves the picked photo as the wallpaper file and switches to it. */
    fun setPhoto(uri: Uri) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { SetPhotoOkLambda(this@DriftViewModel, uri).invoke(this) }
            if (ok) {
                photoVersion += 1
                updateWallpaper(Wallpaper.PHOTO)
            }
        }
    }

    // ── tasks ───────────────────────────────────────────────────────────────

    /** Marks a task done; a repeating one gets its next occurrence as a new to-do. */
    fun complete(id: Long) {
        val t = tasks.firstOrNull { it.id == id } ?: return
        val c = cloud ?: return
        val s = sharedTask(id)
        val done = t.copy(status = Status.DONE, doneAt = System.currentTimeMillis())
        if (s != null) put(s.copy(task = done)) else c.put(done)
        CallAlarm.stop(ctx, id)
        extras[id]?.repeat?.let { r ->
            val next = System.currentTimeMillis()
            val again = t.copy(id = next, day = Recurrence.next(t.day ?: today, r), status = Status.TODO, doneAt = null, focusMin = 0)
            if (s != null) put(s.copy(task = again)) else { c.put(again); c.putExtras(next, extras.getValue(id)) }
        }
        haptic()
    }

    fun reopen(id: Long) {
        val t = tasks.firstOrNull { it.id == id } ?: return
        updateTask(t.copy(status = Status.TODO, doneAt = null))
    }

    // Edits from the to-do, project and filter screens, handed on to Cloud (Store and reminders follow the listener),
    // or, for a shared project's to-do, to its shared copy.
    fun addTask(t: Task, x: TaskX) {
        val pid = x.project?.takeIf { sharedProject(it) != null }
        if (pid != null) shared?.putTask(pid, t, x, null, null) else { cloud?.put(t); cloud?.putExtras(t.id, x) }
    }
    fun updateTask(t: Task) { val s = sharedTask(t.id); if (s != null) put(s.copy(task = t)) else cloud?.put(t) }
    fun updateExtras(id: Long, x: TaskX) { val s = sharedTask(id); if (s != null) put(s.copy(x = x), s.x.project) else cloud?.putExtras(id, x) }
    fun deleteTask(id: Long) {
        val pid = sharedTask(id)?.x?.project
        if (pid != null) shared?.deleteTask(pid, id) else cloud?.deleteTask(id)
        CallAlarm.stop(ctx, id)
    }
    /** Assigns a shared to-do to one of its project's members (by uid), or to nobody. */
    fun assign(id: Long, uid: String?) { sharedTask(id)?.let { put(it.copy(assignee = uid)) } }
    fun addComment(taskId: Long, text: String) {
        val pid = sharedTask(taskId)?.x?.project
        if (pid != null) { shared?.addComment(pid, taskId, text); return }
        val now = System.currentTimeMillis()
        cloud?.put(TaskComment(now, taskId, text.trim(), now, author = userId, authorName = user?.displayName))
    }
    fun deleteComment(id: Long) { cloud?.deleteComment(id) }
    /** A shared to-do's comment: only its author edits or deletes it. */
    fun editComment(id: String, text: String) { shared?.editComment(commentPid(id) ?: return, id, text) }
    fun deleteComment(id: String) { shared?.deleteComment(commentPid(id) ?: return, id) }
    /** A shared comment's project: its to-do's. */
    private fun commentPid(id: String) = sharedComments.firstOrNull { it.id == id }?.let { sharedTask(it.taskId)?.x?.project }
    fun addProject(title: String, areaId: Long?) { cloud?.put(Project(System.currentTimeMillis(), title.trim(), areaId)) }
    fun addArea(title: String) { cloud?.put(Area(System.currentTimeMillis(), title.trim())) }
    fun saveFilter(f: SavedFilter) { cloud?.put(f) }
    fun deleteFilter(id: Long) { cloud?.deleteFilter(id) }
    fun hasBlock(taskId: Long) = taskId in calLinks

    // ── habits ──────────────────────────────────────────────────────────────

    fun addHabit(name: String, x: HabitX) {
        val c = cloud ?: return
        val h = Habit(System.currentTimeMillis(), name.trim().take(40), habits.size, emptySet())
        c.put(h)
        c.putHabitX(h.id, x)
    }

    fun updateHabit(h: Habit, x: HabitX) {
        cloud?.put(h)
        cloud?.putHabitX(h.id, x)
    }

    fun deleteHabit(id: Long) { cloud?.deleteHabit(id) }

    /** Adds [amount] to today's value of a numeric habit; today counts as done once the target is met. */
    fun logHabit(id: Long, amount: Int) {
        val c = cloud ?: return
        val h = habits.firstOrNull { it.id == id } ?: return
        val x = habitX[id] ?: HabitX()
        val (values, done) = HabitRules.log(x, today, amount)
        c.putHabitX(id, x.copy(values = values))
        val days = if (done) h.doneDays + today else h.doneDays - today
        if (days != h.doneDays) c.put(h.copy(doneDays = days))
        if (done && today !in h.doneDays) haptic()
    }

    /** Flips today's done mark of a yes/no habit. */
    fun toggleToday(id: Long) {
        val h = habits.firstOrNull { it.id == id } ?: return
        val done = today !in h.doneDays
        cloud?.put(h.copy(doneDays = if (done) h.doneDays + today else h.doneDays - today))
        if (done) haptic()
    }

    // ── exams ───────────────────────────────────────────────────────────────

    /** 0 not started, 1 learning, 2 confident, from the exam's topic readiness. */
    fun examStatus(e: Exam): Int = Study.readiness(e).let { if (it >= 100) 2 else if (it > 0) 1 else 0 }

    fun addExam(title: String, day: Long, time: Int?, topics: List<Topic>): Long {
        val id = System.currentTimeMillis()
        put(Exam(id, title, day, time, topics))
        return id
    }

    fun updateExam(e: Exam) { put(e.copy(updatedAt = System.currentTimeMillis())) }

    /** Writes the exam and holds it in [exams] until the cloud's copy arrives, so a following change (the sheet's notes) builds on it. */
    private fun put(e: Exam) {
        val c = cloud ?: return
        c.put(e)
        exams = if (exams.any { it.id == e.id }) exams.map { if (it.id == e.id) e else it } else exams + e
    }

    fun updateExam(id: Long, title: String, day: Long, time: Int?, topics: List<Topic>) {
        val e = exams.firstOrNull { it.id == id } ?: return
        updateExam(e.copy(title = title, day = day, time = time, topics = topics))
    }

    /** Deletes the exam; its notes and cards stay, unlinked from it. */
    fun deleteExam(id: Long) {
        val c = cloud ?: return
        c.deleteExam(id)
        notes.filter { it.examId == id }.forEach { c.put(it.copy(examId = null)) }
        cards.filter { it.examId == id }.forEach { c.put(it.copy(examId = null)) }
    }

    /** Moves the topic at [index] on: not started → learning → confident → not started. */
    fun cycleTopic(examId: Long, index: Int) {
        val e = exams.firstOrNull { it.id == examId } ?: return
        val t = e.topics.getOrNull(index) ?: return
        updateExam(e.copy(topics = e.topics.toMutableList().also { it[index] = t.copy(status = (t.status + 1) % 3) }))
    }

    fun setExamNotes(id: Long?, notes: String) {
        val e = exams.firstOrNull { it.id == id } ?: return
        updateExam(e.copy(notes = notes))
    }

    fun saveNote(n: Note) { cloud?.put(n.copy(updatedAt = System.currentTimeMillis())) }
    fun deleteNote(id: Long) { cloud?.deleteNote(id) }
    /** A new card is due today. */
    fun addCard(front: String, back: String, examId: Long?) {
        cloud?.put(Card(System.currentTimeMillis(), front.trim(), back.trim(), examId, due = today))
    }
    /** Grades a review (Cards.AGAIN … EASY) and stores the card's next due day. */
    fun reviewCard(c: Card, grade: Int) { cloud?.put(Cards.review(c, grade, today).copy(updatedAt = System.currentTimeMillis())) }

    fun planRevision(examId: Long) {
        planning = examId
        planNote = null
        planNeedsPro = false
        viewModelScope.launch { planRevisionFor(examId) }
    }

    /** Undoes a revision plan's to-dos and reports it on that exam's plan note. */
    internal fun undoPlan(examId: Long, runId: String) {
        undo = null
        viewModelScope.launch {
            try {
                Agent.undo(runId)
                planNote = examId to "Removed the planned to-dos."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                planNote = examId to agentMessage(e)
            }
        }
    }

    /** Hides the current undo card after a few seconds unless another has replaced it. */
    internal fun clearUndoLater() {
        val shown = undo
        viewModelScope.launch {
            delay(UNDO_MS)
            if (undo === shown) undo = null
        }
    }

    // ── focus ───────────────────────────────────────────────────────────────

    fun startFocus(mode: FocusMode, minutes: Int, taskId: Long?) = FocusController.start(mode, minutes, taskId)
    fun pauseFocus() { FocusController.pause() }
    fun resumeFocus() { FocusController.resume() }
    fun endFocus() { FocusController.endEarly() }
    fun discardFocus() { FocusController.discard() }
    fun nextFocus() { FocusController.startNextFocus() }

    fun setFocusDefault(minutes: Int) {
        prefs.focusMin = minutes
        cloud?.putPrefs(mapOf("focusMin" to prefs.focusMin))
    }

    // ── assistant ───────────────────────────────────────────────────────────

    /** Sends the chat to the chosen provider (else the server's default); a newer ask replaces an older one. */
    fun askAgent() {
        agentJob?.cancel()
        agentBusy = true
        agentError = null
        agentNeedsPro = false
        // Started only once it is the current job, so a request that fails at once still clears busy.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val provider = prefs.agentProvider
                ?: runCatching { Agent.providers() }.getOrNull()?.let { (list, def) -> def ?: list.firstOrNull()?.id }
            askAgentFor(provider.orEmpty())
        }
        agentJob = job
        job.start()
    }

    fun clearChat() {
        agentJob?.cancel()
        agentJob = null
        chat = emptyList()
        agentBusy = false
        agentError = null
        agentNeedsPro = false
    }

    fun undoAgent(msgId: Long) {
        val run = chat.firstOrNull { it.id == msgId }?.runId ?: return
        agentUndoing = msgId
        viewModelScope.launch { UndoAgentLambda(run, this@DriftViewModel, msgId).invoke() }
    }

    /** The text shown for a failed server call; ApiError messages are already written for people. */
    internal fun agentMessage(e: Exception): String =
        (e as? ApiError)?.message ?: "That didn't work. Try again."

    internal fun needsPro(e: Exception): Boolean = e is ApiError && e.code == "entitlement_required"

    internal fun haptic() {
        if (!prefs.haptics) return
        runCatching {
            ctx.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    // ── shared projects and their chat ──────────────────────────────────────

    fun sharedProject(id: Long): SharedProject? = sharedProjects.firstOrNull { it.id == id }

    fun openProjectChat(pid: Long) {
        closeProjectChat()
        projectChatError = null
        chatReg = shared?.listenMessages(pid) { projectChat = it }
    }

    fun closeProjectChat() {
        chatReg?.remove()
        chatReg = null
        projectChat = emptyList()
    }

    fun sendMessage(pid: Long, text: String) {
        if (text.isBlank()) return
        shared?.sendMessage(pid, text)?.addOnFailureListener { projectChatError = "Couldn't send the message." }
    }

    fun deleteMessage(pid: Long, messageId: String) {
        shared?.deleteMessage(pid, messageId)?.addOnFailureListener { projectChatError = "Couldn't delete the message." }
    }

    /** Joins the invite's project; a withdrawn invite leaves the reason in shareError. */
    fun acceptInvite(invite: Invite) {
        viewModelScope.launch {
            try {
                shared?.accept(invite)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                shareError = e.message ?: "Couldn't join the project."
            }
        }
    }

    fun declineInvite(invite: Invite) { shared?.decline(invite) }

    /** Posts a call message and returns the call's URL to open. */
    fun startCall(pid: Long): String? = shared?.startCall(pid)?.first

    /** Shares an own project with its to-dos; this user owns the share. */
    fun shareProject(id: Long) {
        val p = ownProjects.firstOrNull { it.id == id } ?: return
        val list = tasks.filter { extras[it.id]?.project == id }.map { it to (extras[it.id] ?: TaskX()) }
        viewModelScope.launch {
            runCatching { shared?.share(p, list) }.onFailure { shareError = "Couldn't share the project." }
        }
    }

    fun inviteToProject(pid: Long, email: String) {
        val p = sharedProject(pid) ?: return
        if (email.isBlank()) return
        shared?.invite(pid, p.title, email)?.addOnFailureListener { shareError = "Couldn't send the invitation." }
    }

    fun removeMember(pid: Long, uid: String) {
        shared?.removeMember(pid, uid)?.addOnFailureListener { shareError = "Couldn't remove the member." }
    }

    fun leaveProject(pid: Long) {
        shared?.leave(pid)?.addOnFailureListener { shareError = "Couldn't leave the project." }
    }

    /** Owner only: deletes the shared copy with its to-dos, comments, messages and invitations. */
    fun deleteShare(pid: Long) { viewModelScope.launch { deleteProjectShare(pid) } }

    /** Listens to the to-dos and comments of every shared project this user belongs to, as to the own ones. */
    private fun listenSharedTasks(s: SharedCloud) {
        val ids = sharedProjects.map { it.id }
        (sharedTaskRegs.keys - ids).forEach { pid ->
            sharedTaskRegs.remove(pid)?.forEach { it.remove() }
            setSharedTasks(pid, emptyList())
            setSharedComments(pid, emptyList())
        }
        (ids - sharedTaskRegs.keys).forEach { pid ->
            sharedTaskRegs[pid] = listOf(s.listenTasks(pid) { setSharedTasks(pid, it) }, s.listenComments(pid) { setSharedComments(pid, it) })
        }
    }

    private fun setSharedComments(pid: Long, list: List<Comment>) {
        sharedCommentsBy[pid] = list
        sharedComments = sharedCommentsBy.values.flatten()
    }

    /** Puts [list] in place of shared project [pid]'s to-dos; Store, the widget and reminders follow. */
    private fun setSharedTasks(pid: Long, list: List<SharedTask>) {
        sharedTasks = sharedTasks.filter { it.x.project != pid } + list
        tasksChanged(tasks)
    }

    /** The shared to-do [id], if it is one. */
    fun sharedTask(id: Long): SharedTask? = sharedTasks.firstOrNull { it.task.id == id }

    /** Writes a shared to-do to its project's shared copy. */
    private fun put(s: SharedTask, pid: Long? = s.x.project) { shared?.putTask(pid ?: return, s.task, s.x, s.assignee, s.parent) }

    // ── calendar (server) ───────────────────────────────────────────────────

    /** Loads the connection status and, when connected, the coming week's events. */
    fun loadCalendar() {
        viewModelScope.launch {
            try {
                val o = Api.get("/api/calendar")
                val cals = o.optJSONArray("calendars")
                val status = CalStatus(
                    connected = o.optBoolean("connected"),
                    status = o.optString("status"),
                    email = if (o.isNull("email")) null else o.optString("email"),
                    calendars = (0 until (cals?.length() ?: 0)).map {
                        val c = cals!!.getJSONObject(it)
                        Triple(c.getString("id"), c.optString("name"), c.optBoolean("enabled"))
                    },
                )
                calStatus = status
                calError = null
                if (status.connected) {
                    calendarConnectPending = false
                    val ev = Api.get("/api/calendar/events?days=7").optJSONArray("events")
                    calEvents = (0 until (ev?.length() ?: 0)).map { calEvent(ev!!.getJSONObject(it)) }
                        .sortedWith(EventStartComparator())
                } else calEvents = emptyList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                calError = agentMessage(e)
            }
        }
    }

    /** The consent page sent the user back: read the new connection. */
    fun calendarConsentReturned() = loadCalendar()

    /** The Google consent URL to open; the connection is checked again when the app resumes. */
    suspend fun calendarConnectUrl(): String {
        val url = Api.get("/api/calendar/connect").getString("url")
        calendarConnectPending = true
        return url
    }

    fun disconnectCalendar() {
        viewModelScope.launch {
            try {
                Api.delete("/api/calendar")
                calEvents = emptyList()
                loadCalendar()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                calError = agentMessage(e)
            }
        }
    }

    fun selectCalendars(ids: List<String>) {
        viewModelScope.launch {
            try {
                Api.post("/api/calendar/calendars", JSONObject().put("ids", JSONArray(ids)))
                loadCalendar()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                calError = agentMessage(e)
            }
        }
    }

    /** Creates a calendar event for a to-do ("task") or a focus block ("focus"). */
    suspend fun createBlock(kind: String, taskId: Long?, title: String, start: OffsetDateTime, end: OffsetDateTime) {
        Api.post("/api/calendar/blocks", JSONObject()
            .put("kind", kind).put("taskId", taskId ?: JSONObject.NULL).put("title", title)
            .put("start", start.toString()).put("end", end.toString()))
    }

    /** Removes the calendar event linked to a to-do, if it has one. */
    suspend fun removeBlock(taskId: Long) {
        val link = calLinks[taskId] ?: return
        Api.delete("/api/calendar/blocks?taskId=$taskId&eventId=" + URLEncoder.encode(link.eventId, "UTF-8"))
    }

    /** Free windows of [durationMin] on [date]; with [afterFirstEvent], only after that day's first event. */
    suspend fun freeSlots(date: LocalDate, durationMin: Int, afterFirstEvent: Boolean): List<Pair<OffsetDateTime, OffsetDateTime>> {
        val a = Api.get("/api/calendar/free?date=$date&minutes=$durationMin&afterFirstEvent=$afterFirstEvent")
            .optJSONArray("slots")
        return (0 until (a?.length() ?: 0)).map {
            val s = a!!.getJSONObject(it)
            OffsetDateTime.parse(s.getString("start")) to OffsetDateTime.parse(s.getString("end"))
        }
    }

    private fun calEvent(o: JSONObject) = CalEvent(
        id = o.getString("id"),
        title = o.optString("title"),
        start = o.optString("start").takeIf { it.isNotBlank() && !o.isNull("start") }?.let { OffsetDateTime.parse(it) },
        end = o.optString("end").takeIf { it.isNotBlank() && !o.isNull("end") }?.let { OffsetDateTime.parse(it) },
        allDay = o.optBoolean("allDay"),
        taskId = if (o.isNull("taskId") || !o.has("taskId")) null else o.getLong("taskId"),
    )

    // ── usage, blocking, health ─────────────────────────────────────────────

    /** Reads today's and the week's usage; with sharing on, today's totals are uploaded. */
    fun refreshUsage() {
        viewModelScope.launch {
            val (day, week) = withContext(Dispatchers.IO) { loadUsage(prefs.trackingPaused) }
            usageToday = day
            usageWeek = week
            if (prefs.usageShare) day.summary?.let { s ->
                cloud?.putUsage(day.day, (s.totalMs / 60_000).toInt(), s.unlocks,
                    s.top(10).map { it.key to (it.value / 60_000).toInt() })
            }
        }
    }

    fun setTrackingPaused(paused: Boolean) {
        prefs.trackingPaused = paused
        refreshUsage()
    }

    /** Turning sharing on uploads today's totals; turning it off deletes what was uploaded. */
    fun setUsageShare(on: Boolean) {
        prefs.usageShare = on
        if (on) refreshUsage()
        else cloud?.let { c -> viewModelScope.launch { runCatching { c.deleteUsage() } } }
    }

    fun saveBlock(c: BlockConfig) { prefs.block = c; block = c }

    fun refreshHealth() { health = BlockHealth.check(ctx) }

    // ── settings ────────────────────────────────────────────────────────────

    fun setHaptics(on: Boolean) { prefs.haptics = on }

    fun setVoiceCloudConsent(on: Boolean) {
        prefs.voiceCloudConsent = on
        if (on) cloud?.putPrefs(mapOf("voiceConsentAt" to System.currentTimeMillis()))
    }

    // ── billing ─────────────────────────────────────────────────────────────

    private fun loadEntitlement() {
        viewModelScope.launch {
            runCatching { Api.get("/api/billing/entitlement") }.onSuccess { o ->
                entitlement = Billing.entitlement(o.keys().asSequence().associateWith { k -> o.opt(k).takeIf { it != JSONObject.NULL } })
            }
        }
    }

    /** Reloads the entitlement; after an upgrade the synced data is read again. */
    fun refreshEntitlement(loadBackup: Boolean) {
        loadEntitlement()
        if (loadBackup) auth.currentUser?.let { stopSync(); onUser(it) }
    }

    // ── export ──────────────────────────────────────────────────────────────

    /** Every synced collection as one JSON document. */
    suspend fun exportJson(): String {
        val c = cloud ?: throw IllegalStateException("Sign in to export your data.")
        return JSONObject(c.export()).toString(2)
    }

    suspend fun exportPersonalDataJson(): String = exportJson()

    private companion object {
        const val UNDO_MS = 6_000L
    }
}
