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

    fun launchAct(block: suspend () -> Unit) { viewModelScope.launch { launchAct1(block) } }

    suspend fun loadMe() { me = Me.from(loadMeD()) }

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
        val (a, b) = withContext(Dispatchers.IO) { loadThreads2() }
        a?.let { threads = it.list("items").map(DmThread::from) }
        b?.let { groups = it.list("items").map(Grp::from) }
    }

    suspend fun loadPeople() { people = withContext(Dispatchers.IO) { loadPeopleD() }.list("items").map(Person::from) }

    suspend fun loadContacts() { contacts = withContext(Dispatchers.IO) { loadContactsD() }.list("items").map(Person::from) }

    fun searchPeople(q: String, done: (List<Person>) -> Unit) = launchAct {
        done(withContext(Dispatchers.IO) { peopleSearch(30, q) }.list("items").map(Person::from))
    }

    fun togglePin(key: String) { pins = if (key in pins) pins - key else pins + key; prefs.pins = pins }

    fun toggleMute(key: String) { mutes = if (key in mutes) mutes - key else mutes + key; prefs.mutes = mutes }

    fun openProfile(pub: String) = launchAct { profile = Profile.from(withContext(Dispatchers.IO) { profileRequest(pub) }) }

    fun closeProfile() { profile = null }
}

suspend fun AppVm.uploadTo(
    fail: ((String) -> Unit)?,
    done: (JSONObject) -> Unit,
    path: String,
    bytes: ByteArray,
    mime: String
) {
    val d = withContext(Dispatchers.IO) { Net.upload(path, bytes, mime) }
    val er = d.s("error")
    // A non-blank "error" field means failure; with no fail callback, it goes to toast.
    if (er.isNotBlank()) (fail ?: ::toast)(er) else done(d)
}
