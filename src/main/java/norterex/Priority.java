package norterex;

/** How prominently an action is offered (Action2.setPriority). */
public enum Priority {
    /** Not offered in menus or toolbars: a debug action, reached only through its action id. */
    off
}
