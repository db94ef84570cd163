/*
 * Draws the top of a gift detail screen from the width it is given: a colour backdrop, the gift as
 * 3D or flat art, its name and number, a pill with the sender or the sale price, and a row of
 * actions that depends on who owns the gift and whether it is listed for sale. No state is held
 * here; it reads and writes MutableState objects owned by the caller, so the sell, transfer and
 * buy dialogs open elsewhere when their flags are set to true. Server actions go through vm.call
 * and end in giftDetailDone with a message. giftWear sends the wear request and picks that message
 * from the worn flag.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

import wtf.gde.messenger.AppVm
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.s

@Composable
fun BoxWithConstraintsScope.GiftDetailBoxContent(
    backdrop: JSONObject?,
    symbol: JSONObject?,
    topBar: @Composable BoxScope.() -> Unit,
    from: JSONObject?,
    salePrice: Int,
    own: Boolean,
    giftId: String,
    f: String,
    ok3dState: MutableState<Boolean>,
    user: JSONObject,
    giftState: MutableState<JSONObject>,
    vm: AppVm,
    id: Int,
    onChanged: () -> Unit,
    onClose: () -> Unit,
    canGive: Boolean,
    onGiveAgain: (String) -> Unit,
    sellState: MutableState<Boolean>,
    xferState: MutableState<Boolean>,
    confirmBuyState: MutableState<Boolean>,
) {
    // Every size below scales with this width. For example, a 360dp width gives a box 482.4dp
    // tall.
    val w = maxWidth
    // clipToBounds trims the backdrop, which is drawn as a square of the full height and so is
    // wider than the box. It stays centred and is cut at the sides.
    Box(Modifier.fillMaxWidth().height(w * 1.34f).clipToBounds(), contentAlignment = Alignment.Center) {
        val topH = w * 1.34f
        // When backdrop is null or a key is missing, the fixed fallback colours and empty ids are
        // used instead.
        GiftBackdrop(backdrop?.s("id") ?: "",
            backdrop?.s("c1") ?: "#3a4d8f",
            backdrop?.s("c2") ?: "#0b1030",
            symbol?.s("id") ?: "",
            topH,
            Modifier.requiredSize(topH))
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp), Arrangement.Top, Alignment.CenterHorizontally) {
            Spacer(Modifier.height(40.dp))
            Box(Modifier.size(w * 0.68f), Alignment.Center) {
            // The lambda passed to Gift3D sets ok3dState to false, so the next composition shows
            // the flat GiftArt in its place. remember keyed on the state object keeps one lambda
            // instance across recompositions.
            if (ok3dState.value) {
                Gift3D(
                    giftId,
                    f,
                    Modifier.fillMaxSize(),
                    remember(ok3dState) {
                        {
                            ok3dState.value = false
                        }
                    },
                )
            } else {
                GiftArt(giftId, w * 0.5f, f)
            }
        }
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    giftState.value.s("name"),
                    color = Color.White,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(7.dp))
                // The number after # comes from the user object's n field, not from the gift.
                Text(
                    "#" + user.i(
                        "n"
                    ), color = Color(0xA3FFFFFF), fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 2.dp)
                )
            }
            Spacer(Modifier.height(6.dp))
            // A null from shows the hidden-sender text in place of a nick.
            val fromNm =
                if (from != null) from.s("nick") else "скрытого отправителя"
            // The sale text is shown only when the viewer owns the gift and salePrice is positive.
            // For example, own with salePrice 500 shows the market line built from fmtN(500);
            // every other case shows the sender.
            Text(
                if (salePrice > 0 && own) "На маркете за ${fmtN(salePrice)} ШК" else "от $fromNm",
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0x47000000))
                    .padding(horizontal = 13.dp, vertical = 5.dp),
                color = Color(0xE6FFFFFF),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )

            // The weighted spacer takes up the leftover height, which pins the action row near the
            // bottom of the box.
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // There are four cases. Owned and listed gives price and unlist. Owned and
                // unlisted gives transfer, wear toggle and sell. Not owned gives buy when listed
                // and give-again when canGive. Not owned, unlisted and without canGive leaves the
                // row empty.
                if (own) {
                    if (salePrice > 0) {
                        GvAct(
                            "tag", "Цена", remember { {
                                sellState.value = true
                            } })
                        // The unlist request sends only the id. The remember keys give a new
                        // callback whenever vm, id or either handler changes.
                        GvAct("x", "Снять лот", remember(vm, id, onChanged, onClose) {
                            { vm.call("/api/mod/gmarket/unlist", JSONObject().put("id", id)) { giftDetailDone(vm, onChanged, onClose, "Снято с продажи") } }
                        })
                    } else {
                        GvAct("send", "Передать", remember { {
                            xferState.value = true
                        } })
                        // The label follows the current worn flag, and giftWear reads that same
                        // flag to decide which way to toggle.
                        GvAct(
                            "wear",
                            if (giftState.value.b(
                                    "worn"
                                )
                            ) "Снять" else "Носить",
                            remember(vm, giftState, id, onChanged, onClose) {
                                { giftWear(vm, giftState, id, onChanged, onClose) }
                            })
                        GvAct(
                            "tag", "Продать",
                            remember { { sellState.value = true } })
                    }
                } else {
                    if (salePrice > 0) GvAct(
                        "tag", "Купить · ${fmtN(salePrice)} ШК",
                        remember {
                            {
                                confirmBuyState.value = true
                            }
                        })
                    if (canGive) GvAct(
                        "gift", "Подарить такой же",
                        remember(onGiveAgain, giftId) { { onGiveAgain(giftId) } })
                }
            }
            Spacer(Modifier.height(14.dp))
        }
        topBar()
    }
}

/** Wears the gift shown, or takes it off when it is worn. */
internal fun giftWear(vm: AppVm, giftState: MutableState<JSONObject>, id: Int, onChanged: () -> Unit, onClose: () -> Unit) {
    // id 0 takes the worn gift off
    vm.call(
        "/api/mod/gift/wear",
        JSONObject().put(
            "id",
            if (giftState.value.b(
                    "worn"
                )
            ) 0 else id
        )
    ) {
        // The worn flag is read again when the call completes. While giftState is unchanged it
        // still holds the value from before the request, so a gift that was worn gets the
        // taken-off message.
        giftDetailDone(vm, onChanged, onClose,
            if (giftState.value.b(
                    "worn"
                )
            ) "Подарок снят" else "Подарок надет — виден в профиле и рядом с ником")
    }
}
