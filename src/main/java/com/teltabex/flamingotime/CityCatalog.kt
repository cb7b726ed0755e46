/*
 * Holds a fixed, ordered list of city settings and resolves a city from its string id. The list is
 * built once, when the object is first accessed. Each entry pairs coordinates with a time zone,
 * and several cities share one zone. Only the first two entries give image resources, so callers
 * must handle null image fields. Lookups never fail, because an unmatched id yields the first
 * entry.
 */
package com.teltabex.flamingotime

import java.time.ZoneId

object CityCatalog {
    /**
     * Order matters because byId falls back to the first element, riyadh. ZoneId.of throws on an
     * unknown zone id, which would fail the whole object's initialization.
     */
    val cities = listOf(
        CityConfig("riyadh", "الرياض", "Riyadh", 24.7136, 46.6753, ZoneId.of("Asia/Riyadh"), dayImageRes = R.drawable.riyadh_day, nightImageRes = R.drawable.riyadh_night),
        CityConfig("marrakech", "مراكش", "Marrakech", 31.6295, -7.9811, ZoneId.of("Africa/Casablanca"), dayImageRes = R.drawable.marrakech_day, nightImageRes = R.drawable.marrakech_night),
        CityConfig("casablanca", "الدار البيضاء", "Casablanca", 33.5731, -7.5898, ZoneId.of("Africa/Casablanca")),
        CityConfig("makkah", "مكة المكرمة", "Makkah", 21.3891, 39.8579, ZoneId.of("Asia/Riyadh")),
        CityConfig("madinah", "المدينة المنورة", "Madinah", 24.5247, 39.5692, ZoneId.of("Asia/Riyadh")),
        CityConfig("jeddah", "جدة", "Jeddah", 21.4858, 39.1925, ZoneId.of("Asia/Riyadh")),
        CityConfig("dammam", "الدمام", "Dammam", 26.4207, 50.0888, ZoneId.of("Asia/Riyadh")),

        // === الخليج ===
        CityConfig("dubai", "دبي", "Dubai", 25.2048, 55.2708, ZoneId.of("Asia/Dubai")),
        CityConfig("abudhabi", "أبوظبي", "Abu Dhabi", 24.4539, 54.3773, ZoneId.of("Asia/Dubai")),
        CityConfig("doha", "الدوحة", "Doha", 25.2854, 51.5310, ZoneId.of("Asia/Qatar")),
        CityConfig("manama", "المنامة", "Manama", 26.2235, 50.5876, ZoneId.of("Asia/Bahrain")),
        CityConfig("kuwait", "الكويت", "Kuwait City", 29.3759, 47.9774, ZoneId.of("Asia/Kuwait")),

        // === شمال إفريقيا والمتوسط ===
        CityConfig("cairo", "القاهرة", "Cairo", 30.0444, 31.2357, ZoneId.of("Africa/Cairo")),
        CityConfig("istanbul", "إسطنبول", "Istanbul", 41.0082, 28.9784, ZoneId.of("Europe/Istanbul")),

        // === أوروبا (مع إزاحة زمنية عن مكة) ===
        CityConfig("london", "لندن", "London", 51.5074, -0.1278, ZoneId.of("Europe/London")),
        CityConfig("paris", "باريس", "Paris", 48.8566, 2.3522, ZoneId.of("Europe/Paris"))
    )

    /**
     * Linear search with exact, case-sensitive matching, so byId("Dubai") returns Riyadh, since
     * the ids are lowercase. With duplicate ids, the first match wins.
     */
    fun byId(id: String): CityConfig = cities.find { it.id == id } ?: cities.first()
}
