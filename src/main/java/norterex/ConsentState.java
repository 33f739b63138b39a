/*
 * Consent outcomes; undecided means neither stored consent set holds the key.
 */
package norterex;

public enum ConsentState {
	granted, denied, undecided
}
