package norterex.merge;

/** Told when the merge editor's changes or their resolution changed. */
public interface StatusListener {
    void onStatusChanged();
}
