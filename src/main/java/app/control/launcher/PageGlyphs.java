/*
 * Draws small outlined icons onto a Canvas, each chosen by an int id and scaled to a square of
 * side size centred on (cx, cy). The single static draw method switches on the id. Most cases
 * place points as fractions of the square through u, while the browser, settings and clock shapes
 * measure radii straight from the centre. The caller's paint supplies colour, stroke width and
 * style. Two cases switch it to fill for one dot and then restore the previous style, so the paint
 * comes back unchanged.
 */
package app.control.launcher;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Simple line-drawn glyphs, each fitted into a square of the given size
 * centred on (cx, cy) and drawn with the caller's paint.
 */
final class PageGlyphs {

    /**
     * Glyph ids passed to draw, each selecting one switch case; CHAT is declared last but takes
     * the value 4, between APPS and ACTIVITY.
     */
    static final int HOME = 0, BROWSER = 1, WALKIE = 2, APPS = 3;
    static final int ACTIVITY = 5, SETTINGS = 6, CONNECTIONS = 7;
    static final int IMAGE = 8, BELL = 9, SHIELD = 10, LOCK = 11;
    static final int CLOCK = 12, INFO = 13, CHAT = 4;

    private PageGlyphs() {}

    /** Coordinates are fractions of size, measured from the square's top-left corner. */
    static void draw(Canvas canvas, int glyph, float cx, float cy, float size, Paint paint) {
        // Half the side moves from the centre to the square's top-left corner, e.g. cx 50, cy 30,
        // size 20 gives left 40 and top 20.
        float half = size / 2f;
        float left = cx - half;
        float top = cy - half;
        // One Path is made per call; only the path-based cases add to it, so the other cases leave
        // it empty.
        Path path = new Path();
        switch (glyph) {
            case HOME: {
                // A house outline: roof peak, eaves and walls.
                path.moveTo(u(left, size, 0.50f), u(top, size, 0.10f));
                path.lineTo(u(left, size, 0.90f), u(top, size, 0.46f));
                path.lineTo(u(left, size, 0.78f), u(top, size, 0.46f));
                path.lineTo(u(left, size, 0.78f), u(top, size, 0.88f));
                path.lineTo(u(left, size, 0.22f), u(top, size, 0.88f));
                path.lineTo(u(left, size, 0.22f), u(top, size, 0.46f));
                // close() adds the last edge from the left eave at (0.10, 0.46) back up to the
                // peak, completing the roof.
                path.lineTo(u(left, size, 0.10f), u(top, size, 0.46f));
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case BROWSER: {
                // A globe: a circle of radius 0.36 size, a narrower oval 0.45 of that radius wide
                // as a meridian, and a full-width equator; size 20 gives radius 7.2 and an oval
                // half-width of 3.24.
                float radius = size * 0.36f;
                canvas.drawCircle(cx, cy, radius, paint);
                canvas.drawOval(new RectF(cx - radius * 0.45f, cy - radius,
                        cx + radius * 0.45f, cy + radius), paint);
                canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
                break;
            }
            case WALKIE: {
                // An antenna, the radio body, a dial and two grille lines.
                canvas.drawLine(u(left, size, 0.40f), u(top, size, 0.34f),
                        u(left, size, 0.22f), u(top, size, 0.06f), paint);
                // The antenna line starts at (0.40, 0.34), just below the body's top edge at 0.32,
                // so it appears to rise out of the body.
                RectF body = new RectF(u(left, size, 0.28f), u(top, size, 0.32f),
                        u(left, size, 0.74f), u(top, size, 0.92f));
                float corner = size * 0.06f;
                canvas.drawRoundRect(body, corner, corner, paint);
                canvas.drawCircle(u(left, size, 0.51f), u(top, size, 0.52f),
                        size * 0.09f, paint);
                canvas.drawLine(u(left, size, 0.38f), u(top, size, 0.74f),
                        u(left, size, 0.64f), u(top, size, 0.74f), paint);
                canvas.drawLine(u(left, size, 0.38f), u(top, size, 0.83f),
                        u(left, size, 0.64f), u(top, size, 0.83f), paint);
                break;
            }
            case APPS: {
                // Four rounded tiles in a 2x2 grid around the centre.
                float tile = size * 0.34f, gap = size * 0.10f, offset = tile + gap;
                float corner = size * 0.05f;
                for (int dx = -1; dx <= 1; dx += 2) {
                    for (int dy = -1; dy <= 1; dy += 2) {
                        // Each tile's centre sits dx·(gap + tile)/2 from cx, and x is that centre
                        // minus half a tile. For size 20 (tile 6.8, gap 2), dx −1 gives tiles
                        // spanning cx−7.8 to cx−1 and dx +1 gives cx+1 to cx+7.8, leaving a 2-unit
                        // gap between them.
                        float x = cx + dx * gap / 2f - tile / 2f + dx * tile / 2f;
                        float y = cy + dy * gap / 2f - tile / 2f + dy * tile / 2f;
                        canvas.drawRoundRect(new RectF(x, y, x + tile, y + tile),
                                corner, corner, paint);
                    }
                }
                break;
            }
            case CHAT: {
                // A speech bubble with its tail below.
                RectF bubble = new RectF(u(left, size, 0.12f), u(top, size, 0.16f),
                        u(left, size, 0.88f), u(top, size, 0.64f));
                float corner = size * 0.1f;
                canvas.drawRoundRect(bubble, corner, corner, paint);
                // The tail is left open: it starts on the bubble's bottom edge, drops to 0.88 and
                // returns diagonally to the edge, so the bubble's own outline closes it.
                path.moveTo(u(left, size, 0.30f), u(top, size, 0.64f));
                path.lineTo(u(left, size, 0.30f), u(top, size, 0.88f));
                path.lineTo(u(left, size, 0.52f), u(top, size, 0.64f));
                canvas.drawPath(path, paint);
                break;
            }
            case ACTIVITY: {
                // A pulse trace: flat baseline at 0.56, a spike up to 0.28, a dip to 0.80, then
                // flat again; the path stays open.
                path.moveTo(u(left, size, 0.06f), u(top, size, 0.56f));
                path.lineTo(u(left, size, 0.30f), u(top, size, 0.56f));
                path.lineTo(u(left, size, 0.42f), u(top, size, 0.28f));
                path.lineTo(u(left, size, 0.57f), u(top, size, 0.80f));
                path.lineTo(u(left, size, 0.67f), u(top, size, 0.56f));
                path.lineTo(u(left, size, 0.94f), u(top, size, 0.56f));
                canvas.drawPath(path, paint);
                break;
            }
            case SETTINGS: {
                // With radius equal to size, each tooth runs from 0.24 to 0.40 of size out from
                // the centre, leaving a gap beyond the hub at 0.17. Eight teeth are spaced π/4
                // apart, e.g. tooth 2 at π/2 is vertical and points down the canvas, because y
                // grows downward.
                float radius = size;
                for (int tooth = 0; tooth < 8; tooth++) {
                    double angle = Math.PI * tooth / 4.0;
                    float outerX = (float) Math.cos(angle) * radius;
                    float outerY = (float) Math.sin(angle) * radius;
                    canvas.drawLine(cx + outerX * 0.24f, cy + outerY * 0.24f,
                            cx + outerX * 0.40f, cy + outerY * 0.40f, paint);
                }
                canvas.drawCircle(cx, cy, size * 0.17f, paint);
                break;
            }
            case CONNECTIONS: {
                // The source dot sits at 0.80 down the square; the paint's style is saved so the
                // dot can be filled and the caller's style restored before the rings.
                float dishY = u(top, size, 0.80f);
                Paint.Style saved = paint.getStyle();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, dishY, size * 0.06f, paint);
                paint.setStyle(saved);
                for (int ring = 1; ring <= 3; ring++) {
                    // The ring radii are 0.29, 0.42 and 0.55 of size. Each arc starts at 205° and
                    // sweeps 130° to 335°, centred on 270°, which is straight up with y downward,
                    // so the rings fan out above the dot.
                    float r = size * (0.16f + ring * 0.13f);
                    canvas.drawArc(new RectF(cx - r, dishY - r, cx + r, dishY + r),
                            205f, 130f, false, paint);
                }
                break;
            }
            case IMAGE: {
                RectF frame = new RectF(u(left, size, 0.10f), u(top, size, 0.14f),
                        u(left, size, 0.90f), u(top, size, 0.86f));
                float corner = size * 0.06f;
                canvas.drawRoundRect(frame, corner, corner, paint);
                // A small circle stands for the sun, and the open path below draws two peaks that
                // end at 0.82, just inside the frame's bottom edge at 0.86.
                canvas.drawCircle(u(left, size, 0.32f), u(top, size, 0.36f),
                        size * 0.06f, paint);
                path.moveTo(u(left, size, 0.12f), u(top, size, 0.82f));
                path.lineTo(u(left, size, 0.42f), u(top, size, 0.52f));
                path.lineTo(u(left, size, 0.60f), u(top, size, 0.68f));
                path.lineTo(u(left, size, 0.72f), u(top, size, 0.56f));
                path.lineTo(u(left, size, 0.88f), u(top, size, 0.82f));
                canvas.drawPath(path, paint);
                break;
            }
            case BELL: {
                // A short stem at the crown, then moveTo starts a fresh subpath at the left rim.
                // Two cubics rise to the crown at (0.50, 0.20) and fall to the right rim, and the
                // lines then cut back across to 0.24 and out to 0.76 to form a lip wider than the
                // body.
                path.moveTo(u(left, size, 0.5f), u(top, size, 0.10f));
                path.lineTo(u(left, size, 0.5f), u(top, size, 0.18f));
                path.moveTo(u(left, size, 0.30f), u(top, size, 0.66f));
                path.cubicTo(u(left, size, 0.30f), u(top, size, 0.38f),
                        u(left, size, 0.34f), u(top, size, 0.20f),
                        u(left, size, 0.50f), u(top, size, 0.20f));
                path.cubicTo(u(left, size, 0.66f), u(top, size, 0.20f),
                        u(left, size, 0.70f), u(top, size, 0.38f),
                        u(left, size, 0.70f), u(top, size, 0.66f));
                path.lineTo(u(left, size, 0.24f), u(top, size, 0.66f));
                path.lineTo(u(left, size, 0.76f), u(top, size, 0.66f));
                canvas.drawPath(path, paint);
                // Sweeping 0° to 180° runs clockwise from the right through the bottom, so only
                // the lower half of this small circle is drawn as the clapper under the lip.
                canvas.drawArc(new RectF(u(left, size, 0.40f), u(top, size, 0.70f),
                        u(left, size, 0.60f), u(top, size, 0.90f)), 0f, 180f, false, paint);
                break;
            }
            case SHIELD: {
                path.moveTo(u(left, size, 0.50f), u(top, size, 0.08f));
                path.lineTo(u(left, size, 0.84f), u(top, size, 0.20f));
                path.lineTo(u(left, size, 0.84f), u(top, size, 0.48f));
                // Two mirrored cubics curve the sides down to the point at (0.50, 0.92); close()
                // then joins the left shoulder back to the top.
                path.cubicTo(u(left, size, 0.84f), u(top, size, 0.72f),
                        u(left, size, 0.68f), u(top, size, 0.84f),
                        u(left, size, 0.50f), u(top, size, 0.92f));
                path.cubicTo(u(left, size, 0.32f), u(top, size, 0.84f),
                        u(left, size, 0.16f), u(top, size, 0.72f),
                        u(left, size, 0.16f), u(top, size, 0.48f));
                path.lineTo(u(left, size, 0.16f), u(top, size, 0.20f));
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case LOCK: {
                RectF body = new RectF(u(left, size, 0.22f), u(top, size, 0.44f),
                        u(left, size, 0.78f), u(top, size, 0.88f));
                float corner = size * 0.06f;
                canvas.drawRoundRect(body, corner, corner, paint);
                // Starting at 180° and sweeping 180° draws the upper half of the oval, from left
                // over the top to right, as the shackle; its ends lie at the oval's mid-height,
                // 0.35.
                canvas.drawArc(new RectF(u(left, size, 0.32f), u(top, size, 0.12f),
                        u(left, size, 0.68f), u(top, size, 0.58f)), 180f, 180f, false, paint);
                // The keyhole dot is stroked, not filled, so it shows as a small ring in the body.
                canvas.drawCircle(cx, u(top, size, 0.64f), size * 0.05f, paint);
                break;
            }
            case CLOCK: {
                canvas.drawCircle(cx, cy, size * 0.38f, paint);
                // Hands from the centre up to 0.28 and right to 0.66 (lengths 0.22 and 0.16 of
                // size) show three o'clock.
                canvas.drawLine(cx, cy, cx, u(top, size, 0.28f), paint);
                canvas.drawLine(cx, cy, u(left, size, 0.66f), cy, paint);
                break;
            }
            case INFO: {
                canvas.drawCircle(cx, cy, size * 0.38f, paint);
                canvas.drawLine(cx, u(top, size, 0.42f), cx, u(top, size, 0.72f), paint);
                Paint.Style saved = paint.getStyle();
                paint.setStyle(Paint.Style.FILL);
                // The dot is filled with the style swapped as in CONNECTIONS, and sits above the
                // stem's top at 0.42.
                canvas.drawCircle(cx, u(top, size, 0.30f), size * 0.045f, paint);
                paint.setStyle(saved);
                break;
            }
            // An unknown id draws nothing and raises no error.
            default:
                break;
        }
    }

    /**
     * Maps a fraction of the square to a canvas coordinate, e.g. origin 40, size 20, fraction 0.25
     * gives 45.
     */
    private static float u(float origin, float size, float fraction) {
        return origin + size * fraction;
    }
}
