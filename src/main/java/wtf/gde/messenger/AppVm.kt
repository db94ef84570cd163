package wtf.gde.messenger

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import wtf.gde.messenger.ui.AvatarCache

/** The one view-model: the session and what every screen reads or asks of the server. */
class AppVm(app: Application) : AndroidViewModel(app) {
    val prefs = Prefs(app)
    var authed by mutableStateOf(!prefs.token.isNullOrBlank())
    var booting by mutableStateOf(authed)
    var me by mutableStateOf<Me?>(null)
    var toast by mutableStateOf<String?>(null)
    /** The intro tour is showing. */
    var intro by mutableStateOf(authed && !prefs.introDone)
    var hideTabs by mutableStateOf(false)
    var tab by mutableStateOf(0)
    /** The open conversation. */
    var cur by mutableStateOf<Conv?>(null)
    /** The chats list: DM threads and groups; people and contacts to start a DM with. */
    var threads by mutableStateOf<List<DmThread>>(emptyList())
    var groups by mutableStateOf<List<Grp>>(emptyList())
    var people by mutableStateOf<List<Person>>(emptyList())
    var contacts by mutableStateOf<List<Person>>(emptyList())
    /** The profile shown over the app. */
    var profile by mutableStateOf<Profile?>(null)
    /** Pinned and muted chats (Conv.key), kept in Prefs. */
    var pins by mutableStateOf(prefs.pins)
    var mutes by mutableStateOf(prefs.mutes)

    val myPub: String get() = me?.pub.orEmpty()
    /** Media uploads in progress. */
    var uploading by mutableStateOf(0)
    private val states = HashMap<String, ConvState>()
    private var pendSeq = 0
    private var typedAt = 0L

    /** A picked photo or video, ready to upload. */
    class Outgoing(val bytes: ByteArray, val mime: String, val w: Int, val h: Int, val dur: Int)

    init {
        Net.token = prefs.token
        if (authed) boot()
    }

    fun toast(m: String) { toast = m }

    /** A request in the background: GET without a body, else POST; a non-blank "error" goes to fail or a toast. */
    fun call(path: String, body: JSONObject? = null, fail: ((String) -> Unit)? = null, done: (JSONObject) -> Unit) {
        viewModelScope.launch { call(fail, done, body, path) }
    }

    /** The answer, or null after a failure (shown as a toast; a 401 ends the session). */
    suspend fun req(path: String, body: JSONObject?): JSONObject? {
        var r: JSONObject? = null
        call(null, { r = it }, body, path)
        return r
    }

    fun act(path: String, body: JSONObject?, cb: (JSONObject?) -> Unit) { viewModelScope.launch { cb(req(path, body)) } }

    /** Runs block against the server off the main thread; ok, when given, is shown once it succeeds. */
    fun io(ok: String?, block: suspend Net.() -> Unit) = launchAct {
        withContext(Dispatchers.IO) { Net.block() }
        ok?.let(::toast)
    }

    fun launchAct(block: suspend () -> Unit) { viewModelScope.launch { runAct(block) } }

    /** The account; its "gift_pack" names the server's gift catalogue version, fetched anew when it differs. */
    suspend fun loadMe() { val d = fetchMe(); me = Me.from(d); wtf.gde.messenger.ui.GiftStore.check(d.s("gift_pack")) }

    fun reloadMe() = launchAct { loadMe() }

    private fun boot() = launchAct {
        try { loadMe() } finally { booting = false }
    }

    fun finishLogin(token: String) {
        prefs.token = token
        Net.token = token
        intro = !prefs.introDone
        booting = true
        authed = true
        boot()
        Push.start(getApplication())
    }

    /** Ends the session here: the token is forgotten and the sign-in screen returns. */
    fun dropSession() {
        prefs.token = null
        Net.token = null
        Push.stop(getApplication())
        me = null
        cur = null
        profile = null
        tab = 0
        booting = false
        authed = false
    }

    fun logout() = launchAct {
        wtf.gde.messenger.logout()
        dropSession()
    }

    fun finishIntro() {
        prefs.introDone = true
        intro = false
    }

    @JvmName("showIntro") fun setIntro(on: Boolean) { intro = on }

    @JvmName("openTab") fun setTab(i: Int) { tab = i }

    fun open(c: Conv) { cur = c }

    /** DM threads and groups; a list that failed to load keeps what it showed. */
    suspend fun loadThreads() {
        val (a, b) = withContext(Dispatchers.IO) { fetchThreads() }
        a?.let { threads = it.list("items").map(DmThread::from) }
        b?.let { groups = it.list("items").map(Grp::from) }
    }

    suspend fun loadPeople() { people = withContext(Dispatchers.IO) { fetchPeople() }.list("items").map(Person::from) }

