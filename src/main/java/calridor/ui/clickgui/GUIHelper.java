/*
 * Runs an immediate-mode widget layer: each frame, begin resets the per-frame state, and each add
 * call draws a component at once and records it with its transformed hit box and the scissor rect
 * active at that moment. Later click and scroll events walk the recorded list from last to first,
 * so components added later win, and stop at the first handler that returns true. A click handler
 * can start a Drag, which survives begin and gets every drag event until the next release. All
 * drawing and hit boxes pass through the current animation frame, which scales around an origin,
 * offsets, fades alpha and, when chroma exceeds 0.25, adds two tinted, shifted copies.
 */
package calridor.ui.clickgui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.joml.Matrix3x2fStack;

public class GUIHelper {

    @FunctionalInterface public interface DrawAction {void draw(GUIHelper g, Rect bounds, boolean hovered);}
    /**
     * Returning true consumes the click, so no component added earlier gets it.
     */
    @FunctionalInterface public interface ClickAction {boolean click(int button, double mx, double my);}
    /**
     * Returning true consumes the scroll, just as ClickAction does for clicks.
     */
    @FunctionalInterface public interface ScrollAction {boolean scroll(double amount, double mx, double my);}

    /**
     * Set only by begin, and every drawing call goes through it, so begin must run before any
     * drawing in a frame.
     */
    private class_332 ctx;
    private int mouseX, mouseY;
    private float delta;
    /**
     * bounds stay in layout coordinates, while add fills hit with the frame-transformed box and
     * clip with the scissor rect in force at that moment.
     */
    public static final class Component {
        final Rect bounds;
        Rect      clip;
        Rect      hit;
        DrawAction   draw;
        ClickAction  click;
        ScrollAction scroll;
        String       tooltip;

        Component(Rect b) { this.bounds = b; }
        public Component onDraw(DrawAction d) {this.draw = d; return this;}
        public Component onClick(ClickAction c) {this.click = c; return this;}
        public Component onScroll(ScrollAction s) {this.scroll = s; return this;}
        public Component tooltip(String t) {this.tooltip = t; return this;}
        /**
         * Accepts every button and returns true, so clicks inside this region never reach
         * components beneath it.
         */
        public Component blocking() {this.click = (b, x, y) -> true; return this;}
        public Rect bounds() { return bounds;}
    }
    public interface Drag {
        void drag(double mx, double my);
        default void release(double mx, double my) { }
    }
    public record Rect(float x, float y, float w, float h) {
        public static Rect of(float x, float y, float w, float h) {return new Rect(x, y, w, h);}
        public boolean contains(double mx, double my) {
            // All four edges are inclusive, so a rect at x=0 with w=10 also matches mx=10.
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }

        public float right() {return x + w;}
        public float bottom() {return y + h;}
        /**
         * The integer accessors truncate toward zero, so 2.7 becomes 2 and -0.5 becomes 0.
         */
        public int ix() {return (int) x;}

        public int iy() {return (int) y;}
        public int iw() {return (int) w;}
        public int ih() {return (int) h;}
        /**
         * Shrinks each side by p: inset(1) on (0,0,10,10) gives (1,1,8,8).
         */
        public Rect inset(float p) {return new Rect(x + p, y + p, w - 2 * p, h - 2 * p);}
        public Rect offset(float dx, float dy) {return new Rect(x + dx, y + dy, w, h);}
        public Rect withHeight(float nh) {return new Rect(x, y, w, nh);}
        public Rect withWidth(float nw) {return new Rect(x, y, nw, h);}
    }
    /**
     * Kept in add order, which is also draw order; input handlers scan it backwards so the topmost
     * component is tried first.
     */
    private final List<Component> components =
            new ArrayList<>();
    /**
     * Holds rects already passed through tf, so they compare directly with raw mouse coordinates.
     */
    private final List<Rect> scissorStack = new ArrayList<>();
    private Rect currentClip;
    /**
     * begin does not clear this, so a drag keeps running across frames until mouseReleased.
     */
    private Drag activeDrag;

    //animation transform
    private GuiAnimator.Frame frame = GuiAnimator.Frame.IDENTITY;
    private float originX, originY;

    public void begin(class_332 ctx, int mouseX, int mouseY, float delta) {
        this.ctx = ctx;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.delta  = delta;
        components.clear();
        scissorStack.clear();
        currentClip = null;
        frame = GuiAnimator.Frame.IDENTITY;
        originX = 0f;
        originY = 0f;
    }

