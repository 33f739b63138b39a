package norterex;

public interface RendererFactory {
  FilterCallback create(final FilterTarget target, final FilterConfig config, final Consumer2 ignoredAction);
}
