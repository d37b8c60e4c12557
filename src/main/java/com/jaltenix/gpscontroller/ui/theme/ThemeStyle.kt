/*
 * Selects hand-drawn cartoon rendering or flat INS rendering.
 */
package com.jaltenix.gpscontroller.ui.theme

enum class ThemeStyle { CARTOON, INS }
