package ca.zenleren.voicebible.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.random.Random

// ─────────────────────────────────────────────────────────────────────────
// Parchemin vivant — couche décorative : marbrures du vélin, fibres, grain,
// vignette, sceau de cire, bougie animée et lueur de bougie.
//
// Tout est gratuit (pas de texture image, pas de lib) : on dessine sur un
// Canvas. Le fond texturé et la lueur de bougie s'effacent en mode sombre.
// ─────────────────────────────────────────────────────────────────────────

/** Surface de fond des pages (remplace un simple background(c.pg)). */
@Composable
fun Modifier.pageSurface(): Modifier {
    val c = LocalVbColors.current
    val d = LocalVbDecor.current
    return this
        .background(c.pg)
        .then(
            if (!c.isDark && d.texture) {
                // Le parchemin ne se dessine qu'en mode clair, texture activée.
                Modifier.drawBehind { drawParchment() }
            } else Modifier,
        )
}

// Couleurs de base du parchemin (ivoire chaud, légèrement jaune).
private val Mottle = Color(0xFF8A6B3F)          // marbrure sombre du vélin
private val MottleLight = Color(0xFFFFF6DC)     // taches claires
private val Fibre = Color(0xFF5C4322)           // fibres
private val EdgeBurn = Color(0xFF4A3313)        // brûlure des bords

/** Parchemin : grandes marbrures claires/sombres très douces + fibres
 *  longues clairsemées + grain diffus + vignette.
 *  Grain fixe (Random seedé) → identique à chaque dessin.
 *  Volontairement subtil : le vélin reste clair, l'écriture ressort. */
private fun DrawScope.drawParchment() {
    val w = size.width; val h = size.height
    // An empty area has nothing to draw, and the gradient radii below scale with the size, so they
    // would be zero.
    if (w <= 0f || h <= 0f) return

    // The fixed seed makes the pattern identical on every redraw. Values are drawn from it in call
    // order, so changing a count or reordering a step shifts every later value and the whole
    // texture.
    val rnd = Random(5649)

    // 1) Grandes marbrures de la pelleterie : peu nombreuses, douces
    //    (amas clairs/sombres diffus).
    repeat(9) {
        val cx = rnd.nextFloat() * w
        val cy = rnd.nextFloat() * h
        // The radius depends only on width: 0.18 to 0.53 of it, whatever the height.
        val r = w * (0.18f + rnd.nextFloat() * 0.35f)
        val dark = rnd.nextBoolean()
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    (if (dark) Mottle else MottleLight).copy(
                        alpha = if (dark) 0.055f else 0.090f,
                    ),
                    Color.Transparent,
                ),
                center = Offset(cx, cy), radius = r,
            ),
            radius = r, center = Offset(cx, cy),
        )
    }

    // 2) Fibres longues (les lignes ténues du vélin). Discrètes.
    repeat(170) {
        val x = rnd.nextFloat() * w
        val y = rnd.nextFloat() * h
        val len = 6f + rnd.nextFloat() * 26f
        // Slopes stay within ±0.25 and each fibre runs rightwards from its start. The fibres stay
        // near-horizontal and may cross the right edge.
        val ang = (rnd.nextFloat() - 0.5f) * 0.5f
        drawLine(
            color = Fibre.copy(alpha = 0.028f + rnd.nextFloat() * 0.038f),
            start = Offset(x, y),
            end = Offset(x + len, y + len * ang),
            strokeWidth = 0.8f + rnd.nextFloat() * 0.9f,
        )
    }

    // 3) Grain fin de peau (filet de points diffus, très clairs).
    repeat(90) {
        drawCircle(
            color = Fibre.copy(alpha = 0.030f + rnd.nextFloat() * 0.050f),
            radius = 0.6f + rnd.nextFloat() * 1.3f,
            center = Offset(rnd.nextFloat() * w, rnd.nextFloat() * h),
        )
    }

    // 4) Vignette brûlée très légère (le parchemin s'assombrit doucement
    //    vers les bords).
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(Color.Transparent, EdgeBurn.copy(alpha = 0.13f)),
            center = Offset(w / 2f, h / 2f),
            radius = maxOf(w, h) * 0.75f,
        ),
        topLeft = Offset.Zero,
        size = Size(w, h),
    )
}

