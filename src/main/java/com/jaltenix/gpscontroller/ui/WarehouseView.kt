/*
 * Shows the mushroom warehouse screen, driven by a Warehouse.Listing that starts as null and is
 * replaced by a loading message, an error with a retry button, a teaser, or the subscriber list.
 * The listing is loaded each time the refresh counter changes and is fetched again every 60
 * seconds with auto = true. The retry button, the update pill, claims and successful releases all
 * increment that counter. Subscribers can filter the list by a color bucket computed by colorOf.
 * Claiming and cancelling open confirmation dialogs; claimAndRefresh and ReleaseConfirmDialog then
 * call Warehouse.claim or Warehouse.release on the composition's coroutine scope and toast a
 * refusal. A claimed item that has coordinates is passed to onGo as a Place.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.mBox
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 菇種顏色：視覺分類、篩選與統計用
private val COLORS = listOf("紅", "黃", "藍", "紫", "白", "粉紅", "灰", "冰藍", "元素")
/**
 * Matches when the kind contains any one of the five element words. colorOf and kindColor both use
 * it, so element kinds share a single bucket and a single tint.
 */
private fun isElement(kind: String) = Regex("水晶|火|電|毒|水").containsMatchIn(kind)
/**
 * Order matters here: 粉紅 contains 紅 and 冰藍 contains 藍, so these two are checked first. The
 * fallback scans COLORS without its last two entries (冰藍, 元素), which are already handled. For
 * example, "大紅菇" gives 紅, and a kind that matches nothing gives 其他.
 */
private fun colorOf(kind: String): String = when {
    kind.contains("粉紅") -> "粉紅"
    kind.contains("冰藍") -> "冰藍"
    // A kind that contains both an element word and a plain color word is counted as 元素, because
    // this check runs before the color scan.
    isElement(kind) -> "元素"
    else -> COLORS.dropLast(2).firstOrNull { kind.contains(it) } ?: "其他"
}

