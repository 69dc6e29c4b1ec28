/*
 * Checks how the session answers each transport command, search phrase and media button. After
 * each command has run on the main looper, the test reads the playback state the session
 * published. Commands go through the activity's controller and phrases through playFromSearch.
 * Media buttons go through the service's onStartCommand, as the system would deliver them, and one
 * notification action is sent as its PendingIntent.
 */
package br.com.dormelin

import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.view.KeyEvent
import br.com.dormelin.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    @Test
    fun pauseKeepsTheNotificationWithAPlayAction() {
        Host(60_000).use { host ->
            // A pause before any play has no song to show yet.
            host.controller.transportControls.pause()
            idle()
            assertEquals(STATE_PAUSED, host.state)
            host.press(R.id.play)
            // Pausing twice must keep the state paused: a second pause does not toggle back to
            // playing.
            repeat(2) {
                host.controller.transportControls.pause()
                idle()
                assertEquals(STATE_PAUSED, host.state)
            }
            assertFalse(host.player.playWhenReady)
            // While paused, the middle action becomes "play" and the outer two stay "stop".
            assertEquals(listOf("stop", "play", "stop"), host.notification!!.actions.map { it.title })
            // The service leaves the foreground but keeps its notification, so play can be resumed
            // from it.
            assertTrue(shadowOf(host.service).isForegroundStopped)
            assertFalse(shadowOf(host.service).notificationShouldRemoved)
        }
    }

    @Test
    fun skippingPreparesTheStreamAgainAndReportsPlayingOrPaused() {
        Host(60_000).use { host ->
            val controls = host.controller.transportControls
            host.press(R.id.play)
            // Comparing currentMediaItem by identity shows whether a skip prepared a new source.
            val first = host.player.currentMediaItem
            controls.skipToNext()
            idle()
            assertEquals(STATE_PLAYING, host.state)
            val second = host.player.currentMediaItem
            assertNotSame(first, second)
            controls.skipToPrevious()
            idle()
            assertEquals(STATE_PLAYING, host.state)
            assertEquals("track", host.controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            // The stream's address is the same as the last skip's: the source is kept.
            assertSame(second, host.player.currentMediaItem)
            // A skip while paused prepares the stream again but reports STATE_PAUSED.
            controls.pause()
            controls.skipToNext()
            idle()
            assertEquals(STATE_PAUSED, host.state)
        }
    }

    @Test
    fun searchPhrasesRunTheirActions() {
        Host(60_000).use { host ->
            fun search(query: String?): Int? {
                host.controller.transportControls.playFromSearch(query, null)
                idle()
                return host.state
            }
            assertEquals(STATE_PLAYING, search("media play"))
            assertEquals(STATE_PAUSED, search("media pause"))
            // "media next" and "media previous" act as skips while paused, so the state stays
            // paused.
            assertEquals(STATE_PAUSED, search("media next"))
            assertEquals(STATE_PAUSED, search("media previous"))
            // Phrases match only in exact lower case: "Media Play" and a null query change
            // nothing.
            assertEquals(STATE_PAUSED, search("Media Play"))
            assertEquals(STATE_PAUSED, search(null))
            assertFalse(host.player.playWhenReady)
            assertEquals(STATE_STOPPED, search("media stop"))
        }
    }

    @Test
    fun mediaButtonsReachTheSession() {
        Host(60_000).use { host ->
            fun button(action: String?, keyCode: Int): Int? {
                // A key-down event in a media button intent, as the system would deliver a button
                // press.
                host.service.onStartCommand(Intent(action).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, 1)
                idle()
                return host.state
            }
            assertEquals(STATE_PLAYING, button(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_MEDIA_PLAY))
            assertEquals(STATE_PAUSED, button(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_MEDIA_PAUSE))
            // Only ACTION_MEDIA_BUTTON is handled: another action, or none, leaves the state as it
            // was.
            assertEquals(STATE_PAUSED, button("other", KeyEvent.KEYCODE_MEDIA_PLAY))
            assertEquals(STATE_PAUSED, button(null, KeyEvent.KEYCODE_MEDIA_PLAY))
            // A null intent must be accepted without effect.
            host.service.onStartCommand(null, 0, 1)
            // The notification's buttons reach the session through the manifest's MediaButtonReceiver.
            host.notification!!.actions[1].actionIntent.send()
            // The middle action, "play" while paused, travels as a PendingIntent, so runUntil
            // waits for it instead of a single idle.
            assertTrue(host.runUntil({ host.state == STATE_PLAYING }, 5_000))
            assertEquals(STATE_STOPPED, button(Intent.ACTION_MEDIA_BUTTON, KeyEvent.KEYCODE_MEDIA_STOP))
        }
    }
}
