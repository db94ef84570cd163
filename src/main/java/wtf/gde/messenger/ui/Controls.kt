/*
 * Shared building blocks for the screens: a full-screen sheet, a small dialog sheet, a yes/no
 * dialog, buttons, a text field, chips, key–value rows, a toggle and number formatting. Each
 * composable takes its texts and callbacks from the caller and draws them. Field and Toggle hold
 * only what drawing needs: Field remembers the cursor of the text it last produced, and Toggle
 * animates between the values it is passed. The caller owns the real value and must pass back the
 * new one after each change.
 */
package wtf.gde.messenger.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import wtf.gde.messenger.AppVm

// ── Общие элементы экранов ──

/** A full-screen sheet: its title and a close cross on top, content below. */
@Composable
fun FullSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog window span the whole screen instead of the
    // platform's narrower default. Back or a tap outside calls onClose, just as the cross does.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Status and navigation bar paddings keep the title and content clear of the system bars
        // now that the sheet covers them.
        Column(Modifier.fillMaxSize().background(Void).statusBarsPadding().navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("✕", Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onClose).padding(8.dp), color = Muted, fontSize = 18.sp)
            }
            // weight(1f) gives the content all the height left under the title row, so a
            // LazyColumn inside it can scroll.
            Column(Modifier.weight(1f).fillMaxWidth(), content = content)
        }
        // The toast composable is placed inside the dialog window as well, so that a toast can
        // still show while this sheet covers the screen.
        LocalToast.current()
    }
}

/** A small dialog sheet with a title, its content and one closing button. */
@Composable
fun GSheet(title: String, ok: () -> Unit, okText: String, content: @Composable ColumnScope.() -> Unit) {
    // Dismissing the dialog by back or by a tap outside runs ok, the same action as the button.
    Dialog(onDismissRequest = ok) {
        Column(Modifier.fillMaxWidth().card(RoundedCornerShape(22.dp)).padding(16.dp), Arrangement.spacedBy(12.dp)) {
            Text(title, color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            content()
            // The closing button is the quiet grey kind (1).
            GBtn(okText, kind = 1, onClick = ok)
        }
    }
}

/** A yes/no question; okText names the action. */
@Composable
fun ConfirmDialog(text: String, okText: String, onDismiss: () -> Unit, onOk: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().card(RoundedCornerShape(22.dp)).padding(18.dp), Arrangement.spacedBy(14.dp)) {
            Text(text, color = TextMain, fontSize = 16.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancelling calls onDismiss, the same as dismissing the dialog.
                GBtn("Отмена", Modifier.weight(1f), 1, onClick = onDismiss)
                // The confirming button has the default main kind (0), so it is blue.
                GBtn(okText, Modifier.weight(1f), onClick = onOk)
            }
        }
    }
}

/**
 * A button. kind: 0 main (blue), 1 quiet (grey), 2 destructive (red); won: gold, for a sale; small: 1 or 2 makes it
 * smaller and only as wide as its text. A disabled button is dimmed and ignores taps.
 */
