/*
 * Shows the app's outer screens: a logo splash, a four-slide intro tour and the signed-in shell.
 * IntroScreen keeps only the current slide index and either advances it or hands control back
 * through onFinish. MainShell reads state from AppVm on each composition. An open conversation
 * (vm.cur) replaces the whole tab layout. Otherwise the selected tab's screen fills the space
 * above an optional tab bar. In both cases a profile sheet is drawn on top when vm.profile is set.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.R

@Composable
fun Splash() {
    Column(Modifier.fillMaxSize().background(Void), Arrangement.Center, Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.ic_logo), null, Modifier.size(96.dp))
        Text("Noyr", Modifier.padding(top = 14.dp), color = TextMain, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
    }
}

private val introSlides = listOf(
    IntroSlide("💬", "Чаты", "Личные переписки, группы и общий чат. Голосовые, кружки, стикеры и реакции."),
    IntroSlide("🛍", "Маркет", "NFT-юзернеймы, анонимные номера и подарки: покупайте, дарите и продавайте."),
    IntroSlide("🎵", "Музыка", "Слушайте волну и чарты, собирайте альбомы и загружайте свои треки."),
    IntroSlide("⚙", "Настройки", "Профиль, безопасность, уведомления и боты. Тур можно открыть снова из настроек."),
)

/** The intro tour over the app: slide by slide, or skipped at once. */
@Composable
fun IntroScreen(onFinish: () -> Unit) {
    // The page index starts at 0 and survives recomposition. It only grows through the button,
    // which calls onFinish instead on the last slide, so introSlides[page] stays in range.
    var page by remember { mutableStateOf(0) }
    val s = introSlides[page]
    val last = page == introSlides.lastIndex
    Column(
        Modifier.fillMaxSize().background(Void).clickable(enabled = false) {}.statusBarsPadding().navigationBarsPadding().padding(24.dp),
        Arrangement.spacedBy(16.dp), Alignment.CenterHorizontally,
    ) {
        // Skipping works from any page and calls the same onFinish as finishing the tour.
        Text("Пропустить", Modifier.align(Alignment.End).clickable(onClick = onFinish).padding(6.dp), color = Muted, fontSize = 15.sp)
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(s.icon, fontSize = 64.sp)
                Text(s.title, color = TextMain, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(s.text, color = Muted, fontSize = 16.sp, textAlign = TextAlign.Center)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One dot per slide, with the current one drawn in Blue. For example, page 1 of 4
            // highlights the second dot.
            introSlides.indices.forEach { Box(Modifier.size(8.dp).background(if (it == page) Blue else Card2, androidx.compose.foundation.shape.CircleShape)) }
        }
        // With four slides, page 3 is the last one, so the button reads "Начать" and finishes the
        // tour instead of incrementing the page.
        GBtn(if (last) "Начать" else "Далее") { if (last) onFinish() else page++ }
    }
}

private val tabs = listOf("Чаты", "Маркет", "Музыка", "Настройки")

/** The signed-in app: the current tab's screen over the tab bar, which a screen may hide (vm.hideTabs). */
@Composable
fun MainShell(vm: AppVm) {
    GiftSnapHost()
    // The return skips the tab layout and the trailing ProfileSheet call, so the sheet is drawn
    // once, over the conversation.
    vm.cur?.let { ConvScreen(vm, it); vm.profile?.let { p -> ProfileSheet(vm, p) }; return }
    Column(Modifier.fillMaxSize().background(Void)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Any tab index other than 0, 1 or 2 shows the settings screen.
            when (vm.tab) { 0 -> ChatsScreen(vm); 1 -> MarketScreen(vm); 2 -> MusicScreen(vm); else -> SettingsScreen(vm) }
        }
        // When the bar is hidden, the weighted Box above takes the full height.
        if (!vm.hideTabs) Row(Modifier.fillMaxWidth().background(Card).navigationBarsPadding()) {
            tabs.forEachIndexed { i, t ->
                Text(
                    t, Modifier.weight(1f).clickable { vm.setTab(i) }.padding(vertical = 16.dp),
                    color = if (vm.tab == i) Blue else Muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                )
            }
        }
    }
    // Drawn after the Column, so the sheet overlays both the tab content and the tab bar.
    vm.profile?.let { ProfileSheet(vm, it) }
}
