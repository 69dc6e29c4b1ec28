/*
 * Runs a media browser service that streams audio through an ExoPlayer reading via a disk cache,
 * and exposes it through a MediaSessionCompat whose callback handles play, pause, stop, skip and
 * search commands. onCreate builds the notification channel, focus request, session, cache-backed
 * data source and player, and hooks player metadata events so each one fetches a JSON document
 * from MainActivity.URL_API_, broadcasts parts of it in-process and rewrites session metadata and
 * the notification. Transport commands go through the session callback, which writes the shared
 * stateBuilder and metadataBuilder and then calls refreshNotificationAndForegroundStatus to move
 * the service in or out of the foreground. Audio focus changes and noisy-audio broadcasts pause,
 * duck or resume the player through the shared fields audioFocusRequested, playOnFocusGain and
 * currentAudioFocusState. onDestroy releases the session, player and cache and stops the request
 * queue.
 */
package br.com.dormelin

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.request.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Clock

import java.io.File

import org.json.JSONObject

/**
 * Every field below is created in onCreate or lazily after it and lives until onDestroy, so the
 * callbacks rely on onCreate having run first.
 */
class MediaService : MediaBrowserServiceCompat() {
    companion object {
        // CONSTANTS
        private const val CACHE_SIZE = 100L * 1024L * 1024L
        /**
         * The same id names the channel created in onCreate on API 26 and up and the channel set
         * in getNotification, so the notification posts to the channel this service registered.
         */
        private const val NOTIFICATION_CHANNEL_ID = "media_channel"
        /**
         * One id is shared by startForeground and notify, so a pause replaces the foreground
         * notification in place instead of posting a second one.
         */
        private const val NOTIFICATION_ID = 33
        /**
         * The three focus states drive configurePlayerState: 0 pauses, 1 keeps playing at
         * VOLUME_DUCK, 2 plays at VOLUME_NORMAL.
         */
        private const val AUDIO_NO_FOCUS_NO_DUCK = 0
        private const val AUDIO_NO_FOCUS_CAN_DUCK = 1
        private const val AUDIO_FOCUSED = 2


        /**
         * Player volume runs from 0 to 1, so ducking plays at 20 percent of full level until focus
         * returns.
         */
        private const val VOLUME_DUCK = 0.2f
        private const val VOLUME_NORMAL = 1.0f
    }

    // EXO PLAYER
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * Set once in onCreate and read with !! in prepareToPlay and the player builder, so it must
     * exist before any session callback runs.
     */
    private var dataSourceFactory: DataSource.Factory? = null
    private var extractorsFactory: ExtractorsFactory? = null
    /**
     * Held so onDestroy can release the folder lock described below.
     */
    private var cache: SimpleCache? = null

    // MEDIA SESSION CALLBACKS
    private val stateBuilder = PlaybackStateCompat.Builder().setActions(
        PlaybackStateCompat.ACTION_PLAY
                or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                or PlaybackStateCompat.ACTION_PLAY_PAUSE
                or PlaybackStateCompat.ACTION_PAUSE
                or PlaybackStateCompat.ACTION_STOP
                or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
    )

    /**
     * One builder is shared by the metadata event handler and updateMetadataFromTrack; each put
     * replaces only its own key, so a key one writer skips, such as ART_URI in
     * updateMetadataFromTrack, keeps the last value the other wrote.
     */
    internal val metadataBuilder = MediaMetadataCompat.Builder()
    /**
     * True from the moment playTrack asks for focus until a refusal or onStop, so repeated plays
     * do not stack focus requests.
     */
    private var audioFocusRequested = false
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set only on a transient focus loss and cleared once configurePlayerState resumes playback.
     */
    private var playOnFocusGain = false
    /**
     * Only configurePlayerState reads this, and it runs only from the focus listener, so the
     * starting value never pauses playback on its own.
     */
    private var currentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK

