/*
 * Checks the static $_CC classes of AndroidX and ExoPlayer interfaces: each $default$ method,
 * given an interface object, must call the method of the same name on it and return that call's
 * answer. recording builds a java.lang.reflect.Proxy for an interface that logs each call in calls
 * and returns a fixed answer. The test compares the returned objects by identity and then the
 * logged calls in order.
 */
package br.com.dormelin

import androidx.core.internal.view.SupportMenuItem
import androidx.core.internal.view.`SupportMenuItem$_CC`
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.`ExoPlayer$_CC`
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.`HttpDataSource$Factory$_CC`
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

// Robolectric supplies the Android clock that ExoPlaybackException reads.
@RunWith(RobolectricTestRunner::class)
class CompanionClassesTest {
    /**
     * Shared by every proxy of one test; JUnit 4 makes a new test instance per test method, so the
     * list starts empty.
     */
    private val calls = mutableListOf<String>()

    // An object of the interface that records each call and answers with the value given.
    private inline fun <reified T> recording(answer: Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            calls += method.name + (args?.toList() ?: emptyList<Any>())
            // The same answer comes back for every method, toString and hashCode included, so a
            // proxy suits only the calls the test makes.
            answer
        } as T

    @Test
    fun eachStaticMethodForwardsToTheObjectGiven() {
        val menuItem = recording<SupportMenuItem>(null)
        // item answers with a second proxy, menuItem, so assertSame shows the static method
        // returned the object's answer and not the object itself.
        val item = recording<SupportMenuItem>(menuItem)
        assertSame(menuItem, `SupportMenuItem$_CC`.`$default$setContentDescription`(item, "desc"))
        assertSame(menuItem, `SupportMenuItem$_CC`.`$default$setTooltipText`(item, "tip"))

        val error = ExoPlaybackException.createForUnexpected(RuntimeException())
        assertSame(error, `ExoPlayer$_CC`.`$default$getPlayerError`(recording<ExoPlayer>(error)))

        val dataSource = recording<HttpDataSource>(null)
        assertSame(dataSource, `HttpDataSource$Factory$_CC`.`$default$createDataSource`(recording<HttpDataSource.Factory>(dataSource)))

        // Each entry is the method name followed by its argument list; a call with no arguments
        // gets null args, logged as "[]".
        assertEquals(listOf("setContentDescription[desc]", "setTooltipText[tip]", "getPlayerError[]", "createDataSource[]"), calls)
    }
}
