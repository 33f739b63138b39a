/*
 * Run modes an agent config is asked about when starting a run.
 */
package norterex;

public enum RunMode {
  NEW,
  RESUME
}
