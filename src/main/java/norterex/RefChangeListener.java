/*
 * Change visitor that invokes its callback with true for each visited RefUpdate whose repository
 * path equals the watched one. checkCancelled does nothing.
 */
package norterex;

class RefChangeListener implements ChangeVisitor {
    final RelativePath ref;
    final ChangeFlag callback;

    RefChangeListener(RelativePath ref, ChangeFlag callback) {
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void checkCancelled() {
    }

    @Override
    public void visit(RefUpdate event) {
        if (event.getRepo().equals(this.ref)) {
            this.callback.invoke(true);
        }

    }
}
