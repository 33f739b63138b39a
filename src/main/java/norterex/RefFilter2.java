/*
 * Marker interface with no members; RepoModel keeps one as its scope.
 */
package norterex;

public interface RefFilter2 {

}
