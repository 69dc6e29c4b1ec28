/*
 * Stand-in for Android's media session service, which Robolectric lacks. As the system does, it
 * links each controller to its session in this process: the session records itself when its
 * callback is set, with its metadata, playback state and session activity; a controller returns
 * them, and its transport controls and media buttons reach the session through MediaSession's
 * own dispatch methods, which post to the callback's handler. Registered for every Robolectric
 * run in src/test/resources/robolectric.properties.
 */
package br.com.dormelin.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class MediaSessionShadows {
    /** Keyed by the token object itself: the host's sessions all have equal tokens. */
    private static final Map<MediaSession.Token, Session> SESSIONS = new IdentityHashMap<>();

    private static Session sessionOf(MediaController controller) {
        return SESSIONS.get(controller.getSessionToken());
    }

    @Implements(MediaSession.class)
    public static class Session {
        @RealObject private MediaSession real;
        private MediaMetadata metadata;
        private PlaybackState playbackState;
        private PendingIntent sessionActivity;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // A session can be found only after it sets a callback; on Android its controllers
            // reach it from creation.
            SESSIONS.put(real.getSessionToken(), this);
            realSession().setCallback(callback, handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Only stored for getMetadata to return; unlike Android, no controller callback hears
            // of the change.
            this.metadata = metadata;
        }

        /** Also kept by the session itself, whose media button handling reads its actions. */
        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            playbackState = state;
            realSession().setPlaybackState(state);
        }

        @Implementation
        protected void setSessionActivity(PendingIntent pendingIntent) {
            sessionActivity = pendingIntent;
        }

        private SessionReflector realSession() {
            return reflector(SessionReflector.class, real);
        }

        private static RemoteUserInfo caller() {
            return new RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(),
                    Process.myPid(), Process.myUid());
        }
    }

    @Implements(MediaController.class)
    public static class Controller {
        @RealObject private MediaController real;

        @Implementation
        protected MediaMetadata getMetadata() {
            Session session = sessionOf(real);
            return session == null ? null : session.metadata;
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            Session session = sessionOf(real);
            return session == null ? null : session.playbackState;
        }

        @Implementation
        protected PendingIntent getSessionActivity() {
            Session session = sessionOf(real);
            return session == null ? null : session.sessionActivity;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            Session session = sessionOf(real);
            if (session == null) {
                return false;
            }
            // Dispatches any key and returns true, while Android's MediaController throws on a
            // null event and returns false for keys that are not media session keys.
            session.realSession().dispatchMediaButton(Session.caller(),
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject private MediaController.TransportControls real;

        private void send(Consumer<SessionReflector> call) {
            Session session = sessionOf(ReflectionHelpers.getField(real, "this$0"));
            if (session != null) {
                call.accept(session.realSession());
            }
        }

        @Implementation
        protected void play() {
            send(session -> session.dispatchPlay(Session.caller()));
        }

        @Implementation
        protected void pause() {
            send(session -> session.dispatchPause(Session.caller()));
        }

        @Implementation
        protected void stop() {
            send(session -> session.dispatchStop(Session.caller()));
        }

        @Implementation
        protected void skipToNext() {
            send(session -> session.dispatchNext(Session.caller()));
        }

        @Implementation
        protected void skipToPrevious() {
            send(session -> session.dispatchPrevious(Session.caller()));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            send(session -> session.dispatchPlayFromSearch(Session.caller(), query, extras));
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setPlaybackState(PlaybackState state);

        void dispatchPlay(RemoteUserInfo caller);

        void dispatchPause(RemoteUserInfo caller);

        void dispatchStop(RemoteUserInfo caller);

        void dispatchNext(RemoteUserInfo caller);

        void dispatchPrevious(RemoteUserInfo caller);

        void dispatchPlayFromSearch(RemoteUserInfo caller, String query, Bundle extras);

        void dispatchMediaButton(RemoteUserInfo caller, Intent mediaButtonIntent);
    }
}
