package norterex;

/** Switches a control's mouse pointer to another one while active (the hand over a link). */
public interface CursorSwitch {
    void setActive(boolean active);
}
