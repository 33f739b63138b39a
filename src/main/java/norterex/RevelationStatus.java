/*
 * Status values: updated, revelation failed, commit limit reached.
 */
package norterex;

enum RevelationStatus {
	UPDATED,
	REVELATION_FAILED,
	REVELATION_COMMIT_LIMIT_REACHED
}
