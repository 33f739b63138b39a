/*
 * Status of a task: in progress, completed or failed.
 */
package norterex;

enum TaskStatus {
  IN_PROGRESS,
  COMPLETED,
  FAILED,
}
