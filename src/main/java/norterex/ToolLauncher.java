package norterex;

/** The external-tool manager the preferences hand to their tool pages (AppSession.getToolLauncher); the pages' calls give its members. */
public final class ToolLauncher {
}