// 載入中 / 失敗（重新整理） / 試閱 / 訂閱者清單；每分鐘自動更新一次。
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WarehouseView(state: AppState, onGo: (Place) -> Unit, onLogin: () -> Unit) {
    val c = LocalJaltenixColors.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null only before the first load completes. Later refreshes overwrite the value in place, so
    // the old list stays on screen until the new one arrives.
    var listing by remember { mutableStateOf<Warehouse.Listing?>(null) }
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    // The item whose claim dialog is open. Null means no dialog; cancel below works the same way
    // for the cancel dialog.
    val confirmState = remember { mutableStateOf<Warehouse.Item?>(null) }
    var confirm by confirmState
    // Set while a claim request is in flight, so a second confirm cannot launch a duplicate claim.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Null means every item is shown; otherwise it holds a COLORS entry or 其他.
    var color by remember { mutableStateOf<String?>(null) }   // 顏色篩選
    val cancelState = remember { mutableStateOf<Warehouse.Item?>(null) }
    var cancel by cancelState

    // Keyed on refresh, so each increment restarts this effect and cancels any load still running
    // for the previous key.
    LaunchedEffect(refresh) { listing = Warehouse.list(ctx) }
    // Keyed on Unit, so the loop starts once and is cancelled only when the view leaves
    // composition. It passes auto = true, which the manual loads do not.
    LaunchedEffect(Unit) { while (true) { delay(60_000); listing = Warehouse.list(ctx, auto = true) } }

    // Binding to a local val lets each branch smart-cast the listing type.
    when (val l = listing) {
        null -> Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
            Body("載入中…", color = c.soft)
        }
        is Warehouse.Listing.Error -> Column(Modifier.fillMaxWidth().padding(top = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Body(l.message, color = c.soft, align = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            // Retrying just bumps the counter; the effect above does the reload.
            SecondaryButton("重新整理") { refresh++ }
        }
        is Warehouse.Listing.Teaser -> TeaserView(l, state.account is Account.Status.LoggedOut, onLogin)
        is Warehouse.Listing.Subscriber -> {
            // Trial accounts see the trial banner and the subscribe button above the list.
            if (l.trial) {
                Body("試用前 3 天：每天可以認領 1 朵（只有顏色菇）。訂閱後每天 3 朵，元素菇也看得到。",
                    color = c.soft, fontSize = 13.5.sp, modifier = Modifier.padding(bottom = 8.dp))
                SubscribeButton()
                Spacer(Modifier.height(12.dp))
            }
            Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Body("今天已認領 ${l.used}/${l.limit} 朵", fontSize = 17.sp, weight = FontWeight.Medium)
                    Body("一朵最多 ${l.maxClaims} 人 · 共 ${l.items.size} 朵", color = c.soft, fontSize = 14.sp)
                }
                SmallPill("↻ 更新") { refresh++ }
            }
            // Maps each bucket to its item count, for example items 紅, 紅, 水晶 give {紅=2, 元素=1}.
            val counts = l.items.groupingBy { colorOf(it.kind) }.eachCount()
            // The chip row appears when there are at least two buckets, or while a filter is on so
            // it can be cleared; with a single bucket and no filter, filtering would change nothing.
            if (counts.size > 1 || color != null) FlowRow(Modifier.padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // 篩選只隱藏、不改排序；自己認領的不論顏色永遠留著
                ColorChip("全部 ${l.items.size}", null, color == null) { color = null }
                // Iterating COLORS rather than counts keeps the chip order fixed, whatever order
                // the items come in. 其他 is not in COLORS, so it gets its own chip below.
                COLORS.filter { counts.containsKey(it) }.forEach { col ->
                    ColorChip("$col ${counts[col]}", kindColor(col), color == col) {
                        // Tapping the chip that is already selected clears the filter.
                        color = if (color == col) null else col
                    }
                }
                // 認不出顏色的歸到「其他」
                if (counts.containsKey("其他"))
                    // kindColor("") falls through to the neutral default tint.
                    ColorChip("其他 ${counts["其他"]}", kindColor(""), color == "其他") { color = if (color == "其他") null else "其他" }
            }
            // Items the user has claimed always stay visible. For example, with the 紅 filter on, a
            // claimed 水晶 item is still listed.
            val shown = if (color == null) l.items
                else l.items.filter { it.mine || colorOf(it.kind) == color }
            // The empty-warehouse message depends on all items, not on the filtered list, so a
            // filter that matches nothing shows an empty list instead.
            if (l.items.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(top = 30.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Jaltenix(c, size = 100.dp, sleeping = true)
                    Spacer(Modifier.height(14.dp))
                    Title("倉庫現在是空的", fontSize = 21.sp)
                    Spacer(Modifier.height(6.dp))
                    Body("找到新的會放進來，晚點再回來看看",
                        color = c.soft, fontSize = 14.sp, align = TextAlign.Center)
                }
            } else LazyColumn(contentPadding = PaddingValues(bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying rows by id keeps each row's identity across refreshes and filter changes.
                shroomItems(shown, l, onGo, confirmState, cancelState)
            }

            // 取消認領前先確認
            cancel?.let { item ->
                Dialog(
                    onDismissRequest = { cancel = null },
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    // The dialog state is cleared before launching. The refresh after a release
                    // reloads the used count and the mine flags.
                    ReleaseConfirmDialog(scope, ctx, item, cancelState, refreshState)
                }
            }

            // 認領確認：次數用完只提示，否則認領後飛過去
            confirm?.let { item ->
                Dialog(
                    onDismissRequest = { confirm = null },
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    // Based on the listing shown when the dialog opens. When nothing is left, the
                    // confirm button only closes the dialog.
                    val left = l.limit - l.used
                    ConfirmDialog(
                        title = "認領這朵 ${item.size}${item.kind}？",
                        message = if (left <= 0) "今天的 ${l.limit} 次已經用完了，明天再來。"
                            else "認領後才看得到位置，會用掉今天 1 次（還剩 $left 次）。\n一朵最多 ${l.maxClaims} 人，滿了就不會再給別人。",
                        confirmLabel = if (left <= 0) "知道了" else "認領並飛過去",
                        onDismiss = { confirm = null },
                        onConfirm = {
                            confirm = null
                            if (left > 0 && !busy) { busy = true; scope.launch {
                                // busy is reset and the list refreshed whether or not the claim
                                // succeeds. Only the item returned by the claim, not the listed
                                // one, is passed to fly.
                                claimAndRefresh(ctx, item, refreshState, onGo, busyState)
                            } }
                        },
                    )
                }
            }
        }
    }
}

