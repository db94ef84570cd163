package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.b
import wtf.gde.messenger.s

/**
 * Admin toggle of a subscribers row. Promotes (`addadm`) when not yet admin,
 * demotes (`rmadm`) otherwise — bumps the tick on done.
 */
class SubsAdminToggle(
    private val vm: AppVm,
    private val cid: String,
    private val x: JSONObject,
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The action follows x's adm flag as held by this row. cid goes through enc before it
        // enters the path.
        vm.call(
            "/api/mod/ch/" + enc(cid) + "/act",
            JSONObject().put("act", if (x.b("adm")) "rmadm" else "addadm").put("pub", x.s("pub")),
            done = SubsTickIncrement(tick)
        )
    }
}
