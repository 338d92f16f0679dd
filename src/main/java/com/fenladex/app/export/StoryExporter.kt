/*
 * Renders a 1080×1920 podium image for a race and hands it to the system share sheet. Both export
 * entry points funnel into the RacePodium overload. It paints layers onto one bitmap in a fixed
 * order: background, faded logo, gradient, logo crop, header, three cards, footer. It then writes
 * a PNG into the cache and shares it through a FileProvider URI. The small text helpers all build
 * their Paint through basePaint, which reads the typeface that export stores in the shared
 * appTypeface field.
 */
package com.fenladex.app.export

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.fenladex.app.R
import com.fenladex.app.data.DashboardState
import com.fenladex.app.data.PodiumFinish
import com.fenladex.app.data.RacePodium
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

object StoryExporter {
    private const val WIDTH = 1080
    private const val HEIGHT = 1920
    private var appTypeface: Typeface? = null

    /**
     * Builds a RacePodium from the dashboard's winner fields and podium list. It passes a blank
     * round, so drawHeader leaves out the "ROUND n" prefix.
     */
    fun export(context: Context, data: DashboardState): Result<Unit> = export(
        context,
        RacePodium(
            round = "",
            raceName = data.winner.raceName,
            date = data.winner.date,
            finishers = data.podium,
        ),
    )

    /**
     * runCatching turns every exception here into Result.failure instead of throwing to the
     * caller. That includes the require check, a null decode hitting !!, a failed PNG write and
     * startActivity.
     */
    fun export(context: Context, race: RacePodium): Result<Unit> = runCatching {
        // With fewer than three finishers this throws IllegalArgumentException, which comes back
        // as a failure carrying this message.
        require(race.finishers.size >= 3) { "Podium data is not available yet. Refresh and try again." }
        // This is stored in the object-level field so basePaint can read it. It has to be set
        // before any text is drawn, and it may be null, in which case basePaint falls back to
        // sans-serif.
        appTypeface = ResourcesCompat.getFont(context, R.font.top_show)
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.fg)
        val background = BitmapFactory.decodeResource(context.resources, R.drawable.bg)

        // Draw order matters because each layer paints over the last. The logo is drawn twice:
        // first full-frame at alpha 118 as a faint backdrop, then as a sharp crop by drawLogo.
        drawCenterCrop(canvas, background!!)
        drawCenterCrop(canvas, logo!!, alpha = 118)
        drawOverlay(canvas)
        drawLogo(canvas, logo)
        drawHeader(canvas, race)
        // Only the first three finishers are drawn. The index picks the medal colour and the
        // vertical offset, giving card tops of 650, 945 and 1240. Each card is 245 tall, so there
        // is a 50px gap between them.
        race.finishers.take(3).forEachIndexed { index, finish ->
            drawPodiumCard(canvas, finish, 650f + index * 295f, index)
        }
        drawFooter(canvas)

