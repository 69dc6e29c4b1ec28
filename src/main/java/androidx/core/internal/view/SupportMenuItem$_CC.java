/*
 * Static helpers that take a SupportMenuItem and forward a CharSequence setter call to that item,
 * returning whatever MenuItem the call returns.
 */
package androidx.core.internal.view;

import android.view.MenuItem;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 7, versionHash = "44c2f00008dac01243fe9871abb98de0b1678393952ad7db235a5b45ff4d7ea8")
public final /* synthetic */ class SupportMenuItem$_CC {
    public static MenuItem $default$setContentDescription(SupportMenuItem _this, CharSequence charSequence) {
        return _this.setContentDescription(charSequence);
    }

    /**
     * The text reaches the item's own setTooltipText unchanged, including a null reference.
     */
    public static MenuItem $default$setTooltipText(SupportMenuItem _this, CharSequence charSequence) {
        return _this.setTooltipText(charSequence);
    }
}