    suspend fun loadContacts() { contacts = withContext(Dispatchers.IO) { fetchContacts() }.list("items").map(Person::from) }

    fun searchPeople(q: String, done: (List<Person>) -> Unit) = launchAct {
        done(withContext(Dispatchers.IO) { peopleSearch(30, q) }.list("items").map(Person::from))
    }

    fun togglePin(key: String) { pins = if (key in pins) pins - key else pins + key; prefs.pins = pins }

    fun toggleMute(key: String) { mutes = if (key in mutes) mutes - key else mutes + key; prefs.mutes = mutes }

    fun openProfile(pub: String) = launchAct { profile = Profile.from(withContext(Dispatchers.IO) { profileRequest(pub) }) }

    fun closeProfile() { profile = null }

    /** The state of a conversation, kept while the app runs. */
    fun st(c: Conv): ConvState = states.getOrPut(c.key) { ConvState() }

    /** What is new in c since the last poll (all of it the first time); scroll: follow new messages to the end. */
    suspend fun pollConv(c: Conv, scroll: Boolean) {
        val s = st(c)
        val d = withContext(Dispatchers.IO) { pollRequest(c, s) }
        val changed = s.merge(d.list("items"))
        s.seq = maxOf(s.seq, d.i("seq"))
        s.loaded = true
        d.o("peer")?.let { s.peer = Peer.from(it) }
        d.o("info")?.let { s.info = GrpInfo.from(it) }
        d.o("intro")?.let { s.intro = Intro.from(it) }
        s.peerRead = d.i("read")
        s.typing = d.strs("typing")
        s.pin = d.o("pin")?.let { Reply(it.i("id"), it.s("by"), it.s("text")) }
        if (changed && scroll) s.scrollTick++
        if (c.t == 'g') markSeenG()
    }

    /** The general chat is read up to its latest message. */
    fun markSeenG() { prefs.seenG = st(Conv('g')).seq }

    fun enc(v: String): String = wtf.gde.messenger.ui.enc(v)

    /** The conversation an upload goes to, as query parameters after the upload's own. */
    fun convQ(c: Conv): String = "&t=${c.t}&id=${enc(c.id)}"

    /** A message the server accepted: shown at once. */
    fun applySent(c: Conv, d: JSONObject) {
        d.o("msg")?.let { st(c).merge(listOf(it)) }
        st(c).scrollTick++
    }

    /** Sends text to the open conversation; it shows at once and is swapped for the server's copy. */
    fun send(text: String, reply: Int, onSent: () -> Unit, onFail: (String) -> Unit) {
        val c = cur ?: return
        val t = text.trim()
        if (t.isEmpty()) return
        val s = st(c)
        val pid = -(++pendSeq)
        s.pend = s.pend + Msg.from(JSONObject().put("id", pid).put("ts", System.currentTimeMillis() / 1000).put("text", t).put("mine", true))
        onSent()
        viewModelScope.launch { sendText(t, reply, s, this@AppVm, onFail, c, pid) }
    }

    fun edit(id: Int, text: String, done: () -> Unit) { val c = cur ?: return; launchAct { edit(c, id, text, done) } }

    fun delete(id: Int) {
        val c = cur ?: return
        launchAct {
            withContext(Dispatchers.IO) { wtf.gde.messenger.delete(c, id) }.s("error").takeIf { it.isNotBlank() }?.let { toast(it); return@launchAct }
            pollConv(c, false)
        }
    }

    fun react(id: Int, r: String) {
        val c = cur ?: return
        launchAct { withContext(Dispatchers.IO) { reactRequest(c, id, r) }.o("msg")?.let { st(c).merge(listOf(it)) } }
    }

    /** Pins a message of the general chat for everyone. */
    fun pin(id: Int) = launchAct {
        withContext(Dispatchers.IO) { pinRequest(id) }.s("error").takeIf { it.isNotBlank() }?.let { toast(it); return@launchAct }
        pollConv(Conv('g'), false)
    }

    /** Tells the other side of the open conversation that this one is typing, at most every 4 s. */
    fun typing() {
        val c = cur ?: return
        if (System.currentTimeMillis() - typedAt < 4000) return
        typedAt = System.currentTimeMillis()
        viewModelScope.launch { withContext(Dispatchers.IO) { sendTyping(c) } }
    }

    fun sendSticker(id: String) {
        val c = cur ?: return
        launchAct { applySent(c, withContext(Dispatchers.IO) { sendStickerRequest(c, id) }) }
    }

    /** A bot keyboard button pressed under message m; the bot's answer comes with the next poll. */
    fun pressKb(c: Conv, m: Msg, row: Int, col: Int) = launchAct {
        withContext(Dispatchers.IO) { Net.post(c.act, JSONObject().put("act", "kb").put("id", m.id).put("row", row).put("col", col)) }
        wtf.gde.messenger.pressKb(this, c)
    }

