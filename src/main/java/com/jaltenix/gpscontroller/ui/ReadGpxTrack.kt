package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.net.Uri

/** 解析 GPX 檔，回傳軌跡。 */
suspend fun readGpxTrack(ctx: Context, uri: Uri): Gpx.Track =
    Gpx.read(ctx, uri)