    public class_332 ctx() {
        return ctx;
    }

    public class_327 tr() {
        return class_310.method_1551().field_1772;
    }

    public int mouseX()   { return mouseX; }
    public int mouseY()   { return mouseY; }
    public float delta()  { return delta; }

    //Animation
    public void setOrigin(float x, float y) {this.originX = x; this.originY = y;}
    public void setFrame(GuiAnimator.Frame f) {
        this.frame = (f == null) ? GuiAnimator.Frame.IDENTITY : f;
    }
    public void clearFrame() { this.frame = GuiAnimator.Frame.IDENTITY; }

    /**
     * Scales about the origin and then offsets. With origin (100,100), scale 0.5 and no offset, a
     * rect at x=120 and w=40 maps to x=110 and w=20, while a point at the origin stays put.
     */
    private Rect tf(Rect r) {
        if (!frame.hasTransform()) {
            return r;
        }
        float s = frame.scale();
        float x = originX + (r.x() - originX) * s + frame.offsetX();
        float y = originY + (r.y() - originY) * s + frame.offsetY();
        return new Rect(x, y, r.w() * s, r.h() * s);
    }
    /**
     * Multiplies the color's alpha by the clamped frame alpha, so 0xFF at alpha 0.5 becomes 127
     * after truncation.
     */
    private int tc(int color) {
        if (!frame.hasFade()) return color;
        int a = (int) (((color >>> 24) & 0xFF) * clamp01(frame.alpha()));
        return withAlpha(color, a);
    }

