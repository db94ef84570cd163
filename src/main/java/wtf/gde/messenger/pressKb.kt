/*
 * Polls the conversation through the view model, discarding any exception.
 */
package wtf.gde.messenger

suspend fun pressKb(vm: AppVm, conv: Conv) {
    try { vm.pollConv(conv, false) } catch (_: Exception) {}
}