@Composable
fun GBtn(
    text: String,
    modifier: Modifier? = null,
    kind: Int = 0,
    enabled: Boolean = true,
    icon: String? = null,
    small: Int = 0,
    won: Boolean = false,
    onClick: () -> Unit,
) {
    // won outranks kind: a gold button stays gold whatever kind says. Any kind other than 1 or 2
    // falls to the main blue, so kind = 5 draws like kind = 0.
    val bg = when { won -> Warn; kind == 1 -> Card2; kind == 2 -> Red.copy(alpha = 0.16f); else -> Blue }
    // Quiet grey buttons (kind 1) keep white text, like main ones; only destructive buttons get
    // red text, on a faint red background.
    val fg = when { won -> Color.Black; kind == 2 -> Red; else -> Color.White }
    // A missing modifier starts from a plain Modifier. With small == 0 the button fills the width;
    // with small 1 or 2 it is as wide as its icon and text plus padding.
    val m = (modifier ?: Modifier).let { if (small == 0) it.fillMaxWidth() else it }
    // alpha comes first, so it dims the whole button. clickable comes after clip, so the ripple
    // keeps to the rounded shape, and before padding, so the padded area is tappable too. Vertical
    // padding is 14 dp at small 0, 10 dp at 1, and 7 dp for any other value.
    Row(
        m.alpha(if (enabled) 1f else 0.45f).clip(RoundedCornerShape(14.dp)).background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (small == 0) 16.dp else 12.dp, vertical = when (small) { 0 -> 14.dp; 1 -> 10.dp; else -> 7.dp }),
        Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), Alignment.CenterVertically,
    ) {
        // The icon takes the text colour, so it also turns red on destructive buttons and black on
        // gold ones.
        if (icon != null) Ico(icon, 18.dp, fg)
        Text(text, color = fg, fontSize = if (small == 0) 16.sp else 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** A text field with a grey hint while empty; a text set from outside (a mention picked) puts the cursor at its end. */
@Composable
fun Field(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier, singleLine: Boolean = true) {
    // typed keeps the last value the field itself produced, with its cursor and selection. It is
    // seeded once, from the first value, with the cursor at the end.
    val typed = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // While the caller's value still equals the typed text, the typed value is reused, so the
    // cursor stays where the user put it. Otherwise the text came from outside and the cursor goes
    // to its end: with "ab" typed and the cursor at 1, value "ab" keeps the cursor at 1, and value
    // "@ann " puts it at 5.
    val shown = if (typed.value.text == value) typed.value else TextFieldValue(value, TextRange(value.length))
    Box(modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Card2).padding(horizontal = 14.dp, vertical = 13.dp)) {
        // The hint sits under the text field in the same Box and shows only while the caller's
        // value is empty.
        if (value.isEmpty()) Text(placeholder, color = Dim, fontSize = 16.sp)
        // The full value is stored before the text is reported. If the caller changes the text it
        // is given, say by dropping letters, the next composition sees a mismatch and puts the
        // cursor at the end of what the caller kept.
        BasicTextField(shown, { typed.value = it; onChange(it.text) }, Modifier.fillMaxWidth(), singleLine = singleLine,
            textStyle = TextStyle(color = TextMain, fontSize = 16.sp), cursorBrush = SolidColor(Blue))
    }
}

/** The empty state of a list: a line in bold and an explanation. */
@Composable
fun GEmpty(title: String, text: String) {
    // Both lines are centred, with 6 dp between them.
    Column(Modifier.fillMaxWidth().padding(vertical = 28.dp, horizontal = 18.dp), Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
        Text(title, color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(text, color = Muted, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** A coloured label, such as a tier's name. */
@Composable
fun GiftChip(text: String, color: Color) {
    // The same colour draws the text, a 16% fill and a 50% border, so any tier colour gives a
    // matching chip.
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.16f)).border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(50))
        .padding(horizontal = 10.dp, vertical = 4.dp), color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/** A tappable pill. */
@Composable
fun Chip(text: String, small: Boolean = false, color: Color = Blue, onClick: () -> Unit) {
    // A small chip has 10 × 5 dp padding and 12 sp text; a normal one has 14 × 8 dp and 14 sp. The
    // fill is the colour at 16%.
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.16f)).clickable(onClick = onClick)
        .padding(horizontal = if (small) 10.dp else 14.dp, vertical = if (small) 5.dp else 8.dp),
        color = color, fontSize = if (small) 12.sp else 14.sp, fontWeight = FontWeight.SemiBold)
}

/** One "key — value" line of a details card. */
@Composable
fun KV(key: String, value: String) {
    // The key takes all the free width, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(key, Modifier.weight(1f), color = Muted, fontSize = 14.sp)
        Text(value, color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}

/** 1234567 → "1 234 567". */
fun fmtN(n: Long): String = String.format(java.util.Locale.US, "%,d", n).replace(',', ' ')
/**
 * Widens to Long and uses the same grouping.
 */
fun fmtN(n: Int): String = fmtN(n.toLong())

/** A short message after an action went through. */
fun ok(vm: AppVm, text: String) = vm.toast(text)

/** Тумблер: кружок сдвигается по треку, фон меняет цвет. */
@Composable
fun Toggle(on: Boolean, onChange: (Boolean) -> Unit) {
    // The knob travels 20 dp. The track is 51 dp wide, less 2 dp of padding on each side, which
    // leaves 47 dp, and the knob is 27 dp, so 47 − 27 = 20.
    val x by animateDpAsState(if (on) 20.dp else 0.dp, label = "knob")
    // The track colour animates from grey when off to green when on, alongside the knob.
    val bg by animateColorAsState(if (on) Green else Card2, label = "bg")
    // A tap only reports the flipped value; the knob moves once the caller passes the new on back
    // in.
    Box(Modifier.width(51.dp).height(31.dp).clip(RoundedCornerShape(50)).background(bg)
        .clickable { onChange(!on) }.padding(2.dp)) {
        // At 27 dp the knob fills the 31 dp track height less its 2 dp padding above and below.
        Box(
            Modifier.offset(x = x).size(27.dp).clip(CircleShape).background(Color.White)
        )
    }
}
