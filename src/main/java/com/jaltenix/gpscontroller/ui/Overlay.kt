package com.jaltenix.gpscontroller.ui

// 疊在主畫面上的浮層。
enum class Overlay { NONE, ACCOUNT, LOGIN, LOCK, SETUP, APPEARANCE, REMOTE }
