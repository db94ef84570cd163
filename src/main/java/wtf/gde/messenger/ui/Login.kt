/*
 * The sign-in screen, in two steps. Step 0 starts a sign-in, plain or through MAX, and
 * handleLoginResponse moves to step 1 with the nonce and the link for getting a code. Step 1 takes
 * a six-digit code: a full code is sent to /api/auth/verify at once, and in the meantime the
 * sign-in is polled every 2.5 s with the same nonce. All the screen's state sits in remembered
 * MutableStates, which the handlers write directly.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.R
import wtf.gde.messenger.loginPost
import wtf.gde.messenger.pollLoginRequest
import wtf.gde.messenger.s
import wtf.gde.messenger.startLoginRequest

/**
 * Each setter writes one screen state; handleLoginResponse uses them to update the screen after
 * the server answers.
 */
internal fun setAuthCode(s: MutableState<String>, v: String) { s.value = v }
internal fun setAuthState(s: MutableState<CodeSt>, v: CodeSt) { s.value = v }
internal fun setAuthStep(s: MutableState<Int>, v: Int) { s.value = v }
internal fun setAuthError(s: MutableState<String>, v: String) { s.value = v }
internal fun setAuthInfo(s: MutableState<String>, v: String) { s.value = v }

/** The answer to the start of a sign-in: on to the code step with its nonce and link, or the error. */
internal fun handleLoginResponse(
    max: Boolean, busy: MutableState<Boolean>, step: MutableState<Int>, nonce: MutableState<String>,
    link: MutableState<String>, code: MutableState<String>, st: MutableState<CodeSt>,
    err: MutableState<String>, info: MutableState<String>, d: JSONObject,
) {
    // The start request has finished, so the buttons become usable again whatever the answer.
    busy.value = false
    // An answer with no nonce counts as a failure: the server's error shows, or "Не получилось"
    // when it sent none, and the screen stays on step 0.
    if (d.s("nonce").isBlank()) { setAuthError(err, d.s("error").ifBlank { "Не получилось" }); return }
    nonce.value = d.s("nonce")
    link.value = d.s("url")
    // A new sign-in starts with an empty code and the Idle state, so an earlier Bad or Ok mark
    // does not carry over.
    setAuthCode(code, "")
    setAuthState(st, CodeSt.Idle)
    setAuthError(err, "")
    setAuthInfo(info, if (max) "Откройте ссылку в MAX: бот пришлёт код из шести цифр." else "Откройте ссылку: бот пришлёт код из шести цифр.")
    // The step changes last, after every value step 1 shows has been set.
    setAuthStep(step, 1)
}

/**
 * LoginScreen holds every value of the sign-in flow as remembered state, so all of it is lost if
 * the screen leaves the composition.
 */
