/*
 * Shared Compose building blocks that read the current JaltenixColors on every composition and
 * switch on the cartoon style, so each helper draws one of two looks from the same call. The text
 * helpers Title, Body and Label fix font family, weight and spacing per style, and the buttons,
 * rows and sections build on them. LineIcon turns the ICONS path strings into stroked outlines,
 * and Cta and ActionChip use it for their glyphs. Cartoon containers go through mBox with the
 * current JaltenixShapes. The other style uses plain backgrounds, borders and circles. None of these
 * helpers hold state: switches and clicks only report to caller callbacks.
 */
package com.jaltenix.gpscontroller.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixColors
import com.jaltenix.gpscontroller.ui.theme.LocalJaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.JaltenixColors
import com.jaltenix.gpscontroller.ui.theme.JaltenixShapes
import com.jaltenix.gpscontroller.ui.theme.ThemeStyle
import com.jaltenix.gpscontroller.ui.theme.HandFont
import com.jaltenix.gpscontroller.ui.theme.mBox
import com.jaltenix.gpscontroller.ui.theme.RoundFont
import com.jaltenix.gpscontroller.ui.theme.SansTc
import com.jaltenix.gpscontroller.ui.theme.SerifItalic

/** Shared building blocks. Each helper adapts to the active JaltenixColors so the same
 *  call-sites render from both skins. */

val JaltenixColors.cartoon get() = style == ThemeStyle.CARTOON

// Status colours for notes: done (green) and a warning (orange), lighter on dark themes.
val JaltenixColors.green: Color get() = if (dark) Color(0xFF73CF98) else Color(0xFF2E8B57)
val JaltenixColors.orange: Color get() = if (dark) Color(0xFFF5B25A) else Color(0xFFD9730D)

// Stroke icons as SVG path data in a 24x24 viewBox.
private val ICONS: Map<String, List<String>> = mapOf(
    "tp" to listOf("M12 21s-7-6.2-7-11.5A7 7 0 0 1 19 9.5C19 14.8 12 21 12 21z", "M14.5 9.5a2.5 2.5 0 1 1-5 0a2.5 2.5 0 1 1 5 0"),
    "js" to listOf("M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0", "M15.5 12a3.5 3.5 0 1 1-7 0a3.5 3.5 0 1 1 7 0"),
    "rt" to listOf("M8.5 18a2.5 2.5 0 1 1-5 0a2.5 2.5 0 1 1 5 0", "M20.5 6a2.5 2.5 0 1 1-5 0a2.5 2.5 0 1 1 5 0", "M8.5 18H15a3 3 0 0 0 0-6H9a3 3 0 0 1 0-6h6.5"),
    "fv" to listOf("M12 3l2.7 5.6 6.1.9-4.4 4.3 1 6.1L12 17l-5.4 2.9 1-6.1-4.4-4.3 6.1-.9z"),
    "map" to listOf("M3 6l6-3 6 3 6-3v15l-6 3-6-3-6 3z", "M9 3v15M15 6v15"),
    "pc" to listOf("M5 4h14a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z", "M8 20h8M12 16v4"),
    "set" to listOf("M15 12a3 3 0 1 1-6 0a3 3 0 1 1 6 0", "M12 2v3M12 19v3M2 12h3M19 12h3M4.9 4.9l2.1 2.1M17 17l2.1 2.1M4.9 19.1 7 17M17 7l2.1-2.1"),
    "foot" to listOf("M8 4c2 0 3 2 3 6s-1 7-3 7-3-2-3-6 1-7 3-7z", "M16.5 10c1.4 0 2.5 1.2 2.5 3s-1 3-2.3 3S14 18 14 16s1-6 2.5-6z", "M6 17h5v2a2.5 2.5 0 0 1-5 0z", "M14.5 19h4.5v1a2.2 2.2 0 0 1-4.5 0z"),
    "search" to listOf("M18 11a7 7 0 1 1-14 0a7 7 0 1 1 14 0", "M20 20l-3.5-3.5"),
    "user" to listOf("M16 8a4 4 0 1 1-8 0a4 4 0 1 1 8 0", "M4 21c1.5-4 4.5-6 8-6s6.5 2 8 6"),
    "cup" to listOf("M4 9h13v5a5 5 0 0 1-5 5H9a5 5 0 0 1-5-5z", "M17 11h1.5a2.5 2.5 0 0 1 0 5H17M8 3v3M12 3v3"),
    "leaf" to listOf("M5 19c0-8 5-14 15-14 0 9-6 14-14 14z", "M5 19 14 10"),
    "pin" to listOf("M12 21s-7-6.2-7-11.5A7 7 0 0 1 19 9.5C19 14.8 12 21 12 21z"),
    "stop" to listOf("M7 6h3v12H7zM14 6h3v12h-3z"),
    "back" to listOf("M15 5l-7 7 7 7"),
    "plus" to listOf("M12 5v14M5 12h14"),
    "check" to listOf("M5 12.5l4.5 4.5L19 7"),
    "x" to listOf("M6 6l12 12M18 6L6 18"),
    "locate" to listOf("M18 12a6 6 0 1 1-12 0a6 6 0 1 1 12 0", "M14 12a2 2 0 1 1-4 0a2 2 0 1 1 4 0", "M12 2v4M12 18v4M2 12h4M18 12h4"),
    // Lock glyph: closed shackle.
    "lock" to listOf("M6 11h12v9H6z", "M8.5 11V8a3.5 3.5 0 0 1 7 0v3"),
    // Unlock glyph: open shackle.
    "unlock" to listOf("M6 11h12v9H6z", "M8.5 11V8a3.5 3.5 0 0 1 6.8-1.2"),
)

