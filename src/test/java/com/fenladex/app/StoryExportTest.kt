/*
 * Drives MainActivity to export a podium story and inspects both outputs: the PNG under the cache
 * folder's story_exports, and the chooser intent recorded by the activity's shadow. The first
 * class runs on JolpicaStandIn's season. The second points jolpica.base at a closed port, where
 * the export must refuse with a toast and create no folder.
 */
package com.fenladex.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The podium story from the Dash's button and the podium history, drawn for real (NATIVE graphics). */
@RunWith(RobolectricTestRunner::class)
class StoryExportTest {
    init { TestHosts.prepare() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Checks the story file and the share sheet's intent for it; returns the shared subject. */
    private fun shared(race: String): String? {
        // The name carries the race lowercased with hyphens, as the callers show: Japanese Grand
        // Prix gives japanese-grand-prix.
        val file = File(rule.activity.cacheDir, "story_exports/fenladex-$race-podium.png")
        val bitmap = file.inputStream().use(BitmapFactory::decodeStream)
        assertEquals(1080 to 1920, bitmap.width to bitmap.height)
        // Two differing pixels show the image is not one flat fill.
        assertNotEquals(bitmap.getPixel(5, 5), bitmap.getPixel(100, 700))
        // nextStartedActivity pops the earliest unconsumed start; if nothing was started it is
        // null and the next line throws.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI must come from the app's FileProvider authority and name the same file.
        assertEquals("com.fenladex.app.fileprovider" to file.name, uri.authority to uri.lastPathSegment)
        return send.getStringExtra(Intent.EXTRA_SUBJECT)
    }

    @Test fun dashExportsTheLatestPodium() {
        rule.started()
        rule.onNodeWithText("EXPORT PODIUM STORY").performClick()
        assertEquals("Japanese Grand Prix", shared("japanese-grand-prix"))
    }

    @Test fun podiumHistoryExportsTheChosenRace() {
        rule.started()
        rule.onNode(hasText("Standings") and hasClickAction()).performClick()
        rule.onNodeWithText("Podium history").performClick()
        // History lists rounds newest first, 3, 2, 1, so the third button belongs to round 1, the
        // Australian Grand Prix.
        rule.onAllNodesWithText("EXPORT STORY")[2].performClick()
        assertEquals("Australian Grand Prix", shared("australian-grand-prix"))
    }
}

/** With Jolpica out of reach there is no podium: the export says so and writes nothing. */
@RunWith(RobolectricTestRunner::class)
class StoryExportWithoutDataTest {
    init { TestHosts.prepare(reachable = false) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun incompletePodiumIsReported() {
        rule.started()
        rule.onNodeWithText("EXPORT PODIUM STORY").performClick()
        assertEquals("Podium data is not available yet. Refresh and try again.", ShadowToast.getTextOfLatestToast())
        assertFalse(File(rule.activity.cacheDir, "story_exports").exists())
    }
}
