package norterex;

/** Which releases the check for new versions looks for. */
public enum UpdateChannelType {
    DEFAULT, PREVIEW
}
