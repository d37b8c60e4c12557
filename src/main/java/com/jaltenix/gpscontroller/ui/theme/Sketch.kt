/*
 * Draws hand-drawn-looking backgrounds for Compose UI: a wobbly closed outline built from jittered
 * sample points, a paper backdrop, and boxed surfaces. mBox uses the theme style to choose between
 * the sketchy path and plain rounded rectangles, taking colors from JaltenixColors and sizes from
 * JaltenixShapes. MBox reads both from composition locals and draws them behind its content.
 */
package com.jaltenix.gpscontroller.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/* ---------------------------------------------------------------
 * Sketch / hand-drawn rendering:
 *  - sketchPath : closed wobbly rounded-rect path (quadratic mid-point spline)
 *  - paper background
 *  - mBox / MBox : filled box with optional hard drop shadow and border
 * --------------------------------------------------------------- */

private fun sketchPath(size: Size, rad: Float, seed: Int, wob: Float, pad: Float): Path {
    // Insets the area by pad on every side; pad is added back to each point, so the shape stays
    // inside the original size.
    val w = size.width - 2f * pad
    val h = size.height - 2f * pad
    // Caps the radius at half the shorter side so opposite corners never overlap; w=198, h=40 caps
    // r at 20.
    val r = rad.coerceAtMost(minOf(w, h) / 2f)
    // deterministic pseudo-noise
    fun n(i: Int): Float {
        // Two sine waves keyed by point index and seed, so the same seed always gives the same
        // wobble, bounded to -1..1.
        val a = (i + seed * 13) * 0.37f
        return sin(a) * 0.6f + sin(a * 2.3f + seed) * 0.4f
    }
    val pts = ArrayList<Offset>()
    fun edge(x0: Float, y0: Float, x1: Float, y1: Float, dx: Float, dy: Float) {
        val len = hypot(x1 - x0, y1 - y0)
        // About one sample per 10 px, at least one; a 174 px edge gives 17 points. The end point
        // is skipped because the next corner starts there.
        val steps = maxOf(1, (len / 10f).toInt())
        for (i in 0 until steps) {
            val t = i.toFloat() / steps
            // Using pts.size as the noise index keeps the wobble continuous around the outline;
            // dx/dy push it perpendicular to the edge.
            val o = n(pts.size) * wob
            pts += Offset(pad + x0 + (x1 - x0) * t + dx * o, pad + y0 + (y1 - y0) * t + dy * o)
        }
    }
    fun corner(cx: Float, cy: Float, a0: Float) {
        val steps = 5
        for (i in 0 until steps) {
            val o = n(pts.size) * wob
            // Five samples sweep a quarter turn, with the jitter applied to the radius.
            val a = a0 + (i.toFloat() / steps) * (PI.toFloat() / 2f)
            pts += Offset(pad + cx + cos(a) * (r + o), pad + cy + sin(a) * (r + o))
        }
    }
    // Points run clockwise on screen from the top edge; each corner's start angle continues where
    // the previous edge ended.
    edge(r, 0f, w - r, 0f, 0f, 1f)
    corner(w - r, r, -PI.toFloat() / 2f)
    edge(w, r, w, h - r, 1f, 0f)
    corner(w - r, h - r, 0f)
    edge(w - r, h, r, h, 0f, 1f)
    corner(r, h - r, PI.toFloat() / 2f)
    edge(0f, h - r, 0f, r, 1f, 0f)
    corner(r, r, PI.toFloat())
    val path = Path()
    if (pts.isEmpty()) return path
    val first = pts[0]
    val last = pts.last()
    // Starting at the midpoint of the last and first points and ending each curve at the next
    // midpoint turns every sample into a control point, giving a smooth closed curve.
    path.moveTo((first.x + last.x) / 2f, (first.y + last.y) / 2f)
    for (i in pts.indices) {
        val c = pts[i]
        val nx = pts[(i + 1) % pts.size]
        path.quadraticBezierTo(c.x, c.y, (c.x + nx.x) / 2f, (c.y + nx.y) / 2f)
    }
    path.close()
    return path
}

