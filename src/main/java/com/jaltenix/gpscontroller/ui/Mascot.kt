/*
 * Draws the mascot on a Compose Canvas in a fixed 120-unit-wide drawing space that is scaled to
 * the requested width. Jaltenix takes the face and outfit from its arguments or from composition
 * locals, parses the body outline once, and hands off to drawJaltenix. drawJaltenix paints layers back
 * to front: optional pin, outfit back, body, cheeks, eyes, mouth, legs, feet, outfit front.
 * Whether the theme style is cartoon sets the line color, stroke width and fills throughout. The
 * eye helpers take the eye baseline and a center x, and the feature paths are rebuilt from strings
 * on each draw.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp

import com.jaltenix.gpscontroller.ui.theme.JaltenixColors
import com.jaltenix.gpscontroller.ui.theme.ThemeStyle

// Body outline in a 120-unit-wide drawing space.
private const val BODY = "M60 10 C31 10 19 42 19 76 L16 112 C29 106 39 117 50 110 C58 117 67 117 73 110 C83 117 93 106 104 112 L101 76 C101 42 89 10 60 10 Z"

/**
 * Falls back to CLASSIC when no value is provided; being static, a new provided value recomposes
 * the whole subtree under the provider.
 */
val LocalMascot: ProvidableCompositionLocal<MascotFace> = staticCompositionLocalOf { MascotFace.CLASSIC }

/**
 * Parses SVG path data into a Compose Path; only the body is remembered, so every other call here
 * parses again on each draw.
 */
private fun p(d: String): Path = PathParser().parsePathString(d).toPath()

// Body path is parsed once and remembered across recompositions.
@Composable
fun Jaltenix(
    c: JaltenixColors,
    size: Dp,
    sleeping: Boolean = false,
    modifier: Modifier = Modifier,
    face: MascotFace? = null,
    outfit: Outfit? = null,
) {
    // An explicit argument wins over the composition local; the outfit follows the same rule.
    val f = face ?: LocalMascot.current
    val o = outfit ?: LocalOutfit.current
    val body = remember { p(BODY) }
    // Height is 140/120 of width, for example 60.dp wide gives 70.dp tall, leaving room below the
    // body for the feet, which reach y 131.2.
    Canvas(modifier.size(size, size * 140f / 120f)) {
        // Maps drawing units to pixels; a 240 px wide canvas gives s = 2, so the center line x 60
        // lands at 120 px, with the top-left corner as the pivot.
        val s = this.size.width / 120f
        scale(s, s, Offset.Zero) {
            drawJaltenix(c, body, sleeping, f, o)
        }
    }
}

