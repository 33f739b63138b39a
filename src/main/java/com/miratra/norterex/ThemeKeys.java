/*
 * Builds the color theme for an SWT display as a ThemeColors table that maps string keys to
 * colors. buildTheme creates the table through ThemeFactory and lets ThemeDefaults and
 * RepositoryContext fill it. It then puts fixed entries group by group and hands the result to
 * ThemeFinalizer before returning it. The entries come from ColorUtil constants, blends and
 * derivations, from GraphPalette colors, and from the display's system colors, so part of the
 * theme follows the platform look. The public ColorKey constants carry the same names as some of
 * these string keys.
 */
package com.miratra.norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.ColorKey;
import norterex.ColorUtil;
import norterex.ThemeColors;
import norterex.ThemeDefaults;
import norterex.ThemeFactory;
import norterex.ThemeFinalizer;
import norterex.KeyRegistry;
import norterex.RepositoryContext;
import norterex.GraphPalette;

public final class ThemeKeys {
  /**
   * Each name string here must match a literal passed to theme.put in buildTheme, for example
   * "comment.infoBackground"; renaming only one side separates the key from its entry.
   */
  public static final ColorKey infoKey = new ColorKey("info");
  public static final ColorKey warningKey = new ColorKey("warning");
  public static final ColorKey errorKey = new ColorKey("error");
  public static final ColorKey approvedKey = new ColorKey("approved");
  public static final ColorKey rejectedKey = new ColorKey("rejected");
  public static final ColorKey favoriteKey = new ColorKey("favorite");
  public static final ColorKey autosquashableKey = new ColorKey("autosquashable");
  public static final ColorKey rebaseCommitDoneKey = new ColorKey("rebaseCommitDone");
  public static final ColorKey rebaseCommitTodoKey = new ColorKey("rebaseCommitTodo");
  public static final ColorKey commentInfoBackgroundKey = new ColorKey("comment.infoBackground");
  public static final ColorKey commentInfoForegroundKey = new ColorKey("comment.infoForeground");
  public static final ColorKey commentHeaderBackgroundKey = new ColorKey("comment.headerBackground");
  public static final ColorKey commentHeaderForegroundKey = new ColorKey("comment.headerForeground");
  public static final ColorKey commentBackgroundKey = new ColorKey("comment.background");
  public static final ColorKey aheadBehindClassicAheadKey = new ColorKey("aheadBehind.classic.ahead");
  public static final ColorKey aheadBehindClassicBehindKey = new ColorKey("aheadBehind.classic.behind");

  /**
   * The colour table of the theme the user chose (the setting "general.theme"): "dark" lays the dark theme's entries
   * over the light table, "light" keeps it, and no choice follows the system's dark mode.
   */
  @NotNull
  public static ThemeColors buildTheme(@NotNull Display display, @Nullable String choice) {
    ThemeColors theme = buildTheme(display);
    if ("dark".equals(choice) || choice == null && Display.isSystemDarkTheme()) {
      ThemeDefaults.applyDark(theme);
    }
    return theme;
  }