// ── Text ────────────────────────────────────────────────────────────────

@Composable
fun Title(
    text: String,
    fontSize: TextUnit = 30.sp,
    highlight: Boolean = true,
    modifier: Modifier = Modifier,
    color: Color? = null,
) {
    // In the cartoon style the text is bold HandFont at the given size. Otherwise it is semibold
    // SerifItalic at 1.15 times that size, so the default 30.sp becomes 34.5.sp. A non-null color
    // replaces ink in both styles.
    val c = LocalJaltenixColors.current
    val style = if (c.cartoon) TextStyle(color = color ?: c.ink, fontSize = fontSize, fontWeight = FontWeight.Bold, fontFamily = HandFont)
    else TextStyle(color = color ?: c.ink, fontSize = fontSize * 1.15f, fontWeight = FontWeight.SemiBold, fontFamily = SerifItalic)
    // The marker band is drawn only for cartoon, non-dark themes when highlight is set. drawBehind
    // paints it before the text, so the glyphs stay on top. It starts 4dp left of the text and is
    // 8dp wider, so it overhangs 4dp on each side. Vertically it runs from 62% of the font size
    // for a height of 42%: with 30.sp that is from 18.6sp to 31.2sp below the top, behind the
    // lower part of the glyphs.
    val mod = if (c.cartoon && highlight && !c.dark) modifier.drawBehind {
        drawRect(c.highlight, topLeft = Offset(-4.dp.toPx(), fontSize.toPx() * 0.62f), size = Size(size.width + 8.dp.toPx(), fontSize.toPx() * 0.42f))
    } else modifier
    Text(text, modifier = mod, style = style)
}

@Composable
fun Body(
    text: String,
    fontSize: TextUnit = 15.sp,
    color: Color? = null,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    val c = LocalJaltenixColors.current
    // In the cartoon style a Medium weight is raised to Bold, which is why SecondaryButton and
    // ActionChip pass Medium. Line height is 1.45 times the size, so 15.sp gives 21.75.sp.
    val style = TextStyle(
        color = color ?: c.ink,
        fontSize = fontSize,
        fontWeight = if (c.cartoon && weight == FontWeight.Medium) FontWeight.Bold else weight,
        fontFamily = if (c.cartoon) HandFont else SansTc,
        lineHeight = fontSize * 1.45f,
    )
    // maxLines defaults to Int.MAX_VALUE, so the ellipsis appears only when a caller caps the line
    // count.
    Text(text, modifier = modifier, style = style, maxLines = maxLines, overflow = TextOverflow.Ellipsis, textAlign = align)
}

