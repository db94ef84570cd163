package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState

// Private read and write helpers for the Compose state delegates used by the AnonMarket
// screen: tier, sort, mine, tick, rows, loaded and lot.

private fun anonMarketTier(tierState: MutableState<String>): String = tierState.value

/**
 * Writing the value notifies Compose, so any composable that read this state during composition is
 * scheduled to recompose.
 */
private fun setAnonMarketTier(tierState: MutableState<String>, tier: String) {
    tierState.value = tier
}

private fun anonMarketSort(sortState: MutableState<String>): String = sortState.value

private fun setAnonMarketSort(sortState: MutableState<String>, sort: String) {
    sortState.value = sort
}

private fun anonMarketMine(mineState: MutableState<Boolean>): Boolean = mineState.value

private fun setAnonMarketMine(mineState: MutableState<Boolean>, mine: Boolean) {
    mineState.value = mine
}

private fun anonMarketTick(tickState: MutableState<Int>): Int = tickState.value

private fun setAnonMarketTick(tickState: MutableState<Int>, tick: Int) {
    tickState.value = tick
}

private fun anonMarketRows(rowsState: MutableState<List<AnonItem>>): List<AnonItem> = rowsState.value

/**
 * Only assigning a new list notifies readers; the state does not observe changes made inside a
 * list it already holds.
 */
private fun setAnonMarketRows(rowsState: MutableState<List<AnonItem>>, rows: List<AnonItem>) {
    rowsState.value = rows
}

private fun anonMarketLoaded(loadedState: MutableState<Boolean>): Boolean = loadedState.value

private fun setAnonMarketLoaded(loadedState: MutableState<Boolean>, loaded: Boolean) {
    loadedState.value = loaded
}

/**
 * The lot state holds a non-null AnonItem, so callers always get an item back.
 */
private fun anonMarketLot(lotState: MutableState<AnonItem>): AnonItem = lotState.value

private fun setAnonMarketLot(lotState: MutableState<AnonItem>, lot: AnonItem) {
    lotState.value = lot
}