@Composable
fun LoginScreen(vm: AppVm) {
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // busy is true while a start request runs and disables both sign-in buttons.
    val busy = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf(0) }
    val nonce = remember { mutableStateOf("") }
    val link = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // st tracks the code check: Idle, Busy during the request, Ok or Bad after it.
    val st = remember { mutableStateOf(CodeSt.Idle) }
    val err = remember { mutableStateOf("") }
    val info = remember { mutableStateOf("") }

    // via is "" for a plain sign-in or "max"; any earlier error is cleared before the request.
    fun begin(via: String) {
        busy.value = true
        err.value = ""
        // The handler captures the states now and is applied to the server answer in the coroutine
        // below.
        val onStart = LoginStartHandler(via == "max", busy, step, nonce, link, code, st, err, info)
        scope.launch {
            // A thrown request re-enables the buttons and shows the exception's message, or "Не
            // получилось" when it has none.
            try { onStart(startLoginRequest(via)) } catch (e: Exception) {
                busy.value = false
                err.value = e.message ?: "Не получилось"
            }
        }
    }

    fun verify() {
        // Busy is set before the request. The field accepts input only in Idle or Bad, so the code
        // cannot change while it is being checked.
        st.value = CodeSt.Busy
        scope.launch {
            // The first callback handles a rejected code and passes along whether the message
            // contains "устарел". The second marks Ok and finishes the sign-in with the answer.
            // The body carries the current nonce and code.
            loginPost(
                { m -> st.value = CodeSt.Bad; err.value = m; scope.launch { ResetRejectedCode(m.contains("устарел"), m, code, st, step, err, info)() } },
                { d -> st.value = CodeSt.Ok; scope.launch { FinishVerifiedLogin(vm, d)() } },
                "/api/auth/verify", JSONObject().put("nonce", nonce.value).put("code", code.value),
            )
        }
    }

    // While the code step shows, the sign-in is polled: confirmed elsewhere, it signs in; expired, it starts over.
    if (step.value == 1) LaunchedEffect(nonce.value) {
        // The loop ends only by break, or by cancellation when step 1 stops showing or the nonce
        // changes and restarts the effect.
        while (true) {
            // The first check comes 2.5 s after the code step appears, not at once.
            delay(2500)
            // A failed or null poll is skipped, and polling tries again after the next delay.
            val d = runCatching { pollLoginRequest(nonce.value) }.getOrNull() ?: continue
            // A code that was just accepted finishes the sign-in itself.
            if (st.value == CodeSt.Ok) break
            // A token means the sign-in was confirmed elsewhere, so it is finished with that
            // token.
            if (d.s("token").isNotBlank()) { vm.finishLogin(d.s("token")); break }
            // An error sends the screen back to step 0 with the server's message.
            if (d.s("error").isNotBlank()) { step.value = 0; err.value = d.s("error"); break }
        }
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding().padding(horizontal = 24.dp, vertical = 40.dp),
        Arrangement.spacedBy(14.dp), Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.ic_logo), null, Modifier.size(88.dp))
        Text("Noyr", color = TextMain, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
        if (step.value == 0) {
            Text("Мессенджер для своих. Войдите, чтобы продолжить.", color = Muted, fontSize = 15.sp, textAlign = TextAlign.Center)
            // While busy, both buttons are disabled; the main one also reads "Подключаюсь…".
            GBtn(if (busy.value) "Подключаюсь…" else "Войти", enabled = !busy.value) { begin("") }
            GBtn("Войти через MAX", kind = 1, enabled = !busy.value) { begin("max") }
        } else {
            Text(info.value, color = Muted, fontSize = 15.sp, textAlign = TextAlign.Center)
            // Opening the link is wrapped in runCatching, so a failure to open it is ignored and
            // the screen stays as it is.
            if (link.value.isNotBlank()) GBtn("Получить код", kind = 1) { runCatching { uri.openUri(link.value) } }
            // Input is taken only in Idle or Bad, so after a Bad mark the user can correct the
            // code.
            Field(code.value, { v ->
                if (st.value == CodeSt.Idle || st.value == CodeSt.Bad) {
                    // Only digits are kept, six at most: pasting "12-34 56" leaves "123456".
                    code.value = v.filter { it.isDigit() }.take(6)
                    // The sixth digit sends the code at once; there is no separate confirm button.
                    if (code.value.length == 6) verify()
                }
            }, "Код из шести цифр")
            Text(
                when (st.value) { CodeSt.Busy -> "Проверяю…"; CodeSt.Ok -> "Готово, входим"; CodeSt.Bad -> "Код не подошёл"; CodeSt.Idle -> "" },
                color = if (st.value == CodeSt.Ok) Green else if (st.value == CodeSt.Bad) Red else Muted, fontSize = 14.sp,
            )
            // Going back to step 0 takes the polling effect out of composition, which stops it.
            GBtn("Назад", kind = 1, small = 1) { step.value = 0; err.value = "" }
        }
        // The error line shows under either step whenever err is non-blank.
        if (err.value.isNotBlank()) Text(err.value, Modifier.fillMaxWidth(), color = Red, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}
