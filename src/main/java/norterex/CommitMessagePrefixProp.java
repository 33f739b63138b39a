/*
 * Declares the string setting log.useCommitMessage.prefix, which needs no restart and is the
 * prefix SquashSupport adds and strips.
 */
package norterex;

import com.miratra.q.core.prop.QPropDescS;

class CommitMessagePrefixProp extends com.miratra.q.core.prop.@QPropDescS(
        key = "log.useCommitMessage.prefix",
        suggestions = "fixup! ",
        needsRestart = false,
        desc = "Configures the prefix the Log's /Use Message for Commit/ command and the Commit dialog's /Select from Log/ command will use for the commit message."
) StringProperty {
}