// ── Sceau de cire ───────────────────────────────────────────────────────
@Composable
fun WaxSeal(modifier: Modifier = Modifier, diameter: Dp = 34.dp) {
    // Sceau de cire en aplats francs : disque rouge + ombre dure décalée,
    // deux lobes bombés, anneau embossé, reflet en arc et petite goutte.
    val wax = Color(0xFF7E2418)        // rouge sang de cire
    val waxDeep = Color(0xFF5C170F)     // ombre dure / creux marqué
    val waxGloss = Color(0xFFA9402D)    // reflets clairs
    Canvas(modifier.size(diameter)) {
        val s = size.minDimension
        // With the centre set left of middle, the shadow disc, offset down-right and 6 % larger,
        // still fits inside the canvas.
        val c = Offset(s * 0.46f, s * 0.50f)   // centre légèrement à gauche → ombre à droite
        val r = s * 0.38f
        // 1) Ombre cartoon dure : disque sombre décalé bas-droit (effet « pop »).
        drawCircle(waxDeep, r * 1.06f, c + Offset(s * 0.02f, s * 0.03f))
        // 2) Disque principal plat.
        drawCircle(wax, r, c)
        // 3) Deux lobes bombés, bas-droit et haut-gauche.
        drawCircle(wax, r * 0.45f, c + Offset(r * 0.85f, r * 0.50f))
        drawCircle(wax, r * 0.30f, c + Offset(-r * 0.70f, -r * 0.75f))
        // 4) Anneau embossé : 2 filets concentriques (bord foncé dur + liseré clair).
        drawCircle(
            color = waxDeep.copy(alpha = 0.80f), radius = r * 0.72f, center = c,
            style = Stroke(width = s * 0.035f),
        )
        drawCircle(
            color = waxGloss.copy(alpha = 0.65f), radius = r * 0.58f, center = c,
            style = Stroke(width = s * 0.03f),
        )
        // 5) Reflet spéculaire net en haut-gauche (pop cartoon, pas un glow).
        drawArc(
            color = waxGloss.copy(alpha = 0.75f),
            startAngle = 195f, sweepAngle = 90f, useCenter = false,
            topLeft = Offset(c.x - r * 0.92f, c.y - r * 0.92f),
            size = Size(r * 1.84f, r * 1.84f),
            style = Stroke(width = s * 0.045f),
        )
        // 6) Petite goutte de cire en bas-droite, avec son reflet.
        drawCircle(wax, s * 0.055f, Offset(s * 0.9f, s * 0.82f))
        // The highlight sits up-left of the drop's centre, on the same side as the main
        // reflection.
        drawCircle(waxGloss.copy(alpha = 0.6f), s * 0.020f, Offset(s * 0.885f, s * 0.805f))
    }
}

// ── Bougie + flamme vive ────────────────────────────────────────────────

/** Bougie avec flamme en forme de goutte, de taille [diameter]. S'anime
 *  (oscillation de hauteur + léger déhanché) tant qu'elle est composée. */
