package com.jaltenix.gpscontroller.ui.theme

/** Appearance mode: light, dark or following the system setting. */
enum class Appearance { LIGHT, DARK, SYSTEM }
