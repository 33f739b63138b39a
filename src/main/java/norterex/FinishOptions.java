package norterex;

/** How the tag of a finished release or hotfix is made: signed or not. */
public record FinishOptions(boolean signTag) {
    public static final FinishOptions DEFAULT = new FinishOptions(false);
}
