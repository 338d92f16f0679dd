/*
 * Runs MainActivity under Robolectric on a 400 by 800 dp xhdpi screen, with the intro ended and
 * the first refresh done. It then taps each MainSection in turn, draws the window into a PNG under
 * target/start and prints every text node shown.
 */
package com.fenladex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.fenladex.app.ui.MainSection
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start on this machine (the README's start command, left out of the plain test run):
 * Robolectric is the phone and the Jolpica stand-in the web API. It launches MainActivity, ends
 * the intro as the video's completion would, then saves a PNG of each section under target/start/
 * and prints the texts that the section shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    /**
     * An init block runs before the rule's initializer below, so jolpica.base is set before the
     * rule launches the activity.
     */
    init { TestHosts.prepare() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        val activity = rule.activity
        println("== Intro playing: " + shadowOf(TestHosts.introVideo(activity)!!).videoURIString)
        rule.started()
        File("target/start").mkdirs()
        MainSection.entries.forEach { section ->
            rule.onNode(hasText(section.label) and hasClickAction()).performClick()
            rule.waitForIdle()
            val view = activity.window.decorView
            // At xhdpi, two pixels per dp, the 400 dp wide window gives a bitmap 800 pixels wide.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start/${section.name.lowercase()}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The unmerged tree keeps each Text node apart, and each node's Text value is a list,
            // hence the flatMap.
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("== ${section.label} ($file): " + texts.joinToString(" | "))
        }
    }
}
