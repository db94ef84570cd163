/*
 * Holds one list row: conversation, timestamp, unread count and preview, plus composables that
 * draw its avatar and title; chId defaults to empty.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.Composable

import wtf.gde.messenger.Conv

internal class Item(val key: String, val cat: Char, val name: String, val pub: String, val ts: Long, val unread: Int, val mine: Boolean, val prefix: String, val preview: String, val conv: Conv, val avatar: @Composable () -> Unit, val title: @Composable () -> Unit, val chId: String = "")
