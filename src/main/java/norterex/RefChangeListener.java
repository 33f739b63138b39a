package norterex;

class RefChangeListener implements RefUpdateListener {
    final RelativePath ref;
    final BooleanCallback callback;

    RefChangeListener(RelativePath ref, BooleanCallback callback) {
        this.ref = ref;
        this.callback = callback;
    }

    @Override
    public void checkCancelled() {
    }

    @Override
    public void onUpdate(RefUpdate event) {
        if (event.getRepo().equals(this.ref)) {
            this.callback.invoke(true);
        }

    }
}
