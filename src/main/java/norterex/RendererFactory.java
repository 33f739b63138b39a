package norterex;

public interface RendererFactory {
  GraphLayout create(GraphContext graphContext, RenderContext renderContext, LayoutListener listener);
}
