/*
 * Filter field tied to a FilterPanel. It counts as disposed when the panel's shell is, and each
 * state change makes the panel notify its listener without forcing empty.
 */
package norterex;

class FilterControl extends FilterField {

    final FilterPanel panel;

    FilterControl(FilterPanel p, FilterFieldModel s, FilterItemsUpdater u) {
        super(s, u);
        panel = p;
    }

    @Override
    public boolean isDisposed() {
        return panel.shell.isDisposed();
    }

    @Override
    public void onStateChanged(boolean state) {
        panel.notifyListener(false);
    }
}
