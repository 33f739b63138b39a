/*
 * Platform categories, with UNSUPPORTED for anything currentPlatform cannot match.
 */
package norterex;

public enum OperatingSystem2 {
  WINDOWS,
  MAC,
  LINUX,
  UNSUPPORTED
}