    /** Forwards m from the open conversation to another one. */
    fun forward(m: Msg, to: Conv) {
        val c = cur ?: return
        call(to.base, JSONObject().put("kind", "fwd").put("fwd", JSONObject().put("from", c.key).put("id", m.id))) {
            toast("Переслано")
            launchAct { reloadThreads() }
        }
    }

    fun sendVoice(bytes: ByteArray, dur: Int, peaks: String) = sendRecorded(bytes, "audio/mp4", "?kind=voice&dur=$dur&peaks=${enc(peaks)}")

    fun sendCircle(bytes: ByteArray, dur: Int) = sendRecorded(bytes, "video/mp4", "?kind=video&dur=$dur")

    /** A voice message or a video circle, uploaded as media are. */
    private fun sendRecorded(bytes: ByteArray, mime: String, q: String) {
        val c = cur ?: return
        launchAct {
            uploading++
            try {
                val d = uploadRetry("/api/mod/att$q${convQ(c)}", bytes, mime)
                if (d.s("error").isNotBlank()) toast(d.s("error")) else applySent(c, d)
            } finally { uploading-- }
        }
    }

    /** A payment screenshot for Prime ("plan=m|y") or a ШК top-up ("pack=<id>"); cb tells whether it was taken. */
    fun primePay(bytes: ByteArray, query: String, cb: (Boolean) -> Unit) = launchAct {
        var ok = false
        try {
            val e = withContext(Dispatchers.IO) { primePayRequest(query, bytes) }.s("error")
            if (e.isNotBlank()) toast(e) else { ok = true; toast("Скриншот отправлен на проверку") }
        } finally { cb(ok) }
    }

    /** Saves the Prime nick style (colours, style, glow, icon), then reloads the profile that shows it. */
    fun primeSaveNick(nick: String, nick2: String, style: String, glow: Boolean, icon: String) {
        val nc = JSONObject().put("c", nick).put("c2", nick2).put("st", style).put("glow", glow).put("ic", icon)
        call("/api/mod/prime", JSONObject().put("nc", nc)) { launchAct { primeSaveNick(this) }; toast("Ник сохранён") }
    }

    /** A new avatar (a cropped JPEG): uploaded, then the profile shows it. */
    fun uploadAvatar(bytes: ByteArray) = launchAct { settled(withContext(Dispatchers.IO) { uploadAvatarRequest(bytes) }, "Фото обновлено") }

    fun deleteAvatar() = launchAct { settled(withContext(Dispatchers.IO) { wtf.gde.messenger.deleteAvatar() }, "Фото удалено") }

    fun setShift(on: Boolean) = launchAct { settled(withContext(Dispatchers.IO) { setShiftRequest(on) }, null) }

    fun saveProfile(nick: String, about: String, done: () -> Unit) = launchAct {
        if (settled(withContext(Dispatchers.IO) { postProfile(nick, about) }, "Сохранено")) done()
    }

    fun setHandle(h: String, done: () -> Unit) = launchAct {
        if (settled(withContext(Dispatchers.IO) { setHandleRequest(h) }, "Юзернейм сохранён")) done()
    }

    /** Whether h is free as a username, and why not. */
    fun checkHandle(h: String, cb: (Boolean, String) -> Unit) = launchAct { fetchHandleCheck(h).let { cb(it.b("free"), it.s("why")) } }

    /** A change to the own profile went through (shown with ok, and the profile reloads) or not (its error shown). */
    private suspend fun settled(d: JSONObject, ok: String?): Boolean {
        d.s("error").takeIf { it.isNotBlank() }?.let { toast(it); return false }
        ok?.let(::toast)
        AvatarCache.clear()
        loadMe()
        return true
    }

    /** An upload, tried once more when the first try fails on the way. */
    suspend fun uploadRetry(path: String, bytes: ByteArray, mime: String): JSONObject = withContext(Dispatchers.IO) {
        try { uploadRetryFirst(path, bytes, mime) } catch (e: ApiException) { if (e.code != 0) throw e; uploadRetrySecond(path, bytes, mime) }
    }
}

suspend fun AppVm.uploadTo(
    path: String,
    bytes: ByteArray,
    mime: String,
    fail: ((String) -> Unit)?,
    done: (JSONObject) -> Unit,
) {
    val d = withContext(Dispatchers.IO) { Net.upload(path, bytes, mime) }
    val er = d.s("error")
    // A non-blank "error" field means failure; with no fail callback, it goes to toast.
    if (er.isNotBlank()) (fail ?: ::toast)(er) else done(d)
}