/** Background fill; cartoon style adds ruled lines and a margin (light) or a grid (dark). */
fun DrawScope.drawPaper(c: JaltenixColors) {
    drawRect(c.bg)
    if (c.style == ThemeStyle.CARTOON) {
        if (!c.dark) {
            val line = 28.dp.toPx()
            var y = 64.dp.toPx()
            while (y < size.height) {
                drawLine(c.bgLine, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.2f)
                y += line
            }
            drawLine(c.bgMargin, Offset(size.width - 22.dp.toPx(), 0f),
                Offset(size.width - 22.dp.toPx(), size.height), strokeWidth = 2.dp.toPx())
        } else {
            // Dark mode gets a square grid with 22 dp spacing.
            val g = 22.dp.toPx()
            var x = 0f
            while (x < size.width) { drawLine(c.bgLine, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f); x += g }
            var y = 0f
            while (y < size.height) { drawLine(c.bgLine, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f); y += g }
        }
    }
    // INS: plain background only
}

/** Draws the paper background behind the content. */
fun Modifier.paper(c: JaltenixColors): Modifier = drawBehind { drawPaper(c) }

/** Box background: optional hard offset shadow, fill and optional border.
 * Sketchy outline in cartoon style, plain rounded rect otherwise. */
fun Modifier.mBox(
    c: JaltenixColors,
    s: JaltenixShapes,
    fill: Color? = null,
    radius: Dp? = null,
    shadow: Boolean = true,
    border: Boolean = true,
    seed: Int = 1,
    shadowColor: Color? = null,
): Modifier = drawBehind {
    val r = radius ?: s.corner
    val color = fill ?: c.surface
    if (c.style == ThemeStyle.CARTOON) {
        val bw = s.border.toPx()
        if (shadow) {
            // Half the border width keeps the centered stroke inside the bounds. seed + 7 makes
            // the shadow wobble differently from the box.
            val path = sketchPath(size, r.toPx(), seed + 7, 1.1f.dp.toPx(), bw / 2)
            // hand-drawn drop shadow: offset, simple
            drawContext.canvas.save()
            drawContext.canvas.translate(s.shadowX.toPx(), s.shadowY.toPx())
            drawPath(path, shadowColor ?: c.shadow)
            drawContext.canvas.restore()
        }
        val path = sketchPath(size, r.toPx(), seed, 1.1f.dp.toPx(), bw / 2)
        drawPath(path, color)
        if (border) drawPath(path, c.line, style = Stroke(width = bw, cap = StrokeCap.Round, join = StrokeJoin.Round))
    } else {
        // INS: flat rounded rect, shadow only in light mode
        if (shadow && !c.dark) {
            // Same rect moved 3 dp down and drawn first, so only a strip below the box shows.
            drawRoundRect(c.shadow, topLeft = Offset(0f, 3.dp.toPx()), size = size, cornerRadius = CornerRadius(r.toPx()))
        }
        drawRoundRect(color, cornerRadius = CornerRadius(r.toPx()))
        if (border) drawRoundRect(c.line, cornerRadius = CornerRadius(r.toPx()), style = Stroke(width = s.border.toPx()))
    }
}

/** Box drawn with mBox, padded inside. */
@Composable
fun MBox(
    modifier: Modifier = Modifier,
    fill: Color? = null, radius: Dp? = null, shadow: Boolean = true, border: Boolean = true,
    seed: Int = 1, padding: Dp = 0.dp, content: @Composable BoxScope.() -> Unit
) {
    val c = LocalJaltenixColors.current; val s = LocalJaltenixShapes.current
    // Padding comes after mBox, so the background fills the full bounds while content is inset;
    // the theme shadow color is always used.
    Box(
        modifier.mBox(c, s, fill, radius, shadow, border, seed).padding(padding),
        content = content
    )
}