// 有座標才飛過去
fun fly(onGo: (Place) -> Unit, item: Warehouse.Item) {
    // Copying the properties into locals lets the null checks smart-cast to non-null coordinates.
    val la = item.lat; val ln = item.lng
    if (la != null && ln != null)
        // The place id gets a "wh-" prefix, so item id 42 becomes "wh-42".
        onGo(Place("wh-${item.id}", "${item.size}・${item.kind}", item.place, la, ln))
}

/**
 * Teaser card for non-subscribers: a total count broken down by size, the kinds seen, a pitch, and
 * a subscribe button. Logged-out users get a login button; logged-in users get a hint to log in
 * with the payment Email.
 */
@Composable
private fun TeaserView(t: Warehouse.Listing.Teaser, loggedOut: Boolean, onLogin: () -> Unit) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)
        .then(if (c.cartoon) Modifier.mBox(c, shapes, radius = 18.dp, seed = 91)
              else Modifier.background(c.surface, RoundedCornerShape(18.dp)))
        .padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Jaltenix(c, size = 90.dp, outfit = Outfit.DETECTIVE)
        Spacer(Modifier.height(12.dp))
        Title("菇菇倉庫", fontSize = 24.sp)
        Spacer(Modifier.height(6.dp))
        // For total 5 and bySize {大=3, 中=2}, the text reads "現在倉庫裡有 5 朵（大 3、中 2）", with entries in
        // the map's iteration order. A total of 0 or less shows the empty text.
        val summary = if (t.total > 0) buildString {
            append("現在倉庫裡有 ${t.total} 朵")
            append(t.bySize.entries.joinToString("、", "（", "）") { "${it.key} ${it.value}" })
        } else "倉庫現在是空的"
        Body(summary, fontSize = 15.sp, weight = FontWeight.Medium, align = TextAlign.Center)
        // 出現過的菇種
        if (t.kinds.isNotEmpty())
            Body(t.kinds.joinToString("・"), color = c.soft, fontSize = 12.5.sp,
                modifier = Modifier.padding(top = 4.dp), align = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Body("我們整天在全世界找「沒人打的大菇」放進倉庫。\n試用前 3 天每天可以認領 1 朵（顏色菇），訂閱會員每天 3 朵、元素菇也看得到。",
            color = c.soft, fontSize = 13.5.sp, align = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        SubscribeButton(true)
        if (loggedOut) {
            Spacer(Modifier.height(12.dp))
            SecondaryButton("已經訂閱：用 Email 登入", onClick = onLogin)
        } else {
            Body("已經訂閱的話：用付款時的 Email 登入這支手機",
                color = c.ink, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp),
                align = TextAlign.Center)
        }
    }
}

/**
 * One item row: a tinted badge, the size and kind, the place and time left, when it was found, and
 * how many claims it has. Rows the user has claimed get a tinted fill in cartoon mode and offer
 * fly and cancel; other rows offer a claim.
 */
