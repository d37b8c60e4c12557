/*
 * Waits at most 3500 ms for the push check, returning null on timeout.
 */
package com.jaltenix.gpscontroller.ui

import kotlinx.coroutines.withTimeoutOrNull

suspend fun awaitPushWithTimeout(job: kotlinx.coroutines.Deferred<Account.PushResult>): Account.PushResult? =
    withTimeoutOrNull(3500) { awaitPushResult(job) }
