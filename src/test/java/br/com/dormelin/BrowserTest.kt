package br.com.dormelin

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @Test
    fun browserClientGetsRootAndOnePlayableItem() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MediaService::class.java)
        val service = Robolectric.buildService(MediaService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        val browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Root", browser.root)

        var items: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe("any", object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
                items = children
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, items!!.size)
        assertTrue(items!![0].isPlayable)
    }
}