@Composable
internal fun ShroomRow(item: Warehouse.Item, maxClaims: Int, onClaim: () -> Unit, onPass: () -> Unit,
                       onCancel: () -> Unit) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    // Read at composition time, so the minute figures update only when the row recomposes, such as
    // after the minute-by-minute refresh.
    val now = System.currentTimeMillis()
    // Whole minutes until expiry, never below 0. For example, 125 minutes is shown as "2 小時 5
    // 分後換菇".
    val mins = ((item.expiresAt - now) / 60_000).coerceAtLeast(0)
    // Under 60 minutes shows minutes; otherwise whole hours rounded down, so 150 minutes shows as
    // 2 小時前.
    val seenMins = ((now - item.foundAt) / 60_000).coerceAtLeast(0)
    val tint = kindColor(item.kind)
    Row(Modifier.fillMaxWidth()
        // 認領過的列換背景
        .then(if (c.cartoon) Modifier.mBox(c, shapes,
            fill = if (item.mine) lerp(c.surface, c.a3, 0.28f) else c.surface,
            radius = 16.dp, seed = item.id.hashCode()) else
            Modifier.background(c.surface, RoundedCornerShape(16.dp)))
        .padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // 菇種徽章：菇種色底 + 大小前兩字
        Box(Modifier.size(44.dp).background(tint, RoundedCornerShape(22.dp)),
            contentAlignment = Alignment.Center) {
            // Shows only the first two characters of the size.
            Body(item.size.take(2), fontSize = 13.sp, color = Color(0xFF2A2730), weight = FontWeight.Medium)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Body("${item.size}・${item.kind}", fontSize = 16.sp, weight = FontWeight.Medium)
            // A blank place is dropped, so the line never starts with a separator.
            Body(listOfNotNull(item.place.takeIf { it.isNotBlank() },
                "${mins / 60} 小時 ${mins % 60} 分後換菇")
                .joinToString(" · "), color = c.soft, fontSize = 12.sp)
            // The "當時沒人打" note is added only when players is exactly 0.
            Body("${if (seenMins < 60) "$seenMins 分鐘前" else "${seenMins / 60} 小時前"}找到" +
                (if (item.players == 0) "、當時沒人打" else "") +
                " · 已認領 ${item.claims}/${maxClaims}", color = c.soft, fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        // 自己認領的列：飛過去 / 取消認領；其他列：認領
        if (item.mine) Column(horizontalAlignment = Alignment.End) {
            SmallPill("飛過去", onClick = onPass)
            Body("取消認領", color = c.soft, fontSize = 12.sp,
                modifier = Modifier.clickable { onCancel() }.padding(top = 6.dp, end = 4.dp))
        } else SmallPill("認領", onClick = onClaim)
    }
}

/**
 * Small clickable pill used for update, fly and claim. It has a box fill in cartoon mode and a
 * rounded dark background otherwise; the label color flips to match.
 */
@Composable
private fun SmallPill(s: String, onClick: () -> Unit) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    Box(Modifier
        .then(if (c.cartoon) Modifier.mBox(c, shapes, fill = c.a4, radius = 12.dp, seed = s.hashCode()) else
            Modifier.background(c.ink, RoundedCornerShape(14.dp)))
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp))
    { Body(s, fontSize = 13.5.sp, color = if (c.cartoon) c.onAccent else c.bg, weight = FontWeight.Medium) }
}

// 菇種色彩：元素菇一個色，顏色菇各自的色，認不出來的用中性灰。
private fun kindColor(kind: String): Color = when {
    // The explicit 元素 check lets chips pass the bucket name itself, which contains none of the
    // element words. As in colorOf, 粉紅 and 冰藍 are checked before 紅 and 藍.
    kind == "元素" || isElement(kind) -> Color(0xFFFDBA74)
    kind.contains("粉紅") -> Color(0xFFF8A5C2)
    kind.contains("冰藍") -> Color(0xFF9EE6F0)
    kind.contains("紅") -> Color(0xFFF28B82)
    kind.contains("黃") -> Color(0xFFFDE68A)
    kind.contains("藍") -> Color(0xFF93C5FD)
    kind.contains("紫") -> Color(0xFFC4B5FD)
    kind.contains("白") -> Color(0xFFF1F5F9)
    kind.contains("灰") -> Color(0xFFCBD5E1)
    else -> Color(0xFFE5E7EB)
}

/**
 * Filter chip. A selected chip gets the accent fill in cartoon mode, or a dark fill with a border
 * otherwise.
 */
@Composable
private fun ColorChip(text: String, tint: Color?, selected: Boolean, onClick: () -> Unit) {
    val c = LocalJaltenixColors.current
    val shapes = LocalJaltenixShapes.current
    Row(Modifier
        .then(if (c.cartoon) Modifier.mBox(c, shapes,
            fill = if (selected) c.a4 else c.surface, radius = 14.dp, seed = text.hashCode()) else
            Modifier.background(if (selected) c.ink else Color.Transparent, RoundedCornerShape(99.dp))
        .border(1.dp, if (selected) c.ink else c.line, RoundedCornerShape(99.dp)))
        .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A null tint, as on the 全部 chip, shows no dot.
        if (tint != null) {   // 顏色晶片帶本色圓點
            Box(Modifier.size(12.dp).background(tint, RoundedCornerShape(6.dp))
                .border(1.dp, Color(0x552A2730), RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(6.dp))
        }
        // Selected chips use the on-accent or background color for contrast with their filled
        // backing.
        Body(text, fontSize = 14.sp,
            color = if (selected) (if (c.cartoon) c.onAccent else c.bg) else c.ink,
            weight = FontWeight.Medium)
    }
}
