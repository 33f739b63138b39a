/*
 * Callback that decides whether to proceed, given the number of open requests and a tabs flag.
 */
package norterex;

@FunctionalInterface
interface Confirmer
{
    boolean confirm( int openRequests, boolean turnOffTabs );
}
