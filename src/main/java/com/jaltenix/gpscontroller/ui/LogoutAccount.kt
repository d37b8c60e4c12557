/*
 * Passes logout straight to the app state and gives no UI feedback of its own.
 */
package com.jaltenix.gpscontroller.ui

suspend fun logoutAccount(state: AppState) {
    state.logout()
}
