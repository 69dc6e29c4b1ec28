/*
 * Connects a MediaBrowserCompat to MediaService as an outside media browser client would, and
 * checks the browse root and the children it lists. Host routes the browser's bind to the
 * service's browser binder, and each idle runs the connect and load steps posted on the main
 * looper.
 */
package br.com.dormelin

import android.content.ComponentName
import android.support.v4.media.MediaBrowserCompat
import br.com.dormelin.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @Test
    fun browserClientGetsRootAndOnePlayableItem() {
        Host(60_000).use { host ->
            val component = ComponentName(host.activity, MediaService::class.java)
            val browser = MediaBrowserCompat(host.activity, component, MediaBrowserCompat.ConnectionCallback(), null)
            browser.connect()
            idle()
            assertEquals("Root", browser.root)

            var items: List<MediaBrowserCompat.MediaItem>? = null
            browser.subscribe("any", object : MediaBrowserCompat.SubscriptionCallback() {
                override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
                    items = children
                }
            })
            idle()
            // items!! fails here if onChildrenLoaded was not called while the looper idled.
            assertEquals(1, items!!.size)
            assertTrue(items!![0].isPlayable)
        }
    }
}
