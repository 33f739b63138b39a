/*
 * Names the three places the preferences dialog can be opened from; the opener maps each one to a
 * starting section title.
 */
package norterex;

public enum PreferencesOrigin
{
  MAIN_WINDOW, EXECUTABLE, USER_INTERFACE;
}
