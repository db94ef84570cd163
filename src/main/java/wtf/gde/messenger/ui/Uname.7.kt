package wtf.gde.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import wtf.gde.messenger.AnonNum
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Profile

@Composable
fun ProfileIds(vm: AppVm, p: Profile, me: Boolean) {
    val ctx = LocalContext.current
    var sel by remember { mutableStateOf<NftSel?>(null) }
    var detail by remember { mutableStateOf("") }
    var numDetail by remember { mutableStateOf(false) }

    // Публичная ссылка на чат по юзернейму.
    fun link(n: String) = "https://chat.app.example/#@" + n

    // A non-empty detail replaces the whole profile with a detail screen, and return skips the
    // sheet. Keys starting with "@@" also get a top-up form; the header shows the key without that
    // prefix.
    if (detail != "") { ScreenHeader(detail.removePrefix("@@"), { detail = "" }) { if (detail.startsWith("@@")) TopupByUname(vm, detail) }; return }
    if (numDetail) { ScreenHeader("Анониматор", { numDetail = false }) { AnonNumHeader(vm) }; return }
    Column {
        Text("@" + p.handle, Modifier.clickable {
            // This copies the full chat link, not the bare handle.
            copyText(ctx, link(p.handle))
            vm.toast("Ссылка скопирована")
        })
        UnamesRow(vm, p) { sel = it }
        p.anonNums.forEach { a: AnonNum ->
            Text(a.fmt, Modifier.clickable {
                copyText(ctx, a.fmt)
                vm.toast("Номер скопирован")
            })
        }
    }
    sel?.let { s ->
        NftSheet(vm, s) {
            // Clear the selection first so the sheet closes whichever branch runs.
            sel = null
            if (me) {
                // Свой номер открывает анониматор, остальное — экран подробностей.
                if (s.kind == "num") {
                    numDetail = true
                } else {
                    detail = s.key
                }
            } else if (s.kind == "uname" && s.sale > 0) {
                vm.closeProfile()
                vm.setTab(1)
            }
        }
    }
}
