/*
 * Checks MainActivity against the running service. At launch the binding has given it a controller
 * for MediaService's session, and the song text reads "DormeLin". After Play, the first song and
 * program broadcasts show on screen, with the cover loaded by Glide.
 */
package br.com.dormelin

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import br.com.dormelin.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test
    fun screenBindsTheServiceAndShowsWhatTheBroadcastsCarry() {
        Host(60_000).use { host ->
            val screen = host.activity
            assertEquals("DormeLin", screen.findViewById<TextView>(R.id.musica)!!.text.toString())
            // Equal tokens show the controller was built from the token the service's binder
            // handed over.
            assertEquals(host.service.mediaSession!!.sessionToken, screen.mediaController!!.sessionToken)

            val broadcasts = host.broadcasts()
            host.press(R.id.play)
            val cover = screen.findViewById<ImageView>(R.id.cover)!!
            // Waits on the cover's pixel because Glide loads it on its own threads; the texts are
            // checked once it shows.
            assertTrue(host.runUntil({ (cover.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == 0xFF1565C0.toInt() }, 10_000))
            val (song, program) = broadcasts
            assertEquals(song.getStringExtra("musica"), screen.findViewById<TextView>(R.id.musica)!!.text.toString())
            // The expected text is built the same way programaReceiver builds it.
            assertEquals(program.run { "${getStringExtra("programa")} com ${getStringExtra("locutor")}, " +
                    "${getStringExtra("horario_inicio")} - ${getStringExtra("horario_fim")}" },
                screen.findViewById<TextView>(R.id.programa)!!.text.toString())
        }
    }
}
