/*
 * Plays the test radio's stream and checks what each stream title publishes: a song broadcast with
 * its cover, a program broadcast, and session metadata with artwork. Host(n) makes each song last
 * n milliseconds. runUntil advances the main looper until a condition holds, so checks wait for a
 * given title's artwork rather than a fixed time. The second test queues the API's answers, one
 * per title, to check which broken answers publish what.
 */
package br.com.dormelin

import android.support.v4.media.MediaMetadataCompat
import br.com.dormelin.stubs.Host
import com.android.volley.NetworkDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    @Test
    fun eachStreamTitlePublishesTheSongProgramAndCover() {
        Host(5_000).use { host ->
            fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive }
            val threadsBefore = volleyThreads()
            val broadcasts = host.broadcasts()
            host.press(R.id.play)
            val controller = host.controller
            // art stays null until the metadata's title is the one given, so a check cannot pass
            // on the previous song's artwork.
            fun art(title: String) = controller.metadata?.takeIf { it.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == title }
                ?.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)

            // The first title's cover has the pixel 0xFF1565C0 at (0, 0), so a match shows that
            // the cover was fetched, decoded and put into the session.
            assertTrue(host.runUntil({ art("Os Tranquilos - Noite Calma")?.getPixel(0, 0) == 0xFF1565C0.toInt() }, 10_000))
            // Destructuring takes the first two broadcasts: for the first title the song broadcast
            // comes before the program broadcast.
            val (song, program) = broadcasts
            assertEquals("Os Tranquilos - Noite Calma", song.getStringExtra("musica"))
            assertEquals(host.radio.url("/covers/noite.png"), song.getStringExtra("cover"))
            assertEquals("sendSongInformationPost", program.action)
            assertEquals(program.getStringExtra("locutor"), controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
            assertEquals(program.getStringExtra("programa"), controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
            assertNotNull(program.getStringExtra("horario_inicio"))
            assertNotNull(program.getStringExtra("horario_fim"))

            // The song without a cover gets the bundled icon, an orange disc.
            assertTrue(host.runUntil({ art("Trio Lento - Madrugada")?.getPixel(24, 24) == 0xFFFF8F00.toInt() }, 15_000))
            // A song without a cover carries an empty cover extra, which MainActivity turns into
            // the bundled icon.
            assertEquals("", broadcasts.last { it.action == "AudioPlayService" }.getStringExtra("cover"))
            // Every song's request went through the same queue of four network threads.
            assertTrue(volleyThreads() - threadsBefore <= 4)
        }
    }

    @Test
    fun badAnswersStopWhereTheCommentsSay() {
        Host(3_000).use { host ->
            host.api.answerNext(200, "not json")
            host.api.answerNext(200, "{\"capa_musica\":\"\"}")
            host.api.answerNext(500, "{}")
            host.api.answerNext(200, "{\"capa_musica\":\"${host.radio.url("/covers/lua.gif")}\",\"programa\":\"Lua\"," +
                "\"locutor\":\"Ana\",\"prg_inicio\":\"00:00\",\"prg_fim\":\"06:00\"}")
            val broadcasts = host.broadcasts()
            host.press(R.id.play)
            // Four titles: not JSON, no "programa", an HTTP error, then a whole answer whose cover is
            // an animated GIF.
            assertTrue(host.runUntil({ broadcasts.isNotEmpty() }, 15_000))
            assertEquals("DormeLin", host.controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            // The wait stops at the first program broadcast, which only the fourth, whole answer
            // gives; by then the first answer has published nothing, and the next two only song
            // broadcasts.
            assertTrue(host.runUntil({ broadcasts.any { it.action == "sendSongInformationPost" } }, 15_000))
            assertEquals(listOf("AudioPlayService" to "Maria Sereno - Canção de Ninar",
                "AudioPlayService" to "Os Tranquilos - Noite Calma", "sendSongInformationPost" to null),
                broadcasts.map { it.action to it.getStringExtra("musica") })
            assertTrue(host.runUntil({ host.controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) == "Lua" }, 5_000))
            // The pixel at (5, 5) of the GIF cover shows that an animated cover still reaches the
            // session as a bitmap.
            assertEquals(0xFF2E7D32.toInt(), host.controller.metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART).getPixel(5, 5))
        }
    }
}
