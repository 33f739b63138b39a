/*
 * Maps a matched name, such as a username or issue reference, to a link target; IDENTITY uses the
 * matched text itself as the target.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface LinkCreator {

    /**
     * A link creator that creates identical links for the given plain text.
     */
    LinkCreator IDENTITY = link -> link;

    /**
     * Creates a link address for a username, issue number, etc.
     * @param name the name, which is a username, issue number.
     * @return the url for the given link.
     */
    String createLink(@NotNull String name);

}
