/*
 * These plain JUnit tests, without Robolectric, feed server-shaped JSON to the model parsers and
 * the JSON reader helpers. They also cover ConvState.merge's rules for edits, deletions and the
 * size cap, and the paths that Conv builds.
 */
package wtf.gde.messenger

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The model parsers on JSON as the server sends it. */
class ModelsTest {

    @Test fun msgFromReadsAPacket() {
        // Malformed entries are mixed with valid ones: "bad":1, the string "x", a row holding only
        // a string, a non-array row and the number 5. The asserts show each of them is dropped.
        val m = Msg.from(JSONObject("""{"id":7,"ts":1700,"by":"Ann","mine":true,"text":"hi",
            "rep":{"id":3,"by":"Bob","text":"q"},"fwd":{"by":"Cy"},
            "rx":{"👍":{"n":2,"me":true},"bad":1},
            "att":{"id":"a1","t":"img","w":10,"h":20,"th":true},
            "card":{"pub":"p9","marks":3,"online":true},
            "kb":[[{"t":"Yes","d":"y"},"x"],["only-bad"],"not-a-row"],
            "ents":[{"t":"b","o":0,"l":2},5]}"""))
        assertEquals("text", m.kind)
        assertEquals(Reply(3, "Bob", "q"), m.rep)
        assertEquals("Cy", m.fwdBy)
        assertEquals(mapOf("👍" to Rx(2, true)), m.rx)
        assertEquals(Att("a1", "img", 10, 20, true, 0), m.att)
        assertEquals("меток: 3 · онлайн", m.cardInfo)
        // Only the "Yes" button survives. The other rows and the bare string "x" are discarded.
        assertEquals(listOf(listOf(KbBtn("Yes", "y", ""))), m.kb)
        assertEquals(1, m.ents.size)
        assertNull(m.link)
        // A gone card reads as gone even though it is marked online.
        assertEquals("человека уже нет", Msg.from(JSONObject("""{"card":{"gone":true,"online":true}}""")).cardInfo)
    }

    @Test fun meFromReadsShiftBothWaysAndDefaults() {
        // A numeric shift of 1 reads as true, the currency defaults to ШК and display falls back
        // to name.
        val a = Me.from(JSONObject("""{"pub":"p","name":"Ann","shift":1,"lvl":4}"""))
        assertTrue(a.shift)
        assertEquals("ШК", a.cur)
        assertEquals("Ann", a.display)
        assertEquals(4, a.lvl)
        val b = Me.from(JSONObject("""{"pub":"p","nick":"Nik","shift":true,"cur":"₽","anon":{"num":""}}"""))
        assertTrue(b.shift)
        assertEquals("₽", b.cur)
        assertEquals("Nik", b.display)
        // An anon with an empty number gives null.
        assertNull(b.anon)
        // With neither name nor nick, display is "Я".
        assertEquals("Я", Me.from(JSONObject("{}")).display)
    }

    @Test fun profileFromReadsCityUnamesAndAnon() {
        val p = Profile.from(JSONObject("""{"pub":"p","city_name":"Омск","city":"x","rating_team":true,
            "unames":[{"name":"cat"},7],"anon":{"num":"777","pct":1.5},"cmds":[{"c":"start","d":"go"},1],
            "vac":{"text":"в отпуске"}}"""))
        assertEquals("Омск", p.city)
        assertTrue(p.ratingTeam)
        assertEquals(1, p.unames.size)
        // An anon without a tier gets "common".
        assertEquals("common", p.anon!!.tier)
        assertEquals(1.5, p.anon!!.pct, 0.0)
        assertEquals(listOf("start" to "go"), p.cmds)
        assertEquals("в отпуске", p.vac)
        assertEquals("", Profile.from(JSONObject("{}")).vac)
    }

    @Test fun dmThreadFromFallsBackToNickAndEmptyPeer() {
        // An empty name falls back to the nick.
        val t = DmThread.from(JSONObject("""{"peer":{"pub":"p2","nick":"Bob","name":""},"unread":2,"last":"yo"}"""))
        assertEquals("Bob", t.peer.name)
        assertEquals(2, t.unread)
        assertEquals("", DmThread.from(JSONObject("{}")).peer.pub)
    }

    @Test fun jsonReadersTreatNullAndMissingAsEmpty() {
        // The string "5" reads as the int 5. o returns null for a non-object, and list skips the
        // bare 2.
        val o = JSONObject("""{"a":null,"n":"5","arr":[{"x":1},2,{"x":3}],"ss":["a","b"]}""")
        assertEquals("", o.s("a"))
        assertEquals("", s(o, "missing"))
        assertEquals(5, o.i("n"))
        assertNull(o.o("n"))
        assertFalse(b(o, "missing"))
        assertEquals(2, list(o, "arr").size)
        assertEquals(listOf("a", "b"), o.strs("ss"))
    }

    @Test fun convStateMergeDeletesByRefOrIdAndKeeps600() {
        val st = ConvState()
        // merge returns true only when something changed: a repeat of m2 gives false, while
        // changed text gives true.
        assertTrue(st.merge((1..3).map { JSONObject().put("id", it).put("text", "m$it") }))
        assertFalse(st.merge(listOf(JSONObject().put("id", 2).put("text", "m2"))))
        assertTrue(st.merge(listOf(JSONObject().put("id", 2).put("text", "edited"))))
        assertEquals("edited", st.msgs[1].text)
        // A deletion carrying ref removes message 1. Without ref, the deletion's own id 3 is
        // removed.
        st.merge(listOf(JSONObject().put("kind", "deleted").put("id", 99).put("ref", 1)))
        st.merge(listOf(JSONObject().put("kind", "deleted").put("id", 3)))
        assertEquals(listOf(2), st.msgs.map { it.id })
        // [2] plus 691 new ids makes 692 rows. Trimming to 600 drops 2 and ids 10 to 100, so id
        // 101 comes first.
        st.merge((10..700).map { JSONObject().put("id", it) })
        assertEquals(600, st.msgs.size)
        assertEquals(101, st.msgs.first().id)
    }

    @Test fun convPathsEncodeIds() {
        // The id is URL-encoded in the path, so the space becomes %20.
        assertEquals("/api/mod/dm/a%20b", Conv('d', "a b").base)
        assertEquals("/api/mod/grp/g1/act", Conv('p', "g1").act)
        assertEquals("/api/mod/chat/act", Conv('g').act)
        assertEquals("#grp=g1", Conv('p', "g1").hash)
    }
}
