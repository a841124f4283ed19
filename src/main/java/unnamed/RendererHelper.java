/*
 * Both static methods take a renderer and parameters but have empty bodies, so calls change
 * nothing.
 */
package unnamed;

import com.google.android.exoplayer2.Renderer;

public abstract class RendererHelper {
  public static void setRendererScale(Renderer renderer, float scaleFactor, float scaleFactorTop) {
  }

  public static void resetRenderer(Renderer renderer) {
  }
}
