/*
 * Lists the wearable outfits, each either always available (season null) or tied to a Season, and
 * decides which are in season today so the picker can show those first. Season's own date rules
 * decide the result.
 *
 * Draws every Outfit accessory onto a Compose DrawScope from hard-coded path strings and
 * coordinates in one shared frame mirrored about x = 60. Some parts reach above y = 0 or outside 0
 * to 120. drawOutfitBack draws only the bat wings, and drawOutfitFront draws all other parts,
 * including the bat's fangs. Both take the outline colour and width from the caller and get fills
 * from Pal(cartoon). Within each branch, later calls paint over earlier ones, so the order of
 * steps sets the layering.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import java.time.LocalDate

// 可選的穿著。[season] = null 是常駐款；否則屬於某個 [Season]。
enum class Outfit(val label: String, val season: Season? = null) {
    NONE("不穿"),
    STRAW_HAT("草帽", Season.SUMMER),
    WINTER("毛帽圍巾", Season.WINTER),
    SUNGLASSES("墨鏡"),
    DETECTIVE("偵探"),
    HEADPHONES("耳機"),
    SANTA("聖誕帽", Season.CHRISTMAS),
    BOW("蝴蝶結"),
    RAINCOAT("雨衣", Season.RAINY),
    CROWN("小皇冠"),
    WITCH("巫師帽", Season.HALLOWEEN),
    PUMPKIN("南瓜帽", Season.HALLOWEEN),
    BAT("小蝙蝠", Season.HALLOWEEN);

    // 現在是不是它的穿著季節（常駐款恆為 false）。
    fun inSeason(today: LocalDate = LocalDate.now()): Boolean = season?.active(today) ?: false

    /**
     * ordered keeps NONE first, then puts in-season outfits before the rest. sortedBy is stable,
     * so each group keeps declaration order: if HALLOWEEN is active, the list starts NONE, WITCH,
     * PUMPKIN, BAT, then the others.
     */
    companion object {
        // 穿著清單排序：不穿固定在第一格，其餘當季在前、其他在後。
        fun ordered(today: LocalDate = LocalDate.now()): List<Outfit> =
            listOf(NONE) + entries.filter { it != NONE }.sortedBy { if (it.inSeason(today)) 0 else 1 }
    }
}

// 目前穿著的服裝。
val LocalOutfit = staticCompositionLocalOf { Outfit.NONE }

// 解析過的路徑依路徑字串快取，避免每次繪製都重新解析。
private val cache = HashMap<String, Path>()
/**
 * Keyed by the exact path string, so each distinct string is parsed once and every later draw
 * reuses the same Path object. Callers must only draw that Path and never change it.
 */
private fun p(d: String): Path = cache.getOrPut(d) { PathParser().parsePathString(d).toPath() }

// 實心形狀：填色 + 描邊。
private fun DrawScope.shape(d: String, fill: Color, line: Color, w: Float) {
    // The fill and the outline use the same parsed Path, so the stroke lies exactly on the fill's
    // edge. Filling first keeps the outline on top.
    val path = p(d)
    drawPath(path, fill)
    drawPath(path, line, style = Stroke(width = w, join = StrokeJoin.Round))
}

/**
 * Only the stroke helper takes an alpha. Round caps and joins soften open lines such as the
 * stripes and the headband.
 */
private fun DrawScope.stroke(d: String, line: Color, w: Float, alpha: Float = 1f) = drawPath(
    p(d), line, alpha, style = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round),
)

/**
 * Turns a centre and radii into a bounding box. For example, the straw brim with cx 60 and rx 46
 * spans x 14 to 106, 92 wide.
 */
private fun DrawScope.oval(cx: Float, cy: Float, rx: Float, ry: Float, fill: Color, line: Color, w: Float) {
    drawOval(fill, Offset(cx - rx, cy - ry), Size(rx * 2f, ry * 2f))
    drawOval(line, Offset(cx - rx, cy - ry), Size(rx * 2f, ry * 2f), style = Stroke(w))
}

/**
 * The outline is drawn only when line is given. Calls that pass just a fill, such as the crown
 * jewels, get a plain disc.
 */
private fun DrawScope.dot(cx: Float, cy: Float, r: Float, fill: Color, line: Color? = null, w: Float = 0f) {
    drawCircle(fill, r, Offset(cx, cy))
    if (line != null) drawCircle(line, r, Offset(cx, cy), style = Stroke(w))
}

/**
 * Draws the rounded box's fill first, then its outline in the same rectangle.
 */
