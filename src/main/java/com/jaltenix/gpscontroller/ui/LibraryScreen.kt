/*
 * Renders the saved-items library: a chip row switches between the place list, the route list and
 * two built-in views (special places and the warehouse), and a search box plus category chips
 * filter whichever list is active. Places and routes are re-read from AppState only when its
 * libraryVersion changes, and each render filters them through match(). A one-shot openWarehouse
 * flag on the state can force the warehouse view open. Any row can set menuItem, which shows
 * ItemMenu over the screen until that menu's dismiss callback clears it.
 */
package com.jaltenix.gpscontroller.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jaltenix.gpscontroller.ui.theme.HandFont
import com.jaltenix.gpscontroller.ui.theme.JaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.SansTc
import com.jaltenix.gpscontroller.ui.theme.mBox

/**
 * Category value that turns the category filter off, so every item passes that half of match().
 */
private const val ALL = "全部"

/**
 * Category value that matches items by their favorite flag instead of by their category text.
 */
private const val FAV = "★ 最愛"

// ───── 收藏 ─────
@Composable
fun FavoritesScreen(
    state: AppState,
    onGo: (Place) -> Unit,
    onRoute: (SavedRoute) -> Unit,
    onLogin: () -> Unit = {},
) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    val ctx = LocalContext.current
    var tab by remember { mutableStateOf(Library.Kind.PLACE) }
    // remember only reads openWarehouse on first composition, so later requests are handled by the
    // check on the next line.
    var warehouse by remember { mutableStateOf(state.openWarehouse) }
    var special by remember { mutableStateOf(false) }
    // Copies a pending warehouse request into local state and clears the shared flag so it fires
    // once; without the reset the warehouse view would reopen after every recomposition.
    if (state.openWarehouse) { warehouse = true; state.openWarehouse = false }
    var query by remember { mutableStateOf("") }
    val catState = remember { mutableStateOf(ALL) }
    var cat by catState
    // libraryVersion is the cache key: the lists below are reloaded only when it changes, so a
    // stale version leaves the screen showing old data.
    val v = state.libraryVersion
    val places = remember(v) { state.places() }
    val routes = remember(v) { state.routes() }
    // Categories also depend on the active tab, since places and routes carry separate category
    // sets.
    val cats = remember(v, tab) { Library.categories(ctx, tab) }
    // Holds the item whose action menu is open; null means no menu, and the dismiss callback
    // resets it to null.
    val menuState = remember { mutableStateOf<Item?>(null) }
    var menuItem by menuState
    // An item is kept when both filters pass. For example, with cat = FAV and query " Park ", a
    // favorite named "city park" passes, because the query is trimmed and matched
    // case-insensitively against the name or the category.
    fun match(name: String, category: String, fav: Boolean): Boolean {
        val catOk = cat == ALL || (cat == FAV && fav) || category == cat
        val qOk = query.isBlank() || name.contains(query.trim(), true) || category.contains(query.trim(), true)
        return catOk && qOk
    }
    // Both lists are filtered on every recomposition, not only the active tab's list, so the tab
    // switch below needs no recomputation.
    val filteredPlaces = places.filter { match(it.name, it.category, it.favorite) }
    val filteredRoutes = routes.filter { match(it.name, it.category, it.favorite) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(10.dp))
        // 標題列：顯示地點與路線數量
        if (c.cartoon) {
            Title("我的收藏", 32.sp)
        } else {
            Title("收藏", 36.sp, false)
            Label("我的收藏 · ${places.size} 個地點 · ${routes.size} 條路線", 13.sp)
        }
        Spacer(Modifier.height(10.dp))

        // 類型 chip（含「特殊地點」「菇菇倉庫」兩個內建視圖）
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                Library.Kind.PLACE to "地點 ${places.size}",
                Library.Kind.ROUTE to "路線 ${routes.size}",
            ).forEach { (k, l) ->
                val sel = !warehouse && !special && tab == k
                // Choosing a kind resets the category to ALL, because a category from the other
                // kind may not exist for this one.
                Chip(l, sel) { tab = k; cat = ALL; warehouse = false; special = false }
            }
            // Entering a built-in view leaves tab and cat unchanged, so the previous list and
            // filter come back when a kind chip is tapped.
            Chip("⭐ 特殊地點", special) { special = true; warehouse = false }
            Chip("🍄 菇菇倉庫", warehouse) { warehouse = true; special = false }
        }
        Spacer(Modifier.height(10.dp))

        if (warehouse) {
            WarehouseView(state, onGo, onLogin)
            // Leaves the Column lambda early, which skips the search box and lists. The item menu
            // sits outside the Column, so it still renders.
            return@Column
        }
        if (special) {
            // Special places are picked by exact category text, so the search query and the
            // category chips have no effect here.
            val specials = places.filter { it.category == "⭐ 特殊地點" }
            // Builds an Item from the place so the shared menu works the same way for places and
            // routes.
            SpecialView(state, specials, onGo) { menuItem = Item(Library.Kind.PLACE, it.id, it.name, it.category, it.favorite) }
            return@Column
        }
        Row(
            Modifier.fillMaxWidth().height(44.dp)
                .then(searchBox(c, shapes))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LineIcon("search", c.soft, 18.dp)
            Spacer(Modifier.width(8.dp))
            Box(Modifier.weight(1f)) {
                if (query.isEmpty()) Body("搜尋名稱或分類", fontSize = 14.sp, color = c.soft)
                BasicTextField(
                    value = query, onValueChange = { query = it },
                    singleLine = true, textStyle = TextStyle(color = c.ink, fontSize = 15.sp, fontFamily = if (c.cartoon) HandFont else SansTc),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The clear button appears only while there is text; tapping it empties the query,
            // which also brings the placeholder back.
            if (query.isNotEmpty()) Body("✕", fontSize = 15.sp, color = c.soft,
                modifier = Modifier.clickable { query = "" }.padding(start = 8.dp))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(vertical = 10.dp)) {
            FavoritesCategoryChips(cats, catState)
        }
        // The empty check uses only the active tab's list, so a route match cannot hide the empty
        // message on the place tab.
        val empty = if (tab == Library.Kind.PLACE) filteredPlaces.isEmpty() else filteredRoutes.isEmpty()
        if (empty) {
            Column(Modifier.fillMaxWidth().padding(top = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Jaltenix(c, 100.dp, face = MascotFace.WINK)
                Spacer(Modifier.height(14.dp))
                // The text depends on whether any filter is active. With no query and cat = ALL,
                // the list is truly empty and the text says nothing is saved yet. With a query
                // such as "x" that matches nothing, it shows the not-found message instead.
                Title(if (query.isBlank() && cat == ALL)
                    (if (tab == Library.Kind.PLACE) "還沒有收藏" else "還沒有路線") else "找不到符合的", fontSize = 21.sp)
                Spacer(Modifier.height(6.dp))
                Body(
                    if (query.isBlank() && cat == ALL)
                        (if (tab == Library.Kind.PLACE) "在地圖按「收藏」，或在電腦按「推送到手機」\n就會出現在這裡"
                            else "在地圖按「路線」可以畫一條、匯入 GPX，\n或在電腦按「推送到手機」")
                    else "換個關鍵字或分類看看", fontSize = 14.sp, color = c.soft, align = TextAlign.Center,
                )
            }
        } else when (tab) {
            // The cartoon theme shows places in a single-column list, and other themes show them
            // in a two-column card grid.
            Library.Kind.PLACE -> if (c.cartoon) {
                LazyColumn(contentPadding = PaddingValues(bottom = 110.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keying rows by id keeps each row's identity stable while filtering adds and
                    // removes items.
                    placeItems(filteredPlaces, onGo, menuState)
                }
            } else {
                // 卡片網格
                val cardBgs = if (c.dark) listOf(Color(0xFF5A3F3B), Color(0xFF3F4A3B), Color(0xFF4A3F33), Color(0xFF3A4248))
                    else listOf(Color(0xFFE9CFC9), Color(0xFFD9E0CF), Color(0xFFECE0CF), Color(0xFFDFE3E6))
                val iconColors = listOf(Color(0x8CDCAAA2), Color(0x99A9B79E), Color(0x8CC4AD93))
                LazyVerticalGrid(columns = GridCells.Fixed(2),
                    contentPadding = PaddingValues(top = 6.dp, bottom = 110.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    items(filteredPlaces, key = { it.id }) { p ->
                        placeCard(p, onGo, c, iconColors, cardBgs, placeMenuAction(p, menuState))
                    }
                }
            }
            // Routes always use a single-column list whatever the theme, and tapping a row goes
            // through onRoute instead of onGo.
            Library.Kind.ROUTE -> LazyColumn(contentPadding = PaddingValues(bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                routeItems(filteredRoutes, onRoute, menuState)
            }
        }
    }
    // 項目選單
    menuItem?.let { it ->
        ItemMenu(state, it) { menuItem = null }
    }
}

/** A place as a card of the two-column grid: a tinted tile with its icon, then its name and category. */
@Composable
fun placeCard(p: Place, onGo: (Place) -> Unit, c: JaltenixColors, iconColors: List<Color>, cardBgs: List<Color>, onMore: () -> Unit) {
    // The id's hash picks the tile and icon colours, so a place keeps its colours.
    val i = p.id.hashCode() and Int.MAX_VALUE
    Column(Modifier.fillMaxWidth().clickable(onClick = placeGoAction(onGo, p))) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(cardBgs[i % cardBgs.size], RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center) {
            Box(Modifier.size(54.dp).background(iconColors[i % iconColors.size], CircleShape), contentAlignment = Alignment.Center) {
                LineIcon(if (p.category.contains("咖啡")) "cup" else "pin", c.ink, 26.dp)
            }
            Body("⋯", fontSize = 20.sp, modifier = Modifier.align(Alignment.TopEnd).clickable(onClick = onMore)
                .padding(horizontal = 10.dp, vertical = 4.dp))
        }
        Spacer(Modifier.height(8.dp))
        Body((if (p.favorite) "★ " else "") + p.name, fontSize = 15.sp, weight = FontWeight.Medium, maxLines = 1)
        Label(p.category.ifBlank { "%.4f, %.4f".format(p.lat, p.lng) }, 11.sp)
    }
}

@Composable
fun SpecialView(state: AppState, places: List<Place>, onGo: (Place) -> Unit, onEdit: (Place) -> Unit) {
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
    if (places.isNotEmpty()) item(content = myPlacesHeader)
    val placeRow = SpecialViewRow(places, onGo, onEdit)
    items(places.size, key = { places[it].id }) { i -> placeRow(this, i) }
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
            if (l.kept) "暫時無法檢查更新，先使用您已下載的舊版清單。" else l.message,
            12.5.sp,
            color = colors.orange,
            modifier = Modifier.padding(vertical = 4.dp)
          )
        else -> Unit
      }
    }
    listing.value?.let { l -> item { SpecialRecHeader(remember(l) { mutableStateOf(l) }) } }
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
      is Warehouse.SpecialListing.Teaser -> item { SpecialTeaserItem(l, colors) }
      is Warehouse.SpecialListing.Full -> run {
        val all = l.places
        // 只列出清單裡實際出現的類別
        val intervals = SPECIAL_INTERVALS.filter { interval -> all.any { specialInterval(it.every) == interval } }
        val regions = all.map { it.region }.distinct()
        item {
          SpecialViewContent(intervals, selectedInterval, l, regions, selectedRegion)(this)
        }
        val rv = selectedRegion.value
        val iv = selectedInterval.value
        val filtered = all
          .filter { (rv == null || it.region == rv) && (iv == null || specialInterval(it.every) == iv) }
          .sortedWith(compareBy<Warehouse.Special> { it.region }.then(SpecialIntervalComparator()))
        if (filtered.isEmpty()) {
          item { SpecialViewEmptyContent(colors)(this) }
        }
        // A recommended spot flies as a Place with a "rec-" id.
        val recRow = SpecialItemContent(filtered, { sp -> onGo(Place("rec-${sp.name}", sp.name, sp.region, sp.lat, sp.lng)) }, state, context)
        items(filtered.size, key = { "rec-${filtered[it].region}-${filtered[it].name}" }) { i -> recRow(this, i) }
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

/*
 * Holds small helpers for a library screen: extension accessors that read and write Boolean,
 * String and listing states, a toggle that flips one Boolean state and saves it to
 * SharedPreferences, and a Chip composable that draws a tappable pill. The pill's fill, border and
 * text colour follow its selected flag and the current theme.
 */
// Accessors for SpecialView's remembered states; the toggle also persists the guide flag.
private fun MutableState<Boolean>.readGuideFlag() = value
private fun MutableState<Boolean>.writeGuideFlag(v: Boolean) { value = v }
private fun MutableState<Boolean>.toggleGuideOpen(
    prefs: SharedPreferences
) {
    // The state is flipped before the preference write, so the read on the next line saves the new
    // value rather than the old one.
    writeGuideFlag(!readGuideFlag())
    // apply() saves in the background, so the in-memory state changes at once even while the write
    // is still pending.
    prefs.edit().putBoolean("special_guide_open", readGuideFlag()).apply()
}

private val MutableState<Warehouse.SpecialListing>.specialListing: Warehouse.SpecialListing
    get() = value
private val MutableState<String>.specialName: String get() = value
private val MutableState<String>.specialCode: String get() = value

// Small toggle pill.
@Composable
fun Chip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val c = LocalJaltenixColors.current
    val s = LocalJaltenixShapes.current
    // With cartoon set, mBox is seeded by label.hashCode(), so a label gets the same seed on every
    // recomposition. Otherwise a 99.dp radius fully rounds the ends of any chip under 198.dp tall.
    val chipBase =
        if (c.cartoon) {
            Modifier.mBox(
                c, s,
                fill = if (selected) (if (c.dark) c.a4 else c.ink) else c.surface,
                14.dp,
                seed = label.hashCode()
            )
        } else {
            Modifier
                .background(if (selected) c.ink else Color.Transparent, RoundedCornerShape(99.dp))
                .border(1.dp, if (selected) c.ink else c.line, RoundedCornerShape(99.dp))
        }
    Box(
        modifier
            .then(chipBase)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Body(
            label, fontSize = 14.sp,
            color = if (selected) { if (c.cartoon) (if (c.dark) c.onAccent else c.a4) else c.bg } else c.ink,
            weight = FontWeight.Medium
        )
    }
}

/*
 * Draws one library list row: a round icon badge, a title and subtitle column, a label pill and an
 * overflow button. Every decorated part switches on mc.cartoon between mBox styling and a plain
 * rounded background. The row and the label pill both call onClick, while only the overflow button
 * calls onMoreClick.
 */
// A library row with an icon, a title, a subtitle, a label and a more button.
@Composable
fun ItemRow(icon: String, title: String, selected: Boolean, subtitle: String, label: String, colorIndex: Int, onClick: () -> Unit, onMoreClick: () -> Unit) {
    val mc = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    // Indexed with colorIndex and 3, so any Int picks one of the four, e.g. 5 gives 1 (a2) and -1
    // gives 3 (a4).
    val tagColors = listOf(mc.a3, mc.a2, mc.a1, mc.a4)
    // clickable sits before padding, so the padded area is part of the tap target too; the end
    // padding is only 4dp because the overflow button adds its own.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (mc.cartoon) Modifier.mBox(mc, shapes, radius = 16.dp, seed = colorIndex,) else Modifier
                .background(mc.surface, RoundedCornerShape(16.dp)))
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 40dp box with a 20dp corner radius is a circle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .then(if (mc.cartoon) Modifier.mBox(mc, shapes, tagColors[colorIndex and 3], 20.dp, false, seed = 2) else Modifier.background(mc.bg, RoundedCornerShape(20.dp))),
            contentAlignment = Alignment.Center
        ) {
            // The icon is drawn in onAccent on the cartoon badge and in ink on the plain
            // background.
            LineIcon(icon, if (mc.cartoon) mc.onAccent else mc.ink)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes the leftover width, pushing the label and overflow button to the row's
        // end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A selected item gets a star prefixed to its title.
            Body(
                (if (selected) "★ " else "") + title,
                fontSize = 16.sp,
                weight = FontWeight.Medium
            )
            Body(subtitle, fontSize = 12.sp, color = mc.soft)
        }
        // The label pill has its own clickable with the same onClick as the row.
        Box(
            modifier = Modifier
                .then(
                    if (mc.cartoon) Modifier.mBox(
                        mc,
                        shapes,
                        mc.a4,
                        radius = 12.dp,
                        seed = 6
                    ) else Modifier.background(mc.ink, RoundedCornerShape(14.dp))
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 11.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Label(label, 13.sp, if (mc.cartoon) mc.onAccent else mc.bg)
        }
        // overflow button
        Box(
            modifier = Modifier
                .clickable(onClick = onMoreClick)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Only this box calls onMoreClick rather than onClick.
            Body("⋯", fontSize = 20.sp, weight = FontWeight.Medium)
        }
    }
}

