/*
 * Draws translucent pill buttons over the top corners of an enclosing Box. The left pill calls
 * onClose. For own items, a right pill opens a dropdown menu. The dropdown's open flag lives in
 * the caller-owned menu state: the pill sets it true and dismissal sets it false. The menu's items
 * come from MoreMenuContent, which is handed this class's view model, id, JSON state, callbacks
 * and flags along with the menu and confirm states.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.json.JSONObject

import wtf.gde.messenger.AppVm

/**
 * Top-bar overlay built as a class, invoked in a BoxScope content lambda; the menu
 * button is shown only when own is true.
 */
class TopBarContent(
    private val onClose: () -> Unit,
    private val own: Boolean,
    private val menu: MutableState<Boolean>,
    private val vm: AppVm,
    private val id: Int,
    private val g: MutableState<JSONObject>,
    private val onChanged: () -> Unit,
    private val sale: Int,
    private val canGive: Boolean,
    private val onGiveAgain: (String) -> Unit,
    private val confirmState: MutableState<Boolean>
) {
    /**
     * Takes the BoxScope as a parameter because align is only available inside a BoxScope
     * receiver.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        with(scope) {
            // Close pill: clip precedes background and clickable so both the translucent fill and
            // the click area follow the circle shape, and the trailing horizontal padding widens
            // the pill around its label.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    .height(36.dp)
                    .clip(CircleShape)
                    .background(Color(0x59000000))
                    .clickable(onClick = onClose)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                IcoWord("x", "Закрыть", 18.dp, Color.White)
            }
            if (own) {
                // Wrapper pinned to the top-right corner that also acts as the parent the
                // DropdownMenu positions itself against.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Box(
                        Modifier
                            .height(36.dp)
                            .clip(CircleShape)
                            .background(Color(0x59000000))
                            .clickable(onClick = { menu.value = true })
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        IcoWord("more", "Ещё", 18.dp, Color.White)
                    }
                    // Visibility is driven only by menu.value; MoreMenuContent is rebuilt on each
                    // composition and applied to the menu's content scope via (this), receiving
                    // menu and confirmState so it can read or change them.
                    DropdownMenu(
                        expanded = menu.value,
                        onDismissRequest = { menu.value = false },
                        modifier = Modifier.background(card2),
                        content = {
                            MoreMenuContent(
                                vm,
                                id,
                                g,
                                onChanged,
                                onClose,
                                sale,
                                canGive,
                                onGiveAgain,
                                menu,
                                confirmState
                            )(this)
                        }
                    )
                }
            }
        }
    }
}
