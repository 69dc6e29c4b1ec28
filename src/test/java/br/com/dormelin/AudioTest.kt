/*
 * Checks how MediaService answers audio focus changes and the becoming-noisy broadcast, under
 * Robolectric through the test Host. Each test presses Play first so that focus is requested. It
 * then calls the focus listener or sends the broadcast directly and reads the player's
 * playWhenReady and volume, or the focus requests recorded by the AudioManager shadow.
 */
package br.com.dormelin

import android.content.Intent
import android.media.AudioManager
import br.com.dormelin.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @Test
    fun focusChangesPauseDuckAndResumeOnce() {
        Host(60_000).use { host ->
            host.press(R.id.play)
            val listener = host.audio.lastAudioFocusRequest.audioFocusRequest.onAudioFocusChangeListener!!
            // focus runs the listener and then returns the player, so each assertion reads the
            // state left by that one change.
            fun focus(change: Int) = listener.onAudioFocusChange(change).let { host.player }

            assertFalse(focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT).playWhenReady)
            assertTrue(focus(AudioManager.AUDIOFOCUS_GAIN).playWhenReady)
            // After a pause from the user, a later focus gain must not start playback again.
            host.controller.transportControls.pause()
            idle()
            assertFalse(focus(AudioManager.AUDIOFOCUS_GAIN).playWhenReady)

            host.press(R.id.play)
            // A duckable loss lowers the volume to 0.2 while play goes on, and the next gain
            // restores 1.0.
            assertEquals(0.2f, focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK).volume)
            assertEquals(1.0f, focus(AudioManager.AUDIOFOCUS_GAIN).volume)
            // A permanent loss pauses, and the gain after it does not resume: resuming follows
            // only a transient loss.
            assertFalse(focus(AudioManager.AUDIOFOCUS_LOSS).playWhenReady)
            assertFalse(focus(AudioManager.AUDIOFOCUS_GAIN).playWhenReady)
        }
    }

    @Test
    fun refusedFocusStopsPlayBeforeAnythingIsPublished() {
        Host(60_000).use { host ->
            host.audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            host.press(R.id.play)
            assertFalse(host.service.mediaSession!!.isActive)
            // 0 is PlaybackStateCompat.STATE_NONE: no playback state was published for the refused
            // play.
            assertEquals(0, host.state)
            assertNull(host.notification)
            assertFalse(host.player.playWhenReady)

            // The next play asks for focus again.
            val refused = host.audio.lastAudioFocusRequest
            host.audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            host.press(R.id.play)
            // A new focus request object is made for the second press rather than the refused one
            // being kept.
            assertNotSame(refused, host.audio.lastAudioFocusRequest)
            assertTrue(host.player.playWhenReady)
        }
    }

    @Test
    fun unpluggedHeadphonesPauseThePlayer() {
        Host(60_000).use { host ->
            host.press(R.id.play)
            // Sent twice: a second noisy broadcast must also leave the player paused.
            repeat(2) {
                host.service.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                idle()
                assertFalse(host.player.playWhenReady)
            }
            // After the broadcast, the service's becomingNoiseReceiver is no longer registered
            // with the application.
            assertTrue(shadowOf(host.service.application).registeredReceivers.none { it.broadcastReceiver === host.service.becomingNoiseReceiver })
        }
    }
}