/*
 * Shows a modal menu of actions for one library item, drawn over a dimmed scrim. A local state
 * string decides, on each recomposition, whether to draw the menu or one of three follow-up
 * dialogs. Every action handler receives the context, the item, the shared AppState and onDismiss,
 * so each path closes the menu itself.
 */
// Context menu for a library item; rename, delete and category each switch the menu to their own dialog.
@Composable
fun ItemMenu(
    state: AppState,
    item: Item,
    onDismiss: () -> Unit
) {
    val colors = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    val context = LocalContext.current
    // Starts as "menu"; any value other than the three dialog names falls through to drawing the
    // menu. The state is local, so it starts over as "menu" whenever ItemMenu re-enters
    // composition.
    var menu by remember { mutableStateOf("menu") }
    // Picks the noun used in the delete dialog's warning: one word for places, another for every
    // other kind.
    val kindLabel = if (item.kind == Library.Kind.PLACE) "地點" else "路線"

    // Rows set this state rather than opening dialogs directly; the resulting recomposition lands
    // in one of these branches.
    when (menu) {
        "rename" -> {
            // The dialog's dismiss is the outer onDismiss, so cancelling closes the whole menu
            // instead of going back to the list of actions.
            SaveDialog(
                suggested = item.name,
                title = "改名",
                onDismiss = onDismiss,
                onSave = { name -> renameItem(context, item, state, onDismiss, name) }
            )
            // The early return keeps the scrim and menu from being drawn behind the dialog.
            return
        }
        "delete" -> {
            ConfirmDialog(
                title = "刪除「${item.name}」？",
                message = "刪除後，下次推送到電腦時電腦上的這個$kindLabel 也會一起刪掉。",
                confirmLabel = "刪除",
                onDismiss = onDismiss,
                onConfirm = { deleteItem(context, item, state, onDismiss) }
            )
            return
        }
        "category" -> {
            CategoryDialog(
                item = item,
                onDismiss = onDismiss,
                onSelect = { cat -> moveItemToCategory(context, item, state, onDismiss, cat) }
            )
            return
        }
    }

    // The Scrim
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Order matters: padding before the background leaves a margin around the box, while the
        // vertical padding after verticalScroll sits inside the scrolling content.
        val dialogModifier = Modifier
            .padding(28.dp)
            .fillMaxWidth()
            .then(
                if (colors.cartoon) Modifier.mBox(colors, shapes, radius = 20.dp, seed = 71)
                else Modifier.background(colors.surface, RoundedCornerShape(22.dp))
            )
            .clickable(enabled = false) {}
            .verticalScroll(rememberScrollState())
            .padding(vertical = 14.dp)

        Column(
            modifier = dialogModifier
        ) {
            Title(item.name, 20.sp, false, Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
            Spacer(Modifier.height(6.dp))

            MenuRow("✏️  改名") {
                menu = "rename"
            }

            // 只有地点 (Place) 可以成为特殊地点
            if (item.kind == Library.Kind.PLACE) {
                // Membership is an exact match on the category string, and the same flag drives
                // both the row label and the value handed to toggleSpecialPlace.
                val isSpecial = item.category == "⭐ 特殊地點"
                MenuRow(if (isSpecial) "⭐  移出特殊地點" else "⭐  加入特殊地點") {
                    toggleSpecialPlace(context, item, isSpecial, state, onDismiss)
                }
            }

            // A blank category gives no suffix; a category "Work" appends a note naming "Work" as
            // the current category.
            val curCatStr = if (item.category.isBlank()) "" else "（目前：${item.category}）"
            MenuRow("\uD83D\uDDC2  移動到分類$curCatStr") {
                menu = "category"
            }
            val favOn = item.favorite
            // Unlike rename, delete and category, this row and the special-place row call their
            // handlers straight away without a dialog.
            MenuRow(if (favOn) "☆  取消最愛" else "★  設為最愛") {
                toggleFavorite(context, item, state, onDismiss)
            }

            // Red marks the only destructive action; it still opens a confirmation before anything
            // is removed.
            MenuRow("\uD83D\uDDD1  刪除", color = Color(0xFFE4572E)) {
                menu = "delete"
            }
        }
    }
}

