package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Text colour used on the light primary button.
private val PrimeInk = Color(0xFF0E0F12)

/**
 * Section heading; the text is upper-cased here, so callers pass it in normal case.
 */
@Composable
private fun PrimeLabel(t: String) = Text(
    t.uppercase(),
    color = Color(0xFF8E8E93),
    fontSize = 12.5.sp,
    fontWeight = FontWeight.Medium,
    modifier = Modifier.padding(start = 2.dp, top = 18.dp, bottom = 6.dp),
)

@Composable
private fun PrimeBtn(
    text: String,
    primary: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The secondary fill repeats one colour in both stops, so each branch yields a Brush and a
    // single background call serves both.
    val bg = if (primary) Brush.verticalGradient(listOf(Color(0xFFF3F4F8), Color(0xFFB7BDCA)))
             else Brush.verticalGradient(listOf(Color(0x17FFFFFF), Color(0x17FFFFFF)))
    // Clip comes before background and clickable, so both the gradient and the press ripple stay
    // inside the 15dp rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text,
            color = if (primary) PrimeInk else textMain,
            fontSize = 16.5.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(horizontal = 10.dp),
        )
    }
}
