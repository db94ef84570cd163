package wtf.gde.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import wtf.gde.messenger.AppVm

@Composable fun UnameDetailLoader(vm: AppVm, name: String, onClose: () -> Unit) {
    val s = remember { UnameState() }
    // Keyed on Unit, so it loads once on entry; a new name won't reload.
    LaunchedEffect(Unit) { s.load(vm) }
    // Nothing is shown until info is set.
    if (s.info != null) UnameDetail(vm, s, name, onClose)
}

@Composable fun AnonDetailLoader(vm: AppVm, num: String, onClose: () -> Unit) {
    val s = remember { AnonState() }
    LaunchedEffect(Unit) { s.load(vm) }
    if (s.info != null) AnonDetail(vm, s, num, onClose)
}