/*
 * Each menu action writes one change through Library, keyed by the item's kind and id, and then
 * goes through one shared finish step. That step refreshes the app state, shows a short toast and
 * closes the menu through onDone, so every handler ends the same way.
 */
// Action handlers of the item menu (rename, delete, category and favourite changes) and the
// menu row composable that the menu uses.

// Reports a finished library change: refreshes the library, shows the message and closes the menu.
private fun itemMenuDone(state: AppState, context: Context, onDone: () -> Unit, message: String) {
    // The state is told about the change before the toast and onDone run, so the library is
    // refreshed by the time the menu closes.
    state.libraryChanged(); Toast.makeText(context, message, Toast.LENGTH_SHORT).show(); onDone()
}

private fun renameItem(context: Context, item: Item, state: AppState, onDone: () -> Unit, n: String) {
    Library.rename(context, item.kind, item.id, n)
    // The toast repeats the new name exactly as passed in, with no trimming or check done here.
    itemMenuDone(state, context, onDone, "已改名為「$n」")
}

private fun deleteItem(context: Context, item: Item, state: AppState, onDone: () -> Unit) {
    Library.delete(context, item.kind, item.id)
    // The name comes from the Item passed in, so the message can still show it after the stored
    // entry is gone.
    itemMenuDone(state, context, onDone, "已刪除「${item.name}」")
}

