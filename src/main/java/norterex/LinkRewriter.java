/*
 * Rewrites markdown line by line: rewrite tracks whether a fenced code block is open and copies
 * fenced lines unchanged, passing every other line to rewriteLine. rewriteLine scans characters,
 * copying escapes, code spans, inline links and http links whole, and wraps each commit id match
 * in a link whose text is the id. Both methods append to the shared out buffer.
 */
package norterex;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the commit ids in a markdown text into "norterex://selectCommit?" links. Code blocks, code
 * spans, markdown links, autolinks and web addresses are copied unchanged.
 */
final class LinkRewriter {
    private final String content;
    private final StringBuilder out = new StringBuilder();

    LinkRewriter(@NotNull String content) {
        this.content = content;
    }

    @NotNull
    String rewrite() {
        int length = content.length();
        CodeFence fence = null;
        for (int start = 0; start < length; ) {
            int newline = content.indexOf('\n', start);
            int end = newline >= 0 ? newline : length;
            // next includes the newline, which is copied after the line's body; on a last line
            // without one, end and next both equal the length.
            int next = newline >= 0 ? newline + 1 : length;
            if (fence != null) {
                if (CommitLinks.isFenceClose(content, start, end, fence)) {
                    fence = null;
                }
                // Fence lines, the closing one included, are copied as they are; the closing line
                // clears fence for the lines after it.
                out.append(content, start, next);
            } else if ((fence = CommitLinks.parseFenceOpen(content, start, end)) != null) {
                out.append(content, start, next);
            } else {
                rewriteLine(start, end);
                out.append(content, end, next);
            }
            start = next;
        }
        return out.toString();
    }

    private void rewriteLine(int start, int end) {
        Matcher matcher = CommitLinks.COMMIT_ID_PATTERN.matcher(content);
        // Transparent bounds let lookaround in the pattern see past the per-candidate region
        // instead of treating its edges as text boundaries.
        matcher.useTransparentBounds(true);
        int index = start;
        while (index < end) {
            char ch = content.charAt(index);
            int skipTo = -1;
            if (ch == '\\' && index + 1 < end) {
                skipTo = index + 2;
            } else if (ch == '`') {
                int run = CommitLinks.countRun(content, index, end, '`');
                int close = CommitLinks.findClosingFence(content, index + run, end, run, '`');
                // An unclosed backtick run is copied as plain backticks; a closed span such as
                // ``a`` (run 2) is copied through its closing pair.
                skipTo = close >= 0 ? close + run : index + run;
            } else if (ch == '[') {
                skipTo = CommitLinks.findInlineLinkEnd(content, index, end);
            } else if (ch == '<' && CommitLinks.isHttpLinkAt(content, index + 1)) {
                int close = content.indexOf('>', index);
                // A '>' beyond this line leaves skipTo at -1, so only the '<' is copied.
                skipTo = close >= 0 && close < end ? close + 1 : -1;
            } else if (CommitLinks.isHttpLinkAt(content, index)) {
                skipTo = CommitLinks.findWhitespace(content, index, end);
            } else if (Character.digit(ch, 16) >= 0) {
                // Only a hex digit can start an id; lookingAt anchors the match at index and keeps
                // it within the line.
                matcher.region(index, end);
                if (matcher.lookingAt()) {
                    String id = matcher.group();
                    out.append('[').append(id).append("](norterex://selectCommit?").append(id).append(')');
                    index = matcher.end();
                    continue;
                }
            }

            // A skip that doesn't move forward copies only the current character, so the scan
            // always advances.
            if (skipTo > index) {
                out.append(content, index, skipTo);
                index = skipTo;
            } else {
                out.append(ch);
                index++;
            }
        }
    }
}
