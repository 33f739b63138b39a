/*
 * Kinds of control file entries, as returned by ControlEntry.getType.
 */
package norterex;

public enum EntryType {
    
    FILE,
    
    EXECUTABLE,
    
    ARCHIVE,
    
    ARCHIVE_FILE,
    
    ARCHIVE_LINK,
    
    ARCHIVE_EXECUTABLE;
}
