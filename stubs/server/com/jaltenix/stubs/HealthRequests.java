/*
 * Part of the Health Connect host stand-in (HealthConnectHost.kt): reads the filters of an
 * AggregateRequest, which the client library keeps internal to Kotlin callers.
 */
package com.jaltenix.stubs;

import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.time.TimeRangeFilter;
import java.util.Set;

final class HealthRequests {
    private HealthRequests() { }

    static TimeRangeFilter timeRange(AggregateRequest r) { return r.getTimeRangeFilter$connect_client_release(); }

    static Set<DataOrigin> origins(AggregateRequest r) { return r.getDataOriginFilter$connect_client_release(); }
}
