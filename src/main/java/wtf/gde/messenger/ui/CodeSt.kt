package wtf.gde.messenger.ui

/**
 * Four states in declaration order, so ordinals run from 0 to 3.
 */
enum class CodeSt { Idle, Busy, Bad, Ok }
