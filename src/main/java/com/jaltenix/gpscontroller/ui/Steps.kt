package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.jaltenix.gpscontroller.MockServiceState
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 加步數：透過 Health Connect 寫入步數，並讀取今天的步數合計。
 */
object Steps {
    const val PROVIDER = "com.google.android.apps.healthdata"
    const val STRIDE_METERS = 0.72
    const val MAX_CADENCE = 160

    // 自動加步：每 30 秒 flush 一次，需要重試時改為 60 秒後再排
    private const val FLUSH_EVERY_MS = 30_000L
    private const val MAX_PENDING_STEPS = 20_000L  // 累積待寫步數上限
    private const val RETRY_MS = 60_000L

    val PERMISSIONS = setOf(
        HealthPermission.getWritePermission(StepsRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class)
    )

    enum class Availability { AVAILABLE, NEEDS_UPDATE, UNAVAILABLE }

    fun availability(context: Context): Availability =
        when (HealthConnectClient.getSdkStatus(context, PROVIDER)) {
            HealthConnectClient.SDK_AVAILABLE -> Availability.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Availability.NEEDS_UPDATE
            else -> Availability.UNAVAILABLE
        }

    // Android 14（API 34）以上才視為遊戲讀得到 Health Connect
    fun gameCanReadHealthConnect(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    private fun client(context: Context) = HealthConnectClient.getOrCreate(context)

    suspend fun hasPermissions(context: Context): Boolean {
        if (availability(context) != Availability.AVAILABLE) return false
        return client(context).permissionController.getGrantedPermissions()
            .containsAll(PERMISSIONS)
    }

    data class Today(val total: Long, val ours: Long)

    // 今天累計：total 為所有來源合計；ours 只算本 App 寫入的
    suspend fun today(context: Context): Today {
        val start = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant()
        val end = Instant.now()
        val c = client(context)
        val metric = setOf(StepsRecord.COUNT_TOTAL)
        val range = TimeRangeFilter.between(start, end)
        val total = c.aggregate(AggregateRequest(metric, range))[StepsRecord.COUNT_TOTAL] ?: 0L
        val ours = c.aggregate(
            AggregateRequest(metric, range, setOf(DataOrigin(context.packageName)))
        )[StepsRecord.COUNT_TOTAL] ?: 0L
        return Today(total, ours)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("jaltenix_steps", Context.MODE_PRIVATE)

    // --- 設定 ---

    // 開啟時寫入的紀錄標記為「自動記錄」來源；預設關，關閉時為「手動輸入」來源
    fun autoRecordedLabel(context: Context) = prefs(context).getBoolean("auto_recorded_label", false)
    fun setAutoRecordedLabel(context: Context, v: Boolean) {
        prefs(context).edit().putBoolean("auto_recorded_label", v).apply()
    }
    fun autoWalk(context: Context) = prefs(context).getBoolean("auto_walk", false)
    fun setAutoWalk(context: Context, v: Boolean) {
        prefs(context).edit().putBoolean("auto_walk", v).apply()
    }

    // --- 自動加步 ---
    //
    // 累積移動的公尺數 → 依 STRIDE_METERS 換算步數 → 每 30 秒合併成一筆 add()
    // 寫進 Health Connect。

    @Synchronized fun addWalkMeters(context: Context, meters: Double) {
        if (!autoWalk(context) || meters <= 0) return
        pendingMeters += meters
        val wholeSteps = (pendingMeters / STRIDE_METERS).toLong()
        if (wholeSteps > 0) {
            pendingMeters -= wholeSteps * STRIDE_METERS
            pendingSteps = (pendingSteps + wholeSteps).coerceAtMost(MAX_PENDING_STEPS)
        }
        if (pendingSteps > 0) scheduleFlush(context.applicationContext, FLUSH_EVERY_MS)
    }

    @Synchronized fun takePendingSteps(): Long {
        val s = pendingSteps
        pendingSteps = 0
        return s
    }

    @Synchronized private fun putBack(n: Long) {
        pendingSteps = (pendingSteps + n).coerceAtMost(MAX_PENDING_STEPS)
    }

    @Synchronized private fun hasPending() = pendingSteps > 0

    @Synchronized private fun scheduleFlush(app: Context, delayMs: Long) {
        if (flushJob?.isActive == true) return
        flushJob = flushScope.launch {
            delay(delayMs)
            val failed = try {
                flushPending(app)
            } catch (t: Throwable) {
                false  // flushPending 拋出的例外一律當成不需重試
            }
            synchronized(Steps) { flushJob = null }
            if (hasPending()) scheduleFlush(app, if (failed) RETRY_MS else FLUSH_EVERY_MS)
        }
    }

    // 回傳 true 表示寫入失敗且步數已退回待寫，需要稍後重試
    suspend fun flushPending(context: Context): Boolean {
        val n = takePendingSteps()
        if (n <= 0) return false
        val cadence = AppState.cadenceFor(AppState.speedKmh(context))
        val result = add(context, n, cadence)
        if (result is AddResult.Failed && result.retry) {
            putBack(n)
            return true
        }
        return false
    }

    private var pendingSteps: Long = 0
    private var pendingMeters: Double = 0.0
    private val flushScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var flushJob: Job? = null
    private val writeLock = Mutex()  // 自動／手動加步共用，避免並寫撞窗

    // 依設定標記為自動記錄（手機裝置）或手動輸入
    private fun metadata(context: Context, id: String) =
        if (autoRecordedLabel(context)) Metadata.autoRecorded(
            device = Device(type = Device.TYPE_PHONE),
            clientRecordId = id
        )
        else Metadata.manualEntry(clientRecordId = id)

    // 試用或訂閱就能加；否則電腦端最近 3 分鐘內有下指令也可以加
    fun allowed(c: Context) =
        Account.canSimulate(c) ||
            System.currentTimeMillis() - MockServiceState.lastDesktopCommandAt < 180_000L

    sealed class AddResult {
        data class Ok(val steps: Long, val minutes: Long) : AddResult()
        data class Failed(val message: String, val retry: Boolean = false) : AddResult()
    }

    // 依 cadence（步/分）換算時長後寫入
    suspend fun add(context: Context, steps: Long, cadence: Int): AddResult {
        if (!allowed(context)) return AddResult.Failed("需要試用或訂閱才能加步數", false)
        if (steps <= 0) return AddResult.Failed("步數要大於 0", false)
        if (availability(context) != Availability.AVAILABLE) {
            return AddResult.Failed("這支手機目前不能用 Health Connect", false)
        }
        // 自動加步（flush 協程）和手動面板共用，序列化避免並寫撞窗
        return writeLock.withLock { addLocked(context, steps, cadence) }
    }

    private suspend fun addLocked(context: Context, steps: Long, cadence: Int): AddResult {
        // 時窗結束於現在，起點不早於上次結尾與當天開始；距上次結尾不足 1 秒時先等 1 秒，
        // 確保時窗長度為正
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val floorStart = lastEnd(context).let { if (it > now) Instant.EPOCH else it }
        val windowEnd = if (Duration.between(floorStart, now).seconds >= 1) {
            now
        } else {
            delay(1_000)
            Instant.now().truncatedTo(ChronoUnit.SECONDS)
        }
        val durationSeconds = ceil(steps * 60.0 / cadence.coerceIn(60, MAX_CADENCE)).toLong()
        val dayStart = ZonedDateTime.ofInstant(windowEnd, ZoneId.systemDefault())
            .truncatedTo(ChronoUnit.DAYS).toInstant()
        val start = maxOf(windowEnd.minusSeconds(durationSeconds), floorStart, dayStart)
        if (!start.isBefore(windowEnd)) {
            return AddResult.Failed("剛過午夜，等一下再加", retry = true)
        }
        val actualSeconds = Duration.between(start, windowEnd).seconds

        val zoneRules = ZoneId.systemDefault().rules
        val records = mutableListOf<StepsRecord>()
        var left = steps
        // 以一分鐘為單位切片，依時間比例分配剩餘步數，最後一片取全部剩餘步數
        var cursor = start
        while (cursor.isBefore(windowEnd) && left > 0) {
            val slice = minOf(cursor.plusSeconds(60), windowEnd)
            val sliceSeconds = Duration.between(cursor, windowEnd).seconds
            val sliceSteps = if (slice == windowEnd) left
            else minOf(left, ceil(left.toDouble() * Duration.between(cursor, slice).seconds / sliceSeconds).toLong())
            if (sliceSteps > 0) {
                records += StepsRecord(
                    startTime = cursor,
                    startZoneOffset = zoneRules.getOffset(cursor),
                    endTime = slice,
                    endZoneOffset = zoneRules.getOffset(slice),
                    count = sliceSteps,
                    metadata = metadata(context, "jaltenix-${cursor.toEpochMilli()}")
                )
                left -= sliceSteps
            }
            cursor = slice
        }
        // SecurityException（權限被收回）回報為不重試的 Failed；其他寫入錯誤回報為可重試
        return try {
            // 每批最多 1000 筆
            for (chunk in records.chunked(1000)) {
                client(context).insertRecords(chunk)
            }
            prefs(context).edit().putLong("last_end", windowEnd.toEpochMilli()).apply()
            AddResult.Ok(steps, (actualSeconds + 59) / 60)
        } catch (e: CancellationException) {
            throw e  // 取消必須外拋，不能變成一般 Failed
        } catch (e: SecurityException) {
            AddResult.Failed("沒有寫入步數的權限，請到步數頁重新授權")
        } catch (e: Exception) {
            AddResult.Failed(e.message ?: "寫入失敗", retry = true)
        }
    }

    private fun lastEnd(context: Context): Instant =
        Instant.ofEpochMilli(prefs(context).getLong("last_end", 0))

    // 開啟 Health Connect 設定頁
    fun settingsIntent(): Intent =
        Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
