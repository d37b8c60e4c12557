package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox

@Composable
private fun SpecialView(state: AppState, places: List<Place>, onGo: (Place) -> Unit, onEdit: (Place) -> Unit) {
  val colors = LocalJaltenixColors.current
  val shapes = LocalJaltenixShapes.current
  val context = LocalContext.current
  val adding = remember { mutableStateOf(false) }
  val here = state.simulating
  val guidePrefs = remember { context.getSharedPreferences("jaltenix_ui", Context.MODE_PRIVATE) }
  val guideOpen = remember { mutableStateOf(guidePrefs.getBoolean("special_guide_open", true)) }

  // 點整張說明卡就收合／展開，並記住狀態
  Column(
    Modifier
      .fillMaxWidth()
      .then(if (colors.cartoon) Modifier.mBox(colors, shapes, radius = 16.dp, seed = 97) else Modifier.background(colors.surface, RoundedCornerShape(16.dp)))
      .clickable {
        guideOpen.value = !guideOpen.value
        guidePrefs.edit().putBoolean("special_guide_open", guideOpen.value).apply()
      }
      .padding(horizontal = 14.dp, vertical = 12.dp)
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Body("怎麼用", 15.sp, weight = FontWeight.Medium, modifier = Modifier.weight(1f))
      Body(if (guideOpen.value) "收起 ▴" else "展開 ▾", 12.5.sp, color = colors.soft)
    }
    if (guideOpen.value) {
      Spacer(Modifier.height(6.dp))
      listOf(
        "在下面挑一個地點按「飛過去」（之後不要按停止）",
        "從螢幕上方往下滑，把手機的「定位」關掉",
        "打開遊戲",
        "進到遊戲後，再把「定位」打開",
        "直接去拿"
      ).forEachIndexed { i, s ->
        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
          Body("${i + 1}.", 14.sp, weight = FontWeight.Medium, modifier = Modifier.width(22.dp))
          Body(s, 14.sp)
        }
      }
      Spacer(Modifier.height(4.dp))
      Body("找不到定位開關：點下面「📍 定位設定」也可以。", 12.5.sp, color = colors.soft)
    }
  }
  Spacer(Modifier.height(10.dp))
  SecondaryButton("📍 定位設定（開／關手機定位）", onClick = { context.runCatching { startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS")) } })
  Spacer(Modifier.height(10.dp))
  if (here != null) {
    SecondaryButton("＋ 把目前位置加入特殊地點", onClick = { adding.value = true })
    Spacer(Modifier.height(10.dp))
  }

  val listing = remember { mutableStateOf<Warehouse.SpecialListing?>(null) }
  val selectedRegion = remember { mutableStateOf<String?>(null) }
  val selectedInterval = remember { mutableStateOf<String?>(null) }

  LaunchedEffect(Unit) {
    listing.value = Warehouse.specialPlaces(context)
  }
  LazyColumn(
    contentPadding = PaddingValues(bottom = 110.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp)
  ) {
    item {
      Body(
        "特殊地點：依玩法挑選，可多選；寶可夢心得也在這裡。地點由社群整理，第一次按時說明與資料會同時交給您自行確認——我們只提供資料，不代為蒐集或飛行。",
        12.5.sp,
        color = LocalJaltenixColors.current.soft
      )
    }
    if (places.isEmpty()) {
      item { Body("還沒有。看得到一個地點就按「飛到這裡」，再把它加進來。", color = colors.soft, fontSize = 13.5.sp, modifier = Modifier.padding(vertical = 8.dp)) }
    }
    items(places, key = { it.id }) { place ->
      PlaceCard(place, modeName = null, onLoad = { onGo(place) }, onEdit = { onEdit(place) }, onDelete = {})
    }
    item {
      when (val l = listing.value) {
        is Warehouse.SpecialListing.Full ->
          Body(
            "✓ 已下載 ${l.places.size} 個特殊地點（含寶可夢心得）。盤子上的那些每日補給、道館休息室、展覽廳也一起收在這裡。",
            12.5.sp,
            color = colors.green,
            modifier = Modifier.padding(vertical = 4.dp)
          )
        is Warehouse.SpecialListing.Error ->
          Body(
            if (l.kept) "暫時無法檢查更新，先使用您已下載的舊版清單。" else l.error,
            12.5.sp,
            color = colors.orange,
            modifier = Modifier.padding(vertical = 4.dp)
          )
        else -> Unit
      }
    }
    when (val l = listing.value) {
      null -> item {
        Body(
          "正在確認是否有可下載的特殊地點清單…",
          12.5.sp,
          color = colors.soft,
          modifier = Modifier.padding(vertical = 4.dp)
        )
      }
      is Warehouse.SpecialListing.Error -> item {
        Body(l.detail, 12.5.sp, color = colors.soft, modifier = Modifier.padding(vertical = 4.dp))
      }
      is Warehouse.SpecialListing.Teaser -> item {
        Body(
          l.note,
          12.5.sp,
          color = colors.soft,
          modifier = Modifier.padding(vertical = 4.dp)
        )
      }
      is Warehouse.SpecialListing.Full -> run {
        val all = l.places
        // 只列出清單裡實際出現的類別
        val intervals = SPECIAL_INTERVALS.filter { interval -> all.any { specialInterval(it.every) == interval } }
        val regions = all.map { it.region }.distinct()
        item {
          FilterBar(intervals, selectedInterval, l.agreedAt, regions, selectedRegion)
        }
        val rv = selectedRegion.value
        val iv = selectedInterval.value
        val filtered = all
          .filter { (rv == null || it.region == rv) && (iv == null || specialInterval(it.every) == iv) }
          .sortedBy { it.region }
        if (filtered.isEmpty()) {
          item { Body("這個分類目前沒有地點。", color = colors.soft, fontSize = 13.5.sp, modifier = Modifier.padding(vertical = 8.dp)) }
        }
        items(filtered, key = { "rec-${it.region}-${it.name}" }) { rec ->
          SpecialHintCard(rec, onGo = onGo, state = state, context = context)
        }
      }
    }
  }

  if (adding.value && here != null) {
    Dialog({ adding.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
      val label = "特殊地點 ${places.size + 1}"
      SaveDialog(label, title = "加入特殊地點", onDismiss = { adding.value = false }) { name ->
        state.addPlace(name, here.first, here.second, "⭐ 特殊地點")
        state.libraryChanged()
        adding.value = false
        Toast.makeText(context, "已加入特殊地點「$name」", Toast.LENGTH_SHORT).show()
      }
    }
  }
}

// 特殊地點的類別，順序即篩選列的順序
private val SPECIAL_INTERVALS = listOf("每天", "14 天", "30 天", "活動期間", "其他")
