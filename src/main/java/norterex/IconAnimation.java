package norterex;

/**
 * Notifies the owning {@link StateIconFactory} on every refresh tick.
 */
class IconAnimation extends AutoRefresh {
  IconAnimation(final StateIconFactory owner, final int interval, final boolean autoCancel, final EdtExecutor executor) {
    super(interval, autoCancel, executor);
    owner_ = owner;
  }

  @Override
  protected void tick() {
    owner_.fireListener();
  }

  final StateIconFactory owner_;
}
