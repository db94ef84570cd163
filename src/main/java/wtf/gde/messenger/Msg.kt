/*
 * Builds one immutable message record from a single server JSON packet. Msg.from reads each key
 * through short helper extensions and turns the nested objects into Reply, Att, Link, Rx, KbBtn,
 * Ent and Rk values. When a nested object lookup yields null, the matching field becomes null or
 * an empty string, list or map. It also keeps the packet itself in raw.
 */
package wtf.gde.messenger

import org.json.JSONObject

/** Сообщение — разобранный пакет сервера. Все поля неизменяемы. */
data class Msg(
    val id:       Int,
    val ts:       Long,
    val kind:     String,
    val by:       String,
    val apub:     String,
    val avatar:   String,
    val role:     Role?,
    val fx:       Fx?,
    val mine:     Boolean,
    val tome:     Boolean,
    val text:     String,
    val sticker:  String,
    val stkId:    String,
    val stkPack:  String,
    val rep:      Reply?,
    val fwdBy:    String,
    val edited:   Boolean,
    val rx:       Map<String, Rx>,
    val att:      Att?,
    val link:     Link?,
    val cardPub:  String,
    val cardInfo: String,
    val kb:       List<List<KbBtn>>,
    /** Сырой JSON пакета. */
    val raw:      JSONObject,
    /** Форматированные сущности текста. */
    val ents:     List<Ent> = emptyList(),
    /** Клавиатура ответа (null — её нет). */
    val rk:       Rk? = null,
    /** Сообщение от бота. */
    val bot:      Boolean = false,
) {
    companion object {
        /**
         * Reads only the given object and keeps no state between calls. raw receives this same
         * JSONObject reference, so any later change to o shows through raw.
         */
        fun from(o: JSONObject): Msg {
            val a = o.o("att")
            val rxo = o.o("rx")
            // linkedMapOf keeps the reaction keys in the order the JSON iterator returns them. A
            // key whose value is not an object is skipped, and a missing rx object gives an empty
            // map.
            val rx = rxo?.let { r ->
                val m = linkedMapOf<String, Rx>()
                val ks = r.keys()
                while (ks.hasNext()) {
                    val k = ks.next()
                    val obj = r.optJSONObject(k) ?: continue
                    m[k] = Rx(obj.i("n"), obj.b("me"))
                }
                m
            }.orEmpty()
            val pv = o.o("preview")
            val rp = o.o("rep")
            val card = o.o("card")
            val st = o.o("stk")
            // A blank kind becomes "text". stkId, stkPack, fwdBy and cardPub become empty strings
            // when their parent object is absent.
            return Msg(
                id      = o.i("id"),
                ts      = o.l("ts"),
                kind    = o.s("kind").ifBlank { "text" },
                by      = o.s("by"),
                apub    = o.s("apub"),
                avatar  = o.s("avatar"),
                role    = Role.from(o.o("role")),
                fx      = Fx.from(o.o("fx")),
                mine    = o.b("mine"),
                tome    = o.b("tome"),
                text    = o.s("text"),
                sticker = o.s("sticker"),
                stkId   = st?.s("id").orEmpty(),
                stkPack = st?.s("p").orEmpty(),
                rep     = rp?.let {
                    // A Reply exists only when a rep object is present. It takes the id, by and
                    // text of the quoted message.
                    Reply(it.i("id"), it.s("by"), it.s("text"))
                },
                fwdBy  = o.o("fwd")?.s("by").orEmpty(),
                edited = o.b("edited"),
                rx     = rx,
                att    = a?.let {
                    // th is read with org.json's optBoolean, which gives false when the key is
                    // missing. Every other attachment field goes through the helpers.
                    Att(
                        id  = it.s("id"),
                        t   = it.s("t"),
                        w   = it.i("w"),
                        h   = it.i("h"),
                        th  = it.optBoolean("th"),
                        dur = it.i("dur"),
                    )
                },
                link = pv?.let {
                    // The Link constructor is positional, so the order url, title, site, desc must
                    // match its parameters.
                    Link(
                        it.s("url"), it.s("title"),
                        it.s("site"), it.s("desc"),
                    )
                },
                cardPub  = card?.s("pub").orEmpty(),
                cardInfo = card?.let {
                    // A gone flag replaces the whole summary. Otherwise, marks 3 with online true
                    // gives "меток: 3 · онлайн".
                    if (it.b("gone")) "человека уже нет"
                    else "меток: ${it.i("marks")} · " +
                        (if (it.b("online")) "онлайн" else "не в сети")
                }.orEmpty(),
                // Пустые и некорректные ряды пропускаются
                kb   = o.optJSONArray("kb")?.let { kb ->
                    (0 until kb.length()).mapNotNull { r ->
                        val rowArr = kb.optJSONArray(r) ?: return@mapNotNull null
                        (0 until rowArr.length()).mapNotNull { c ->
                            rowArr.optJSONObject(c)?.let {
                                // A non-object cell is dropped by itself, so a row keeps its
                                // remaining buttons. The row is removed only when none are left.
                                KbBtn(it.s("t"), it.s("d"), it.s("u"))
                            }
                        }.takeIf { it.isNotEmpty() }
                    }
                }.orEmpty(),
                raw  = o,
                ents = o.optJSONArray("ents")?.let { arr ->
                    (0 until arr.length()).mapNotNull { k ->
                        arr.optJSONObject(k)?.let {
                            // Non-object entries are skipped and the remaining ones keep their
                            // array order. Each Ent gets the type, offset, length and URL keys.
                            Ent(it.s("t"), it.i("o"), it.i("l"),
                                it.s("u"))
                        }
                    }
                }.orEmpty(),
                rk   = o.o("rk")?.let { r ->
                    Rk(
                        rows = r.optJSONArray("rows")?.let { a ->
                            (0 until a.length()).mapNotNull { i ->
                                a.optJSONArray(i)?.let { row ->
                                    (0 until row.length()).map { row.optString(it) }
                                }
                            }
                        }.orEmpty(),
                        once = r.b("once"),
                        rm   = r.b("rm"),
                        ph   = r.s("ph"),
                    )
                },
                bot  = o.b("bot"),
            )
        }
    }
}
