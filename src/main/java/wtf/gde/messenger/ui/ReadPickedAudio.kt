/*
 * Reads picked audio and shows readAudio's error messages as view-model toasts.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.net.Uri

import wtf.gde.messenger.AppVm

internal fun readPickedAudio(ctx: Context, uri: Uri, vm: AppVm): PickedAudio? =
    readAudio(ctx, uri) { vm.toast(it) }
