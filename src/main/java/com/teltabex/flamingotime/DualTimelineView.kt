/*
 * Draws two side-by-side city cards, each with a vertical prayer-time timeline running from one
 * Fajr to the next, plus a settings button, and redraws itself every thirty seconds so the gold
 * "now" marker moves. onDraw picks the whole-screen day or night palette from the first city, then
 * each card works out its own day or night state, builds its seven-point timeline from
 * PrayerCalculator and places the marker by interpolating between row centers. PrayerCalculator
 * returns times as minutes from local midnight, and zonedFromMinutes turns them into zoned
 * date-times. The draw helpers share three mutable Paint objects, so each one sets style, color
 * and shader before drawing.
 */
package com.teltabex.flamingotime

import android.content.Context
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
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

class DualTimelineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * Shared fill and stroke paint for every shape; its shader is set back to null after each
     * gradient fill so later solid fills are not tinted.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared text paint; each text draw sets its alignment, typeface, size and color first,
     * because earlier calls leave other values behind.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Used only for the gradient timeline rail.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val white = Color.rgb(248,250,255)
    private val ink = Color.rgb(7,31,72)
    private val dim = Color.rgb(191,208,235)

    /**
     * Null until setOnSettingsClickListener is called, so a tap on the gear before that does
     * nothing.
     */
    private var settingsClick: (() -> Unit)? = null
    private var city1 = CityCatalog.byId("riyadh")
    private var city2 = CityCatalog.byId("marrakech")
    /**
     * Holds only "en" or "ar", and picks which city name field the card header shows.
     */
    private var cityLanguage = "ar"
    /**
     * Bitmaps decoded from resources, keyed by resource id, so each image is decoded once and then
     * reused on every redraw.
     */
    private val imageCache = mutableMapOf<Int, Bitmap>()

    /**
     * Any language value other than "en" falls back to "ar", and invalidate() triggers a redraw so
     * the new cities show at once.
     */
    fun setConfiguration(city1Id: String, city2Id: String, language: String) {
        city1 = CityCatalog.byId(city1Id)
        city2 = CityCatalog.byId(city2Id)
        cityLanguage = if (language == "en") "en" else "ar"
        invalidate()
    }

    fun setOnSettingsClickListener(listener: () -> Unit) {
        settingsClick = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only the first city's sunrise and sunset decide the screen background; each card works
        // out its own day state again in drawCityCard.
        val now1 = ZonedDateTime.now(city1.zone)
        val prayers1 = PrayerCalculator.calculate(now1.toLocalDate(), city1)
        // Index 1 of the calculator list is sunrise and index 4 is sunset (Maghrib), following the
        // order that PrayerCalculator.calculate returns.
        val sunrise1 = zonedFromMinutes(now1.toLocalDate(), prayers1[1].second, city1.zone)
        val sunset1 = zonedFromMinutes(now1.toLocalDate(), prayers1[4].second, city1.zone)
        // Day covers sunrise inclusive up to sunset exclusive, so the exact sunset minute already
        // counts as night.
        val appDay = !now1.isBefore(sunrise1) && now1.isBefore(sunset1)
        drawAppBackground(canvas, appDay)

        val margin = dp(8f)
        val gap = dp(7f)
        val settingsBottomPad = dp(36f)
        val top = dp(16f)
        // Space below the cards is kept free for the footer text.
        val bottom = height - settingsBottomPad - dp(8f)
        // Two equal cards share the width left after both margins and the gap; for example a
        // 1080px width at density 2.625 gives (1080 - 42 - 18.4) / 2 ≈ 509.8px per card.
        val cardWidth = (width - margin * 2 - gap) / 2f
        drawCityCard(canvas, city1, margin, top, margin + cardWidth, bottom)
        drawCityCard(canvas, city2, margin + cardWidth + gap, top, width - margin, bottom)
        drawSettingsGear(canvas, appDay)
        drawFooter(canvas, appDay)

        // Each draw schedules the next, so the view keeps refreshing every 30 seconds while it is
        // being drawn.
        postInvalidateDelayed(30_000)
    }

    /**
     * The gradient is rebuilt on every call because it depends on the current height and the day
     * flag.
     */
    private fun drawAppBackground(canvas: Canvas, day: Boolean) {
        val g = LinearGradient(0f, 0f, 0f, height.toFloat(),
            if (day) Color.rgb(90,176,236) else Color.rgb(3,18,42),
            if (day) Color.rgb(225,239,255) else Color.rgb(5,34,68),
            Shader.TileMode.CLAMP)
        paint.style = Paint.Style.FILL
        paint.shader = g
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null
    }

    /**
     * The card has a header image taking 22.5% of its height, a title and date, then seven
     * timeline rows with the current-time marker.
     */
    private fun drawCityCard(canvas: Canvas, city: CityConfig, left: Float, top: Float, right: Float, bottom: Float) {
        val now = ZonedDateTime.now(city.zone)
        val today = now.toLocalDate()
        val prayers = PrayerCalculator.calculate(today, city)
        val sunrise = zonedFromMinutes(today, prayers[1].second, city.zone)
        val sunset = zonedFromMinutes(today, prayers[4].second, city.zone)
        val day = !now.isBefore(sunrise) && now.isBefore(sunset)

        val radius = dp(16f)
        val card = Path().apply { addRoundRect(RectF(left, top, right, bottom), radius, radius, Path.Direction.CW) }
        // Clipping to the rounded card keeps the header image and rows inside its corners; the
        // matching restore comes before the border so the border is not clipped.
        canvas.save(); canvas.clipPath(card)
        paint.style = Paint.Style.FILL
        paint.color = if (day) Color.rgb(255,251,239) else Color.rgb(4,29,60)
        canvas.drawRect(left, top, right, bottom, paint)

        val headerHeight = (bottom - top) * 0.225f
        drawCityImage(canvas, city, day, left, top, right, top + headerHeight)
        // This gradient fades from transparent into the card fill, so the bottom of the header
        // image blends into the background behind the title.
        val g = LinearGradient(0f, top + headerHeight * 0.65f, 0f, top + headerHeight + dp(34f), intArrayOf(Color.TRANSPARENT, if (day) Color.rgb(255,251,239) else Color.rgb(4,29,60)), null, Shader.TileMode.CLAMP)
        paint.shader = g
        canvas.drawRect(left, top + headerHeight * 0.55f, right, top + headerHeight + dp(36f), paint)
        paint.shader = null
        val title = if (day) ink else white
        val subtitle = if (day) Color.rgb(31,58,96) else Color.rgb(196,219,247)
        val titleY = top + headerHeight + dp(25f)
        val name = if (cityLanguage == "en") city.nameEn else city.nameAr
        drawCenteredText(canvas, name, (left + right) / 2f, titleY, sp(19f), title, true)
        drawCenteredText(canvas, arabicDate(now.toLocalDate()), (left + right) / 2f, titleY + dp(23f), sp(10.5f), subtitle, false)

        val timelineTop = titleY + dp(38f)
        val timelineBottom = bottom - dp(16f)
        val points = buildFajrToFajrTimeline(city, now)
        val rowGap = dp(6f)
        // Seven rows share the space with six gaps between them; for example 700px of space with
        // 18px gaps gives (700 - 108) / 7 ≈ 84.6px per row.
        val boxHeight = ((timelineBottom - timelineTop) - rowGap * 6f) / 7f
        val lineX = left + dp(10f)
        val boxLeft = left + dp(18f)
        val boxRight = right - dp(7f)
        // Timeline rail runs from the center of the first row to the center of the last row.
        drawTimelineGradient(canvas, lineX, timelineTop + boxHeight / 2f, timelineBottom - boxHeight / 2f)
        points.forEachIndexed { index, point ->
            val y = timelineTop + index * (boxHeight + rowGap)
            val centerY = y + boxHeight / 2f
            drawPrayerRow(canvas, point, index, day, boxLeft, y, boxRight, y + boxHeight, lineX, centerY)
        }
        // These node centers use the same row formula as the loop above, so the marker lands
        // exactly on the row dots.
        val nodeYs = points.indices.map { timelineTop + it * (boxHeight + rowGap) + boxHeight / 2f }
        val current = timeToTimelineY(now, points, nodeYs)
        drawCurrentMarker(canvas, lineX, current, now, boxRight, day)

        canvas.restore()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1f)
        paint.color = if (day) Color.argb(135,255,255,255) else Color.rgb(10,79,135)
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
    }

    /**
     * With no image resource for the current day state, a gradient sky with a simple skyline and a
     * sun or moon circle is drawn instead.
     */
    private fun drawCityImage(canvas: Canvas, city: CityConfig, day: Boolean, left: Float, top: Float, right: Float, bottom: Float) {
        val resId = if (day) city.dayImageRes else city.nightImageRes
        if (resId != null) {
            // getOrPut decodes only on a cache miss.
            val bmp = imageCache.getOrPut(resId) { BitmapFactory.decodeResource(resources, resId) }
            val src = Rect(0,0,bmp.width,bmp.height)
            canvas.drawBitmap(bmp, src, RectF(left, top, right, bottom), paint)
            return
        }
        val g = LinearGradient(0f, top, 0f, bottom,
            if (day) Color.rgb(86,175,235) else Color.rgb(3,20,48),
            if (day) Color.rgb(225,235,219) else Color.rgb(7,46,83), Shader.TileMode.CLAMP)
        paint.shader = g; paint.style = Paint.Style.FILL; canvas.drawRect(left, top, right, bottom, paint); paint.shader = null
        paint.color = if (day) Color.argb(170,33,73,92) else Color.argb(220,4,17,33)
        val base = bottom - dp(5f)
        var x = left; var i = 0
        while (x < right) {
            // Building widths cycle through 10, 14 and 18dp and heights through 18, 25, 32 and
            // 39dp, giving an uneven skyline without randomness.
            val w = dp(10f + (i % 3) * 4f); val h = dp(18f + (i % 4) * 7f)
            // min(right, ...) cuts the last building at the card edge.
            canvas.drawRect(x, base - h, min(right, x + w), base, paint)
            x += w + dp(2f); i++
        }
        paint.color = if (day) Color.rgb(255,201,64) else Color.rgb(238,240,207)
        canvas.drawCircle(right - dp(22f), top + dp(22f), dp(8f), paint)
    }

    private fun drawTimelineGradient(canvas: Canvas, x: Float, top: Float, bottom: Float) {
        val g = LinearGradient(x, top, x, bottom, intArrayOf(
            Color.rgb(31,215,178), Color.rgb(255,185,41), Color.rgb(255,139,29), Color.rgb(255,91,63), Color.rgb(233,62,77), Color.rgb(106,112,246), Color.rgb(32,147,255)
        ), null, Shader.TileMode.CLAMP)
        linePaint.shader = g; linePaint.strokeWidth = dp(2.4f); linePaint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(x, top, x, bottom, linePaint); linePaint.shader = null
    }

    /**
     * index is the row's place in the timeline (0 to 6), and it chooses the ring color, the fill
     * and the icon.
     */
    private fun drawPrayerRow(canvas: Canvas, point: PrayerPoint, index: Int, day: Boolean, left: Float, top: Float, right: Float, bottom: Float, lineX: Float, centerY: Float) {
        val colors = intArrayOf(
            Color.rgb(31,215,178), Color.rgb(255,185,41), Color.rgb(255,143,28),
            Color.rgb(255,130,32), Color.rgb(236,66,78), Color.rgb(91,106,220), Color.rgb(27,126,216)
        )
        paint.style = Paint.Style.FILL
        // Fajr rows (first and next) get their own fill.
        paint.color = if (day) when (index) {
            0 -> Color.rgb(229,247,224)
            6 -> Color.rgb(246,243,226)
            else -> Color.rgb(251,245,232)
        } else when (index) {
            // At night both Fajr rows share one fill, while in the day the two Fajr rows get
            // different tints.
            0, 6 -> Color.rgb(3,53,99)
            else -> Color.rgb(16,38,62)
        }
        canvas.drawRoundRect(RectF(left, top, right, bottom), dp(10f), dp(10f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(0.8f)
        paint.color = if (day) Color.argb(45,50,70,90) else Color.rgb(15,63,101)
        canvas.drawRoundRect(RectF(left, top, right, bottom), dp(10f), dp(10f), paint)
        paint.style = Paint.Style.FILL

        // Timeline node: filled dot with a colored ring.
        paint.color = if (day) Color.rgb(255,252,239) else Color.rgb(7,33,63)
        canvas.drawCircle(lineX, centerY, dp(4.2f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.8f)
        paint.color = colors[index]
        canvas.drawCircle(lineX, centerY, dp(4.2f), paint)
        val icon = dp(18f) + left
        drawPrayerIcon(canvas, index, icon, centerY, dp(13.2f), day)

        val textColor = if (day) ink else white
        val timeColor = if (day) Color.rgb(16,50,91) else Color.rgb(220,232,247)
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = sp(10.2f)
        textPaint.color = textColor
        // The last row shows a fixed label marking it as the next Fajr, in place of the point's
        // own name.
        val shownName = if (index == 6) "الفجر (التالي)" else point.name
        // Text is right-aligned at the box's right edge, with the name just above the row center
        // and the time below it.
        canvas.drawText(shownName, right - dp(8f), centerY - dp(2f), textPaint)

        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = sp(10.2f)
        textPaint.color = timeColor
        canvas.drawText(format12h(point.time), right - dp(8f), centerY + dp(12f), textPaint)
    }


    private fun drawPrayerIcon(canvas: Canvas, index: Int, x: Float, y: Float, r: Float, day: Boolean) {
        paint.style = Paint.Style.FILL
        paint.color = if (day) Color.argb(185,238,239,229) else Color.rgb(13,50,87)
        canvas.drawCircle(x, y, r, paint)
        // Indices 1 to 3 (sunrise, Dhuhr, Asr) get a sun, index 4 (Maghrib) a sunset, and the Fajr
        // and Isha rows (0, 5, 6) a moon.
        when (index) {
            1, 2, 3 -> drawSun(canvas, x, y, r * 0.43f)
            4 -> drawSunset(canvas, x, y, r * 0.56f)
            else -> drawMoon(canvas, x, y, r * 0.47f, day)
        }
    }

    private fun drawSun(canvas: Canvas, x: Float, y: Float, r: Float) {
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(255,151,23)
        canvas.drawCircle(x, y, r, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.1f)
        // Eight rays, one every 45 degrees, each running from 1.45r to 2.05r out from the center,
        // so they stand clear of the disc.
        repeat(8) { i ->
            val a = Math.toRadians(i * 45.0)
            canvas.drawLine(x + cos(a).toFloat() * r * 1.45f, y + sin(a).toFloat() * r * 1.45f,
                x + cos(a).toFloat() * r * 2.05f, y + sin(a).toFloat() * r * 2.05f, paint)
        }
    }

    private fun drawMoon(canvas: Canvas, x: Float, y: Float, r: Float, day: Boolean) {
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(111,130,236)
        canvas.drawCircle(x, y, r, paint)
        paint.color = if (day) Color.rgb(229,239,247) else Color.rgb(13,50,87)
        // The crescent comes from painting an offset, slightly smaller circle in a background-like
        // color over the full disc.
        canvas.drawCircle(x + r * 0.42f, y - r * 0.24f, r * 0.86f, paint)
    }

    private fun drawSunset(canvas: Canvas, x: Float, y: Float, r: Float) {
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(239,97,58)
        canvas.drawCircle(x, y + r * 0.12f, r, paint)
        paint.color = Color.rgb(255,169,56)
        canvas.drawRect(x - r, y + r * 0.10f, x + r, y + r * 0.48f, paint)
        paint.color = Color.rgb(53,145,225)
        canvas.drawRect(x - r, y + r * 0.48f, x + r, y + r, paint)
    }

    /**
     * Draws a layered gold dot on the rail at y, joined by a short line to a gold pill that shows
     * the current time.
     */
    private fun drawCurrentMarker(canvas: Canvas, lineX: Float, y: Float, now: ZonedDateTime, boxRight: Float, day: Boolean) {
        val gold = Color.rgb(255,190,35)
        val darkGold = Color.rgb(132,82,0)
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(if (day) 70 else 105,255,190,35)
        canvas.drawCircle(lineX, y, dp(11f), paint)
        paint.color = Color.argb(if (day) 105 else 145,255,210,72)
        canvas.drawCircle(lineX, y, dp(7.2f), paint)
        paint.color = gold
        canvas.drawCircle(lineX, y, dp(5.2f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.6f)
        paint.color = Color.WHITE
        canvas.drawCircle(lineX, y, dp(5.2f), paint)

        val connectLeft = lineX + dp(8f)
        // The pill is at most 72dp wide, but it stops 4dp short of the row boxes' right edge on
        // narrow cards.
        val connectRight = min(boxRight - dp(4f), connectLeft + dp(72f))
        val pillTop = y - dp(11.5f)
        val pillBottom = y + dp(11.5f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2.0f)
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = gold
        canvas.drawLine(lineX + dp(5f), y, connectLeft, y, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(if (day) 45 else 70,255,190,35)
        // A translucent halo 2dp larger on every side is drawn first, with the solid pill on top
        // of it.
        canvas.drawRoundRect(RectF(connectLeft - dp(2f), pillTop - dp(2f), connectRight + dp(2f), pillBottom + dp(2f)), dp(10f), dp(10f), paint)
        paint.color = gold
        canvas.drawRoundRect(RectF(connectLeft, pillTop, connectRight, pillBottom), dp(9f), dp(9f), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(0.9f)
        paint.color = Color.argb(180,255,245,205)
        canvas.drawRoundRect(RectF(connectLeft, pillTop, connectRight, pillBottom), dp(9f), dp(9f), paint)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = sp(8.5f)
        textPaint.color = darkGold
        val label = "الآن " + format12h(now)
        // Subtracting half of (ascent + descent) from y centers the text on the baseline
        // vertically, because ascent is negative.
        canvas.drawText(label, (connectLeft + connectRight) / 2f, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
    }

    private fun drawSettingsGear(canvas: Canvas, day: Boolean) {
        // The gear circle is centered 25dp in from the top-right corner with an 18dp radius, so it
        // lies within the 52dp touch square checked in onTouchEvent.
        val cx = width - dp(25f)
        val cy = dp(25f)
        val r = dp(18f)
        paint.style = Paint.Style.FILL
        paint.color = if (day) Color.argb(225,255,255,255) else Color.argb(220,7,37,74)
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.4f)
        paint.color = if (day) Color.rgb(25,86,151) else Color.rgb(125,187,246)
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.FILL
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = sp(18f)
        textPaint.color = if (day) Color.rgb(18,67,120) else Color.WHITE
        canvas.drawText("⚙", cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
    }

    /**
     * Returning true for every event, ACTION_DOWN included, keeps the view receiving the rest of
     * the gesture, which the ACTION_UP check needs.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a release inside the 52dp square at the top-right corner counts as a settings tap.
        if (event.action == MotionEvent.ACTION_UP && event.x >= width - dp(52f) && event.y <= dp(52f)) {
            settingsClick?.invoke()
            return true
        }
        return true
    }

    /**
     * Maps a time to a y position by linear interpolation between the two timeline nodes around
     * it; for example 13:45 between Dhuhr at 12:00 and Asr at 15:30 gives ratio 0.5, halfway
     * between those row centers.
     */
    private fun timeToTimelineY(time: ZonedDateTime, points: List<PrayerPoint>, nodeYs: List<Float>): Float {
        // Times before the first node or after the last are pinned to the end nodes.
        if (time.toInstant() <= points.first().time.toInstant()) return nodeYs.first()
        if (time.toInstant() >= points.last().time.toInstant()) return nodeYs.last()
        for (i in 0 until points.lastIndex) {
            val a = points[i].time.toInstant()
            val b = points[i + 1].time.toInstant()
            if (!time.toInstant().isBefore(a) && time.toInstant().isBefore(b)) {
                val total = Duration.between(a,b).toMillis().toDouble()
                val current = Duration.between(a,time.toInstant()).toMillis().toDouble()
                // total can be zero when two events round to the same minute, and the guard then
                // places the marker on the earlier node.
                val ratio = if (total <= 0.0) 0.0 else (current/total).coerceIn(0.0,1.0)
                return nodeYs[i] + ((nodeYs[i + 1] - nodeYs[i]) * ratio).toFloat()
            }
        }
        return nodeYs.first()
    }

    private fun drawFooter(canvas: Canvas, day: Boolean) {
        val y = height - dp(14f)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = sp(14f)
        textPaint.color = if (day) Color.rgb(26,83,164) else Color.rgb(102,166,240)
        canvas.drawText("🦩  ⴣ  Nimbus  •  v2.2", width / 2f, y, textPaint)
    }

    /**
     * Builds the seven points from one Fajr to the next Fajr that surround now.
     */
    private fun buildFajrToFajrTimeline(city: CityConfig, now: ZonedDateTime): List<PrayerPoint> {
        val today = now.toLocalDate()
        val todayPrayers = PrayerCalculator.calculate(today, city)
        val fajrToday = zonedFromMinutes(today, todayPrayers[0].second, city.zone)
        // Before today's Fajr the current cycle began yesterday; for example at 03:00 with Fajr at
        // 04:30 the rows run from yesterday's Fajr to today's.
        val cycleDate = if (now.isBefore(fajrToday)) today.minusDays(1) else today
        val startPrayers = PrayerCalculator.calculate(cycleDate, city)
        val nextDate = cycleDate.plusDays(1)
        val nextPrayers = PrayerCalculator.calculate(nextDate, city)
        return listOf(
            PrayerPoint("الفجر", zonedFromMinutes(cycleDate, startPrayers[0].second, city.zone)),
            PrayerPoint("الشروق", zonedFromMinutes(cycleDate, startPrayers[1].second, city.zone)),
            PrayerPoint("الظهر", zonedFromMinutes(cycleDate, startPrayers[2].second, city.zone)),
            PrayerPoint("العصر", zonedFromMinutes(cycleDate, startPrayers[3].second, city.zone)),
            PrayerPoint("المغرب", zonedFromMinutes(cycleDate, startPrayers[4].second, city.zone)),
            PrayerPoint("العشاء", zonedFromMinutes(cycleDate, startPrayers[5].second, city.zone)),
            PrayerPoint("الفجر", zonedFromMinutes(nextDate, nextPrayers[0].second, city.zone))
        )
    }

    /**
     * Day and month names come from the Arabic locale, while the day and year stay Kotlin's
     * default decimal form.
     */
    private fun arabicDate(date: LocalDate): String {
        val arabic = Locale("ar")
        val weekday = date.dayOfWeek.getDisplayName(TextStyle.FULL, arabic)
        val month = date.month.getDisplayName(TextStyle.FULL, arabic)
        return "$weekday ${date.dayOfMonth} $month ${date.year}"
    }

    /**
     * Minutes can fall outside 0 to 1439 after longitude and time-zone correction; for example
     * -30.4 rounds to -30, giving dayOffset -1 and minute 1410, which is 23:30 on the previous
     * date.
     */
    private fun zonedFromMinutes(date: LocalDate, minutes: Double, zone: ZoneId): ZonedDateTime {
        val total = minutes.roundToLong()
        val dayOffset = Math.floorDiv(total, 1440L)
        val minuteOfDay = Math.floorMod(total, 1440L).toInt()
        return date.plusDays(dayOffset).atStartOfDay(zone).plusMinutes(minuteOfDay.toLong())
    }


    private fun timeToY(time: ZonedDateTime, start: ZonedDateTime, end: ZonedDateTime, top: Float, bottom: Float): Float {
        val total = Duration.between(start.toInstant(), end.toInstant()).toMillis().toDouble()
        val value = Duration.between(start.toInstant(), time.toInstant()).toMillis().toDouble()
        if (total <= 0.0) return top
        val ratio = (value / total).coerceIn(0.0, 1.0)
        return top + ((bottom - top) * ratio).toFloat()
    }

    private fun format12h(time: ZonedDateTime): String {
        val hour24 = time.hour
        // Hour 0 shows as 12 and hours 13 to 23 lose 12, while 12 stays 12 with the afternoon
        // suffix.
        val hour = when { hour24 == 0 -> 12; hour24 > 12 -> hour24 - 12; else -> hour24 }
        val suffix = if (hour24 < 12) "ص" else "م"
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "%d:%02d %s", hour, time.minute, suffix)
    }

    private fun drawCenteredText(canvas: Canvas, text: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean) {
        textPaint.textAlign = Paint.Align.CENTER; textPaint.textSize = size; textPaint.color = color
        textPaint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        canvas.drawText(text, x, y, textPaint)
    }

    /**
     * Converts dp to pixels using the screen density.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
    /**
     * Converts sp to pixels using the scaled density, which includes the user's font scale.
     */
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

    private data class PrayerPoint(val name: String, val time: ZonedDateTime)

    private object PrayerCalculator {
        /**
         * Returns six (name, minutes after local midnight) pairs in the fixed order Fajr, sunrise,
         * Dhuhr, Asr, Maghrib, Isha; callers read them by index.
         */
        fun calculate(date: LocalDate, city: CityConfig): List<Pair<String, Double>> {
            val d = julianDay(date)
            val decl = sunDeclination(d)
            val eq = equationOfTime(d)
            // The UTC offset is taken at local noon of that date, so a daylight-saving change
            // elsewhere in the day does not shift it.
            val offset = ZonedDateTime.of(date, LocalTime.NOON, city.zone).offset.totalSeconds / 3600.0
            // Solar noon in minutes, since the Earth turns one degree every four minutes; for
            // example longitude 46.7, an equation of time of 5 and offset 3 give 720 - 186.8 - 5 +
            // 180 = 708.2, about 11:48.
            val dhuhr = 720.0 - 4.0 * city.lon - eq + 60.0 * offset
            // -0.833 degrees allows for atmospheric refraction and the sun's radius at sunrise and
            // sunset.
            val sunAngle = -0.833
            val haSun = hourAngle(city.lat, decl, sunAngle)
            val sunrise = dhuhr - 4.0 * haSun
            val sunset = dhuhr + 4.0 * haSun
            val haFajr = hourAngle(city.lat, decl, -city.fajrAngle)
            val haIsha = hourAngle(city.lat, decl, -city.ishaAngle)
            val fajr = dhuhr - 4.0 * haFajr
            val isha = dhuhr + 4.0 * haIsha
            val shadowRatio = 1.0
            // Asr is when an object's shadow equals its length plus its noon shadow, so the sun's
            // altitude is atan(1 / (1 + tan|lat - decl|)).
            val haAsr = hourAngle(city.lat, decl, Math.toDegrees(atan(1.0 / (shadowRatio + tan(abs(Math.toRadians(city.lat - decl))))) ))
            val asr = dhuhr + 4.0 * haAsr
            return listOf("الفجر" to fajr, "الشروق" to sunrise, "الظهر" to dhuhr, "العصر" to asr, "المغرب" to sunset, "العشاء" to isha)
        }

        /**
         * Julian day at 0h UT for a Gregorian date; for example 2000-01-01 becomes year 1999,
         * month 13, with a = 19 and b = -13, giving 2452653 + 428 + 1 - 13 - 1524.5 = 2451544.5.
         */
        private fun julianDay(date: LocalDate): Double {
            var y = date.year; var m = date.monthValue; val day = date.dayOfMonth.toDouble()
            // January and February count as months 13 and 14 of the previous year.
            if (m <= 2) { y--; m += 12 }
            val a = floor(y / 100.0)
            val b = 2 - a + floor(a / 4.0)
            return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
        }

        private fun sunDeclination(jd: Double): Double {
            // t is Julian centuries since the J2000.0 epoch (JD 2451545.0).
            val t = (jd - 2451545.0) / 36525.0
            val l0 = normalize(280.46646 + t * (36000.76983 + 0.0003032 * t))
            val m = normalize(357.52911 + t * (35999.05029 - 0.0001537 * t))
            val c = sinD(m) * (1.914602 - t * (0.004817 + 0.000014 * t)) + sinD(2 * m) * (0.019993 - 0.000101 * t) + sinD(3 * m) * 0.000289
            val trueLong = l0 + c
            val omega = 125.04 - 1934.136 * t
            val lambda = trueLong - 0.00569 - 0.00478 * sinD(omega)
            val epsilon0 = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
            val epsilon = epsilon0 + 0.00256 * cosD(omega)
            // Declination follows from the sun's apparent longitude lambda and the corrected
            // obliquity epsilon.
            return Math.toDegrees(asin(sinD(epsilon) * sinD(lambda)))
        }

        private fun equationOfTime(jd: Double): Double {
            val t = (jd - 2451545.0) / 36525.0
            val epsilon = 23.439291 - 0.0130042 * t
            val l0 = normalize(280.46646 + t * (36000.76983 + 0.0003032 * t))
            val e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)
            val m = normalize(357.52911 + t * (35999.05029 - 0.0001537 * t))
            val y = tan(Math.toRadians(epsilon) / 2.0).pow(2.0)
            val eq = y * sinD(2 * l0) - 2 * e * sinD(m) + 4 * e * y * sinD(m) * cosD(2 * l0) - 0.5 * y * y * sinD(4 * l0) - 1.25 * e * e * sinD(2 * m)
            // eq is in radians, and converting it to degrees and multiplying by 4 gives minutes of
            // time.
            return Math.toDegrees(eq) * 4.0
        }

        /**
         * Returns the sun's hour angle in degrees when it is at the given altitude; clamping the
         * cosine to [-1, 1] makes a never-reached altitude give 0 or 180 degrees.
         */
        private fun hourAngle(lat: Double, decl: Double, altitude: Double): Double {
            return Math.toDegrees(acos(((sin(Math.toRadians(altitude)) - sin(Math.toRadians(lat)) * sin(Math.toRadians(decl))) / (cos(Math.toRadians(lat)) * cos(Math.toRadians(decl)))).coerceIn(-1.0, 1.0)))
        }

        /**
         * Kotlin's % keeps the sign of the dividend, so negative results are moved up by 360 into
         * [0, 360).
         */
        private fun normalize(value: Double): Double { var r = value % 360.0; if (r < 0) r += 360.0; return r }
        private fun sinD(v: Double) = sin(Math.toRadians(v))
        private fun cosD(v: Double) = cos(Math.toRadians(v))
    }
}