@Composable
fun CandleFlame(modifier: Modifier = Modifier, diameter: Dp = 30.dp) {
    val t = rememberInfiniteTransition(label = "candle")
    val flick by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "flicker",
    )
    val flame = Color(0xFFE89B3C)
    val flameHot = Color(0xFFFFE9B8)
    val flameCore = Color(0xFF7FA0C8)      // cœur bleuté à la base de la flamme
    val wax = Color(0xFFF0E4C8)
    Canvas(modifier.size(diameter)) {
        // Every coordinate scales from the smaller side, measured from the top-left. A non-square
        // canvas leaves empty space on the longer axis.
        val w = size.minDimension
        // Plusieurs sinus composés : hauteur de flamme et déhanché latéral.
        val sway = kotlin.math.sin(flick * 6.2832f * 3f) * 0.14f *
            kotlin.math.sin(flick * 6.2832f * 1f + 1.3f) + 0.86f
        // Sideways drift is ±0.035 of the size. It completes two whole cycles per loop.
        val swayX = kotlin.math.sin(flick * 6.2832f * 2f) * w * 0.035f
        val midX = w * 0.5f
        val cx = midX + swayX
        val baseY = w * 0.62f
        // Halo doré au-dessus de la bougie, qui suit le déhanché.
        val glowCy = baseY - w * 0.28f
        val gc = Offset(cx, glowCy)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(flame.copy(alpha = 0.28f * sway), Color.Transparent),
                center = gc, radius = w * 0.42f,
            ),
            radius = w * 0.42f, center = gc,
        )
        // Flamme en goutte : hauteur animée, pointe déportée par le déhanché.
        val fh = w * 0.40f * sway
        val fwBase = w * 0.15f
        val flameBaseY = baseY - w * 0.12f
        // The tip moves 2.2 times the halo drift, up to ±0.077 of the size, while the base stays
        // centred. That is what makes the flame lean.
        val tip = Offset(midX + swayX * 2.2f, flameBaseY - fh)
        // Côtés gonflés et base pincée au centre.
        val path = Path().apply {
            moveTo(midX - fwBase, flameBaseY)
            quadraticBezierTo(midX - fwBase, flameBaseY - fh * 0.55f, tip.x, tip.y)
            quadraticBezierTo(midX + fwBase, flameBaseY - fh * 0.55f, midX + fwBase, flameBaseY)
            // The closing curve bends toward baseY − 0.05 w, below the flame base, so the bottom
            // bulges down and meets in the middle.
            quadraticBezierTo(midX, baseY - w * 0.05f, midX - fwBase, flameBaseY)  // pincement central
            close()
        }
        drawPath(path, flame)
        // Cœur clair au centre de la flamme, puis cœur bleuté près de la mèche.
        drawCircle(flameHot, fwBase * 0.62f, Offset(cx, baseY - w * 0.16f - fh * 0.22f))
        drawCircle(flameCore.copy(alpha = 0.55f), fwBase * 0.30f, Offset(midX, baseY - w * 0.10f))
        // Mèche sombre verticale, centrée.
        drawLine(
            color = Color(0xFF2A1F14), start = Offset(midX, baseY - w * 0.06f),
            end = Offset(midX, baseY - w * 0.13f), strokeWidth = w * 0.03f,
        )

        // Corps de bougie : bloc arrondi sous la mèche.
        val candleTopY = baseY - w * 0.06f
        val cw = w * 0.28f
        // The body starts 0.14 w left of centre and is 0.28 w wide, so it is centred under the
        // wick. It spans 0.56 w to 0.96 w vertically.
        drawRoundRect(
            wax, Offset(midX - w * 0.14f, candleTopY),
            Size(cw, w * 0.40f),
            CornerRadius(w * 0.05f, w * 0.05f),
        )
        // Coulure de cire sur le flanc gauche, terminée par une goutte.
        val dripX = midX - w * 0.12f
        val dripY = baseY + w * 0.05f
        // The drop sits 0.05 w below baseY. The line from 0.04 w above baseY joins it to the
        // candle side.
        drawCircle(wax, w * 0.045f, Offset(dripX, dripY))
        drawLine(
            wax, Offset(dripX, baseY - w * 0.04f),
            Offset(dripX, dripY), strokeWidth = w * 0.07f,
        )
    }
}

/** Lueur dorée grand format (haut-droite du contenu) + ombre chaude en
 *  bas-gauche. Absente en mode sombre ou si la bougie est désactivée. */
@Composable
fun CandleGlowOverlay(modifier: Modifier = Modifier) {
    val c = LocalVbColors.current
    val d = LocalVbDecor.current
    // This returns before the transition is created, so no animation runs while the glow is
    // hidden.
    if (c.isDark || !d.candle) return

    val infT = rememberInfiniteTransition(label = "glow")
    val t by infT.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(3600, easing = LinearEasing), RepeatMode.Restart),
        label = "glowT",
    )
    val glow = Color(0xFFFFB85C)
    Canvas(modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        // Pulsation générée par sinus composés (pas de table de keyframes).
        val pulse = (kotlin.math.sin(t * 6.2832f * 2f) * 0.5f *
            kotlin.math.sin(t * 6.2832f * 0.7f + 0.8f) + 0.5f)
        // The glow centre drifts ±1 % of the width, once per loop.
        val drift = kotlin.math.sin(t * 6.2832f) * w * 0.01f
        val cx = w * 0.82f + drift
        val cy = h * 0.06f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(glow.copy(alpha = 0.045f + 0.03f * pulse), Color.Transparent),
                center = Offset(cx, cy), radius = h * (0.75f + 0.06f * pulse),
            ),
            radius = h * (0.75f + 0.06f * pulse),
            center = Offset(cx, cy),
        )
        // Ombre chaude très douce depuis le coin bas-gauche — discrète.
        val by = h
        // The centre is the bottom-left corner, so only a quarter of this disc falls on screen.
        val baseX = w * 0.0f
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFF2A1B08).copy(alpha = 0.05f + 0.02f * (1f - pulse)),
                    Color.Transparent,
                ),
                center = Offset(baseX, by), radius = h * 0.9f,
            ),
            radius = h * 0.9f,
            center = Offset(baseX, by),
        )
    }
}
