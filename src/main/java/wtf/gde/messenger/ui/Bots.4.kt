package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState

// Small getter and setter helpers that read and write the mutable state behind
// the bot creation sheet's text fields and flags.

private fun getName(nameDelegate: MutableState<String>): String { return nameDelegate.value }

/**
 * Every setter writes straight to the shared state; the new value shows on the next recomposition
 * of readers.
 */
private fun setName(nameDelegate: MutableState<String>, value: String) { nameDelegate.value = value }

private fun getUser(userDelegate: MutableState<String>): String { return userDelegate.value }

private fun setUser(userDelegate: MutableState<String>, value: String) { userDelegate.value = value }

private fun getAbout(aboutDelegate: MutableState<String>): String { return aboutDelegate.value }

private fun setAbout(aboutDelegate: MutableState<String>, value: String) { aboutDelegate.value = value }

private fun getCmds(cmdsDelegate: MutableState<String>): String { return cmdsDelegate.value }

private fun setCmds(cmdsDelegate: MutableState<String>, value: String) { cmdsDelegate.value = value }

private fun getHint(hintDelegate: MutableState<String>): String { return hintDelegate.value }

private fun setHint(hintDelegate: MutableState<String>, value: String) { hintDelegate.value = value }

private fun getUserOk(userOkDelegate: MutableState<Boolean>): Boolean { return userOkDelegate.value }

/**
 * The flag is stored separately; nothing here keeps it in step with the user text.
 */
private fun setUserOk(userOkDelegate: MutableState<Boolean>, value: Boolean) { userOkDelegate.value = value }

private fun getErr(errDelegate: MutableState<String>): String { return errDelegate.value }

private fun setErr(errDelegate: MutableState<String>, value: String) { errDelegate.value = value }
