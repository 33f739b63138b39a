/*
 * Static helpers that recognize commit IDs in link text and scan Markdown-like content for
 * inline-link ends, code fences, character runs and whitespace. The scanning methods take a start
 * index and an exclusive length bound. The ones returning a position give -1 when nothing is
 * found, and the link scanners skip backslash-escaped characters. processText delegates rewriting
 * to LinkRewriter.
 */
package norterex;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitLinks {
   // Abbreviated (8-12), full SHA-1 (40) or configured-length hex commit IDs
   static final Pattern COMMIT_ID_PATTERN;

   static boolean isCommitId(@NotNull String text) {
      return COMMIT_ID_PATTERN.matcher(text).matches();
   }

   @Nullable
   static String extractCommitId(@NotNull String link) {
      String id = link.startsWith("norterex://selectCommit?") ? link.substring("norterex://selectCommit?".length()) : link;
      return isCommitId(id) ? id : null;
   }

   @NotNull
   static String processText(@NotNull String text) {
      return new LinkRewriter(text).rewrite();
   }

   static boolean isHttpLink(@NotNull String link) {
      return isHttpLinkAt(link, 0);
   }

   static boolean isHttpLinkAt(@NotNull String content, int index) {
      return content.regionMatches(true, index, "http://", 0, "http://".length())
              || content.regionMatches(true, index, "https://", 0, "https://".length());
   }

   /**
    * Expects start at '[' and finds its unescaped ']'. A following '(' is matched with nesting, so
    * "[a](b(c))" from 0 returns 9, just past the outer ')'. A following '[' returns the index
    * after the label's ']', and anything else returns -1.
    */
   static int findInlineLinkEnd(@NotNull String content, int start, int length) {
      int textEnd = indexOfUnescaped(content, start + 1, length, ']');
      if (textEnd >= 0 && textEnd + 1 < length) {
         switch (content.charAt(textEnd + 1)) {
            case '(':
               int depth = 1;
               for (int index = textEnd + 2; index < length; ++index) {
                  // A backslash skips the next character, so an escaped parenthesis neither opens
                  // nor closes a level.
                  if (content.charAt(index) == '\\' && index + 1 < length) {
                     ++index;
                  } else if (content.charAt(index) == '(') {
                     ++depth;
                  } else if (content.charAt(index) == ')' && --depth == 0) {
                     return index + 1;
                  }
               }

               return -1;
            case '[':
               int labelEnd = indexOfUnescaped(content, textEnd + 2, length, ']');
               return labelEnd >= 0 ? labelEnd + 1 : -1;
            default:
               return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * A backslash at the last position has nothing to escape and is compared as an ordinary
    * character.
    */
   private static int indexOfUnescaped(@NotNull String content, int start, int length, char target) {
      for (int index = start; index < length; ++index) {
         if (content.charAt(index) == '\\' && index + 1 < length) {
            ++index;
         } else if (content.charAt(index) == target) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Returns 0 when start is at or past length or the character at start differs.
    */
   static int countRun(@NotNull String content, int start, int length, char ch) {
      int index;
      for (index = start; index < length && content.charAt(index) == ch; ++index) {
      }

      return index - start;
   }

   /**
    * Runs of the wrong length are skipped whole: with runLength 3, "````x```" skips the four
    * backticks and returns 5.
    */
   static int findClosingFence(@NotNull String content, int start, int length, int runLength, char ch) {
      for (int index = start; index < length; ++index) {
         if (content.charAt(index) == ch) {
            int run = countRun(content, index, length, ch);
            if (run == runLength) {
               return index;
            }

            index += run - 1;
         }
      }

      return -1;
   }

   /**
    * Returns length when no whitespace follows start.
    */
   static int findWhitespace(@NotNull String content, int start, int length) {
      int index;
      for (index = start; index < length && !Character.isWhitespace(content.charAt(index)); ++index) {
      }

      return index;
   }

   @Nullable
   static CodeFence parseFenceOpen(@NotNull String content, int start, int length) {
      int index;
      // Allows up to three leading spaces, so "   ```java" opens a fence with marker '`' and
      // length 3, while a fourth space stops the loop on a space and gives null.
      for (index = start; index < length && index < start + 3 && content.charAt(index) == ' '; ++index) {
      }

      if (index < length && (content.charAt(index) == '`' || content.charAt(index) == '~')) {
         char ch = content.charAt(index);
         int run = countRun(content, index, length, ch);
         return run >= 3 ? new CodeFence(ch, run) : null;
      } else {
         return null;
      }
   }

   static boolean isFenceClose(@NotNull String content, int start, int length, @NotNull CodeFence fence) {
      int index;
      for (index = start; index < length && index < start + 3 && content.charAt(index) == ' '; ++index) {
      }

      if (index < length && content.charAt(index) == fence.getMarker()) {
         int run = countRun(content, index, length, fence.getMarker());
         // The closing run may be longer than the opening one but not shorter, and only characters
         // up to and including the space code may follow it.
         if (run < fence.getMinLength()) {
            return false;
         } else {
            for (int posIndex = index + run; posIndex < length; ++posIndex) {
               if (content.charAt(posIndex) > ' ') {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   static {
      // The lookarounds reject a match bordered by a word character or slash, so a hex string
      // inside a longer word or a path does not count. The third length comes from
      // CommitLabels.hashLength when the class loads.
      COMMIT_ID_PATTERN = Pattern.compile("(?<![\\w/])(?:[0-9a-fA-F]{8,12}|[0-9a-fA-F]{40}|[0-9a-fA-F]{" + CommitLabels.hashLength.value() + "})(?![\\w/])");
   }
}