    /**
     * Every use goes through ?., so a call before onCreate does nothing.
     */
    internal var mediaSession: MediaSessionCompat? = null
    /**
     * Created lazily by the first metadata event, so a service that never receives metadata never
     * makes a queue.
     */
    private var requestQueue: RequestQueue? = null

    /**
     * Order matters here: the session must exist before its token is handed on, and
     * dataSourceFactory must be set before the player builder, which reads it with !!.
     */
    override fun onCreate() {
        super.onCreate()

        // AudioFocusRequest and notification channels exist only from API 26, so on older devices
        // audioFocusRequest stays null, and playTrack and onStop take the listener-based branch
        // under the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Player controls"
            val mChannel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)

            val audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            // With delayed gain refused, the request returns only granted or failed, so the single
            // != GRANTED check in playTrack covers every other outcome. With pause-when-ducked
            // set, the system sends the can-duck loss to audioFocusChangeListener instead of
            // lowering the volume itself.
            audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true).setAudioAttributes(audioAttributes).build()
        }

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // handle media session callback
        mediaSession = MediaSessionCompat(this, "DormeLin").apply {
                // These flags route media buttons and transport controls to mediaSessionCallback.
                setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                            or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                )
            }

        mediaSession?.setCallback(mediaSessionCallback)
        // Media browser clients are connected only once the service hands on its session token.
        sessionToken = mediaSession?.sessionToken
        // Media buttons act only on the actions that the session has published, so a first play
        // button needs them published from the start.
        mediaSession?.setPlaybackState(stateBuilder.build())

        // Target of the session activity, which getNotification reads back from the controller as
        // its content intent, so tapping the notification opens MainActivity.
        val intent = Intent(applicationContext, MainActivity::class.java)

        // Below API 23 setSessionActivity is not called, so controller.sessionActivity is null
        // there and getNotification sets no content intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaSession?.setSessionActivity(
                PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
        } else {
            mediaSession?.setMediaButtonReceiver(
                PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        // Explicit intent to MediaButtonReceiver; where such media-button intents reach
        // onStartCommand, MediaButtonReceiver.handleIntent passes them to the session callback.
        val mediaButtonIntent = Intent(
            Intent.ACTION_MEDIA_BUTTON,
            null,
            applicationContext,
            MediaButtonReceiver::class.java
        )
        mediaSession?.setMediaButtonReceiver(
            PendingIntent.getBroadcast(
                applicationContext,
                0,
                mediaButtonIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        )

        // Cross-protocol redirects let a stream that redirects between http and https keep
        // loading; without this flag DefaultHttpDataSource stops at such a redirect.
        val httpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)

        // cache related
        cache = SimpleCache(
            File("${cacheDir.absolutePath}/exoplayer"), LeastRecentlyUsedCacheEvictor(
                CACHE_SIZE
            )
        )

        // Reads go through a cache of 100 × 1024 × 1024 = 104,857,600 bytes with
        // least-recently-used eviction. FLAG_BLOCK_ON_CACHE waits when another reader holds the
        // same range, and FLAG_IGNORE_CACHE_ON_ERROR falls back to the network when a cache read
        // fails. SimpleCache locks its folder, so a second instance on the same folder while this
        // one is open throws; onDestroy releases it.
        dataSourceFactory = CacheDataSource.Factory().setCache(cache!!).setUpstreamDataSourceFactory(
            httpFactory
        ).setFlags(
            CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR
        )

        // The player's default media source factory wraps the same cache-backed data source;
        // prepareToPlay builds its sources from these same factories.
        exoPlayer = SimpleExoPlayer.Builder(
            this, DefaultRenderersFactory(this),
            DefaultTrackSelector(), DefaultMediaSourceFactory(dataSourceFactory!!),
            DefaultLoadControl(), DefaultBandwidthMeter(), AnalyticsCollector(Clock.DEFAULT)
        ).build()

        // Read with !! by prepareToPlay, so it must be set here before the first play.
        extractorsFactory = DefaultExtractorsFactory()

        // Fires for each metadata event the player emits, such as a new stream title; each event
        // queues one GET, and the listener below handles the reply on the main thread.
        exoPlayer?.addMetadataOutput {
            val stringRequest  = StringRequest(
                Request.Method.GET, MainActivity.URL_API_,
                Response.Listener<String> { response ->
                    var musicName = getString(R.string.app_name)
                    // Only the first entry of the event's metadata is read; later entries are
                    // ignored.
                    val metadataEntry = it[0]

                    if (metadataEntry is IcyInfo) {
                        musicName = metadataEntry.title.toString()
                    }
                    // Each getString throws JSONException when its key is absent, and the empty
                    // catch below drops it. Because sendSongInformation runs first, a response
                    // with capa_musica but without programa still broadcasts the title and cover,
                    // yet sends no second broadcast and leaves the session metadata unchanged.
                    try {
                        val jsonObj = JSONObject(response)
                        sendSongInformation(musicName, jsonObj.getString("capa_musica"))
                        val programa = jsonObj.getString("programa")
                        val locutor = jsonObj.getString("locutor")
                        val prgFim = jsonObj.getString("prg_fim")
                        val prgInicio = jsonObj.getString("prg_inicio")

                        // Passes prg_fim and prg_inicio under the extra names horario_fim and
                        // horario_inicio.
                        sendSongInformationPost(programa,locutor, prgFim, prgInicio)

                        // A non-empty cover value loads that image asynchronously before any
                        // metadata is written; otherwise metadata is written at once with the
                        // bundled icon as art.
                        if (jsonObj.getString("capa_musica")!="") {
                                // Glide delivers the bitmap to onResourceReady later on the main
                                // thread; jsonObj and musicName are captured, so the values
                                // written are the ones from this response.
                                Glide.with(this).asBitmap()
                                    .load(jsonObj.getString("capa_musica"))
                                    .into(object : CustomTarget<Bitmap>() {
                                        override fun onResourceReady(
                                            resource: Bitmap,
                                            transition: Transition<in Bitmap>?
                                        ) {
                                            // Title, artist and album set here become the
                                            // notification's title, subtitle and sub text through
                                            // the metadata description read in getNotification.
                                            metadataBuilder
                                                .putBitmap(
                                                    MediaMetadataCompat.METADATA_KEY_ART,
                                                    resource
                                                )
                                                .putString(
                                                    MediaMetadataCompat.METADATA_KEY_TITLE,
                                                    musicName
                                                )
                                                .putString(
                                                    MediaMetadataCompat.METADATA_KEY_ARTIST,
                                                    jsonObj.getString("locutor")
                                                )
                                                .putString(
                                                    MediaMetadataCompat.METADATA_KEY_ALBUM,
                                                    jsonObj.getString("programa")
                                                )
                                                .putString(
                                                    MediaMetadataCompat.METADATA_KEY_ART_URI,
                                                    jsonObj.getString("capa_musica")
                                                )
                                                .putLong(
                                                    MediaMetadataCompat.METADATA_KEY_DURATION,
                                                    0
                                                )
                                            mediaSession?.setMetadata(metadataBuilder.build())
                                            // Refreshes as STATE_PLAYING whatever the session's
                                            // state is, so each handled response calls
                                            // startForeground and the notification shows the stop
                                            // button.
                                            refreshNotificationAndForegroundStatus(PlaybackStateCompat.STATE_PLAYING)
                                        }

                                        override fun onLoadCleared(placeholder: Drawable?) {
                                            TODO("Not yet implemented")
                                        }
                                    })
                            }
                            else
                            {
                                // Decodes the bundled icon on each such response, then writes the
                                // same keys as the image branch.
                                metadataBuilder
                                    .putBitmap(
                                        MediaMetadataCompat.METADATA_KEY_ART,
                                        BitmapFactory.decodeResource(applicationContext.resources, R.drawable.icon)
                                    )
                                    .putString(
                                        MediaMetadataCompat.METADATA_KEY_TITLE,
                                        musicName
                                    )
                                    .putString(
                                        MediaMetadataCompat.METADATA_KEY_ARTIST,
                                        jsonObj.getString("locutor")
                                    )
                                    .putString(
                                        MediaMetadataCompat.METADATA_KEY_ALBUM,
                                        jsonObj.getString("programa")
                                    )
                                    .putString(
                                        MediaMetadataCompat.METADATA_KEY_ART_URI,
                                        jsonObj.getString("capa_musica")
                                    )
                                    .putLong(
                                        MediaMetadataCompat.METADATA_KEY_DURATION,
                                        0
                                    )
                                mediaSession?.setMetadata(metadataBuilder.build())
                                refreshNotificationAndForegroundStatus(PlaybackStateCompat.STATE_PLAYING)
                            }
                    } catch (e: Exception) {
                    }
                }, Response.ErrorListener {
                })

            // Every request goes through one queue, made on the first event and stopped in
            // onDestroy.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(this)
            requestQueue?.add(stringRequest)
        }
    }

    /**
     * Sends an in-process broadcast with action AudioPlayService and extras musica and cover;
     * LocalBroadcastManager reaches only receivers registered in this process for that action and
     * delivers to them later through the main looper.
     */
    private fun sendSongInformation(musica : String, cover: String) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        val intent = Intent("AudioPlayService")
        intent.putExtra("musica", musica)
        intent.putExtra("cover",cover)
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Same pattern as sendSongInformation, under action sendSongInformationPost with four string
     * extras, sent right after it for each fully parsed response.
     */
    private fun sendSongInformationPost(
        programa : String,
        locutor: String,
        horario_fim: String,
        horario_inicio: String) {

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        val intent = Intent("sendSongInformationPost")
        intent.putExtra("programa", programa)
        intent.putExtra("locutor",locutor)
        intent.putExtra("horario_fim",horario_fim)
        intent.putExtra("horario_inicio",horario_inicio)

        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Every start, including playTrack's plain startService, passes through handleIntent, which
     * acts only on intents whose action is ACTION_MEDIA_BUTTON and ignores the rest, including a
     * null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaButtonReceiver.handleIntent(mediaSession, intent)

        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Holds the uri and state shared by all transport methods; each of them ends by publishing a
     * playback state and calling refreshNotificationAndForegroundStatus with currentState.
     */
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        // Starts null, so the first prepareToPlay call always builds and prepares a source.
        private var currentUri: Uri? = null
        // Mirrors the last state published to the session; refreshNotificationAndForegroundStatus
        // is given this value after each update.
        private var currentState = PlaybackStateCompat.STATE_STOPPED


        // Every play passes the same string, so after the first one prepareToPlay keeps the
        // existing source; only a skip in between, which uses a different uri, makes the next play
        // from a paused or stopped player rebuild it.
        override fun onPlay() {
            playTrack("")
        }

        // When playWhenReady is already set, everything but the state update and refresh is
        // skipped. Otherwise the steps run in order: start the service, write loading metadata,
        // prepare the source, take focus, activate the session, watch for noisy audio, and only
        // then set playWhenReady.
        private fun playTrack(data: String) {
            if (exoPlayer?.playWhenReady!!) {
                // Already playing
            } else {
                // Makes the bound service a started one as well, so it survives browser clients
                // unbinding until onStop calls stopSelf.
                startService(
                    Intent(
                        applicationContext,
                        MediaService::class.java
                    )
                )
                //Update Notification..
                // These placeholder values let getNotification find a description before the API
                // response arrives.
                this.updateMetadataFromTrack(
                    getString(R.string.app_name),
                    "Carregando nome da música...",
                    " ",
                    " "
                )

                val uri = Uri.parse(data)

                prepareToPlay(uri)
                //play track
                var result: Int
                // Focus is requested only while audioFocusRequested is false, and the flag is set
                // before the result is known. A refusal and onStop clear it again.
                if (!this@MediaService.audioFocusRequested) {
                   this@MediaService.audioFocusRequested = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The same AudioFocusRequest object must be passed to
                        // abandonAudioFocusRequest in onStop for the system to match and release
                        // it.
                        result = this@MediaService.audioManager?.requestAudioFocus(this@MediaService.audioFocusRequest!!)!!
                    } else {
                        // The older overload ties the request to the listener, and onStop's
                        // abandonAudioFocus must get that same listener.
                        @Suppress("DEPRECATION")

                        result = this@MediaService.audioManager?.requestAudioFocus(
                            this@MediaService.audioFocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN
                        )!!
                    }

                    // The return also skips session activation, receiver registration, player
                    // start and the state update, so on refusal the session keeps its previous
                    // state and the notification is not refreshed.
                    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        this@MediaService.audioFocusRequested = false
                        return
                    }
                }

                // A session must be active to receive media buttons and to be shown as the current
                // player.
                this@MediaService.mediaSession?.isActive = true
                // Registered on each start of playback; onPause and onStop unregister it only when
                // playWhenReady was true, which matches this path.
                this@MediaService.registerReceiver(this@MediaService.becomingNoiseReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))

                // start playback
                exoPlayer?.playWhenReady = true
            }
            //update state and toggle notification
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
            // currentState was just set to STATE_PLAYING, so this calls startForeground with the
            // stop button shown.
            this@MediaService.refreshNotificationAndForegroundStatus(currentState)
        }

        // Unregisters the noisy receiver only when playback was on, since only then was it
        // registered; the state still becomes PAUSED, and the refresh keeps the notification while
        // leaving the foreground.
        override fun onPause() {
            if (exoPlayer?.playWhenReady!!) {
                exoPlayer?.playWhenReady = false
                this@MediaService.unregisterReceiver(this@MediaService.becomingNoiseReceiver)
            }
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
            this@MediaService.refreshNotificationAndForegroundStatus(currentState)
        }

        // Tears down in reverse of playTrack: stop the player, give up focus, deactivate the
        // session, publish STOPPED, remove the notification, then stopSelf. The player itself is
        // kept and is released only in onDestroy.
        override fun onStop() {
            if (exoPlayer?.playWhenReady!!) {
                exoPlayer?.playWhenReady = false
                this@MediaService.unregisterReceiver(this@MediaService.becomingNoiseReceiver)
            }
            // Focus is abandoned only if it was requested, so a stop before any play makes no
            // focus call.
            if (this@MediaService.audioFocusRequested) {
                this@MediaService.audioFocusRequested = false

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this@MediaService.audioManager?.abandonAudioFocusRequest(this@MediaService.audioFocusRequest!!)
                } else {
                   this@MediaService.audioManager?.abandonAudioFocus(this@MediaService.audioFocusChangeListener)

                }
            }
            this@MediaService.mediaSession?.isActive = false
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
            this@MediaService.refreshNotificationAndForegroundStatus(currentState)
            // Ends the started state; the service is destroyed only once no client remains bound.
            this@MediaService.stopSelf()
        }

        // Publishes SKIPPING_TO_NEXT directly instead of through updatePlaybackState, then
        // rebuilds the source only when the fixed stream uri differs from the current one.
        // playWhenReady is left as it was, so a playing player keeps playing on the new source and
        // the final state is PLAYING, otherwise PAUSED.
        override fun onSkipToNext() {
            // Prepare the track.
           this@MediaService.mediaSession?.setPlaybackState(
                this@MediaService.stateBuilder.setState(
                    PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build()
            )
            currentState = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT

            val uri = Uri.parse("https://stream.example:8330/live")

            prepareToPlay(uri)
            // Report playing or paused
            if ( this@MediaService.exoPlayer?.playWhenReady!!) {
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
            } else {
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
            }
            this@MediaService.refreshNotificationAndForegroundStatus(currentState)
        }

        // Uses the same fixed uri as onSkipToNext, so play, next, previous prepares the source
        // twice: once for play and once for next. It also overwrites title, artist and album with
        // fixed strings, which getNotification then shows.
        override fun onSkipToPrevious() {
            // Update metadata and prepare the track.
           updateMetadataFromTrack("track","artist","album","album_art")
            updatePlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS)

            val uri = Uri.parse("https://stream.example:8330/live")

            prepareToPlay(uri)
            // Report playing or paused
            if ( this@MediaService.exoPlayer?.playWhenReady!!) {
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
            } else {
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
            }
            this@MediaService.refreshNotificationAndForegroundStatus(currentState)
        }

        // stateBuilder keeps the actions set at its declaration, so each update publishes them
        // again along with an unknown position and speed 1.0.
        private fun updatePlaybackState(playbackState: Int) {
            this@MediaService.mediaSession?.setPlaybackState(
                this@MediaService.stateBuilder.setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build()
            )
            currentState = playbackState
        }

        // The uri only decides whether to rebuild; the source is always created from
        // MainActivity.URL_RADIO_ as a progressive source over the cache-backed data source.
        // setMediaSource replaces the previous source and prepare starts loading, but sound starts
        // only once playWhenReady is true.
        private fun prepareToPlay(uri: Uri) {
            // Only reset mediaSource on a new uri
            if (uri != currentUri) {
                currentUri = uri
                // This is the MediaSource representing the media to be played.
                val audioSource = ProgressiveMediaSource.Factory(
                        this@MediaService.dataSourceFactory!!,
                        this@MediaService.extractorsFactory!!
                    )
                    .createMediaSource(MediaItem.fromUri(MainActivity.URL_RADIO_))
                // Prepare the player with the media source.
                this@MediaService.exoPlayer?.apply {
                    setMediaSource(audioSource)
                    prepare()
                }
            }
        }

        // Writes icon art, title, album, artist and duration to the shared builder, then publishes
        // it, so getNotification reads the new title and text through controller.metadata.
        private fun updateMetadataFromTrack(
            track: String,
            artist: String,
            album: String,
            bitmapUri: String?
        ) {
            metadataBuilder.putBitmap(
                    MediaMetadataCompat.METADATA_KEY_ART,
                    BitmapFactory.decodeResource(this@MediaService.resources, R.drawable.icon)
                )
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
            this@MediaService.mediaSession?.setMetadata(metadataBuilder.build())
        }

        @SuppressLint("LogNotTimber")
        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            if (query == "play next") {
                Log.d("TAG", ">>>>>>>>>>>>> play next")
            }

            query?.let {
                when (query) {
                    "media play" -> {
                        onPlay()
                    }
                    "media pause" -> {
                        onPause()
                    }
                    "media stop" -> {
                        onStop()
                    }
                    "media next" -> {
                        onSkipToNext()
                    }
                    "media previous" -> {
                        onSkipToPrevious()
                    }
                }
            }
            super.onPlayFromSearch(query, extras)
        }

        @SuppressLint("LogNotTimber")
        override fun onCustomAction(action: String?, extras: Bundle?) {
            Log.d("TAG", ">>>>>>>>>>>>> onCustomAction $action")
            super.onCustomAction(action, extras)
        }

        @SuppressLint("LogNotTimber")
        override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
            Log.d("TAG", ">>>>>>>>>>>>> onMediaButtonEvent ${mediaButtonEvent?.action}")
            return super.onMediaButtonEvent(mediaButtonEvent)
        }
    }

    /**
     * Releasing the cache frees its folder so a later instance can create a SimpleCache there;
     * stopping the queue ends its dispatcher threads.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaSession?.release()
        exoPlayer?.release()
        cache?.release()
        requestQueue?.stop()
    }

    /**
     * Browser clients bind with SERVICE_INTERFACE and get the MediaBrowserServiceCompat binder;
     * any other bind, including one with a null intent, gets a MediaServiceBinder.
     */
    override fun onBind(intent: Intent?): IBinder {
        return when (intent?.action) {
            SERVICE_INTERFACE -> super.onBind(intent)!!
            else -> MediaServiceBinder()
        }
    }

    /**
     * Returns the same root for every caller without reading the package, uid or hints, so every
     * connecting client is accepted.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        return BrowserRoot("Root", null)
    }

    /**
     * Ignores parentId and always sends one playable item with media id 1 and fixed texts; the
     * result is sent synchronously, so result.detach is not needed.
     */
    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        val descBuilder = MediaDescriptionCompat.Builder()

        val mediaItem = MediaBrowserCompat.MediaItem(
            descBuilder
                .setDescription("track_description")
                .setTitle("track title")
                .setSubtitle("subtitle")
                .setIconUri(Uri.parse(""))
                .setMediaId("1")
                .build(),
            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
        )
        val list = mutableListOf(mediaItem)
        result.sendResult(list)
    }

    /**
     * Reads the token on each access, so it is null only while mediaSession is null.
     */
    inner class MediaServiceBinder : Binder() {
        val mediaSessionToken: MediaSessionCompat.Token?
            get() = mediaSession?.sessionToken
    }

    /**
     * Registered by playTrack and configurePlayerState and unregistered by onPause, onStop and
     * playerPause; while registered, a noisy-audio broadcast pauses the player.
     */
    val becomingNoiseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Disconnecting headphones - stop playback
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent?.action) {
                playerPause()
            }
        }
    }

    /**
     * Turns each focus change into one of the three focus states, and only a transient loss
     * records whether to resume. For example, a transient loss while playing sets playOnFocusGain
     * and pauses, and the later GAIN restores full volume and resumes. A permanent LOSS pauses
     * without setting the flag, so a later GAIN does not restart playback.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener {

        when (it) {
            AudioManager.AUDIOFOCUS_GAIN -> currentAudioFocusState = AUDIO_FOCUSED
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                // Lost audio focus, but playback may go on at a lower volume
                currentAudioFocusState = AUDIO_NO_FOCUS_CAN_DUCK
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Lost audio focus, probably "temporarily"
                currentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK
                // Save the playing status in playOnFocusGain
                playOnFocusGain = this.exoPlayer?.playWhenReady == true
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                currentAudioFocusState = AUDIO_NO_FOCUS_NO_DUCK

            }
        }

        // Update the player state based on the change
        if (this.exoPlayer != null) {
            configurePlayerState()
        }
    }

    /**
     * Runs after every focus change. With no focus it pauses; otherwise it re-registers the noisy
     * receiver when playback is on or pending, sets the volume by focus state, and resumes if a
     * transient loss had paused playback.
     */
    private fun configurePlayerState() {
        if (currentAudioFocusState == AUDIO_NO_FOCUS_NO_DUCK) {
            playerPause()
        } else {
            // Registered only while playback is on or resumes here, as onStop unregisters it only
            // then.
            if (this.exoPlayer?.playWhenReady == true || playOnFocusGain) {
                registerReceiver(becomingNoiseReceiver,  IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            }
            if (currentAudioFocusState == AUDIO_NO_FOCUS_CAN_DUCK) {
                this.exoPlayer?.volume = VOLUME_DUCK
            } else {
                this.exoPlayer?.volume = VOLUME_NORMAL
            }
            // Cleared right after use, so a later GAIN without a new transient loss does not
            // resume.
            if (playOnFocusGain) {
                this.exoPlayer?.playWhenReady = true
                playOnFocusGain = false
            }
        }
    }

    /**
     * Does nothing when the player is null.
     */
    private fun playerPause() {
        if (exoPlayer != null) {
            exoPlayer?.playWhenReady = false
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // as after an earlier pause; the catch keeps that from escaping into the focus
                // listener or the broadcast receiver.
                this.unregisterReceiver(becomingNoiseReceiver)
            } catch (e: IllegalArgumentException) {
                e.stackTrace
            }

        }
    }

    /**
     * Maps the state to foreground status. PLAYING starts the foreground with the notification.
     * PAUSED reposts it under the same id, then leaves the foreground but keeps it shown so it can
     * be swiped away. Any other state leaves the foreground and removes it; for example, onStop
     * passes STOPPED and the notification disappears.
     */
    internal fun refreshNotificationAndForegroundStatus(playbackState: Int) {
        when (playbackState) {
            PlaybackStateCompat.STATE_PLAYING -> {
                startForeground(NOTIFICATION_ID, getNotification(playbackState))
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                NotificationManagerCompat.from(this).notify(
                    NOTIFICATION_ID,
                    getNotification(playbackState)
                )
                @Suppress("DEPRECATION")
                stopForeground(false)
            }
            else -> {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
        }
    }
    /**
     * Without metadata on the session, as on a pause before any play, the notification has no
     * title, text or icon. playTrack sets placeholder metadata before its first refresh for that
     * reason.
     */
    private fun getNotification(playbackState: Int): Notification {
        // Take references to the MediaSession Controller and the MediaMetadata to show the
        // current playback state and media content details on the notification
        val controller = this.mediaSession?.controller
        // With no display keys set, the metadata description takes title, artist and album in that
        // order, so the title, subtitle and sub text below show track title, artist and album, and
        // iconBitmap takes the ART bitmap.
        val mediaMetadata = controller?.metadata
        val description = mediaMetadata?.description

        // The channel id given here is replaced by setChannelId below, which decides the channel
        // used.
        val builder = NotificationCompat.Builder(this, "channelId111").apply {
            // Three actions are added in this order: indexes 0 and 2 are stop actions with the
            // transparente icon, and index 1 toggles between stop and play, so
            // setShowActionsInCompactView(1) shows only the toggle in the compact view. Each
            // pending intent sends a media key through MediaButtonReceiver to the session.
            addAction(
                androidx.core.app.NotificationCompat.Action(
                    R.drawable.transparente,
                    "stop",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        this@MediaService,
                        PlaybackStateCompat.ACTION_STOP
                    )
                )
            )

            // The button follows the state passed in, not the session's current state.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                // Add stop button
                addAction(
                    androidx.core.app.NotificationCompat.Action(
                        R.drawable.stop,
                        "stop",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            this@MediaService,
                            PlaybackStateCompat.ACTION_STOP
                        )
                    )
                )
            } else {
                // Add play button intent in place of stop
                addAction(
                    androidx.core.app.NotificationCompat.Action(
                        android.R.drawable.ic_media_play,
                        "play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            this@MediaService,
                            PlaybackStateCompat.ACTION_PLAY
                        )
                    )
                )
            }

            addAction(
                androidx.core.app.NotificationCompat.Action(
                    R.drawable.transparente,
                    "stop",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        this@MediaService,
                        PlaybackStateCompat.ACTION_STOP
                    )
                )
            )
            // Apply the media style template
            setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(1)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(
                        MediaButtonReceiver.buildMediaButtonPendingIntent(
                            this@MediaService,
                            PlaybackStateCompat.ACTION_STOP
                        )
                    )
                    .setMediaSession(mediaSession?.sessionToken)
            )

            setSmallIcon(R.drawable.icon) //Icon
            setColor(
                ContextCompat.getColor(
                    this@MediaService,
                    R.color.colorPrimaryDark
                )
            )  // The  background for the icon
            setShowWhen(false)
            // Priority applies only below API 26; from 26 on, the channel's IMPORTANCE_DEFAULT set
            // in onCreate decides.
            priority = NotificationCompat.PRIORITY_HIGH

            // Alert only the first time the notification is shown
            setOnlyAlertOnce(true)

            setChannelId(NOTIFICATION_CHANNEL_ID)

            setContentTitle(description?.title)
            setContentText(description?.subtitle)
            setSubText(description?.description)
            setLargeIcon(description?.iconBitmap)

            // Enable launching the player by clicking the notification
            setContentIntent(controller?.sessionActivity)
            // The notification can be swiped away only when it is not in the foreground, as after
            // a pause; swiping then sends ACTION_STOP, which reaches onStop.
            setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this@MediaService,
                    PlaybackStateCompat.ACTION_STOP
                )
            )
            // Public visibility shows the full title and controls on the lock screen.
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        return builder.build()
    }
}
