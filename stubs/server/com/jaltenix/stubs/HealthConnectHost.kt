/*
 * Stand-in for the Health Connect host (the provider app, or the platform service on Android 14+),
 * which Robolectric doesn't have. A Robolectric shadow of HealthConnectClient's companion, so the
 * app's own calls (getSdkStatus, getOrCreate) reach it unchanged: the client it hands out is
 * connect-testing's FakeHealthConnectClient, which keeps the inserted records and the granted
 * permissions; aggregate() is computed here from those records, across this app's store and one
 * "other app" store, filtered by DataOrigin. Installed by default; tests can remove it.
 */
package com.jaltenix.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.Stub
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class HealthConnectHost {
    companion object {
        const val OTHER_APP = "com.example.pedometer"

        /** Whether the host is on the device at all. */
        @JvmStatic var installed = true
        @JvmStatic val permissions = FakePermissionController(false)
        private val stores = LinkedHashMap<String, FakeHealthConnectClient>()

        /** The store of records written by [pkg]. */
        @JvmStatic fun store(pkg: String): FakeHealthConnectClient = stores.getOrPut(pkg) {
            FakeHealthConnectClient(pkg, java.time.Clock.systemUTC(), permissions).also { it.overrides.aggregate = Aggregator }
        }

        @Resetter @JvmStatic fun reset() {
            installed = true
            stores.clear()
            permissions.replaceGrantedPermissions(emptySet())
        }
    }

    /** Sums the steps of the stored records in the range, from the stores the origin filter names. */
    private object Aggregator : Stub<AggregateRequest, AggregationResult> {
        override fun next(request: AggregateRequest): AggregationResult {
            val range = HealthRequests.timeRange(request)
            val origins = HealthRequests.origins(request).map { it.packageName }
            val picked = stores.filterKeys { origins.isEmpty() || it in origins }
            val total = runBlocking {
                picked.values.sumOf { s -> s.readRecords(ReadRecordsRequest(StepsRecord::class, range)).records.sumOf { it.count } }
            }
            @Suppress("UNCHECKED_CAST")
            return AggregationResult(picked.keys.map { DataOrigin(it) }.toSet(),
                mapOf(StepsRecord.COUNT_TOTAL as AggregateMetric<Any> to total))
        }
    }

    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int =
        if (installed) HealthConnectClient.SDK_AVAILABLE else HealthConnectClient.SDK_UNAVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        if (!installed) throw UnsupportedOperationException("SDK version too low or running in a profile")
        return store(context.packageName)
    }
}
