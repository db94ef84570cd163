package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.o
import wtf.gde.messenger.s

private fun getD(d: MutableState<JSONObject?>) = d.value

private fun setD(d: MutableState<JSONObject?>, v: JSONObject?) = run { d.value = v }

private fun getPlan(plan: MutableState<String>) = plan.value

private fun setPlan(plan: MutableState<String>, v: String) = run { plan.value = v }

private fun getNc(nc: MutableState<String>) = nc.value

private fun setNc(nc: MutableState<String>, v: String) = run { nc.value = v }

private fun getNglow(nglow: MutableState<Boolean>) = nglow.value

private fun setNglow(nglow: MutableState<Boolean>, v: Boolean) = run { nglow.value = v }

private fun getNic(nic: MutableState<String>) = nic.value

private fun setNic(nic: MutableState<String>, v: String) = run { nic.value = v }

private fun getNc2(nc2: MutableState<String>) = nc2.value

private fun setNc2(nc2: MutableState<String>, v: String) = run { nc2.value = v }

private fun getNst(nst: MutableState<String>) = nst.value

private fun setNst(nst: MutableState<String>, v: String) = run { nst.value = v }

private fun getBusy(busy: MutableState<Boolean>) = busy.value

private fun setBusy(busy: MutableState<Boolean>, v: Boolean) = run { busy.value = v }

private fun getSent(sent: MutableState<Boolean>) = sent.value

private fun setSent(sent: MutableState<Boolean>, v: Boolean) = run { sent.value = v }

// Fetches the prime data and fills the name-style fields; a blank icon falls back to "star".
private fun loadPrime(
    vm: AppVm,
    d: MutableState<JSONObject?>,
    nc: MutableState<String>,
    nc2: MutableState<String>,
    nst: MutableState<String>,
    nglow: MutableState<Boolean>,
    nic: MutableState<String>,
) {
    vm.call("/api/mod/prime") { r: JSONObject ->
        setD(d, r)
        // Without an "nc" object, every style field is reset to empty or false instead of keeping
        // values from an earlier load.
        val n = o(r, "nc")
        setNc(nc, if (n != null) s(n, "c") ?: "" else "")
        setNc2(nc2, if (n != null) s(n, "c2") ?: "" else "")
        setNst(nst, if (n != null) s(n, "st") ?: "" else "")
        // Glow is on only when "nc" exists and its "glow" flag is true; optBoolean gives false for
        // an absent or non-boolean key.
        setNglow(nglow, n != null && n.optBoolean("glow"))
        val ic = if (n != null) s(n, "ic") ?: "" else ""
        // A missing, empty or whitespace-only icon becomes "star", so the icon field is never left
        // blank.
        setNic(nic, if (ic.isBlank()) "star" else ic)
    }
}
