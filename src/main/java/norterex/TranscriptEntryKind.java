/*
 * Kinds of transcript entry, with two classifiers: tool output and conversation. The two sets
 * don't overlap, and LAUNCH_PARAMETERS, LAUNCHER, TERMINAL and OTHER belong to neither.
 */
package norterex;

enum TranscriptEntryKind {
  PROMPT,
  LAUNCH_PARAMETERS,
  LAUNCHER,
  TOOL_USE,
  BASH,
  ASSISTANT_OUTPUT,
  REASONING,
  PLAN_UPDATE,
  WEB_SEARCH,
  MCP_TOOL,
  FILE_CHANGE,
  IMAGE_VIEW,
  STDERR,
  TERMINAL,
  OTHER;

  boolean isToolOutput() {
    return switch (this) {
      case TOOL_USE, BASH, FILE_CHANGE, IMAGE_VIEW, STDERR -> true;
      default -> false;
    };
  }

  boolean isConversation() {
    return switch (this) {
      case PROMPT, ASSISTANT_OUTPUT, REASONING, PLAN_UPDATE, WEB_SEARCH, MCP_TOOL -> true;
      default -> false;
    };
  }
}
