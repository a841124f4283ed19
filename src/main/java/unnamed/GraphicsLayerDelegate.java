/*
 * Static helpers that take a GraphicsLayerScope as an explicit receiver. The shadow-colour and
 * render-effect getters return fixed values, the library default shadow colour and null, and the
 * setters ignore their arguments. As a result, values passed to the setters are never read back.
 * The on* and getDefault* methods forward to those getters and setters. Each to*Px* method hands
 * its conversion to GraphicsLayerHelper unchanged.
 */
package unnamed;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.graphics.GraphicsLayerScope;
import androidx.compose.ui.graphics.GraphicsLayerScopeKt;
import androidx.compose.ui.graphics.RenderEffect;
import androidx.compose.ui.unit.DpRect;

public abstract class GraphicsLayerDelegate {
    /**
     * Ignores the scope and always returns the library default shadow colour, packed into a long.
     */
    public static long getAmbientShadowColor(GraphicsLayerScope graphicsLayerScope) {
        return GraphicsLayerScopeKt.getDefaultShadowColor();
    }

    /**
     * Always null, meaning no render effect.
     */
    public static RenderEffect getRenderEffect(GraphicsLayerScope graphicsLayerScope) {
        return null;
    }

    public static long getSpotShadowColor(GraphicsLayerScope graphicsLayerScope) {
        return GraphicsLayerScopeKt.getDefaultShadowColor();
    }

    /**
     * No-op: the value is dropped, so getAmbientShadowColor still returns the default afterwards.
     */
    public static void setAmbientShadowColor(GraphicsLayerScope graphicsLayerScope, long value) {
    }

    public static void setRenderEffect(GraphicsLayerScope graphicsLayerScope, RenderEffect renderEffect) {
    }

    public static void setSpotShadowColor(GraphicsLayerScope graphicsLayerScope, long value) {
    }

    public static RenderEffect getDefaultRenderEffect(GraphicsLayerScope $this) {
        return getRenderEffect($this);
    }

    /**
     * Reads the ambient colour, which is the same default that the spot colour getter returns.
     */
    public static long getDefaultShadowColor(GraphicsLayerScope $this) {
        return getAmbientShadowColor($this);
    }

    /**
     * Forwards to a setter that does nothing, so the effect is not stored.
     */
    public static void onSetRenderEffect(GraphicsLayerScope $this, RenderEffect renderEffect) {
        setRenderEffect($this, renderEffect);
    }

    public static void onSetAmbientShadowColor(GraphicsLayerScope $this, long value) {
        setAmbientShadowColor($this, value);
    }

    public static void onSetSpotShadowColor(GraphicsLayerScope $this, long value) {
        setSpotShadowColor($this, value);
    }

    /**
     * No conversion logic lives here; each result is whatever GraphicsLayerHelper returns for the
     * same arguments.
     */
    public static int toIntPxFromLong(GraphicsLayerScope $this, long px) {
        return GraphicsLayerHelper.toIntPxFromLong($this, px);
    }

    public static float toFloatPxFromLong(GraphicsLayerScope $this, long px) {
        return GraphicsLayerHelper.toFloatPxFromLong($this, px);
    }

    public static long toLongPxFromLong(GraphicsLayerScope $this, long px) {
        return GraphicsLayerHelper.toLongPxFromLong($this, px);
    }

    public static float toFloatPxFromSize(GraphicsLayerScope $this, long size) {
        return GraphicsLayerHelper.toFloatPxFromSize($this, size);
    }

    public static Rect toRectPx(GraphicsLayerScope $this, DpRect rect) {
        return GraphicsLayerHelper.toRectPx($this, rect);
    }

    public static long toLongPxFromSize(GraphicsLayerScope $this, long size) {
        return GraphicsLayerHelper.toLongPxFromSize($this, size);
    }

    /**
     * Reads the spot colour; both getters return the same default, so this equals
     * getDefaultShadowColor.
     */
    public static long getDefaultShadowColorFallback(GraphicsLayerScope $this) {
        return getSpotShadowColor($this);
    }

    public static int toIntPxFromFloat(GraphicsLayerScope $this, float px) {
        return GraphicsLayerHelper.toIntPxFromFloat($this, px);
    }

    public static float toFloatPxFromFloat(GraphicsLayerScope $this, float px) {
        return GraphicsLayerHelper.toFloatPxFromFloat($this, px);
    }

    public static float toFloatPxFromInt(GraphicsLayerScope $this, int px) {
        return GraphicsLayerHelper.toFloatPxFromInt($this, px);
    }

    public static float toFloatPxFromDp(GraphicsLayerScope $this, float px) {
        return GraphicsLayerHelper.toFloatPxFromDp($this, px);
    }

    public static long toLongPxFromFloat(GraphicsLayerScope $this, float px) {
        return GraphicsLayerHelper.toLongPxFromFloat($this, px);
    }

    public static long toLongPxFromDp(GraphicsLayerScope $this, float px) {
        return GraphicsLayerHelper.toLongPxFromDp($this, px);
    }

    public static long toLongPxFromInt(GraphicsLayerScope $this, int px) {
        return GraphicsLayerHelper.toLongPxFromInt($this, px);
    }
}
