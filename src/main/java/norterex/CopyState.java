package norterex;

/** The captions of the changes view's copy items, and the side the text, change and block items copy from. */
class CopyState {
    private boolean fromLeft;

    void setFromLeft(boolean fromLeft) {
        this.fromLeft = fromLeft;
    }

    String leftSelectionCaption() {
        return "Copy Left Selection";
    }

    String rightSelectionCaption() {
        return "Copy Right Selection";
    }

    String textCaption() {
        return fromLeft ? "Copy Left Text" : "Copy Right Text";
    }

    String changeCaption() {
        return fromLeft ? "Copy Left Change" : "Copy Right Change";
    }

    String blockCaption() {
        return fromLeft ? "Copy Left Block" : "Copy Right Block";
    }

    String movedBlockCaption() {
        return fromLeft ? "Copy Left Moved Block" : "Copy Right Moved Block";
    }
}