    //chromatic
    private static int tint(int color, float alphaMul, boolean warm) {
        int a = Math.max(0, Math.min(255, (int) (((color >>> 24) & 0xFF) * alphaMul)));
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b =  color        & 0xFF;
        if (warm) {
            r = Math.min(255, (int) (r * 1.3f) + 45);
            g = (int) (g * 0.25f);
            b = (int) (b * 0.25f);
        } else {
            r = (int) (r * 0.25f);
            g = Math.min(255, (int) (g * 1.1f) + 25);
            b = Math.min(255, (int) (b * 1.3f) + 45);
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    private boolean splitting() { return frame.chroma() > 0.25f; }

    /**
     * Hit and clip must be set before draw runs, because the draw callback's hovered flag is
     * computed from them.
     */
    public Component add(Component c) {
        c.clip = currentClip;
        c.hit  = tf(c.bounds);
        if (c.draw != null) c.draw.draw(this, c.bounds, isHovered(c));
        components.add(c);
        return c;
    }

    //Primitives
    public Component region(Rect r) {return add(new Component(r));}
    public Component region(float x, float y, float w, float h) {
        return region(Rect.of(x, y, w, h));
    }

    /**
     * The click handler returns true for every button, so a right click is consumed even though
     * only button 0 runs onClick.
     */
    public Component button(Rect r, String label, int bg, int hoverBg, int textColor, Runnable onClick) {
        Component c = new Component(r);
        c.onDraw((g, b, hv) -> {
            g.fill(b, hv ? hoverBg : bg);
            g.textCentered(label, b, textColor);
        });
        c.onClick((btn, mx, my) -> {
            if (btn == 0 && onClick != null) {
                onClick.run();
            }
            return true;
        });
        return add(c);
    }
    /**
     * on is captured when the component is created, so a toggle only shows its new state once it
     * is rebuilt on the next frame.
     */
    public Component toggle(Rect box, boolean on, int onColor, Runnable onToggle) {
        Component c = new Component(box);
        c.onDraw((g, b, hv) -> {
            g.fill(b, 0xFF333333);
            if (on) {
                g.fill(b.inset(1), onColor);
            }
        });
        c.onClick((btn, mx, my) -> {
            if (btn == 0 && onToggle != null) {
                onToggle.run();
            }
            return true;
        });
        return add(c);
    }

    public Component slider(Rect bar, double value, double min, double max,
                            int trackColor, int fillColor,
                            DoubleConsumer onChange,
                            Runnable onCommit,
                            Runnable onRightClick) {
        Component c = new Component(bar);
        // Treats a zero range as 1 to avoid dividing by zero, which puts the fill at 0 or full
        // depending on where value falls.
        double span = (max - min) == 0 ? 1 : (max - min);
        double frac = clamp01((value - min) / span);
        c.onDraw((g, b, hv) -> {
            g.fill(b, trackColor);
            float fw = (float) (b.w() * frac);
            g.fill(new Rect(b.x(), b.y(), fw, b.h()), fillColor);
            // The thumb is 5 px wide, starts 2 px left of the fill end and sticks 2 px above and
            // below the bar.
            g.fill(new Rect(b.x() + fw - 2, b.y() - 2, 5, b.h() + 4), fillColor);
        });
        // A left click applies the value under the cursor at once and then starts a drag that
        // keeps updating it against the same bar; release runs onCommit. Every button returns
        // true.
        c.onClick((btn, mx, my) -> {
            if (btn == 0) {
                if (onChange != null) {
                    onChange.accept(valueAt(bar, mx, min, max));
                }
                beginDrag(new Drag() {
                    @Override
                    public void drag(double dx, double dy) {
                        if (onChange != null) {
                            onChange.accept(valueAt(bar, dx, min, max));
                        }
                    }
                    @Override
                    public void release(double dx, double dy) {
                        if (onCommit != null) {
                            onCommit.run();
                        }
                    }
                });
                return true;
            }
            if (btn == 1 && onRightClick != null) {
                onRightClick.run();
                return true;
            }
            return true;
        });
        return add(c);
    }

    public void beginDrag(Drag d) { this.activeDrag = d; }
    public boolean isDragging()   { return activeDrag != null; }

    public boolean mouseClicked(double mx, double my, int button) {
        for (int i = components.size() - 1; i >= 0; i--) {
            Component c = components.get(i);
            if (!hittable(c, mx, my)) continue;
            if (c.click != null && c.click.click(button, mx, my)) return true;
        }
        return false;
    }
    public boolean mouseDragged(double mx, double my) {
        if (activeDrag != null) {
            activeDrag.drag(mx, my);
            return true;
        }
        return false;
    }
    /**
     * The release callback runs before activeDrag is cleared, and any drag events that follow are
     * ignored until a new drag begins.
     */
    public boolean mouseReleased(double mx, double my) {
        if (activeDrag != null) {
            activeDrag.release(mx, my);
            activeDrag = null;
            return true;
        }
        return false;
    }
    public boolean mouseScrolled(double mx, double my, double amount) {
        for (int i = components.size() - 1; i >= 0; i--) {
            Component c = components.get(i);
            if (!hittable(c, mx, my)) continue;
            if (c.scroll != null && c.scroll.scroll(amount, mx, my)) return true;
        }
        return false;
    }

    /**
     * Uses the hit box and clip stored at add time, unlike hovered, which uses the current frame
     * and clip.
     */
    public boolean isHovered(Component c) {
        return hittable(c, mouseX, mouseY);
    }
    /**
     * Transforms r with the current frame and tests it against the current clip, so this works for
     * areas that were never added.
     */
    public boolean hovered(Rect r) {
        Rect d = tf(r);
        return d.contains(mouseX, mouseY) &&
                (currentClip == null || currentClip.contains(mouseX, mouseY));
    }

    /**
     * Shows the tooltip of the topmost hovered component that has one. It is placed 8 px right of
     * the cursor but pulled left to stay 10 px inside the screen: with mouseX 500, a width of 60
     * and a screen of 540, tx = min(508, 470) = 470. It sits 14 px above the cursor, but never
     * above y=2.
     */
    public void renderTooltip() {
        String tip = null;
        for (int i = components.size() - 1; i >= 0; i--) {
            Component c = components.get(i);
            if (hittable(c, mouseX, mouseY) && c.tooltip != null) { tip = c.tooltip; break; }
        }
        if (tip == null) return;
        int tw = tr().method_1727(tip);
        int tx = Math.min(mouseX + 8, screenWidth() - tw - 10);
        int ty = Math.max(2, mouseY - 14);
        ctx.method_25294(tx - 2, ty, tx + tw + 4, ty + 11, 0xCC101014);
        ctx.method_25303(tr(), tip, tx, ty + 1, 0xFFBBBBBB);
    }

    public void fill(Rect r, int color) {
        Rect d = tf(r);
        int col = tc(color);
        // The tinted copies are drawn first so the main fill lands on top of them.
        if (splitting()) {
            float ch = frame.chroma();
            fillRaw(d.offset(-ch, 0), tint(col, 0.45f, true));
            fillRaw(d.offset( ch, 0), tint(col, 0.45f, false));
        }
        fillRaw(d, col);
    }
    public void fill(float x, float y, float w, float h, int color) {
        fill(new Rect(x, y, w, h), color);
    }
    /**
     * Position and size are truncated separately: x 1.6 and w 2.6 give corners at 1 and 3.
     */
    private void fillRaw(Rect d, int color) {
        ctx.method_25294(d.ix(), d.iy(), d.ix() + d.iw(), d.iy() + d.ih(), color);
    }

    /**
     * Draws four 1 px strips just inside r's edges, so each corner pixel gets drawn twice.
     */
    public void border(Rect r, int color) {
        fill(new Rect(r.x(), r.y(), r.w(), 1), color);
        fill(new Rect(r.x(), r.bottom() - 1, r.w(), 1), color);
        fill(new Rect(r.x(), r.y(), 1, r.h()), color);
        fill(new Rect(r.right() - 1, r.y(), 1, r.h()), color);
    }
    public void panel(Rect r, int bg, int accent) {
        fill(r, bg);
        border(r, accent);
    }

    public void text(String s, float x, float y, int color) {
        int col = tc(color);
        // Skips text whose alpha ends up below 6, for example when it is nearly faded out.
        if (((col >>> 24) & 0xFF) < 6) return;
        if (!frame.hasTransform()) {
            drawTextSplit(s, x, y, col);
            return;
        }
        float sc = frame.scale();
        Matrix3x2fStack m = ctx.method_51448();
        m.pushMatrix();
        // Translating by origin*(1-sc) plus the offset and then scaling gives the same mapping as
        // tf: x' = origin + (x - origin)*sc + offset.
        m.translate(originX * (1f - sc) + frame.offsetX(),
                originY * (1f - sc) + frame.offsetY());
        m.scale(sc, sc);
        drawTextSplit(s, x, y, col);
        m.popMatrix();
    }
    private void drawTextSplit(String s, float x, float y, int col) {
        if (splitting()) {
            float ch = frame.chroma();
            ctx.method_25303(tr(), s, (int) (x - ch), (int) y, tint(col, 0.5f, true));
            ctx.method_25303(tr(), s, (int) (x + ch), (int) y, tint(col, 0.5f, false));
        }
        ctx.method_25303(tr(), s, (int) x, (int) y, col);
    }

    public void textCentered(String s, Rect r, int color) {
        int w = tr().method_1727(s);
        text(s, r.x() + (r.w() - w) / 2f, r.y() + (r.h() - 8) / 2f, color);
    }
    public void textRight(String s, Rect r, float pad, float yOff, int color) {
        text(s, r.right() - tr().method_1727(s) - pad, r.y() + yOff, color);
    }
    public int textWidth(String s) { return tr().method_1727(s); }

    public void swatch(Rect r, int color) {
        fill(r, 0xFF444444);
        fill(r.inset(1), color);
    }

    //scissor
    public void pushScissor(Rect r) {
        Rect d = tf(r);
        scissorStack.add(d);
        currentClip = d;
        ctx.method_44379(d.ix(), d.iy(), d.ix() + d.iw(), d.iy() + d.ih());
    }
    public void popScissor() {
        // Popping an empty stack is tolerated, and method_44380 is still called.
        if (!scissorStack.isEmpty()) scissorStack.remove(scissorStack.size() - 1);
        currentClip = scissorStack.isEmpty()  ? null
                : scissorStack.get(scissorStack.size() - 1);
        ctx.method_44380();
    }

    //Internals
    private boolean hittable(Component c, double mx, double my) {
        // Falls back to the raw bounds when hit is null, which only happens for components that
        // never went through add.
        Rect box = (c.hit == null) ? c.bounds : c.hit;
        if (!box.contains(mx, my)) return false;
        if (c.clip != null && !c.clip.contains(mx, my)) return false;
        return true;
    }
    /**
     * Maps the mouse position onto the range and clamps it to the bar: with a bar at x=10, w=100,
     * mx=60 and a range of 0 to 20, frac is 0.5 and the result is 10.
     */
    private  static double valueAt(Rect bar, double mx, double min, double max) {
        double frac = clamp01((mx - bar.x()) / bar.w());
        return min + frac * (max - min);
    }

    //Math
    public static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }
    private static float clamp01(float v)  {
        return Math.max(0, Math.min(1, v));
    }

    /**
     * The alpha is clamped to 0–255 first, so an alpha of 300 is stored as 255.
     */
    public static int withAlpha(int color, int a) {
        return (color & 0x00FFFFFF) | (Math.min(255, Math.max(0, a)) << 24);
    }

    private int screenWidth() {
        return class_310.method_1551().method_22683().method_4486();
    }
    private int screenHeight() {
        return class_310.method_1551().method_22683().method_4502();
    }

}
