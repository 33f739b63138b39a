/*
 * Result slot that pickNext fills with the chosen index and the deferred-fallback flag.
 */
package norterex;

class Candidate {
    int commit;
    boolean deferred;

    public void reset() {
        commit = -1;
        deferred = false;
    }
}
