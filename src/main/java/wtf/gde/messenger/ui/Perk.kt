package wtf.gde.messenger.ui

/**
 * Immutable text holder with no behaviour.
 */
private class Perk(val icon: String, val title: String, val text: String)
