/*
 * Runs Account.verifyPushLocked under Account.mutex, so calls through here never overlap.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context

import kotlinx.coroutines.sync.withLock

// Runs verifyPushLocked while holding the account mutex.
suspend fun acceptTrialTokenJob(app: Context): Account.PushResult {
    return Account.mutex.withLock { Account.verifyPushLocked(app) }
}