@Composable
fun Label(text: String, fontSize: TextUnit = 12.sp, color: Color? = null, modifier: Modifier = Modifier) {
    // Labels default to the soft color. The non-cartoon style is bold SansTc with 1.6sp letter
    // spacing, while the cartoon style uses normal-weight RoundFont with no extra spacing.
    val c = LocalJaltenixColors.current
    Text(
        text,
        modifier = modifier,
        style = TextStyle(
            color = color ?: c.soft,
            fontSize = fontSize,
            fontWeight = if (c.cartoon) FontWeight.Normal else FontWeight.Bold,
            fontFamily = if (c.cartoon) RoundFont else SansTc,
            letterSpacing = if (c.cartoon) 0.sp else 1.6.sp,
        ),
    )
}

// ── Icons ───────────────────────────────────────────────────────────────

@Composable
fun LineIcon(name: String, tint: Color, size: Dp = 22.dp, strokeWidth: Float? = null, modifier: Modifier = Modifier) {
    val c = LocalJaltenixColors.current
    // The paths are parsed once per name, since remember is keyed on it. An unknown name maps to
    // an empty list, which leaves a blank canvas of the requested size instead of an error.
    val paths = remember(name) { (ICONS[name] ?: emptyList()).map { PathParser().parsePathString(it).toPath() } }
    // The stroke width is given in viewBox units because it is applied after the scale. A width of
    // 1.7 at a scale of 2 therefore draws 3.4px wide.
    val w = strokeWidth ?: if (c.cartoon) 2.3f else 1.7f
    Canvas(modifier.size(size)) {
        // Scale the 24x24 viewBox paths up to the canvas width.
        val s = this.size.width / 24f
        // The draw size is recorded before the transform and put back in finally, together with
        // the canvas restore. This way anything drawn later in this scope is unscaled even if
        // drawing a path throws.
        val cs = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.scale(s, s, Offset.Zero)
            // Each path is stroked, never filled, with round caps and joins, so every glyph is
            // drawn as an outline.
            for (p in paths) drawPath(p, tint, style = Stroke(w, cap = StrokeCap.Round, join = StrokeJoin.Round))
        } finally {
            drawContext.canvas.restore()
            drawContext.size = cs
        }
    }
}

// ── Buttons / controls ──────────────────────────────────────────────────

@Composable
fun Cta(text: String, icon: String? = null, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = LocalJaltenixColors.current
    val sh = LocalJaltenixShapes.current
    // In the cartoon style the button is an mBox with 16dp corners, seed 5 and the CTA shadow.
    // Otherwise it is a flat ctaBg capsule with 25dp corners.
    val box = if (c.cartoon) {
        Modifier.mBox(c, sh, fill = c.ctaBg, radius = 16.dp, seed = 5, shadowColor = c.ctaShadow)
    } else {
        Modifier.background(c.ctaBg, RoundedCornerShape(25.dp))
    }
    // The modifier order is size, then decoration, then clickable, so the whole decorated 48dp or
    // 46dp bar reacts to taps.
    Row(
        modifier.fillMaxWidth().height(if (c.cartoon) 48.dp else 46.dp).then(box).clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional icon is tinted with the same ctaFg as the label and is separated from it by
        // an 8dp gap.
        if (icon != null) {
            LineIcon(icon, tint = c.ctaFg, size = 20.dp, strokeWidth = 2.4f)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text,
            style = TextStyle(
                color = c.ctaFg,
                fontSize = if (c.cartoon) 20.sp else 15.sp,
                fontWeight = if (c.cartoon) FontWeight.Bold else FontWeight.Medium,
                fontFamily = if (c.cartoon) HandFont else SansTc,
                letterSpacing = if (c.cartoon) 0.sp else 3.sp,
            ),
        )
    }
}

@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, color: Color? = null, onClick: () -> Unit) {
    val c = LocalJaltenixColors.current
    val sh = LocalJaltenixShapes.current
    // The caller's color fills the cartoon box, falling back to surface. The non-cartoon style
    // draws only a border with no fill, so color has no effect there.
    val box = if (c.cartoon) {
        Modifier.mBox(c, sh, fill = color ?: c.surface, radius = 14.dp, seed = 9)
    } else {
        Modifier.border(1.dp, if (c.dark) c.line else Color(0xFFCDBFAE), RoundedCornerShape(24.dp))
    }
    Box(
        modifier.fillMaxWidth().height(48.dp).then(box).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The Medium weight becomes Bold through Body in the cartoon style.
        Body(text, fontSize = if (c.cartoon) 17.sp else 14.5.sp, weight = FontWeight.Medium)
    }
}

