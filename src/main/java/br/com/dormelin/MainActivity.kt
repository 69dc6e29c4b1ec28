/*
 * Shows the radio's now-playing screen and drives playback through a media controller built from
 * MediaService's session token. onCreate finds the views and wires Play and Stop to the
 * controller's transport controls. It then registers one local-broadcast receiver for songs and
 * one for programs, and binds MediaService; the binding later hands back the token. Song
 * broadcasts set the title and the cover, which Glide loads or the bundled icon replaces, and
 * program broadcasts set the program line. onDestroy undoes the registrations and the binding
 * before the superclass call.
 */
package br.com.dormelin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.session.MediaControllerCompat
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class MainActivity : Activity() {
    companion object {
        /**
         * The live stream that MediaService prepares, and the now-playing API it asks on every
         * stream metadata event. Runs and tests point both at this machine.
         */
        @JvmField
        var URL_RADIO_ = "https://stream.example:8330/live"
        @JvmField
        var URL_API_ = "https://stream.example:8330/api"
    }

    /**
     * Null until the binding connects and again after a disconnect; both buttons call through ?.
     * so a press in that window does nothing. It is internal so the tests in this module can read
     * it.
     */
    internal var mediaController: MediaControllerCompat? = null
    private lateinit var musicaText: TextView
    private lateinit var programaText: TextView
    private lateinit var coverImage: ImageView

    // MediaService hands its session token through MediaServiceBinder; the controller drives it.
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder from any other service would fail this cast with ClassCastException; a
            // binder without a token leaves the controller as it was, null on a first connect.
            val token = (service as MediaService.MediaServiceBinder).mediaSessionToken ?: return
            mediaController = MediaControllerCompat(this@MainActivity, token)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mediaController = null
        }
    }

    // "AudioPlayService": the song and its cover; an empty cover shows the bundled icon.
    private val songReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra sets the text to null, which TextView shows as
            // empty.
            musicaText.text = intent?.getStringExtra("musica")
            val cover = intent?.getStringExtra("cover")
            if (cover.isNullOrEmpty()) {
                coverImage.setImageResource(R.drawable.icon)
            } else {
                // The application context ties the load to the app rather than to this activity,
                // so Glide does not cancel it when the activity stops; the drawable is set on the
                // view only in onResourceReady.
                Glide.with(applicationContext)
                    .load(cover)
                    .into(object : CustomTarget<Drawable>() {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?
                        ) {
                            coverImage.setImageDrawable(resource)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
            }
        }
    }

    // "sendSongInformationPost": the program, its host and its times.
    private val programaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // With programa "Lua", locutor "Ana", horario_inicio "00:00" and horario_fim "06:00"
            // the line reads "Lua com Ana, 00:00 - 06:00"; a missing extra is printed as the word
            // null by the string template.
            programaText.text = "${intent?.getStringExtra("programa")} com ${intent?.getStringExtra("locutor")}, " +
                    "${intent?.getStringExtra("horario_inicio")} - ${intent?.getStringExtra("horario_fim")}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The !! makes a view missing from activity_main fail here with NullPointerException
        // rather than on the first broadcast.
        musicaText = findViewById<TextView>(R.id.musica)!!
        programaText = findViewById<TextView>(R.id.programa)!!
        coverImage = findViewById<ImageView>(R.id.cover)!!

        findViewById<Button>(R.id.play)!!.setOnClickListener {
            mediaController?.transportControls?.play()
        }
        findViewById<Button>(R.id.stop)!!.setOnClickListener {
            mediaController?.transportControls?.stop()
        }

        // Through LocalBroadcastManager only broadcasts sent in this process by the same manager
        // reach these receivers.
        LocalBroadcastManager.getInstance(this).apply {
            registerReceiver(songReceiver, IntentFilter("AudioPlayService"))
            registerReceiver(programaReceiver, IntentFilter("sendSongInformationPost"))
        }
        // BIND_AUTO_CREATE creates MediaService if it is not running; onServiceConnected comes
        // later on the main thread, so mediaController is still null when onCreate returns.
        bindService(Intent(this, MediaService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unregistering first keeps a late broadcast from writing to views of a destroyed activity;
     * unbinding then releases this activity's hold on the service.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).apply {
            unregisterReceiver(songReceiver)
            unregisterReceiver(programaReceiver)
        }
        unbindService(serviceConnection)
        super.onDestroy()
    }
}
