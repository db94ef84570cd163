/*
 * Deterministic pseudo-random source: the same seed always yields the same sequence of doubles in
 * [0, 1).
 */
package wtf.gde.messenger.ui

class Rng(seed: Int) {
    /**
     * A zero seed is replaced by 1.
     */
    private var t = (seed and 0xffffffff.toInt()).let { if (it == 0) 1 else it }
    fun next(): Double {
        t += 0x6D2B79F5.toInt()
        var v = (t xor (t ushr 15)) * (t or 1)
        v = v xor ((v xor (v ushr 7)) * (v or 0x3D) + v)
        return (((v ushr 14) xor v).toLong() and 0xffffffffL).toDouble() / 4294967296.0
    }
}
