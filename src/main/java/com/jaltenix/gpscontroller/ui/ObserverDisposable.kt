/*
 * Serves as a DisposableEffect result that unregisters the observer from its lifecycle when the
 * effect leaves composition or restarts.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
