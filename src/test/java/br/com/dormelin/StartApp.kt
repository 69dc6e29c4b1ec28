/*
 * printIfChanged builds one text holding several parts: the screen's song, cover and program, the
 * notification's title, text, subtext and actions, and the playback state. It prints that text
 * only when it differs from the last one printed. It always returns false, so each runUntil runs
 * for its full time and calls it at every step.
 */
package br.com.dormelin

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import br.com.dormelin.stubs.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, against the stand-in radio and now-playing
 * API, and uses it as a user would: presses Play, keeps it running while songs pass (15 s each),
 * printing what the screen and the notification show whenever that changes, then presses Stop
 * and prints the final state. Run: mvn -B -q test -Dtest=StartApp [-Dseconds=45]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host(15_000).use { host ->
            val screen = host.activity
            var shown = ""
            fun printIfChanged(): Boolean {
                val cover = screen.findViewById<ImageView>(R.id.cover)!!.drawable
                // createdFromResId tells the bundled icon, set from R.drawable.icon, apart from a
                // cover Glide decoded; a cover is shown by its (0, 0) pixel in hex.
                val art = if (cover is BitmapDrawable && shadowOf(cover).createdFromResId != R.drawable.icon)
                    "cover %08X".format(cover.bitmap.getPixel(0, 0)) else "bundled icon"
                val now = "screen: ${screen.findViewById<TextView>(R.id.musica)!!.text} | $art | " +
                        "${screen.findViewById<TextView>(R.id.programa)!!.text}\nnotification: " +
                        (host.notification?.let { n ->
                            "${n.extras.getCharSequence("android.title")} | ${n.extras.getCharSequence("android.text")} | " +
                                    "${n.extras.getCharSequence("android.subText")} | " +
                                    "actions ${n.actions.map { it.title }}"
                        } ?: "none") +
                        "\nplayback state: ${host.state}"
                if (now != shown) {
                    shown = now
                    println("\n$now")
                }
                return false
            }

            println("Pressing Play")
            host.press(R.id.play)
            // The seconds property sets the play time; the default 45 gives 45 000 ms, three songs
            // of 15 s.
            host.runUntil(::printIfChanged, System.getProperty("seconds", "45").toLong() * 1000)
            println("\nPressing Stop")
            host.press(R.id.stop)
            // Two more seconds after Stop let the removed notification and the stopped state show.
            host.runUntil(::printIfChanged, 2000)
            println("\nFinal: $shown\nservice stopped itself: ${shadowOf(host.service).isStoppedBySelf}")
        }
    }
}
