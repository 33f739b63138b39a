/*
 * Decides per link target whether a link is rendered clickable; ALL accepts every target, so
 * nothing is downgraded to text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface LinkRenderFilter {

    LinkRenderFilter ALL = link -> true;

    /**
     * A filter that determines if this link should be rendered as is.
     * If not, it will be rendered as plain text.
     * @param link the link to be evaluated.
     * @return true, if the link should be rendered as a clickable link.
     */
    boolean shouldRenderLink(@NotNull String link);

}
