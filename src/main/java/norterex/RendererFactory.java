/*
 * Builds a GraphLayout from a graph model, a render context and a layout listener.
 */
package norterex;

public interface RendererFactory {
  GraphLayout create(GraphModel graphContext, RenderContext renderContext, LayoutListener listener);
}
