package norterex;

/** The ids of the changes view's copy items: a side's selection, text or change. */
final class CopyKind {
    static final Event2 LEFT_SELECTION = Event2.of("changesView.copyLeftSelection");
    static final Event2 RIGHT_SELECTION = Event2.of("changesView.copyRightSelection");
    static final Event2 LEFT_TEXT = Event2.of("changesView.copyLeftText");
    static final Event2 RIGHT_TEXT = Event2.of("changesView.copyRightText");
    static final Event2 LEFT_CHANGE = Event2.of("changesView.copyLeftChange");
    static final Event2 RIGHT_CHANGE = Event2.of("changesView.copyRightChange");

    private CopyKind() {
    }
}
