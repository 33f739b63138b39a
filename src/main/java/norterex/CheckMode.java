package norterex;

/** Whether an action is shown as a check item: {@code off} makes it a plain item until it is made checkable again. */
enum CheckMode {
    off
}
