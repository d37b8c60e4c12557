/*
 * Suspends until the deferred push check completes, then returns its PushResult.
 */
package com.jaltenix.gpscontroller.ui

suspend fun awaitPushResult(job: kotlinx.coroutines.Deferred<Account.PushResult>): Account.PushResult =
    job.await()
