/*
 * Renders a plant illustration into a new square ARGB bitmap whose growth stage depends on a tap
 * count. seedStageBitmap picks a SeedStage and hands a fresh Canvas and one anti-aliased Paint to
 * drawSeed. drawSeed paints a translucent backing disc, then the stage's shapes, placing every
 * coordinate as a fraction of the bitmap size. leafPath supplies the rotated leaf outlines that
 * the first three stages use.
 */
package jp.pelveno.walkseed.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.ui.graphics.toArgb

/**
 * Draws the seed illustration for the given `tapCount` into a square bitmap:
 * sprout, leaf, flower, then tree as the count grows.
 */
fun seedStageBitmap(tapCount: Int, sizePx: Int = 96): Bitmap {
    // Zero, negative and 1 map to Sprout, 2 to Leaf, 3 and 4 to Flower, and 5 or more to Tree.
    val stage = when {
        tapCount <= 1 -> SeedStage.Sprout
        tapCount == 2 -> SeedStage.Leaf
        tapCount <= 4 -> SeedStage.Flower
        else -> SeedStage.Tree
    }
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    // The single Paint is mutated between draws, so each step sets its style and color before
    // drawing.
    drawSeed(Canvas(bmp), Paint(Paint.ANTI_ALIAS_FLAG), sizePx.toFloat(), stage)
    return bmp
}

private fun drawSeed(c: Canvas, paint: Paint, size: Float, stage: SeedStage) {
    val cx = size / 2f
    val ground = size * 0.92f
    val stemColor = WalkSeedColors.PathDeep.toArgb()
    val leafColor = WalkSeedColors.Path.toArgb()
    val petalColor = WalkSeedColors.Coral.toArgb()
    // The hex literal is too large for Int, so it is a Long and needs toInt to become an ARGB
    // color.
    val flowerCenter = 0xFFFFC857.toInt()
    val canopyColor = WalkSeedColors.Path.toArgb()
    val canopyDeep = WalkSeedColors.PathDeep.toArgb()
    // Keeps PathSoft's RGB and replaces its alpha with 0x66, so the disc is semi-transparent;
    // infix and/or evaluate left to right.
    val haloColor = WalkSeedColors.PathSoft.toArgb() and 0x00FFFFFF or 0x66000000

    // Soft backing disc behind the plant.
    paint.style = Paint.Style.FILL
    paint.color = haloColor
    c.drawCircle(cx, size * 0.6f, size * 0.42f, paint)

    // Canvas y grows downward, so a smaller fraction of size sits higher; every stem starts at the
    // ground line (0.92).
    when (stage) {
        SeedStage.Sprout -> {
            paint.color = stemColor; paint.style = Paint.Style.STROKE
            paint.strokeWidth = size * 0.07f; paint.strokeCap = Paint.Cap.ROUND
            c.drawLine(cx, ground, cx, size * 0.45f, paint)
            paint.style = Paint.Style.FILL; paint.color = leafColor
            val leaf = leafPath(cx, size * 0.5f, size * 0.20f, size * 0.13f, rotateDeg = -25f)
            c.drawPath(leaf, paint)
        }
        SeedStage.Leaf -> {
            paint.color = stemColor; paint.style = Paint.Style.STROKE
            paint.strokeWidth = size * 0.08f; paint.strokeCap = Paint.Cap.ROUND
            c.drawLine(cx, ground, cx, size * 0.32f, paint)
            paint.style = Paint.Style.FILL; paint.color = leafColor
            c.drawPath(leafPath(cx, size * 0.55f, size * 0.24f, size * 0.14f, rotateDeg = -28f), paint)
            c.drawPath(leafPath(cx, size * 0.40f, size * 0.24f, size * 0.14f, rotateDeg = 28f), paint)
        }
        SeedStage.Flower -> {
            paint.color = stemColor; paint.style = Paint.Style.STROKE
            paint.strokeWidth = size * 0.08f; paint.strokeCap = Paint.Cap.ROUND
            c.drawLine(cx, ground, cx, size * 0.40f, paint)
            paint.style = Paint.Style.FILL; paint.color = leafColor
            c.drawPath(leafPath(cx, size * 0.62f, size * 0.22f, size * 0.13f, rotateDeg = -28f), paint)
            // Four petals around a center.
            paint.color = petalColor
            val flowerCx = cx; val flowerCy = size * 0.32f; val petalR = size * 0.18f
            // Petals sit at 0, 90, 180 and 270 degrees; subtracting cos puts i = 0 straight above
            // the center. At size 96, petalR is 17.28, so that petal lands at (48, about 20.0).
            for (i in 0..3) {
                val angle = Math.toRadians(i * 90.0)
                val px = (flowerCx + (petalR * 0.62) * Math.sin(angle)).toFloat()
                val py = (flowerCy - (petalR * 0.62) * Math.cos(angle)).toFloat()
                c.drawCircle(px, py, petalR * 0.55f, paint)
            }
            paint.color = flowerCenter
            c.drawCircle(flowerCx, flowerCy, petalR * 0.42f, paint)
        }
        SeedStage.Tree -> {
            // Trunk
            paint.color = stemColor; paint.style = Paint.Style.FILL
            val trunk = RectF(cx - size * 0.07f, size * 0.55f, cx + size * 0.07f, ground)
            c.drawRoundRect(trunk, size * 0.04f, size * 0.04f, paint)
            // Canopy: one deep lobe behind two lighter ones.
            paint.color = canopyDeep
            // Later circles paint over earlier ones, which is why the darker lobe is drawn first.
            c.drawCircle(cx - size * 0.13f, size * 0.4f, size * 0.20f, paint)
            paint.color = canopyColor
            c.drawCircle(cx + size * 0.1f, size * 0.36f, size * 0.22f, paint)
            c.drawCircle(cx, size * 0.5f, size * 0.20f, paint)
        }
    }
}

/**
 * Builds a symmetric lens between tips length/2 above and below (cx, cy), bulging sideways by
 * width, then rotates it about that center; positive degrees turn clockwise on screen.
 */
private fun leafPath(cx: Float, cy: Float, length: Float, width: Float, rotateDeg: Float): Path =
    Path().apply {
        moveTo(cx, cy + length / 2f)
        cubicTo(cx - width, cy + length / 4f, cx - width, cy - length / 4f, cx, cy - length / 2f)
        cubicTo(cx + width, cy - length / 4f, cx + width, cy + length / 4f, cx, cy + length / 2f)
        close()
        transform(Matrix().apply { postRotate(rotateDeg, cx, cy) })
    }
