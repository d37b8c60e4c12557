/*
 * Renders the saved-items library: a chip row switches between the place list, the route list and
 * two built-in views (special places and the warehouse), and a search box plus category chips
 * filter whichever list is active. Places and routes are re-read from AppState only when its
 * libraryVersion changes, and each render filters them through match(). A one-shot openWarehouse
 * flag on the state can force the warehouse view open. Any row can set menuItem, which shows
 * ItemMenu over the screen until that menu's dismiss callback clears it.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaltenix.gpscontroller.ui.theme.HandFont
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.SansTc

/**
 * Category value that turns the category filter off, so every item passes that half of match().
 */
private const val ALL = "全部"

/**
 * Category value that matches items by their favorite flag instead of by their category text.
 */
private const val FAV = "★ 最愛"

private val SPECIAL_INTERVALS = listOf("每天", "14 天", "30 天", "活動期間", "其他")

// ───── 收藏 ─────
@Composable
fun FavoritesScreen(
    state: AppState,
    onGo: (Place) -> Unit,
    onRoute: (SavedRoute) -> Unit,
    onBack: () -> Unit = {},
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
    var cat by remember { mutableStateOf(ALL) }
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
    var menuItem by remember { mutableStateOf<Item?>(null) }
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
            WarehouseView(state, onGo, onBack)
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
            cats.forEach { name -> Chip(name, cat == name) { cat = name } }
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
                    items(filteredPlaces, key = { it.id }) { p -> placeRow(p, onGo) { menuItem = Item(Library.Kind.PLACE, p.id, p.name, p.category, p.favorite) } }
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
                        placeCard(p, onGo, c, iconColors, cardBgs) { menuItem = Item(Library.Kind.PLACE, p.id, p.name, p.category, p.favorite) }
                    }
                }
            }
            // Routes always use a single-column list whatever the theme, and tapping a row goes
            // through onRoute instead of onGo.
            Library.Kind.ROUTE -> LazyColumn(contentPadding = PaddingValues(bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(filteredRoutes, key = { it.id }) { r -> routeRow(r, onRoute) { menuItem = Item(Library.Kind.ROUTE, r.id, r.name, r.category, r.favorite) } }
            }
        }
    }
    // 項目選單
    menuItem?.let { it ->
        ItemMenu(state, it) { menuItem = null }
    }
}
