/*
 * Static helper that reads an ExoPlayer's current error by forwarding to the player's own
 * getPlayerError and returning its result.
 */
package com.google.android.exoplayer2;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 7, versionHash = "44c2f00008dac01243fe9871abb98de0b1678393952ad7db235a5b45ff4d7ea8")
public final /* synthetic */ class ExoPlayer$_CC {
    public static ExoPlaybackException $default$getPlayerError(ExoPlayer _this) {
        return _this.getPlayerError();
    }
}
