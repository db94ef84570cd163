/*
 * These tests create groups from the chats list and manage their members through the group's info
 * screen. They check the stub's groups map and the view model's current conversation. They also
 * check which texts the UI shows, including an error shown inside a dialog.
 */
package wtf.gde.messenger

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Groups: made from the chats list, their members added and removed from the group's info. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest : AppDriver() {
    @Test fun aGroupIsCreatedAndListedAndOneWithoutANameRefused() {
        val sc = signedIn()
        val lev = stub.account("Лев Групповой")
        tap("Группа")
        waitText("Лев Групповой")
        // The count includes only this account until Lev is ticked.
        tap("Создать · 1 участн.")
        // Shown on top of the sheet that raised it, not in the window under it.
        waitFor { ui.onAllNodes(hasText("Нужно название группы") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // The refused attempt left no group owned by this account on the stub.
        assertTrue(stub.groups.values.none { it.owner == me().pub })
        type("Походы")
        tap("Лев Групповой")
        tap("Создать · 2 участн.")
        waitFor { stub.groups.values.any { it.owner == me().pub } }
        val g = stub.groups.values.first { it.owner == me().pub }
        assertEquals(setOf(me().pub, lev.pub), g.members.toSet())
        // A new group becomes the current conversation, keyed by its id.
        waitFor { sc.vm().cur == Conv('p', g.id) }
        waitText("Группа «Походы» создана")
        tap("‹")
        waitText("Походы")
    }

    @Test fun aMemberIsAddedAndRemovedAndLeavingEndsOnTheChatsList() {
        val sc = signedIn()
        val mila = stub.account("Мила Участница")
        tap("Группа")
        type("Книги")
        tap("Создать · 1 участн.")
        waitFor { sc.vm().cur?.t == 'p' }
        val g = stub.groups.values.first { it.owner == me().pub }
        tap("Книги")
        waitText("Участники · 1")
        tap("Добавить участника или бота")
        type("Мила Уч")
        waitText("Мила Участница")
        tap("Мила Участница")
        waitFor { mila.pub in g.members }
        waitText("Участники · 2")
        // This is the only "Удалить" on screen, beside Mila's row.
        ui.onNode(hasText("Удалить")).performClick()
        waitFor { mila.pub !in g.members }
        waitText("Мила Участница больше не в группе")
        tap("Покинуть группу")
        waitFor { me().pub !in g.members && sc.vm().cur == null }
        waitText("Общий чат")
        assertTrue(gone("Книги"))
        // Leaving must not leave a connection error on the list.
        assertTrue(gone("Нет связи"))
    }
}
