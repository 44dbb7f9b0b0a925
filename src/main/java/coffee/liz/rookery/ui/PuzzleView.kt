/*
 * Draws a puzzle as a perspective 3D view on a Compose Canvas, with an optional turn animation, a
 * highlighted sticker, an arrow and text marks. On each draw, stickers in a turning slab are
 * rotated, moved into camera space and dropped if back-facing. The rest are sorted by depth and
 * painted far to near. The outlines of front-facing stickers go into a remembered hit list, which
 * the tap handler searches, so taps resolve against the last completed frame. Drags change the
 * shared Camera's yaw and pitch directly.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.puzzle.Polygon
import coffee.liz.rookery.puzzle.PuzzleState
import coffee.liz.rookery.puzzle.V3
import kotlin.math.max

//  Camera yaw and pitch (in degrees) that look at the given corner.
fun cornerView(corner: Triple<Int, Int, Int>): Pair<Float, Float> {
    val (x, y, z) = corner
    // Only the signs of the coordinates matter, and zero counts as negative. For example, corner
    // (1,1,1) gives yaw -40 and pitch 30, while (-1,-1,-1) gives yaw 140 and pitch -30.
    val yaw = if (z > 0) if (x > 0) -40f else 40f else if (x > 0) -140f else 140f
    val pitch = if (y > 0) 30f else -30f
    return yaw to pitch
}

//  Stickers are drawn from deepest to shallowest.

@Composable fun PuzzleView(
  state: PuzzleState,
  faceColors: List<Color>,
  modifier: Modifier = Modifier,
  camera: Camera = remember { Camera() },
  anim: TurnAnim? = null,
  description: String = "3D puzzle view",
  highlight: Int? = null,
  highlightColor: Color = Color(0xFFFF69B4),
  onStickerTap: ((Int) -> Unit)? = null,
  draggable: Boolean = false,
  marks: Map<Int, String> = emptyMap(),
  ghost: Boolean = false,
  arrow: Pair<Int, Int>? = null,
) {
  val measurer = rememberTextMeasurer()

  val puzzle = state.puzzle
  val body = Color(0xFF14181C)
  // Entries are added in paint order, back to front, so lastOrNull returns the frontmost polygon
  // under the tap.
  val hits = remember { ArrayList<Pair<Int, List<Offset>>>() }

//  Taps pick the topmost sticker under the pointer; drags rotate the camera.
  val tapModifier = onStickerTap?.let { on ->
    Modifier.pointerInput(on) {
      detectTapGestures(onTap = { pos ->
        hits.lastOrNull { (_, poly) -> inside(pos, poly) }?.let { (i, _) -> on(i) }
      })
    }
  } ?: Modifier
  // Each 2dp of drag changes the angle by one unit, and pitch is clamped to the range -80 to 80.
  val dragModifier = if (draggable) Modifier.pointerInput(camera) {
    detectDragGestures(onDrag = { change, drag ->
      change.consume()
      camera.yaw += drag.x / 2.dp.toPx()
      camera.pitch = (camera.pitch + drag.y / 2.dp.toPx()).coerceIn(-80f, 80f)
    })
  } else Modifier

  Canvas(
    modifier
      .then(tapModifier)
      .then(dragModifier)
      .semantics { contentDescription = description },
  ) {
    // half is the largest vertex length of any sticker. The eye sits at 4.5 times that distance,
    // and scale fits half into 80% of half the shorter side. For example, a 400x300 canvas with
    // half 1.5 gives scale 150/1.5*0.8 = 80.
    val half = puzzle.stickers.maxOf { q -> q.points.maxOf { it.length } }
    val dist = half * 4.5
    val scale = ((minOf(size.width, size.height) / 2f) / half.toFloat()) * 0.80f
    val cx = size.width / 2f
    val cy = size.height / 2f
    val light = V3(-0.4, 0.75, 0.55).unit()

//    Turn being animated: the turn, its axis and the current rotation angle
    val turning = anim?.let { a ->
      val axis = puzzle.axes[a.turn.axis]
      // The angle is amount * -2π / order * progress. For example, amount 1, order 4 and progress
      // 0.5 give -π/4.
      Triple(
        a.turn, axis.normal,
        a.turn.amount * -2 * Math.PI / axis.order * a.progress
      )
    }

//    Projected centre of a sticker
    fun centre(i: Int): Offset = project(
      dist, cx, scale, cy,
      view(camera, puzzle.stickers[i].centroid),
    )

    class Drawn(
      val index: Int, val tile: Polygon, val color: Color,
      val depth: Double, val shade: Float, val front: Boolean,
    )

    val drawn = ArrayList<Drawn>(puzzle.stickers.size)
    for ((i, s) in puzzle.stickers.withIndex()) {
      // A sticker moves when its slab along the turn axis is among the turn's layers, and it is
      // rotated before the camera transform.
      val moving = turning != null && turning.first.layers.contains(puzzle.slabOf(turning.first.axis, i))
      val q = if (moving) s.map { it.rotate(turning!!.second, turning.third) } else s
      val v = q.map { view(camera, it) }
      val nv = v.normal
      // A sticker faces the viewer when its normal points toward the eye at (0,0,dist). Back faces
      // are kept only for marked stickers in ghost mode.
      val front = nv.dot(V3(0.0, 0.0, dist) - v.centroid) > 0
      if (!front && !(ghost && i in marks)) continue
      val lambert = max(0.0, nv.dot(light)).toFloat()
      drawn += Drawn(
        i, v,
        faceColors[state.colors[i] % faceColors.size],
        v.centroid.z,
        if (front) 0.62f + 0.38f * lambert else 0.80f,
        front,
      )
    }

    // Larger z is nearer the eye, so ascending order paints near stickers over far ones.
    drawn.sortBy { it.depth }
    hits.clear()

    for (d in drawn) {
      val f = d.tile.points.map { project(dist, cx, scale, cy, it) }
      // In ghost mode, unmarked stickers are faded and drawn without the edge stroke.
      val dead = ghost && d.index !in marks
      fill(f, body.copy(alpha = if (dead) 0.55f else 1f))
      // Shrinking the tile to 86% leaves a dark body border around each coloured face.
      val inset = d.tile.inset(0.86).points.map { project(dist, cx, scale, cy, it) }
      fill(inset, shaded(d.color, d.shade).copy(alpha = if (dead) 0.45f else 1f))
      if (!dead) drawPath(
        path(inset),
        Color.White.copy(alpha = d.shade * 0.10f),
        style = Stroke(width = 1.dp.toPx()),
      )
//    Only front-facing stickers can be tapped
      if (d.front) hits += d.index to f
    }

//    Outline the highlighted sticker
    if (highlight != null) {
      // The outline appears only if the highlighted sticker survived culling on this frame.
      drawn.find { d -> d.index == highlight }?.let { d ->
        val lift = d.tile.inset(0.97).points.map { project(dist, cx, scale, cy, it) }
        drawPath(path(lift), Color.Black, style = Stroke(width = 5.dp.toPx()))
        drawPath(path(lift), highlightColor, style = Stroke(width = 3.dp.toPx()))
      }
    }

//    Arrow
    if (arrow != null) {
      val a = centre(arrow.first)
      val b = centre(arrow.second)
      val d = b - a
      val len = d.getDistance()
      // Endpoints closer than 1px are skipped, which keeps the direction from being divided by a
      // near-zero length.
      if (len > 1f) {
        val ux = d.x / len
        val uy = d.y / len
        val px = -uy
        val py = ux
        val head = 11.dp.toPx()
        // The tip stops 6dp short of the target centre, and the head is a triangle whose base is
        // head wide, centred at (nx, ny).
        val tipx = b.x - ux * 6.dp.toPx()
        val tipy = b.y - uy * 6.dp.toPx()
        val nx = tipx - ux * head
        val ny = tipy - uy * head
        val shaft = Path().apply {
          moveTo(a.x, a.y); lineTo(nx, ny)
        }
        val tip = Path().apply {
          moveTo(tipx, tipy); lineTo(nx + px * head * 0.5f, ny + py * head * 0.5f); lineTo(nx - px * head * 0.5f, ny - py * head * 0.5f); close()
        }
        // Wider black strokes drawn first give the coloured shaft and head a dark outline.
        drawPath(shaft, Color.Black, style = Stroke(width = 6.dp.toPx()))
        drawPath(tip, Color.Black, style = Stroke(width = 3.dp.toPx()))
        drawPath(shaft, highlightColor, style = Stroke(width = 3.dp.toPx()))
        drawPath(tip, highlightColor)
        drawCircle(Color.Black, 5.dp.toPx(), a)
        drawCircle(highlightColor, 3.5f.dp.toPx(), a)
      }
    }

//    Draw labels on marked stickers
    for ((i, text) in marks) {
      // Labels use the unrotated centroid and are drawn for every mark, even when the sticker is
      // culled or mid-turn.
      val p = centre(i)
      val res = measurer.measure(
        text,
        TextStyle(
          color = Color.Black,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = FontFamily.Monospace,
        ),
      )
      // The radius is 0.55 of the larger text dimension, so the white disc covers the text.
      val r = max(res.size.width, res.size.height) * 0.55f
      drawCircle(Color.Black, r + 1.5f.dp.toPx(), p)
      drawCircle(Color.White, r, p)
      drawText(res, topLeft = Offset(p.x - res.size.width / 2f, p.y - res.size.height / 2f))
    }
  }
}

private fun view(camera: Camera, p: V3): V3 = camera.view(p)

private fun project(
  dist: Double, cx: Float, scale: Float, cy: Float, p: V3
): Offset {
  // The perspective factor k is 1 at z = 0 and grows as z nears dist. The y axis is flipped
  // because screen y grows downward.
  val k = (dist / (dist - p.z)).toFloat()
  return Offset(cx + p.x.toFloat() * scale * k, cy - p.y.toFloat() * scale * k)
}

//  Even-odd point-in-polygon test
private fun inside(p: Offset, poly: List<Offset>): Boolean {
  // Casts a ray to the right and flips c at each edge crossing, pairing every vertex with the
  // previous one.
  var c = false
  var j = poly.size - 1
  for (i in poly.indices) {
    val a = poly[i]; val b = poly[j]
    if ((a.y > p.y) != (b.y > p.y) &&
      p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x
    ) c = !c
    j = i
  }
  return c
}

private fun path(pts: List<Offset>): Path = Path().apply {
  // The list must hold at least one point.
  moveTo(pts[0].x, pts[0].y)
  for (k in 1 until pts.size) lineTo(pts[k].x, pts[k].y)
  close()
}

private fun DrawScope.fill(pts: List<Offset>, c: Color) = drawPath(path(pts), c)

/**
 * Scales RGB by k and leaves alpha unchanged.
 */
private fun shaded(c: Color, k: Float) =
  Color(c.red * k, c.green * k, c.blue * k, c.alpha)

/**
 * Forces full opacity. For example, 0x336699 becomes 0xFF336699.
 */
fun rgb(hex: Long): Color = Color(0xFF000000 or hex)