private fun DrawScope.drawJaltenix(
    colors: JaltenixColors,
    body: Path,
    sleeping: Boolean,
    f: MascotFace,
    o: Outfit,
) {
    val cartoon = colors.style == ThemeStyle.CARTOON
    val line = if (cartoon) Color(0xFF2A2730) else Color(0xFF3D3733)
    // Stroke widths are in drawing units and grow with the scale, so cartoon lines stay about 2.6
    // times thicker than the others at any size.
    val sw = if (cartoon) 4.2f else 1.6f
    val skin: Color = if (cartoon) Color.White else Color(0xFFFBF8F3)
    val round = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // This pink is reused for the cartoon pin, the sparkle mouth's inside and the wink tongue.
    val pink = Color(0xFFFF8DB5)

    // ---- pin above the head ----
    if (f == MascotFace.PIN) {
        // The pin sits at negative y, above the canvas origin, with its point touching the head
        // top at y 10.
        val pin = p("M60 -16 c-7 0 -11 5 -11 10.5 C49 2 60 11 60 11 s11 -9 11 -16.5 C71 -11 67 -16 60 -16z")
        drawPath(pin, if (cartoon) pink else Color(0xFFDCAAA2))
        drawPath(pin, line, style = Stroke(width = sw * 0.8f, join = StrokeJoin.Round))
        drawCircle(Color.White, 3.6f, Offset(60f, -5.5f))
        drawCircle(line, 3.6f, Offset(60f, -5.5f), style = Stroke(width = sw * 0.5f))
    }

    // ---- outfit back layer ----
    val ot = sw * 0.8f
    // Painted before the body so that the body fill covers whatever the outfit draws behind it.
    drawOutfitBack(o, cartoon, line, ot)

    // ---- body shell ----
    if (cartoon && colors.dark) {
        // dark backgrounds need a light outline around the body
        drawPath(body, Color(0xFFF3EAD7), style = Stroke(width = sw + 4.5f, join = StrokeJoin.Round))
    }
    // The fill goes down before the outline so that the stroke stays visible on top of it.
    drawPath(body, skin)
    drawPath(body, line, style = round)

    // ---- cheek marks (skipped on the stare face) ----
    if (f != MascotFace.STARE) {
        val cheek: Color = if (cartoon) Color(0xFFFF9CC2) else Color(0xCCE9C1B9)
        if (cartoon) {
            // Both cheeks sit 22 units from the center line x 60 (38 and 82), so the pair stays
            // mirrored; the plain-style ovals keep this at 21.
            drawOval(cheek, Offset(24f, 71f), Size(14f, 10f))
            drawOval(cheek, Offset(82f, 71f), Size(14f, 10f))
        } else {
            drawOval(cheek, Offset(27f, 70.5f), Size(12f, 7f))
            drawOval(cheek, Offset(81f, 70.5f), Size(12f, 7f))
        }
    }

    // These are the eye baseline and the eye centers, each 18 units either side of x 60; the feet
    // below reuse the same x values.
    val ey = 56f
    val lx = 42f
    val rx = 78f
    // Sleeping overrides every face with closed arcs, and the mouth block below is skipped too.
    if (sleeping) {
        drawClosed(ey, line, cartoon, lx)
        drawClosed(ey, line, cartoon, rx)
    } else {
        when (f) {
            MascotFace.CLASSIC -> {
                // The side sign sends the wing tip outward: -1 draws the left tip from x 31 to 24,
                // and +1 draws the right tip from 89 to 96.
                drawEgypt(ey, line, sw, cartoon, lx, -1f)
                drawEgypt(ey, line, sw, cartoon, rx, 1f)
            }
            MascotFace.BEAN, MascotFace.PIN -> {
                drawDot(ey, line, cartoon, lx); drawDot(ey, line, cartoon, rx)
            }
            MascotFace.STARE -> {
                drawHalf(ey, line, sw, cartoon, lx); drawHalf(ey, line, sw, cartoon, rx)
            }
            MascotFace.SPARKLE -> {
                drawBig(ey, line, sw, lx); drawBig(ey, line, sw, rx)
            }
            MascotFace.WINK -> {
                // The closed left eye spans 42±11, with its control point 7 units above the
                // baseline, so it arcs upward.
                drawPath(
                    p("M31 ${ey} Q42 ${ey - 7} 53 ${ey}"),
                    line, style = Stroke(width = sw, cap = StrokeCap.Round),
                )
                drawDot(ey, line, cartoon, rx) // right eye is open
            }
        }
    }

    // ---- mouth ----
    val mouthWidth = if (cartoon) 3f else 1.4f
    if (!sleeping) when (f) {
        MascotFace.CLASSIC, MascotFace.PIN -> {
            val my = 85f
            // Endpoints at y 84 with the control point at 90 give a shallow downward curve.
            drawPath(
                p("M52 ${my - 1} Q60 ${my + 5} 68 ${my - 1}"),
                line, style = Stroke(width = mouthWidth, cap = StrokeCap.Round),
            )
        }
        MascotFace.BEAN -> drawOval(line, Offset(56.6f, 82.2f), Size(6.8f, 5.6f))
        MascotFace.STARE -> drawLine(line, Offset(54f, 85f), Offset(66f, 85f), strokeWidth = mouthWidth, cap = StrokeCap.Round)
        MascotFace.SPARKLE -> {
            val my = 85f
            // A dark filled open mouth goes first, then a smaller pink shape inside it.
            drawPath(p("M51 ${my - 3} Q60 ${my + 9} 69 ${my - 3} Z"), line)
            drawPath(p("M55 ${my + 1.5f} Q60 ${my + 5} 65 ${my + 1.5f} Z"), pink)
        }
        MascotFace.WINK -> {
            val my = 85f
            drawPath(
                p("M52 ${my - 1} Q60 ${my + 5} 68 ${my - 1}"),
                line, style = Stroke(width = mouthWidth, cap = StrokeCap.Round),
            )
            // The tongue uses relative curves that hang 7 units below a point just under the mouth
            // line.
            val tg = p("M60 ${my + 2} q0 7 4 7 q4 0 4 -7")
            drawPath(tg, pink)
            drawPath(tg, line, style = Stroke(width = if (cartoon) 2f else 1f))
        }
    }

    // ---- legs ----
    drawLine(line, Offset(47f, 113f), Offset(46f, 124f), strokeWidth = sw, cap = StrokeCap.Round)
    drawLine(line, Offset(73f, 113f), Offset(74f, 124f), strokeWidth = sw, cap = StrokeCap.Round)

    // ---- feet ----
    val feet = if (cartoon) Color(0xFFFFB15A) else skin
    // Each foot oval starts 9 units left of fx and is 18 wide, so it is centered under the eye x
    // positions.
    for (fx in listOf(42f, 78f)) {
        drawOval(feet, Offset(fx - 9f, 122.8f), Size(18f, 8.4f))
        drawOval(line, Offset(fx - 9f, 122.8f), Size(18f, 8.4f), style = Stroke(width = ot))
    }

    // Painted last so that the outfit's front layer overlays the face, legs and feet.
    drawOutfitFront(o, cartoon, line, ot)
}

