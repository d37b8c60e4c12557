package com.jaltenix.gpscontroller.ui

/** 吉祥物臉型；label 為顯示名稱。 */
enum class MascotFace(val label: String) { CLASSIC("原版"), BEAN("豆豆眼"), STARE("厭世瞪"), SPARKLE("閃亮大眼"), PIN("頭頂定位釘"), WINK("眨眼") }
