/*
 * Only calls vm.loadMe; it sends no nickname itself.
 */
package wtf.gde.messenger

suspend fun primeSaveNick(vm: AppVm) { vm.loadMe() }
