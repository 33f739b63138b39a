/*
 * Holds a start and an end as longs, with no check between them.
 */
package norterex;

record TimeInterval(long start, long end) {
}
