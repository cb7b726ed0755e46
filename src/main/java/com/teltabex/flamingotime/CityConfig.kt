/*
 * Immutable per-city settings with a time zone, fajrAngle and ishaAngle defaults, and optional
 * nullable day/night images.
 */
package com.teltabex.flamingotime

import java.time.ZoneId

data class CityConfig(
    val id: String,
    val nameAr: String,
    val nameEn: String,
    val lat: Double,
    val lon: Double,
    val zone: ZoneId,
    val fajrAngle: Double = 18.0,
    val ishaAngle: Double = 17.0,
    val dayImageRes: Int? = null,
    val nightImageRes: Int? = null
)
