/*
 * Reasons the agent panel reports a change of its chosen sessions.
 */
package norterex;

enum SelectionTrigger {
   USER_SELECTION,
   PROGRAMMATIC,
   FOCUS_GAINED
}
