package br.com.dormelin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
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
            assertEquals(host.service.mediaSession!!.sessionToken, screen.mediaController!!.sessionToken)

            val extras = mutableMapOf<String, String?>()
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    intent.extras!!.keySet().forEach { extras[it] = intent.getStringExtra(it) }
                }
            }
            LocalBroadcastManager.getInstance(screen).apply {
                registerReceiver(receiver, IntentFilter("AudioPlayService"))
                registerReceiver(receiver, IntentFilter("sendSongInformationPost"))
            }
            host.press(R.id.play)
            val cover = screen.findViewById<ImageView>(R.id.cover)!!
            assertTrue(host.runUntil({ (cover.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == 0xFF1565C0.toInt() }, 10_000))
            assertEquals(extras["musica"], screen.findViewById<TextView>(R.id.musica)!!.text.toString())
            assertEquals("${extras["programa"]} com ${extras["locutor"]}, ${extras["horario_inicio"]} - ${extras["horario_fim"]}",
                screen.findViewById<TextView>(R.id.programa)!!.text.toString())
        }
    }
}