private fun DrawScope.roundRect(x: Float, y: Float, w: Float, h: Float, r: Float, fill: Color, line: Color, sw: Float) {
    drawRoundRect(fill, Offset(x, y), Size(w, h), CornerRadius(r))
    drawRoundRect(line, Offset(x, y), Size(w, h), CornerRadius(r), style = Stroke(sw))
}

// ── 背面穿著 ──────────────────────────────────────────

// 背面穿著：只有蝙蝠在背後畫一對翅膀。前面由 drawOutfitFront 畫。
fun DrawScope.drawOutfitBack(o: Outfit, cartoon: Boolean, line: Color, w: Float) {
    if (o != Outfit.BAT) return
    val pal = Pal(cartoon)
    // The two wings mirror each other about x = 60: 24↔96, 4↔116, -4↔124. Both stick out past the
    // 0 to 120 frame.
    shape("M24 60 Q4 44 -4 58 Q4 60 2 70 Q10 66 12 76 Q16 68 24 74 Z", pal.purple, line, w)
    shape("M96 60 Q116 44 124 58 Q116 60 118 70 Q110 66 108 76 Q104 68 96 74 Z", pal.purple, line, w)
}

// ── 前面穿著 ────────────────────

fun DrawScope.drawOutfitFront(o: Outfit, cartoon: Boolean, line: Color, w: Float) {
    val pal = Pal(cartoon)
    when (o) {
        Outfit.NONE -> Unit
        Outfit.STRAW_HAT -> { // 草帽+帽帶
            // The brim is drawn first so the crown covers its back half. The red band then goes
            // over the crown with a thinner 0.7 outline.
            oval(60f, 22f, 46f, 9f, pal.straw, line, w)
            shape("M37 22 Q38 -2 60 -4 Q82 -2 83 22 Z", pal.straw, line, w)
            shape("M38 13 Q60 8 82 13 L82 19 Q60 14 38 19 Z", pal.red, line, w * 0.7f)
        }
        Outfit.WINTER -> { // 毛帽+圍巾
            shape("M30 32 Q33 0 60 -2 Q87 0 90 32 Q60 24 30 32 Z", pal.blue, line, w)
            shape("M27 31 Q60 20 93 31 L93 40 Q60 29 27 40 Z", pal.blue2, line, w)
            // The pompom is centred at y = -6, above the frame top, and is drawn after the hat so
            // it sits on top.
            dot(60f, -6f, 7f, pal.white, line, w) // 帽頂絨球
            // The scarf and its hanging tail are drawn last in this branch, so they overlap the
            // wearer's lower edge.
            shape("M19 92 Q60 106 101 92 L102 103 Q60 117 18 103 Z", pal.pink, line, w) // 圍巾
            shape("M76 104 L84 126 L72 126 L67 107 Z", pal.pink, line, w)
        }
        Outfit.SUNGLASSES -> { // 墨鏡
            // The lenses span 28 to 56 and 64 to 92, symmetric about 60, and the bridge joins them
            // from 56 to 64.
            roundRect(28f, 47f, 28f, 17f, 7f, pal.shades, line, w * 0.8f)
            roundRect(64f, 47f, 28f, 17f, 7f, pal.shades, line, w * 0.8f)
            stroke("M56 53 Q60 50 64 53", line, w * 0.8f)             // 鼻橋
            // The glints use a fixed width of 2.2 and alpha 0.8, so unlike the other parts they do
            // not scale with w.
            stroke("M33 52 L40 50", Color.White, 2.2f, 0.8f)         // 鏡片反光
            stroke("M69 52 L76 50", Color.White, 2.2f, 0.8f)
        }
        Outfit.DETECTIVE -> { // 偵探帽+放大鏡
            shape("M28 28 Q31 0 60 -2 Q89 0 92 28 Z", pal.brown, line, w) // 壓扁圓頂
            shape("M38 26 Q60 35 82 26 L84 33 Q60 42 36 33 Z", pal.brown2, line, w) // 帽簷
            // One path string holds three separate M subpaths, drawn as faint stripes at half
            // alpha.
            stroke("M44 4 L46 26 M60 0 L60 26 M76 4 L74 26", line, w * 0.45f, 0.5f) // 條紋
            dot(101f, 92f, 11f, pal.glass, line, w)                  // 放大鏡
            stroke("M109 100 L118 110", line, w * 1.6f)
        }
        Outfit.HEADPHONES -> { // 耳機
            stroke("M23 54 Q22 2 60 2 Q98 2 97 54", line, w * 1.8f)  // 頭箍
            // The ear cups at 13 to 28 and 92 to 107 mirror each other and are drawn after the
            // headband so they cover its ends.
            roundRect(13f, 44f, 15f, 24f, 6f, pal.pink, line, w)     // 左耳罩
            roundRect(92f, 44f, 15f, 24f, 6f, pal.pink, line, w)     // 右耳罩
        }
        Outfit.SANTA -> { // 聖誕帽
            shape("M30 26 Q46 -10 88 -6 Q93 2 96 20 Q60 10 30 26 Z", pal.red, line, w)
            shape("M26 25 Q60 11 98 21 L98 31 Q60 21 26 35 Z", pal.white, line, w) // 白色帽簷
            dot(90f, -7f, 7f, pal.white, line, w)                    // 小球
        }
        Outfit.BOW -> { // 粉紅蝴蝶結
            // The two loops mirror each other about x = 80, where the knot dot covers their shared
            // point.
            shape("M80 18 L65 7 Q60 18 65 29 Z", pal.pink, line, w)
            shape("M80 18 L95 7 Q100 18 95 29 Z", pal.pink, line, w)
            dot(80f, 18f, 4.5f, pal.red, line, w * 0.8f)
        }
        Outfit.RAINCOAT -> { // 雨衣
            shape("M16 80 C14 40 30 2 60 2 C90 2 106 40 104 80 L95 80 C95 46 83 18 60 18 C37 18 25 46 25 80 Z", pal.yellow, line, w)
            // These dots pass the outline colour as their fill, so the buttons are solid
            // line-coloured discs.
            dot(27f, 86f, 3f, line); dot(93f, 86f, 3f, line)         // 鈕釦
            stroke("M27 86 L24 100 M93 86 L96 100", line, w * 0.6f)
        }
        Outfit.CROWN -> { // 小皇冠
            shape("M40 14 L43 -6 L52 6 L60 -10 L68 6 L77 -6 L80 14 Z", pal.gold, line, w)
            dot(60f, 6f, 3.4f, pal.red)
            dot(48f, 9f, 2.6f, pal.blue)
            dot(72f, 9f, 2.6f, pal.blue)
        }
        Outfit.WITCH -> { // 尖帽+帽帶+星星
            oval(60f, 24f, 44f, 8f, pal.purple, line, w)             // 帽簷
            shape("M38 23 Q48 2 58 -10 Q66 -20 80 -18 Q70 -10 72 2 L82 23 Z", pal.purple, line, w) // 彎尖
            shape("M40 17 Q60 11 80 17 L81 22 Q60 16 39 22 Z", pal.orange, line, w * 0.7f)        // 帽帶
            // The star uses relative lowercase commands from its start point and gets a fill only,
            // with no outline.
            drawPath(p("M66 -2 l1.6 3.4 3.6 0.4 -2.7 2.4 0.8 3.6 -3.3 -1.9 -3.3 1.9 0.8 -3.6 -2.7 -2.4 3.6 -0.4 Z"), pal.yellow)
        }
        Outfit.PUMPKIN -> { // 南瓜帽（圓潤橘+葉）
            stroke("M57 -6 Q58 -16 66 -18", line, w * 1.2f)          // 莖
            shape("M64 -14 Q74 -18 76 -10 Q68 -8 64 -14 Z", pal.leaf, line, w * 0.7f)
            oval(60f, 14f, 34f, 19f, pal.orange, line, w)
            stroke("M48 -2 Q40 14 48 31 M72 -2 Q80 14 72 31 M60 -5 L60 33", line, w * 0.55f, 0.55f)
            // 刻臉
            drawPath(p("M45 10 l5 -6 5 6 Z M65 10 l5 -6 5 6 Z"), line)
            drawPath(p("M47 19 Q60 27 73 19 l-4 3 -3 -3 -3 4 -3 -4 -3 4 -3 -4 -3 3 Z"), line)
        }
        Outfit.BAT -> { // 蝙蝠（翅膀在 drawOutfitBack）
            // Two small white triangles are drawn at about y 86 to 91. The wings come from
            // drawOutfitBack.
            shape("M55 86 l2 5 2 -5 Z M63 86 l2 5 2 -5 Z", Color.White, line, w * 0.45f) // 小尖牙
            stroke("M42 22 Q47 10 52 20 M68 20 Q73 10 78 22", line, w * 0.9f)             // 兩道弧線
        }
    }
}
