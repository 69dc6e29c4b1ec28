/*
 * Static helper that obtains a DataSource from an HttpDataSource.Factory by calling the factory's
 * own no-argument createDataSource and returning its result unchanged.
 */
package com.google.android.exoplayer2.upstream;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 7, versionHash = "44c2f00008dac01243fe9871abb98de0b1678393952ad7db235a5b45ff4d7ea8")
public final /* synthetic */ class HttpDataSource$Factory$_CC {
    public static DataSource $default$createDataSource(HttpDataSource.Factory _this) {
        return _this.createDataSource();
    }
}