/**
 * Control point 6 below the baseline bends the closed eye downward between cx±10.
 */
private fun DrawScope.drawClosed(ey: Float, line: Color, cartoon: Boolean, cx: Float) =
    drawPath(
        p("M${cx - 10f} $ey Q$cx ${ey + 6} ${cx + 10f} $ey"),
        line, style = Stroke(width = if (cartoon) 3.4f else 1.6f, cap = StrokeCap.Round),
    )

/** Almond-shaped eye with a pupil, a highlight in cartoon style, and a wing tip. */
private fun DrawScope.drawEgypt(ey: Float, line: Color, sw: Float, cartoon: Boolean, cx: Float, side: Float) {
    // The almond spans cx±11, with its top control point 11 above the baseline and its bottom
    // control point 8 below, so it is taller above the line.
    val hw = 11f
    val left = cx - hw
    val almond = p("M$left $ey Q$cx ${ey - hw} ${cx + hw} $ey Q$cx ${ey + 8} $left $ey Z")
    drawPath(almond, if (cartoon) Color(0xFFFFD95E) else Color.White)
    val el = sw * 0.8f
    drawPath(almond, line, style = Stroke(width = el, join = StrokeJoin.Round))
    drawCircle(line, if (cartoon) 5.2f else 3.6f, Offset(cx, ey - 0.5f))
    // The highlight is offset up and right of the pupil center, which is raised 0.5 units.
    if (cartoon) drawCircle(Color.White, 1.8f, Offset(cx + 1.8f, ey - 2.4f))
    // wing tip
    drawLine(line, Offset(cx + side * hw, ey), Offset(cx + side * 18f, ey - 2.5f), strokeWidth = el, cap = StrokeCap.Round)
    if (cartoon) {
        // brow arch above the eye
        drawPath(
            p("M$left ${ey - 13} Q$cx ${ey - 19} ${cx + 12f} ${ey - 14}"),
            line, style = Stroke(width = sw * 0.75f, cap = StrokeCap.Round),
        )
    }
}

/**
 * The cartoon dot is larger and gets a white highlight up and to the right.
 */
private fun DrawScope.drawDot(ey: Float, line: Color, cartoon: Boolean, cx: Float) {
    drawCircle(line, if (cartoon) 5.5f else 4f, Offset(cx, ey))
    if (cartoon) drawCircle(Color.White, 1.7f, Offset(cx + 1.8f, ey - 1.8f))
}

private fun DrawScope.drawHalf(ey: Float, line: Color, sw: Float, cartoon: Boolean, cx: Float) {
    val hw = 11f
    val hh = 8f
    val bot = ey + hh
    val left = cx - hw
    val right = cx + hw
    // The dome is flat on top along the baseline and curves down to a control point 8 units below
    // it.
    val dome = p("M$left $ey Q$cx $bot $right $ey Z")
    drawPath(dome, Color.White)
    drawPath(dome, line, style = Stroke(width = sw * 0.8f, join = StrokeJoin.Round))
    drawLine(line, Offset(left, ey), Offset(right, ey), strokeWidth = sw, cap = StrokeCap.Round)
    // The pupil sits 3 units under the lid line, inside the lower half only.
    drawCircle(line, if (cartoon) 3.6f else 2.8f, Offset(cx, ey + 3f))
}

/**
 * Unlike the other eyes, this one ignores the cartoon flag, apart from the stroke width it
 * receives.
 */
private fun DrawScope.drawBig(ey: Float, line: Color, sw: Float, cx: Float) {
    drawCircle(Color.White, 11f, Offset(cx, ey))
    drawCircle(line, 11f, Offset(cx, ey), style = Stroke(width = sw * 0.8f))
    drawCircle(line, 7f, Offset(cx, ey + 1f))
    // A four-point white sparkle, drawn with relative segments from a start point above and to the
    // right of the pupil.
    drawPath(p("M${cx + 3} ${ey - 5} l1.2 2.6 2.6 1.2 -2.6 1.2 -1.2 2.6 -1.2 -2.6 -2.6 -1.2 2.6 -1.2z"), Color.White)
}
