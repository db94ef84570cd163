/*
 * Builds and caches an SVG background for a gift. The background is a square of layered radial
 * gradients. It is tiled with a jittered, rotated pattern of one symbol that fades out toward a
 * clear centre, and four sparkles are added. The result is cached per id and symbol. svg is
 * synchronized, so the shared HashMap is used by one thread at a time.
 */
package wtf.gde.messenger.ui

import kotlin.math.floor

object GiftBack {

    /**
     * Entries are never evicted. c2 is not in the key, so a later call for the same key with
     * another c2 gets the first string.
     */
    private val cache = HashMap<String, String>()

    @Synchronized
    fun svg(bdId: String, c1: String, c2: String, symId: String): String {
        val sid = symId.ifBlank { "star" }

        // A blank bdId falls back to c1, e.g. "" with "#f00" and "star" gives "#f00|star".
        val key = "${bdId.ifBlank { c1 }}|$sid"

        return cache.getOrPut(key) {
            // Unknown symbol ids fall back to the star path, or to empty path data if that is
            // missing too.
            val d = GiftStore.sym[sid] ?: GiftStore.sym["star"].orEmpty()

            // Values are drawn from r in a fixed order below, so adding or reordering next() calls
            // changes every later value.
            val r = Rng(gHash(key))

            val pat = StringBuilder()

            val cols = 7
            val rows = 8
            val dx = 20.0
            val dy = 17.0

            // Starting at -1 lets tiles partly outside the 100x100 box cover the top and left
            // edges, giving 9x8 candidates.
            for (j in -1 until rows) {
                for (i in -1 until cols) {
                    // ((j%2)+2)%2 keeps the parity non-negative for j = -1, so odd rows shift half
                    // a step (10 units).
                    val x = i * dx + (((j % 2) + 2) % 2) * dx / 2 + (r.next() - 0.5) * 3.2
                    val y = j * dy + (r.next() - 0.5) * 3.2
                    val dist = kotlin.math.hypot(x - 50, y - 50)
                    // Tiles within 19 units of the centre (50,50) are skipped.
                    if (dist < 19) continue
                    // fade ramps from 0 to 1 between distances 19 and 45; at dist 32 it is 0.5,
                    // giving op 0.155.
                    val fade = minOf(1.0, (dist - 19) / 26)
                    val size = (0.62 - minOf(1.0, dist / 72) * 0.2) * (0.86 + r.next() * 0.28)
                    val op = (0.07 + fade * 0.17) * (if (dist > 66) 0.8 else 1.0)
                    // Adds ±35 degrees of random tilt plus an alternating ±18 degrees in a
                    // checkerboard.
                    val rot = (r.next() - 0.5) * 70 + (if (((i + j) and 1) == 0) -18 else 18)

                    // Each tile is an offset copy in c2 at 2.1 times the opacity, with a white
                    // copy on top. translate(-12 -12) puts the path's point (12,12) at (x,y).
                    pat.append(
                        "<g transform=\"translate(${f1(x)} ${f1(y)}) rotate(${floor(rot + 0.5).toInt()}) " +
                        "scale(${f2(size)}) translate(-12 -12)\">" +
                        "<path d=\"$d\" transform=\"translate(.9 1.1)\" " +
                        "fill=\"$c2\" opacity=\"${f2(op * 2.1)}\"/>" +
                        "<path d=\"$d\" fill=\"#fff\" opacity=\"${f2(op)}\"/></g>"
                    )
                }
            }

            // Sparkles are appended after the highlight and vignette, so they sit on top.
            val sp = StringBuilder()
            for (i in 0..3) {
                // Each sparkle takes one quarter turn plus up to 0.2 turn of jitter, at radius 37
                // to 47.
                val a = (i / 4.0 + r.next() * 0.2) * 6.283 + 0.4
                val rr = 37 + r.next() * 10
                val x = 50 + Math.cos(a) * rr
                val y = 50 + Math.sin(a) * rr
                val j = 1.2 + r.next() * 1.3
                // Four quadratic curves bent through (x,y) form a four-pointed star with arms 2j
                // long.
                sp.append(
                    "<path d=\"M${f1(x)} ${f1(y - j * 2)}Q${f1(x)} ${f1(y)} ${f1(x + j * 2)} ${f1(y)}" +
                    "Q${f1(x)} ${f1(y)} ${f1(x)} ${f1(y + j * 2)}Q${f1(x)} ${f1(y)} ${f1(x - j * 2)} ${f1(y)}" +
                    "Q${f1(x)} ${f1(y)} ${f1(x)} ${f1(y - j * 2)}Z\" fill=\"#fff\" " +
                    "opacity=\".6\"/>"
                )
            }

            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 100\" preserveAspectRatio=\"xMidYMid slice\">" +
            "<defs><radialGradient id=\"gbk\" cx=\".5\" cy=\".4\" r=\".82\">" +
            "<stop offset=\"0\" stop-color=\"$c1\"/>" +
            "<stop offset=\".62\" stop-color=\"$c1\" stop-opacity=\".55\"/>" +
            "<stop offset=\"1\" stop-color=\"$c2\"/>" +
            "</radialGradient>" +
            "<radialGradient id=\"gbv\" cx=\".5\" cy=\".5\" r=\".75\">" +
            "<stop offset=\".55\" stop-color=\"#000\" stop-opacity=\"0\"/>" +
            "<stop offset=\"1\" stop-color=\"#000\" stop-opacity=\".5\"/>" +
            "</radialGradient>" +
            "<radialGradient id=\"gbh\" cx=\".5\" cy=\".42\" r=\".5\">" +
            "<stop offset=\"0\" stop-color=\"#fff\" stop-opacity=\".34\"/>" +
            "<stop offset=\"1\" stop-color=\"#fff\" stop-opacity=\"0\"/>" +
            "</radialGradient></defs>" +
            "<rect width=\"100\" height=\"100\" fill=\"$c2\"/>" +
            "<rect width=\"100\" height=\"100\" fill=\"url(#gbk)\"/>" +
            pat +
            "<rect width=\"100\" height=\"100\" fill=\"url(#gbh)\"/>" +
            "<rect width=\"100\" height=\"100\" fill=\"url(#gbv)\"/>" +
            sp +
            "</svg>"
        }
    }
}
