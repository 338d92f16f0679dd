/*
 * Gives the Robolectric tests and StartApp what the app needs from outside. prepare sets
 * jolpica.base and clears two static library caches before each launch, introVideo finds the
 * intro's VideoView, and started ends that intro and waits for the first refresh.
 */
package com.fenladex.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.Shadows.shadowOf
import stubs.JolpicaStandIn

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * The host's part in the tests and the start: the Jolpica stand-in that the repository is pointed
 * at, and the end of the intro video, as the phone's player would report it.
 */
object TestHosts {
    // Lazy, so one server starts on the first reachable prepare and serves every later test in the
    // JVM; it is never closed.
    private val jolpica: String by lazy { JolpicaStandIn().start() }

    /**
     * Before each launch: points the next ApexViewModel at the stand-in, or at a server that is
     * gone, and empties two library caches that outlive a test and would hand the next one the
     * previous test's Application (and so its saved data) and cache folder.
     */
    fun prepare(reachable: Boolean = true) {
        // Starting and at once closing another server gives a port that was free and now has no
        // listener.
        System.setProperty("jolpica.base", if (reachable) jolpica else JolpicaStandIn().run { start().also { close() } })
        // Both fields are private statics reached by reflection, so a library version that renames
        // them makes this throw.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun introVideo(activity: Activity): VideoView? = find(activity.window.decorView)

    private fun find(view: View): VideoView? = when (view) {
        is VideoView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}

/** Ends the intro as the video's completion would, waits for the first refresh, returns the ViewModel. */
fun AppRule.started(): ApexViewModel {
    shadowOf(TestHosts.introVideo(activity)!!).onCompletionListener.onCompletion(null)
    val viewModel = ViewModelProvider(activity)[ApexViewModel::class.java]
    // waitUntil throws if loading has not ended within 30 seconds.
    waitUntil(30_000) { !viewModel.data.value.isLoading }
    return viewModel
}
