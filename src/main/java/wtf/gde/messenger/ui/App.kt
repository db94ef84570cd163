/*
 * Chooses the top-level screen from the view model's sign-in and boot state, then stacks the intro
 * and a short-lived message line above it in one full-screen box. Later children of the box draw
 * over earlier ones, so the message line sits on top of everything.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import wtf.gde.messenger.AppVm

/** The message line, handed to each sheet: a sheet is a window of its own above the activity's, so it draws the line too. */
val LocalToast = compositionLocalOf<@Composable () -> Unit> { {} }

@Composable
fun AppContent(vm: AppVm) {
    Box(
        Modifier
            .fillMaxSize()
            .background(void),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branches are checked in order: signed out always shows login; the splash shows only
        // while booting with no user loaded, so a reboot with a known user keeps the main shell
        // visible.
        when {
            !vm.authed -> LoginScreen(vm)
            vm.booting && vm.me == null -> Splash()
            else -> MainShell(vm)
        }
        // Shown under the same boot condition that lets the main shell appear, so the intro never
        // covers the splash.
        if (vm.authed && vm.intro && (!vm.booting || vm.me != null)) {
            // Remembered per view model so recompositions hand IntroScreen the same lambda.
            val finish = remember(vm) { { vm.finishIntro() } }
            IntroScreen(finish)
        }
        Toast(vm)
    }
}

@Composable
fun Toast(vm: AppVm) {
    vm.toast?.let { t ->
        LaunchedEffect(t) { delay(2300); if (vm.toast == t) vm.toast = null }
        Box(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 76.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Text(
                t,
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(card2)
                    .padding(horizontal = 18.dp, vertical = 11.dp),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
