package wtf.gde.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.o
import wtf.gde.messenger.s

// Модалка нового бота
@Composable
private fun BotNewSheet(vm: AppVm, st: BotsState, onClose: () -> Unit, onCreated: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var cmds by remember { mutableStateOf("") }
    var userHint by remember { mutableStateOf("") }
    var userOk by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }

    // Live-проверка юзернейма с дебаунсом 350мс
    LaunchedEffect(username) {
        // Clearing userOk first keeps the create button disabled until the check for the new
        // username succeeds, so an earlier "free" result can't be used for edited text.
        userOk = false; err = ""
        if (username.isBlank()) { userHint = ""; return@LaunchedEffect }
        // Each keystroke restarts this effect and cancels the pending delay, so only a 350 ms
        // pause in typing reaches the server.
        delay(350)
        // Snapshot of the checked value; the callbacks compare it with the current username and
        // drop replies for text that has since changed.
        val q = username
        vm.call("/api/mod/bot/check?u=" + java.net.URLEncoder.encode(q, "UTF-8"), onError = {
            if (q == username) { userOk = false; userHint = it }
        }, onOk = {
            if (q == username) { userOk = true; userHint = "Свободно" }
        })
    }

    // Requires at least 2 non-blank name characters, a passed check for the current username and
    // no request in flight.
    val canGo = name.trim().length >= 2 && userOk && !st.busy

    fun create() {
        // busy disables the button until either callback clears it, which prevents double
        // submission.
        err = ""; st.busy = true
        val body = JSONObject()
            .put("name", name.trim())
            .put("username", username)
            .put("about", about.trim())
            .put("cmds", parseCmds(cmds))
        vm.call("/api/mod/bot/new", body, onError = { st.busy = false; err = it }, onOk = {
            st.busy = false; st.apply(it)
            vm.toast("Бот создан")
            val id = o(it, "bot")?.let { bot -> s(bot, "id") } ?: ""
            onCreated(id)
        })
    }

    FullSheet("Новый бот", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {

            BLabel("Имя бота")
            Field(name, { name = it.take(40) }, "Например, Погода")
            BLabel("Юзернейм — латиница, цифры, _ и обязательно «bot» на конце")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("@", color = Muted, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(4.dp))
                // Spaces and "@" are stripped, so the username needs no trimming when sent.
                Field(username, { username = it.replace("@", "").replace(" ", "").take(20) },
                    "weather_bot")
            }
            if (userHint.isNotBlank())
                Text(userHint, color = if (userOk) Green else Red, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 6.dp))

            BLabel("Описание (необязательно)")
            Field(about, { about = it.take(240) }, "Что умеет бот", singleLine = false)
            BLabel("Команды (необязательно) — по одной в строке: команда - описание")
            Field(cmds, { cmds = it }, "start - Начать\nhelp - Помощь", singleLine = false)

            if (err.isNotBlank())
                Text(err, color = Red, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 6.dp))
            GBtn(text = if (st.busy) "Создаю…" else "Создать бота", enabled = canGo, onClick = { create() })
            Spacer(Modifier.height(24.dp))
        }
    }
}
