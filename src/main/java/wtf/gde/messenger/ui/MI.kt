/*
 * Supplies icons as complete inline SVG documents in a 24×24 viewBox, each built once when the
 * object is first used. Most go through svg, which wraps a body as either an outlined icon with
 * stroke width 1.9 or a filled one. Both styles use currentColor, so the renderer's tint decides
 * the colour. heartOn is written out in full with a fixed colour instead.
 */
package wtf.gde.messenger.ui

/**
 * SVG-иконки 24×24 в виде строк разметки.
 */
object MI {
    /** Оборачивает тело в <svg> 24×24: контурная иконка (stroke) или залитая. */
    private fun svg(body: String, stroke: Boolean = true): String =
        if (stroke)
            """<svg viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1.9" stroke-linecap="round" stroke-linejoin="round">$body</svg>"""
        else
            """<svg viewBox="0 0 24 24" fill="currentColor" stroke="none">$body</svg>"""

    /**
     * Each vertical line is split around its knob: the x=6 line stops at 9 and resumes at 13,
     * exactly the span of the r=2 circle at cy=11.
     */
    val eq = svg("""<path d="M6 4v5M6 13v7M12 4v9M12 17v3M18 4v3M18 11v9"/><circle cx="6" cy="11" r="2"/><circle cx="12" cy="15" r="2"/><circle cx="18" cy="9" r="2"/>""")

    /**
     * false selects the filled wrapper; play, pause, next, prev and more are filled, and the other
     * svg-built icons are outlined.
     */
    val play = svg("""<path d="M7 4.6v14.8a1 1 0 0 0 1.5.9l12-7.4a1 1 0 0 0 0-1.7l-12-7.4A1 1 0 0 0 7 4.6Z"/>""", false)
    val pause = svg("""<rect x="5.5" y="4" width="4.6" height="16" rx="1.4"/><rect x="13.9" y="4" width="4.6" height="16" rx="1.4"/>""", false)
    val next = svg("""<path d="M5 5.6v12.8a.9.9 0 0 0 1.4.8l9-6.4a.9.9 0 0 0 0-1.5l-9-6.4A.9.9 0 0 0 5 5.6ZM17 5h2.2v14H17z"/>""", false)
    val prev = svg("""<path d="M19 5.6v12.8a.9.9 0 0 1-1.4.8l-9-6.4a.9.9 0 0 1 0-1.5l9-6.4A.9.9 0 0 1 19 5.6ZM5 5h2.2v14H5z"/>""", false)
    val heart = svg("""<path d="M12 20.5s-8.2-4.8-8.2-10.7A4.6 4.6 0 0 1 12 7.3a4.6 4.6 0 0 1 8.2 2.5c0 5.9-8.2 10.7-8.2 10.7Z"/>""")
    /**
     * Same path as heart, but fill and stroke use a fixed hex colour rather than currentColor, so
     * tinting does not change it; it also omits stroke-linecap.
     */
    val heartOn = """<svg viewBox="0 0 24 24" fill="#FF5D8A" stroke="#FF5D8A" stroke-width="1.9" stroke-linejoin="round"><path d="M12 20.5s-8.2-4.8-8.2-10.7A4.6 4.6 0 0 1 12 7.3a4.6 4.6 0 0 1 8.2 2.5c0 5.9-8.2 10.7-8.2 10.7Z"/></svg>"""
    val dislike = svg("""<path d="M17 14V2M9 18.12 10 14H4.17a2 2 0 0 1-1.92-2.56l2.33-8A2 2 0 0 1 6.5 2H20a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2h-2.76a2 2 0 0 0-1.79 1.11L12 22a3.13 3.13 0 0 1-3-3.88Z"/>""")
    val queue = svg("""<path d="M4 6.5h12M4 12h12M4 17.5h7M18.5 14.5v5M16 17h5"/>""")
    val bolt = svg("""<path d="M13 2.5 5 13.5h6l-1 8 8-11h-6l1-8Z"/>""")
    val trash = svg("""<path d="M4.5 7h15M10 11v6M14 11v6M6.5 7l1 12h9l1-12M9.5 7V4.5h5V7"/>""")
    val volOff = svg("""<path d="M4 9.5v5h3.6L12 18.5v-13L7.6 9.5H4z"/><path d="m16 9.5 5 5M21 9.5l-5 5"/>""")
    val volLow = svg("""<path d="M4 9.5v5h3.6L12 18.5v-13L7.6 9.5H4z"/><path d="M15.5 9.5a3.4 3.4 0 0 1 0 5"/>""")
    val volHi = svg("""<path d="M4 9.5v5h3.6L12 18.5v-13L7.6 9.5H4z"/><path d="M15.5 9.5a3.4 3.4 0 0 1 0 5M18.2 6.8a7 7 0 0 1 0 10.4"/>""")
    val more = svg("""<circle cx="5.5" cy="12" r="1.8"/><circle cx="12" cy="12" r="1.8"/><circle cx="18.5" cy="12" r="1.8"/>""", false)
    val down = svg("""<path d="m6 9 6 6 6-6"/>""")
    val plus = svg("""<path d="M12 5v14M5 12h14"/>""")
    val note = svg("""<path d="M9 18V5l11-2v13"/><circle cx="6.5" cy="18" r="2.5"/><circle cx="17.5" cy="16" r="2.5"/>""")
    val back = svg("""<path d="m15 5-7 7 7 7"/>""")
    val search = svg("""<circle cx="11" cy="11" r="6.5"/><path d="m20 20-3.8-3.8"/>""")
}
