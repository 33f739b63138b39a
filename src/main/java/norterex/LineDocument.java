package norterex;

/** The document a merge editor pane shows; the line number formats only receive it. */
public interface LineDocument {
}