  @NotNull
  public static ThemeColors buildTheme(@NotNull Display display) {
    // Only infoKey is passed to KeyRegistry here; this method registers none of the other ColorKey
    // constants.
    KeyRegistry.register(infoKey);
    // The order of steps matters: the explicit puts below run after both ThemeDefaults and
    // RepositoryContext, and ThemeFinalizer runs only once every entry is in place.
    ThemeColors theme = ThemeFactory.create(display);
    ThemeDefaults.apply(theme);
    RepositoryContext.apply(theme, display);

    // Blends the plain and local text colors with a weight of 0.5; the same two colors, unblended,
    // back comment.textForeground and comment.textLocalForeground at the end.
    theme.put("graph.auxColumn.text.changed",
              ColorUtil.blend(ColorUtil.TEXT, ColorUtil.LOCAL_TEXT,
                                0.5));

    // Agent output editor

    theme.put("agent.output.header.background",
              ColorUtil.rgb(0xf0f0f0));

    theme.put("agent.output.header.foreground",
              ColorUtil.rgb(0x000000));

    theme.put("agent.output.prompt.background",
              ColorUtil.rgb(0x606060));

    // The prompt, failure and result rows pair a fixed background with ColorUtil.CONTRAST as
    // foreground, while the header uses fixed colors for both.
    theme.put("agent.output.prompt.foreground",
              ColorUtil.CONTRAST);

    theme.put("agent.output.failure.background",
              ColorUtil.rgb(0x800000));

    theme.put("agent.output.failure.foreground",
              ColorUtil.CONTRAST);

    theme.put("agent.output.result.background",
              ColorUtil.rgb(0x008000));

    theme.put("agent.output.result.foreground",
              ColorUtil.CONTRAST);

    theme.put("agent.output.skippedRuns.bar",
              ColorUtil.rgb(0x606060));

    theme.put("agent.output.status.running",
              ColorUtil.rgb(0x000080));

    theme.put("agent.output.status.completed",
              ColorUtil.rgb(0x008000));

    theme.put("agent.output.status.failed",
              ColorUtil.rgb(0x800000));

    theme.put("agent.output.errorForeground",
              ColorUtil.rgb(0x800000));

    // Text & Backgrounds

    theme.put("info",
              ColorUtil.INFO);

    theme.put("warning",
              ColorUtil.WARNING);

    // A variant of "warning" under a #repositories suffix, mapped to ERROR rather than WARNING.
    theme.put("warning#repositories",
              ColorUtil.ERROR);

    theme.put("error",
              ColorUtil.ERROR);

    theme.put("highlight",
                                ColorUtil.blend(ColorUtil.ERROR, ColorUtil.CONTRAST, 0.9));

    theme.put("approved",
              ColorUtil.GOOD);

    theme.put("rejected",
              ColorUtil.BAD);

    theme.put("favorite",
              ColorUtil.GOOD);

    theme.put("autosquashable",
              ColorUtil.WARNING);

    // Both rebase states use a weight of 0.67, on the pairs INFO/GOOD and TEXT/PENDING.
    theme.put("rebaseCommitDone",
                                ColorUtil.blend(ColorUtil.INFO, ColorUtil.GOOD, 0.67));

    theme.put("rebaseCommitTodo",
                                ColorUtil.blend(
                ColorUtil.TEXT, ColorUtil.PENDING, 0.67));

    // Ahead Behind

    final int badgeBack = 160;
    // badgeBack (160) and badgeFore (255) are gray levels shared by the neutral badges:
    // aheadBehind, lfsInfo, pr.reviewRequest, tracking.warning and the ci.other background, so
    // changing either value retints all of them together; ci.other.fore uses CONTRAST instead.
    final int badgeFore = 255;

    theme.put("aheadBehind.back",
              ColorUtil.gray(badgeBack));

    theme.put("aheadBehind.fore",
              ColorUtil.gray(badgeFore));

    theme.put("aheadBehind.classic.ahead",
              ColorUtil.AHEAD);

    theme.put("aheadBehind.classic.behind",
              ColorUtil.GOOD);

    // Large File Info

    theme.put("lfsInfo.back",
              ColorUtil.gray(badgeBack));

    // ERROR derived with 0.3f and 0.6f is repeated for lfsInfo.back.warn, pr.rejected.back,
    // ci.failure.back and tracking.error.back; the arguments must stay equal for those badges to
    // match.
    theme.put("lfsInfo.back.warn",
                                ColorUtil.derive(ColorUtil.ERROR,
                                                    0.3f, 0.6f));

    theme.put("lfsInfo.fore",
              ColorUtil.gray(badgeFore));

    // Pull Requests

    theme.put("pr.pending.back",
                                ColorUtil.derive(
                ColorUtil.rgb(0xffc000),
                0.5f, 0.5f));

    theme.put("pr.pending.fore",
              ColorUtil.CONTRAST);

    theme.put("pr.reviewRequest.back",
              ColorUtil.gray(badgeBack));

    theme.put("pr.reviewRequest.fore",
              ColorUtil.gray(badgeFore));

    theme.put("pr.rejected.back",
                                ColorUtil.derive(ColorUtil.ERROR,
                                                    0.3f, 0.6f));

    theme.put("pr.rejected.fore",
              ColorUtil.CONTRAST);

    // pr.approved.back and ci.success.back share derive(SUCCESS, 0.25f, 0.6f) and must be changed
    // together to stay alike.
    theme.put("pr.approved.back",
                                ColorUtil.derive(ColorUtil.SUCCESS, 0.25f, 0.6f));

    theme.put("pr.approved.fore",
              ColorUtil.CONTRAST);

    // CI

    theme.put("ci.success.back",
                                ColorUtil.derive(ColorUtil.SUCCESS, 0.25f, 0.6f));

    theme.put("ci.success.fore",
              ColorUtil.CONTRAST);

    theme.put("ci.other.back",
              ColorUtil.gray(badgeBack));

    theme.put("ci.other.fore",
              ColorUtil.CONTRAST);

    theme.put("ci.failure.back",
                                ColorUtil.derive(ColorUtil.ERROR,
                                                    0.3f, 0.6f));

    theme.put("ci.failure.fore",
              ColorUtil.CONTRAST);

    // Tracking

    theme.put("tracking.warning.back",
              ColorUtil.gray(badgeBack));

    theme.put("tracking.warning.fore",
              ColorUtil.gray(badgeFore));

    theme.put("tracking.error.back",
                                ColorUtil.derive(ColorUtil.ERROR,
                                                    0.3f, 0.6f));

    theme.put("tracking.error.fore",
              ColorUtil.CONTRAST);

    // Commit Message

    theme.put("commitMessage.comment",
              ColorUtil.gray(0x80));

    // Both line-length guide colors derive from ERROR with the same 0.1f and differ only in the
    // last argument: 0.5f for the limit and 2.0f for text past it.
    theme.put("commitMessage.lineLengthGuide.limit",
                                ColorUtil.derive(ColorUtil.ERROR, 0.1f, 0.5f));

    theme.put("commitMessage.lineLengthGuide.tooLong",
                                ColorUtil.derive(ColorUtil.ERROR, 0.1f, 2.0f));

    // Borders

    Color border =
                    ColorUtil.blend(
            display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND),
            display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND),
            0.15);
    // The border color is computed once, from the widget background and foreground system colors
    // with a weight of 0.15, and the same Color object is stored under all three keys.
    theme.put("border", border);
    theme.put("instructions.border", border);
    theme.put("wizard.border", border);

    // Graph Colors

    theme.put("graph.dot.anchor",
              ColorUtil.ANCHOR);

    theme.put("graph.dot.bisectGood",
              ColorUtil.GOOD);

    theme.put("graph.dot.bisectBad",
              ColorUtil.BAD);

    // The worktree/index dot states and the ahead, behind and auxiliary connectors take
    // GraphPalette colors rather than ColorUtil ones.
    theme.put("graph.dot.wtIndexModified",
              GraphPalette.ORANGE);

    theme.put("graph.dot.wtIndexUnmodified",
              GraphPalette.GREEN);

    theme.put("graph.dot.wtIndexNotYetEvaluated",
              GraphPalette.LIGHT);

    theme.put("graph.connector.common",
              ColorUtil.CONNECTOR);

    theme.put("graph.connector.ahead",
              GraphPalette.DARK);

    theme.put("graph.connector.behind",
              GraphPalette.PALE_GREEN);

    theme.put("graph.connector.auxiliary",
              GraphPalette.BLUE);

    // Markdown

    theme.put("markdown.background",
                                ColorUtil.blend(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND),
                                                    display.getSystemColor(SWT.COLOR_LIST_FOREGROUND),
                                                    0.1));

    // The comment colors are computed from the display's system colors only when buildTheme runs;
    // the info background/foreground pair is blended with 0.05 for the background key and 0.7 for
    // the foreground key.
    theme.put("comment.infoBackground",
                                ColorUtil.blend(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND),
                                                    display.getSystemColor(SWT.COLOR_INFO_FOREGROUND),
                                                    0.05));

    theme.put("comment.infoForeground",
                                ColorUtil.blend(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND),
                                                    display.getSystemColor(SWT.COLOR_INFO_FOREGROUND),
                                                    0.7));

    theme.put("comment.headerBackground",
                                ColorUtil.blend(display.getSystemColor(SWT.COLOR_LIST_SELECTION),
                                                    display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT),
                                                    0.95));

    // The header foreground and the comment background take the list system colors directly, with
    // no blending.
    theme.put("comment.headerForeground",
              display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));

    theme.put("comment.background",
              display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));

    theme.put("comment.textForeground",
    		ColorUtil.TEXT);

    theme.put("comment.textLocalForeground",
    		ColorUtil.LOCAL_TEXT);

    // Runs after every put, so the finalizer sees the complete table.
    ThemeFinalizer.apply(theme);

    return theme;
  }
}
