package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.i

/**
 * Delete click of a comment in the comments sheet: posts `del` for this
 * comment's id to `base`; CommentDeleteDone handles the reply.
 */
class CommentDeleteClick(
    private val vm: AppVm,
    private val base: String,
    private val x: JSONObject,
    private val rev: MutableState<Int>,
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Only the comment id is sent. rev and tick go to CommentDeleteDone unchanged, so this
        // click changes no state itself.
        vm.call(
            base,
            JSONObject().put("act", "del").put("id", x.i("id")),
            done = CommentDeleteDone(rev, tick),
        )
    }
}
