/*
 * Splits a slash-separated relative path range at its last slash into the parent bytes and the
 * name bytes. Without a slash the parent is empty and the whole range is the name.
 */
package norterex;

import java.util.Arrays;

public class PathParts {
  private static final boolean checksEnabled = BootFlags.isAssertionsEnabled();
  private final byte[] EMPTY = new byte[0];
  public byte[] parent;
  public byte[] name;
  
  public void setPath(byte[] bytes, int offset, int length) {
    Check.check(bytes.length == 0 || bytes[0] != '/');
    for(int i = offset + length - 1; i >= offset; --i) {
      if (bytes[i] == '/') {
        this.parent = Arrays.copyOfRange(bytes, offset, i);
        this.name = Arrays.copyOfRange(bytes, i + 1, offset + length);
        return;
      }
    }
    
    this.parent = this.EMPTY;
    // When the range covers the whole array, that array itself becomes name, so later writes to it
    // show through.
    this.name = (offset == 0 && length == bytes.length) ? bytes : Arrays.copyOfRange(bytes, offset, offset + length);
    Check.check(this.parent.length == 0 || this.parent[this.parent.length - 1] != '/');
  }
  
  /**
   * Returns the index of the next slash in parent at or after offset, or -1 when none remains.
   */
  int indexOfSeparator(int offset) {
    for(int i = offset; i < this.parent.length; ++i) {
      if (this.parent[i] == '/') {
        return i;
      }
    }
    
    return -1;
  }


  /**
   * Swaps in an equal parent array, which lets entries share one instance. Equality is checked
   * only when assertions are enabled.
   */
  void setParent(byte[] parent) {
    if (checksEnabled) {
      Check.check(Arrays.equals(parent, this.parent));
    }
    
    this.parent = parent;
  }
}