private fun moveItemToCategory(context: Context, item: Item, state: AppState, onDone: () -> Unit, cat: String) {
    Library.setCategory(context, item.kind, item.id, cat)
    // A blank category means no category: for example, "" gives the message 已移出分類 instead of
    // naming a category.
    itemMenuDone(state, context, onDone, if (cat.isBlank()) "已移出分類" else "已移到「$cat」")
}

// Moves the item into the special-places category, or out of it when it is already there.
private fun toggleSpecialPlace(context: Context, item: Item, isSp: Boolean, state: AppState, onDone: () -> Unit) {
    // Moving out sets a blank category rather than restoring an earlier one, so the item ends up
    // with no category.
    Library.setCategory(context, item.kind, item.id, if (isSp) "" else "⭐ 特殊地點")
    itemMenuDone(state, context, onDone, if (isSp) "已移出特殊地點" else "已加入特殊地點")
}

private fun toggleFavorite(context: Context, item: Item, state: AppState, onDone: () -> Unit) {
    Library.setFavorite(context, item.kind, item.id, !item.favorite)
    // item is not updated here, so its old favorite flag picks the message: false is stored as
    // true and shows 已設為最愛.
    itemMenuDone(state, context, onDone, if (item.favorite) "已取消最愛" else "已設為最愛（會排在最前面）")
}

