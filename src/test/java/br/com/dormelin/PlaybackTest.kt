/*
 * Checks the play and stop paths end to end through Host. After Play, the session is active and
 * playing, audio focus is requested, and the service runs in the foreground with notification 33
 * on "media_channel". The stream's first ICY title also reaches the metadata. After Stop, all of
 * that is undone and the service stops itself. A second Host then shows that a new MediaService
 * starts again in the same process.
 */
package br.com.dormelin

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import br.com.dormelin.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @Test
    fun playStartsTheStreamInTheForeground() {
        Host(60_000).use { host ->
            host.press(R.id.play)
            val controller = host.controller
            assertEquals(PlaybackStateCompat.STATE_PLAYING, host.state)
            assertEquals("Carregando nome da música...", controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
            assertTrue(host.service.mediaSession!!.isActive)
            assertNotNull(host.audio.lastAudioFocusRequest)
            val service = shadowOf(host.service)
            assertEquals(33, service.lastForegroundNotificationId)
            val notification = service.lastForegroundNotification
            assertEquals("media_channel", notification.channelId)
            // While playing, the notification has three actions, all titled "stop"; TransportTest
            // shows the middle one becomes "play" on pause.
            assertEquals(listOf("stop", "stop", "stop"), notification.actions.map { it.title })
            // The stream plays: its first ICY title reaches the session.
            assertTrue(host.runUntil({
                controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == host.radio.song()[0]
            }, 10_000))
        }
    }

    @Test
    fun stopEndsPlaybackAndTheService() {
        Host(60_000).use { host ->
            host.press(R.id.play)
            // A condition that never holds just lets one second of stream and looper time pass, so
            // Stop meets a player that has started.
            host.runUntil({ false }, 1000)
            host.press(R.id.stop)
            assertEquals(PlaybackStateCompat.STATE_STOPPED, host.state)
            assertFalse(host.service.mediaSession!!.isActive)
            assertNotNull(host.audio.lastAbandonedAudioFocusRequest)
            assertNull(host.notification)
            // isStoppedBySelf means the service called stopSelf, rather than just losing its
            // binding.
            assertTrue(shadowOf(host.service).isStoppedBySelf)
        }
        // The next start creates the service again in the same process, on the same cache folder.
        Host(60_000).use { host ->
            host.press(R.id.play)
            assertEquals(PlaybackStateCompat.STATE_PLAYING, host.state)
        }
    }
}