/**
 * As a RowScope extension, weight(1f) makes every chip in the row take an equal share of the
 * width.
 */
@Composable
fun RowScope.ActionChip(
    icon: String,
    label: String,
    bg: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = LocalJaltenixColors.current
    val sh = LocalJaltenixShapes.current
    // The cartoon chip ignores selected. Its look comes from bg, and its mBox identity comes from
    // icon.hashCode(), which stays the same for a given icon across recompositions.
    if (c.cartoon) {
        Column(
            Modifier.weight(1f).height(58.dp).mBox(c, sh, fill = bg, radius = 14.dp, seed = icon.hashCode())
                .clickable(onClick = onClick),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            LineIcon(icon, tint = c.onAccent)
            Spacer(Modifier.height(4.dp))
            Body(label, fontSize = 15.sp, weight = FontWeight.Medium, color = c.onAccent)
        }
    } else {
        // In the non-cartoon style, selection fills the 46dp circle and its border with a1 and
        // switches the icon to onAccent. Unselected chips use surface with a line border.
        Column(
            Modifier.weight(1f).clickable(onClick = onClick),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(46.dp)
                    .background(if (selected) c.a1 else c.surface, CircleShape)
                    .border(1.dp, if (selected) c.a1 else c.line, CircleShape),
                contentAlignment = Alignment.Center,
            ) { LineIcon(icon, tint = if (selected) c.onAccent else c.ink) }
            Spacer(Modifier.height(5.dp))
            Body(label, fontSize = 12.5.sp, weight = FontWeight.Medium)
        }
    }
}

@Composable
fun Pill(text: String, accent: Color) {
    val c = LocalJaltenixColors.current
    // The 99dp radius is larger than any Pill height, so the cartoon background is a full capsule
    // with round ends. The other style shows a 7dp accent dot before an ink label.
    if (c.cartoon) {
        val shape = RoundedCornerShape(99.dp)
        Box(
            Modifier
                .background(accent, shape)
                .border(2.2.dp, c.line, shape)
                .padding(horizontal = 10.dp, vertical = 1.dp),
            contentAlignment = Alignment.TopStart,
        ) { Label(text, fontSize = 12.sp, color = c.onAccent) }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(accent, CircleShape))
            Spacer(Modifier.width(5.dp))
            Label(text, fontSize = 12.sp, color = c.ink)
        }
    }
}

@Composable
fun Switch(checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = LocalJaltenixColors.current
    // A checked cartoon track uses a3, and an unchecked one a fixed grey. In the other style a
    // checked track uses a1 when dark and ink otherwise, and an unchecked track uses line.
    val track = if (c.cartoon) if (checked) c.a3 else Color(0xFFDDDDDD)
    else if (checked) (if (c.dark) c.a1 else c.ink) else c.line

    val wDp = if (c.cartoon) 54.dp else 48.dp
    val thumbDp = if (c.cartoon) 20.dp else 22.dp
    // clickable comes before padding, so the whole track takes taps while the thumb sits 3dp
    // inside it. In the cartoon style that leaves 48dp by 24dp for a 20dp thumb, so it moves 28dp.
    // In the other style it leaves 42dp by 22dp, so the 22dp thumb fills the height exactly.
    val trackMod = Modifier
        .width(wDp).height(if (c.cartoon) 30.dp else 28.dp)
        .background(track, RoundedCornerShape(99.dp))
        .then(if (c.cartoon) Modifier.border(2.6.dp, c.line, RoundedCornerShape(99.dp)) else Modifier)
        .clickable { onChange(!checked) }
        .padding(3.dp)
    // The thumb jumps between the two ends through contentAlignment, with no animation. Switch
    // holds no state: onChange receives !checked, and the caller must pass the new value back as
    // checked.
    Box(trackMod, contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart) {
        Box(
            Modifier.size(thumbDp)
                .background(if (c.cartoon) Color.White else c.bg, CircleShape)
                .then(if (c.cartoon) Modifier.border(2.dp, Color(0xFF2A2730), CircleShape) else Modifier),
        )
    }
}