        val dir = File(context.cacheDir, "story_exports").apply { mkdirs() }
        // Lowercases the name, collapses each run of other characters into one dash, then trims
        // dashes at the ends. For example, "Test Race 2!" becomes "test-race-2".
        val safeName = race.raceName.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-')
        val file = File(dir, "fenladex-$safeName-podium.png")
        // If compress returns false, check throws IllegalStateException; use still closes the
        // stream.
        FileOutputStream(file).use { stream ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
        }
        // The bitmaps are recycled only after the PNG is written, because the logo is used by both
        // drawCenterCrop and drawLogo.
        bitmap.recycle()
        logo.recycle()
        background.recycle()
        // The authority is the package name plus ".fileprovider". The read-grant flag below lets
        // the receiving app open this content URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, race.raceName)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share podium story"))
    }

    /**
     * Fills the whole 1080×1920 canvas without distortion by cropping the source evenly on the
     * axis that is too long. For example, a 1000×1000 source has ratio 1 > 0.5625, so crop = 562,
     * left = 219, and the rectangle used is (219, 0, 781, 1000).
     */
    private fun drawCenterCrop(canvas: Canvas, source: Bitmap, alpha: Int = 255) {
        val targetRatio = WIDTH.toFloat() / HEIGHT
        val sourceRatio = source.width.toFloat() / source.height
        val sourceRect = if (sourceRatio > targetRatio) {
            val crop = (source.height * targetRatio).toInt()
            val left = (source.width - crop) / 2
            Rect(left, 0, left + crop, source.height)
        } else {
            val crop = (source.width / targetRatio).toInt()
            val top = (source.height - crop) / 2
            Rect(0, top, source.width, top + crop)
        }
        canvas.drawBitmap(source, sourceRect, Rect(0, 0, WIDTH, HEIGHT), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            this.alpha = alpha
        })
    }

    /**
     * The vertical gradient is darkest at the bottom (alpha 225) and the top (185) and lightest at
     * 48% height (105), darkening behind the header and footer text.
     */
    private fun drawOverlay(canvas: Canvas) {
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                0f,
                HEIGHT.toFloat(),
                intArrayOf(Color.argb(185, 0, 0, 0), Color.argb(105, 0, 0, 0), Color.argb(225, 0, 0, 0)),
                floatArrayOf(0f, 0.48f, 1f),
                Shader.TileMode.CLAMP,
            )
        })
        // An 18px red strip runs down the left edge, above the gradient.
        canvas.drawRect(0f, 0f, 18f, HEIGHT.toFloat(), Paint().apply { color = Color.rgb(225, 6, 0) })
    }

    private fun drawLogo(canvas: Canvas, logo: Bitmap) {
        // The source rectangle is defined in a 1536×1024 frame and scaled to the real bitmap size,
        // so the same relative region is cut at any resolution. For example, a 768×512 logo gives
        // scale 0.5 and Rect(235, 102, 532, 227).
        val scaleX = logo.width / 1536f
        val scaleY = logo.height / 1024f
        val source = Rect((470 * scaleX).toInt(), (205 * scaleY).toInt(), (1065 * scaleX).toInt(), (455 * scaleY).toInt())
        canvas.drawBitmap(logo, source, RectF(215f, 65f, 865f, 338f), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }

    private fun drawHeader(canvas: Canvas, race: RacePodium) {
        // An x of 540 is the horizontal centre of the 1080px canvas, which is why centred text
        // uses it.
        text(canvas, "FIA FORMULA 1 // RACE RESULT", 540f, 405f, 24f, Color.rgb(255, 67, 55), center = true, bold = true, spacing = 0.12f)
        fittedText(canvas, race.raceName.uppercase(Locale.ROOT), 540f, 500f, 70f, 880f)
        // A non-blank round gives a prefix such as "ROUND 5  •  ". A blank date is replaced by
        // "OFFICIAL RESULT".
        val round = race.round.takeIf { it.isNotBlank() }?.let { "ROUND $it  •  " }.orEmpty()
        text(canvas, "$round${race.date.ifBlank { "OFFICIAL RESULT" }}", 540f, 558f, 23f, 0xFFCCCCCC.toInt(), center = true, spacing = 0.10f)
        canvas.drawRect(92f, 598f, 988f, 604f, Paint().apply { color = Color.rgb(225, 6, 0) })
    }

    private fun drawPodiumCard(canvas: Canvas, finish: PodiumFinish, top: Float, index: Int) {
        val card = RectF(72f, top, 1008f, top + 245f)
        // The index must be 0–2, otherwise this lookup throws IndexOutOfBoundsException.
        val medal = listOf(Color.rgb(255, 184, 28), Color.rgb(194, 204, 214), Color.rgb(205, 127, 50))[index]
        canvas.drawRoundRect(card, 24f, 24f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(226, 8, 8, 11) })
        canvas.drawRoundRect(card, 24f, 24f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.argb(90, 255, 255, 255)
        })
        // This is a slanted medal-coloured wedge: 180px wide at the card top, narrowing to 146px
        // at the bottom. The P-number is centred on it at x=151.
        canvas.drawPath(Path().apply {
            moveTo(72f, top)
            lineTo(252f, top)
            lineTo(218f, top + 245f)
            lineTo(72f, top + 245f)
            close()
        }, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = medal })

        canvas.drawRect(252f, top, 1008f, top + 7f, Paint().apply { color = medal })
        text(canvas, "P${finish.position}", 151f, top + 151f, 82f, Color.BLACK, center = true, bold = true)
        text(canvas, "PODIUM", 151f, top + 195f, 19f, Color.BLACK, center = true, bold = true, spacing = 0.09f)

        // When the driver code is blank, it uses the first three letters of the driver name,
        // uppercased.
        text(canvas, finish.code.ifBlank { finish.driver.take(3).uppercase(Locale.ROOT) }, 275f, top + 82f, 60f, Color.WHITE, bold = true, spacing = 0.04f)
        fittedText(canvas, finish.driver.uppercase(Locale.ROOT), 275f, top + 132f, 32f, 440f, center = false)
        fittedText(canvas, finish.team.uppercase(Locale.ROOT), 275f, top + 179f, 22f, 440f, center = false, color = 0xFFCCCCCC.toInt())

        // The cyan box spans x 755–955, and its label is centred at 855. The points line
        // right-aligns to the same 955 edge.
        val timing = RectF(755f, top + 47f, 955f, top + 111f)
        canvas.drawRoundRect(timing, 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(52, 0, 227, 253) })
        text(canvas, finish.time, 855f, top + 88f, 24f, Color.rgb(0, 227, 253), center = true, bold = true)
        text(canvas, "RACE TIME / GAP", 855f, top + 142f, 15f, 0xFFCCCCCC.toInt(), center = true, bold = true, spacing = 0.06f)
        text(canvas, "${finish.points} POINTS", 955f, top + 190f, 22f, Color.WHITE, alignRight = true, bold = true)
    }

    private fun drawFooter(canvas: Canvas) {
        canvas.drawRect(92f, 1620f, 988f, 1624f, Paint().apply { color = Color.argb(120, 255, 255, 255) })
        text(canvas, "APEX DASH", 92f, 1712f, 44f, Color.WHITE, bold = true, spacing = 0.08f)
        text(canvas, "LIGHTS OUT. STORY ON.", 92f, 1762f, 23f, Color.rgb(255, 67, 55), spacing = 0.12f)
        text(canvas, "1080 × 1920  •  OFFICIAL JOLPICA DATA", 988f, 1810f, 18f, 0xFFCCCCCC.toInt(), alignRight = true, spacing = 0.05f)
    }

    private fun fittedText(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        initialSize: Float,
        maxWidth: Float,
        center: Boolean = true,
        color: Int = Color.WHITE,
    ) {
        val paint = basePaint(initialSize, color, bold = true).apply {
            textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
            textSkewX = -0.10f
        }
        // Shrinks the size in steps of 2 until the text fits or reaches 18. Starting at 70, it can
        // stop at 18 while still wider than maxWidth.
        while (paint.measureText(value) > maxWidth && paint.textSize > 18f) {
            paint.textSize -= 2f
        }
        canvas.drawText(value, x, y, paint)
    }

    private fun text(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        center: Boolean = false,
        alignRight: Boolean = false,
        bold: Boolean = false,
        spacing: Float = 0f,
    ) {
        val paint = basePaint(size, color, bold).apply {
            // When both center and alignRight are true, center wins.
            textAlign = when {
                center -> Paint.Align.CENTER
                alignRight -> Paint.Align.RIGHT
                else -> Paint.Align.LEFT
            }
            letterSpacing = spacing
        }
        canvas.drawText(value, x, y, paint)
    }

    private fun basePaint(size: Float, color: Int, bold: Boolean) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        // If the font failed to load, this falls back to plain sans-serif. Bold is simulated with
        // fake-bold rather than a bold typeface.
        typeface = appTypeface ?: Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        isFakeBoldText = bold
    }
}
