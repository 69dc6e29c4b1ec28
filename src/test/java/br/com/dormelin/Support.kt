/*
 * Extensions on Host that the tests use to act as the user and to read the app and the system.
 * Each action idles the main looper, so posted work such as the session's callbacks is done before
 * the caller reads state. Reads go through the activity's controller, Robolectric shadows of the
 * system services, or reflection into MediaService.
 */
package br.com.dormelin

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import br.com.dormelin.stubs.Host
import com.google.android.exoplayer2.SimpleExoPlayer
import org.robolectric.Shadows.shadowOf

// What the tests do as the user, and read of the app, on top of the host.

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun Host.press(id: Int) {
    // performClick runs the button's listener, which calls the controller; idle then lets the
    // session's callback handle the command.
    activity.findViewById<View>(id)!!.performClick()
    idle()
}

/**
 * Throws NullPointerException if the service has not connected yet.
 */
val Host.controller get() = activity.mediaController!!

/**
 * Null until the session has published a playback state.
 */
val Host.state get() = controller.playbackState?.state

// The system's view: the audio focus asked and given up, and the notification shown.
val Host.audio get() = shadowOf(service.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

/**
 * 33 is the foreground notification id that PlaybackTest checks the service uses.
 */
val Host.notification: Notification?
    get() = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(33)

// MediaService keeps its player private: read it as it is.
val Host.player
    get() = MediaService::class.java.getDeclaredField("exoPlayer")
        .apply { isAccessible = true }.get(service) as SimpleExoPlayer

// Every song and program broadcast that MediaService sends from now on, in order.
fun Host.broadcasts(): List<Intent> {
    // The same receiver is registered for both actions on the service's manager, so the list holds
    // song and program broadcasts in the order they arrive and keeps filling after it is returned.
    val received = mutableListOf<Intent>()
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            received += intent
        }
    }
    LocalBroadcastManager.getInstance(service).apply {
        registerReceiver(receiver, IntentFilter("AudioPlayService"))
        registerReceiver(receiver, IntentFilter("sendSongInformationPost"))
    }
    return received
}
