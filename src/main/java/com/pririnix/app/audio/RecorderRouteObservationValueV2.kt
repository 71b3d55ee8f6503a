package com.pririnix.app.audio

/** Logical route value with its device type. */
data class RecorderRouteObservationValueV2(
    val route: String,
    val routeDeviceType: String
)
