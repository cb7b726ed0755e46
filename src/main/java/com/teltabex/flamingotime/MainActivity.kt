/*
 * Shows a DualTimelineView set up with two city ids and a city-name language read from shared
 * preferences, using defaults when nothing is stored. A settings dialog built in code lets the
 * user pick both cities from CityCatalog and choose the language. Saving writes all three values
 * under the same keys and passes them to the view, so the view and stored settings stay in step.
 * onCreate must bind the view before applying settings or attaching the click listener.
 */
package com.teltabex.flamingotime

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var timelineView: DualTimelineView
    private val prefs by lazy { getSharedPreferences("flamingo_settings", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        timelineView = findViewById(R.id.timelineView)
        applySavedSettings()
        timelineView.setOnSettingsClickListener { showSettingsDialog() }
    }

    private fun applySavedSettings() {
        val city1 = prefs.getString("city1", "riyadh") ?: "riyadh"
        val city2 = prefs.getString("city2", "marrakech") ?: "marrakech"
        val language = prefs.getString("city_language", "ar") ?: "ar"
        timelineView.setConfiguration(city1, city2, language)
    }

    private fun showSettingsDialog() {
        // Converts 20dp to pixels, e.g. density 2.0 gives 40px; later spacing uses halves and
        // quarters of this.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
        }

        val currentLanguage = prefs.getString("city_language", "ar") ?: "ar"
        // Names follow catalog order, so a spinner position later maps straight back to a
        // CityCatalog.cities index; the language used is the saved one, not the one picked in this
        // dialog.
        val names = CityCatalog.cities.map { if (currentLanguage == "ar") it.nameAr else it.nameEn }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)

        val city1Spinner = Spinner(this).apply { this.adapter = adapter }
        val city2Spinner = Spinner(this).apply { this.adapter = adapter }

        // A stored id missing from the catalog makes indexOfFirst return -1, which coerceAtLeast
        // turns into the first city.
        val city1Index = CityCatalog.cities.indexOfFirst { it.id == prefs.getString("city1", "riyadh") }.coerceAtLeast(0)
        val city2Index = CityCatalog.cities.indexOfFirst { it.id == prefs.getString("city2", "marrakech") }.coerceAtLeast(0)
        city1Spinner.setSelection(city1Index)
        city2Spinner.setSelection(city2Index)

        val languageGroup = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        // Each button needs a real id so checkedRadioButtonId can be compared with english.id on
        // save.
        val arabic = RadioButton(this).apply { id = View.generateViewId(); text = "العربية"; isChecked = currentLanguage == "ar" }
        val english = RadioButton(this).apply { id = View.generateViewId(); text = "English"; isChecked = currentLanguage == "en" }
        languageGroup.addView(arabic)
        languageGroup.addView(english)

        content.addView(label(padding, "المدينة الأولى / First city"))
        content.addView(city1Spinner)
        content.addView(label(padding, "المدينة الثانية / Second city"))
        content.addView(city2Spinner)
        content.addView(label(padding, "لغة أسماء المدن / City names"))
        content.addView(languageGroup)

        AlertDialog.Builder(this)
            .setTitle("⚙️ الإعدادات / Settings")
            .setView(content)
            .setNegativeButton("إلغاء", null)
            .setPositiveButton("حفظ") { _, _ ->
                val lang = if (languageGroup.checkedRadioButtonId == english.id) "en" else "ar"
                // Any state other than English checked saves "ar", and both selections index the
                // catalog by position.
                val first = CityCatalog.cities[city1Spinner.selectedItemPosition].id
                val second = CityCatalog.cities[city2Spinner.selectedItemPosition].id
                prefs.edit()
                    .putString("city1", first)
                    .putString("city2", second)
                    .putString("city_language", lang)
                    .apply()
                // apply() writes to disk in the background, so the view gets the new values
                // directly instead of rereading prefs.
                timelineView.setConfiguration(first, second, lang)
            }
            .show()
    }

    private fun label(padding: Int, text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
        setPadding(0, padding / 2, 0, padding / 4)
    }
}