@Composable
fun SettingRow(title: String, subtitle: String? = null, onClick: (() -> Unit)? = null, trailing: (@Composable () -> Unit)? = null) {
    // Only rows that have an onClick become clickable, so static rows get no ripple. Because
    // padding follows clickable, the 12dp vertical padding is part of the touch area.
    val m = Modifier.fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(vertical = 12.dp)
    Row(m, verticalAlignment = Alignment.CenterVertically) {
        Body(title, fontSize = 16.sp, weight = FontWeight.Medium)
        // The weighted spacer pushes the subtitle and the trailing content to the row's end edge.
        Spacer(Modifier.weight(1f))
        if (subtitle != null) Body(subtitle, color = LocalJaltenixColors.current.soft, fontSize = 14.sp)
        trailing?.invoke()
    }
}

@Composable
fun Divider() {
    val c = LocalJaltenixColors.current
    if (c.cartoon) {
        // The cartoon divider is a dashed line, 10px dashes with 8px gaps measured in pixels
        // rather than dp. It is drawn in line color at 22% alpha, 2dp thick.
        Canvas(Modifier.fillMaxWidth().height(2.dp)) {
            drawLine(
                color = c.line.copy(alpha = 0.22f),
                start = Offset(0f, 1f), end = Offset(size.width, 1f),
                strokeWidth = 2.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
            )
        }
    } else {
        // In the other style the divider is a solid 1dp bar in the line color.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
    }
}

@Composable
fun Section(zh: String, en: String) {
    // Only zh is displayed, as a Label sized 14.sp in the cartoon style and 12.sp otherwise. The
    // padding is 18dp above and 8dp below, with a 2dp start inset.
    Label(zh, fontSize = if (LocalJaltenixColors.current.cartoon) 14.sp else 12.sp, modifier = Modifier.padding(start = 2.dp, top = 18.dp, bottom = 8.dp))
}

/** A back arrow with the name of the screen it returns to; the whole row takes the tap. */
@Composable
fun BackRow(label: String, onBack: () -> Unit) {
    val c = LocalJaltenixColors.current
    Row(
        Modifier.clickable(onClick = onBack).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LineIcon("back", tint = c.ink, size = 20.dp)
        if (label.isNotEmpty()) {
            Spacer(Modifier.width(4.dp))
            Body(label, fontSize = 15.sp, color = c.soft)
        }
    }
}

/** A card holding a column of rows, such as SettingRows with Dividers between them. */
@Composable
fun CardColumn(content: @Composable ColumnScope.() -> Unit) {
    val c = LocalJaltenixColors.current
    val sh = LocalJaltenixShapes.current
    val card = if (c.cartoon) Modifier.mBox(c, sh, fill = c.surface)
    else Modifier.background(c.surface, RoundedCornerShape(sh.corner)).border(1.dp, c.line, RoundedCornerShape(sh.corner))
    Column(Modifier.fillMaxWidth().then(card).padding(horizontal = 16.dp, vertical = 4.dp), content = content)
}

/** The frame of a text input: a sketched box in the cartoon style, else a bordered capsule. */
fun searchBox(c: JaltenixColors, s: JaltenixShapes): Modifier =
    if (c.cartoon) Modifier.mBox(c, s, fill = c.surface, radius = 14.dp, shadow = false)
    else Modifier.background(c.surface, RoundedCornerShape(24.dp)).border(1.dp, c.line, RoundedCornerShape(24.dp))

/** Asks for a name, starting from [suggested]; a blank name is not saved, the saved one is trimmed. */
@Composable
fun SaveDialog(suggested: String, title: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    val c = LocalJaltenixColors.current
    val sh = LocalJaltenixShapes.current
    var name by remember { mutableStateOf(suggested) }
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(24.dp).fillMaxWidth()
                .then(if (c.cartoon) Modifier.mBox(c, sh, radius = 20.dp, seed = 77) else Modifier.background(c.surface, RoundedCornerShape(22.dp)))
                .clickable(enabled = false) { }
                .padding(20.dp),
        ) {
            Title(title, fontSize = 22.sp)
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().height(48.dp).then(searchBox(c, sh)).padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
                BasicTextField(
                    value = name, onValueChange = { name = it }, singleLine = true,
                    textStyle = TextStyle(color = c.ink, fontSize = 16.sp, fontFamily = if (c.cartoon) HandFont else SansTc),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(16.dp))
            Cta("儲存") { if (name.isNotBlank()) onSave(name.trim()) }
            Spacer(Modifier.height(10.dp))
            SecondaryButton("取消", onClick = onDismiss)
        }
    }
}
