/*
 * Exposes a patched file's path and its list of chunks.
 */
package norterex;

import java.util.List;

public interface PatchHeader
{
  String getPath();

  List getChunks();
}