/**
 * The click area spans the full width and includes the padding, so the whole row reacts to a tap;
 * a null color is passed straight on to Body.
 */
@Composable
fun MenuRow(text: String, color: Color? = null, onClick: () -> Unit) = Box(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 13.dp)
) { Body(text, 16.sp, color) }

/*
 * Shows a modal over the whole screen for moving one item into a category. The user either taps
 * one of the names that Library.categories returns for the item's kind, or types a new name. The
 * chosen name leaves only through onSelect. The dialog neither stores the choice nor closes
 * itself, so the caller must save the change and remove the dialog. Every surface switches between
 * a hand-drawn mBox look and plain rounded backgrounds, depending on colors.cartoon.
 */
// Dialog for moving an item into an existing category or a newly typed one.
// An empty category name stands for "uncategorized".
@Composable
private fun CategoryDialog(
    item: Item,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val colors = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    val context = LocalContext.current
    // remember has no keys, so the category list is read once when the dialog enters composition.
    // It does not reload if Library changes, or if item.kind changes, while the dialog stays open.
    val categories = remember { Library.categories(context, item.kind) }
    // The typed name lives only in this dialog's state and is dropped when the dialog leaves
    // composition.
    var newName by remember { mutableStateOf("") }
    // A translucent scrim fills the screen, and a tap on it calls onDismiss, the same as the
    // cancel button.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color(0x66000000))
                .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 560dp tall. Past that, only the category list below shrinks, so
        // the title, the input row and the buttons stay visible.
        Column(
            modifier =
                Modifier
                    .padding(24.dp)
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .then(
                        if (colors.cartoon) {
                            Modifier.mBox(colors, shapes, radius = 20.dp, seed = 73)
                        } else {
                            Modifier.background(colors.surface, RoundedCornerShape(22.dp))
                        },
                    )
                    .clickable(enabled = false, onClick = {})
                    .padding(18.dp),
        ) {
            Title("移動到分類", fontSize = 22.sp)
            Spacer(Modifier.height(8.dp))
            // weight(1f, fill = false) lets a short list take just its own height. A long list
            // takes the space left under the cap and scrolls inside it.
            Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                // The empty string is put first, so the uncategorized row always heads the list,
                // even when Library returns no categories.
                for (cat in listOf("") + categories) {
                    // Keyed on onSelect and cat, each row keeps the same click lambda across
                    // recompositions. It gets a new one only when the callback or that row's name
                    // changes.
                    val selectCat = remember(onSelect, cat) { { onSelect(cat) } }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable(onClick = selectCat)
                                .padding(vertical = 11.dp),
                    ) {
                        // The filled dot marks the item's current category by exact string match.
                        // An item whose category is "" therefore gets its dot on the uncategorized
                        // row.
                        Body(
                            text = if (cat == item.category) "●" else "○",
                            fontSize = 14.sp,
                            color = colors.soft,
                        )
                        Spacer(Modifier.width(10.dp))
                        // ifBlank gives the empty entry the 不分類 label. Any other all-blank name
                        // would show that label too.
                        Body(text = cat.ifBlank { "不分類" }, fontSize = 16.sp)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(46.dp)
                            .then(searchBox(colors, shapes))
                            .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint sits in the same CenterStart box as the text field, so it appears
                    // under the empty field and disappears once one character is typed.
                    if (newName.isEmpty()) Body("新分類名稱", fontSize = 15.sp, color = colors.soft)
                    // take(20) caps the input. Pasting 25 characters keeps the first 20.
                    BasicTextField(
                        value = newName,
                        onValueChange = { newName = it.take(20) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle =
                            TextStyle(
                                color = colors.ink,
                                fontSize = 15.sp,
                                fontFamily = if (colors.cartoon) HandFont else SansTc,
                            ),
                        singleLine = true,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The name is trimmed before use: "  Trips " is sent as "Trips", and
                // whitespace-only input does nothing. The name is not checked against the list, so
                // typing an existing category just selects it.
                Box(
                    modifier =
                        Modifier
                            .height(46.dp)
                            .then(
                                if (colors.cartoon) {
                                    Modifier.mBox(colors, shapes, fill = colors.a4, radius = 14.dp, seed = 8)
                                } else {
                                    Modifier.background(colors.ink, RoundedCornerShape(16.dp))
                                },
                            )
                            .clickable(onClick = {
                                val name = newName.trim()
                                if (name.isNotEmpty()) onSelect(name)
                            })
                            .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label colour is chosen to contrast with the button fill: onAccent on a4
                    // in cartoon mode, bg on ink otherwise.
                    Body(
                        "新增",
                        fontSize = 15.sp,
                        color = if (colors.cartoon) colors.onAccent else colors.bg,
                        weight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            SecondaryButton("取消", onClick = onDismiss)
        }
    }
}

/*
 * Maps free-form interval text onto a fixed set of interval labels. specialInterval always returns
 * one of the SPECIAL_INTERVALS labels.
 */
/**
 * The fixed labels specialInterval can return; the last entry is its fallback for text matching no
 * other rule.
 */
val SPECIAL_INTERVALS = listOf("每天", "14 天", "30 天", "活動期間", "其他")

/**
 * Rules are tested in order and the first match wins. For example, text containing both "14" and
 * "30" maps to "14 天", and "140" also maps there because only substrings are checked. Empty text
 * matches no rule and falls to "其他".
 */
fun specialInterval(every: String): String = when {
    every.startsWith("每天") -> "每天"
    "14" in every -> "14 天"
    "30" in every -> "30 天"
    "活動" in every -> "活動期間"
    else -> "其他"
}

// 收藏清單中「我的特殊地點」小標題的 item 內容
internal val myPlacesHeader: @Composable LazyItemScope.() -> Unit = {
    Label("我的特殊地點", 13.sp)
}
