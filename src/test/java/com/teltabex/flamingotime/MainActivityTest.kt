/*
 * Tests MainActivity by reading what its DualTimelineView draws. startView launches the activity,
 * texts draws the view once onto a bitmap-backed canvas and reads back every drawText call in
 * order, and tap sends a down/up pair at a point. openSettings taps the top-right gear, and the
 * tests then pick from the dialog's spinners and radio buttons. Settings are checked through the
 * "flamingo_settings" store under the keys city1, city2 and city_language, which some tests fill
 * in before the activity starts.
 */
package com.teltabex.flamingotime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyCanvas

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The tests seed this store before startView and read it after saving; the cancel test expects
     * it to be empty when a test begins.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("flamingo_settings", Context.MODE_PRIVATE)

    /**
     * setup() takes the activity through create, start, resume and visible; texts sizes its bitmap
     * from the view, so the view must have a width and height by then.
     */
    private fun startView(): DualTimelineView =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById(R.id.timelineView)

    /** The texts that one draw of the view writes, in order. */
    private fun texts(view: DualTimelineView): List<String> {
        // createBitmap rejects a zero width or height, so this fails on a view that has not been
        // laid out.
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        // The extract only works when the canvas is backed by the legacy shadow, which records
        // each drawText call.
        val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
        // Events come back in draw order; the card test depends on this when it indexes by offset.
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
    }

    /**
     * A down and an up at the same point with event time 0; the view's own touch handling decides
     * whether this counts as a tap.
     */
    private fun tap(view: View, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun openSettings(view: DualTimelineView): AlertDialog {
        // (width − 10, 10) lies inside the gear square at the top-right. The cancel test shows
        // that a point 56 dp to the left of it, or below it, misses.
        tap(view, view.width - 10f, 10f)
        // Null or a non-androidx dialog makes this cast throw, which fails the test.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Depth-first, with the parent before its children. Destructuring the spinners and indexing
     * the radio buttons both rely on this order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
            ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all(type) } } ?: emptyList())

    /** Minutes after midnight of a "h:mm ص" or "h:mm م" time. */
    private fun minutes(time: String): Int {
        // The !! fails the test on any text that is not exactly "h:mm ص" or "h:mm م".
        val (hour, minute, half) = Regex("(\\d{1,2}):(\\d{2}) ([صم])").matchEntire(time)!!.destructured
        // "9:05 م" gives 9·60+5+720 = 1265; "12:30 ص" gives 0+30 = 30, because hour % 12 turns 12
        // into 0.
        return hour.toInt() % 12 * 60 + minute.toInt() + if (half == "م") 720 else 0
    }

    @Test
    fun openingTheAppShowsTheDefaultCities() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.Theme_FlamingoTime, activity.applicationInfo.theme)
        assertTrue(texts(activity.findViewById(R.id.timelineView)).containsAll(listOf("الرياض", "مراكش")))
    }

    @Test
    fun eachCardShowsSevenPrayerTimesRightForItsCity() {
        val shown = texts(startView())
        val rows = listOf("الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء", "الفجر (التالي)")
        for (city in listOf("الرياض", "مراكش")) {
            // After the name and the date come seven rows, each a name and its time.
            val first = shown.indexOf(city) + 2
            assertEquals(rows, rows.indices.map { shown[first + 2 * it] })
            // For example, Isha at 1170 and the next Fajr at 270 give floorMod(270−1170, 1440) =
            // 540. A time out of order wraps to a step near 1440 and pushes the sum far past 1445.
            val times = rows.indices.map { minutes(shown[first + 2 * it + 1]) }
            // From Fajr to the next Fajr is one day: the steps forward add up to it only when each time follows the last.
            assertTrue(times.toString(), times.zipWithNext { a, b -> Math.floorMod(b - a, 1440) }.sum() in 1435..1445)
            if (city == "الرياض") {
                val (sunrise, dhuhr, sunset) = listOf(times[1], times[2], times[4])
                // Solar noon at 46.68° E in UTC+3 is 11:53, give or take the equation of time.
                assertTrue("Dhuhr $dhuhr", dhuhr in 11 * 60 + 35..12 * 60 + 10)
                // Sunrise at 360, Dhuhr at 720 and sunset at 1082 pass, since |360 − 362| = 2.
                assertTrue("sunrise $sunrise, sunset $sunset", Math.abs((dhuhr - sunrise) - (sunset - dhuhr)) <= 2)
            }
        }
    }

    @Test
    fun eachCardMarksTheTimeNowInItsOwnZone() {
        val view = startView()
        val format = DateTimeFormatter.ofPattern("h:mm")
        fun label(time: ZonedDateTime) = "الآن " + time.format(format) + if (time.hour < 12) " ص" else " م"
        val zones = listOf(ZoneId.of("Asia/Riyadh"), ZoneId.of("Africa/Casablanca"))
        // Reading the clock both before and after the draw accepts either minute if it rolls over
        // during the draw.
        val before = zones.map { ZonedDateTime.now(it) }
        val labels = texts(view).filter { it.startsWith("الآن ") }
        // Exactly two labels, drawn in card order, so label i pairs with zone i.
        assertEquals(2, labels.size)
        zones.forEachIndexed { i, zone ->
            assertTrue(labels[i], labels[i] in setOf(label(before[i]), label(ZonedDateTime.now(zone))))
        }
    }

    @Test
    fun savingSettingsStoresThemAndRedrawsAtOnce() {
        val view = startView()
        val dialog = openSettings(view)
        // Spinner positions 2 and 3 are the ones the assertion below expects to be stored as
        // casablanca and makkah.
        val (city1, city2) = dialog.window!!.decorView.all(Spinner::class.java)
        city1.setSelection(2)
        city2.setSelection(3)
        // The second radio button is the language stored as "en".
        dialog.window!!.decorView.all(RadioButton::class.java)[1].isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click, so the store and the drawing are both up to date
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("casablanca", "makkah", "en"), listOf("city1", "city2", "city_language").map { prefs.getString(it, null) })
        assertTrue(texts(view).containsAll(listOf("Casablanca", "Makkah")))
    }

    @Test
    fun cancelAndTapsAwayFromTheGearChangeNothing() {
        val view = startView()
        // Just left of the gear's 52 dp square, then just below it.
        val outside = view.resources.displayMetrics.density * 56
        tap(view, view.width - outside, 10f)
        tap(view, view.width - 10f, outside)
        assertNull(ShadowDialog.getLatestDialog())
        val dialog = openSettings(view)
        dialog.window!!.decorView.all(Spinner::class.java)[0].setSelection(2)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.all.isEmpty())
        assertTrue(texts(view).containsAll(listOf("الرياض", "مراكش")))
    }

    @Test
    fun savedSettingsComeBackAtTheNextStart() {
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        prefs.edit().putString("city1", "cairo").putString("city2", "london").putString("city_language", "en").commit()
        assertTrue(texts(startView()).containsAll(listOf("Cairo", "London")))
    }

    @Test
    fun anUnknownSavedCityFallsBackToRiyadhAndAnyOtherLanguageToArabic() {
        prefs.edit().putString("city1", "atlantis").putString("city2", "paris").putString("city_language", "fr").commit()
        val view = startView()
        assertTrue(texts(view).containsAll(listOf("الرياض", "باريس")))
        // The unknown city puts the first spinner at position 0; "paris" is still honoured but
        // shown in Arabic.
        assertEquals(0, openSettings(view).window!!.decorView.all(Spinner::class.java)[0].selectedItemPosition)
    }

    @Test
    fun eachDrawSchedulesTheNextInThirtySeconds() {
        val view = startView()
        texts(view)
        // The latest task on the main looper is measured against uptime now. A window of 30 s ± 1
        // s allows for time spent drawing.
        val next = shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        assertTrue("next draw in $next ms", next in 29_000..31_000)
    }
}
