/*
 * Lists the app's tabs; declaration order fixes each ordinal.
 */
package com.jaltenix.gpscontroller.ui

enum class Tab { MAP, FAVS, STEPS, REMOTE, SETTINGS }
