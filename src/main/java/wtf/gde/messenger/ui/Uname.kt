package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun UnameText(name: String, tier: String, size: TextUnit = 16.sp) {
    val style = TextStyle(fontSize = size, fontWeight = FontWeight.ExtraBold)
    // Every tier prefixes the name with "@"; "myth" paints a two-colour gradient brush instead of
    // a solid colour, "common" uses TextMain, and any other string goes through tierColor.
    when (tier) {
        "myth" -> Text("@$name", style = style.copy(brush = Brush.horizontalGradient(listOf(Color(0xFF7DFFB0), Color(0xFFFFD662)))))
        "common" -> Text("@$name", style = style.copy(color = TextMain))
        else -> Text("@$name", style = style.copy(color = tierColor(tier)))
    }
}

@Composable
fun NftBadge() {
    // Clipping to 50 percent corners before the background makes the gradient a pill; padding
    // after the background keeps the padded area painted.
    Text(
        "NFT",
        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFF2FB5FF))))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
