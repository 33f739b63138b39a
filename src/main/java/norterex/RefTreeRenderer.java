/*
 * Draws the ref tree's rows, giving each node kind its own icon brush and styled label. A ref
 * row's name is split at its last slash into a colored namespace and a short name. When a ref
 * label is too wide, drawLabel shortens it and records the node in a weakly held set. appendText
 * reads that set later, so only rows drawn truncated get a full-name tooltip. The selection and
 * currentItems fields are set from outside and decide whether a ref icon takes its branch color.
 * The panel's sort mode decides whether the namespace shows in the row.
 */
package norterex;

import com.miratra.norterex.ThemeKeys;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefTreeRenderer extends BaseTreeRenderer<RefTreeNode> {
    private final Color textColor;
    private final Color branchColor;
    private final Composite parent;
    /**
     * Holds the outcome of the most recently drawn ref row only; the per-node state lives in
     * truncatedNodes.
     */
    private boolean truncated;
    /**
     * Weak keys let nodes that leave the tree drop out of the set without an explicit removal.
     */
    private final Set<RefTreeNode> truncatedNodes = Collections.newSetFromMap( new WeakHashMap<>() );

    UiState selection;
    TrackingInfo currentItems;

    final RefsPanel viewSettings;

    public RefTreeRenderer( RefsPanel viewSettings, @NotNull ConnectorColors owner, @NotNull Color textColor, @NotNull Color branchColor, @NotNull Composite parent ) {
        super( owner );
        this.viewSettings = viewSettings;
        this.textColor = textColor;
        this.branchColor = branchColor;
        this.parent = parent;
    }

    @Nullable
    public Brush createDecoration( @NotNull RefTreeNode node ) {
        // The parent's scale, handed to every brush created below and to decorate.
        int pixels = ColorKeys.getScale( parent );

        switch( node ) {
        case RefNode refNode -> {
                RefItem ref = refNode.item;
                BranchRef2 branchRef = ref.getRef();

                Color refColor = textColor;
                // Without a selection the icon keeps the plain text color. With one, a ref listed
                // in currentItems takes the color assigned to its branch.
                if( selection != null && currentItems.getRefs().contains(ref.getRef())) {
                    refColor = BranchColorAssigner.resolveColor(branchRef, owner).getColor();
                }

                Brush result = new RefIconPainter( branchRef.isTag(), refColor, this.branchColor, pixels );
                // May wrap the icon so that the current-branch marker is painted after it.
                result = decorate( result, ref, pixels );

                return result;
            }
        case RemoteNode remoteNode -> {
                // Remote rows draw no icon.
                return null;
            }
        case UrlNode urlNode -> {

                return new UrlRenderable( textColor, pixels );
            }
        case LabelNode labelNode -> {

                return new RoundedRectPainter( textColor, pixels );
            }
        // Any other node kind is rejected.
        default -> throw new BootstrapException();
        }
    }

    protected int measureWidth( @NotNull RefTreeNode model ) {
        int pixels = ColorKeys.getScale( parent );
        int width = super.measureWidth( model );
        // Each tree level adds one indent to the measured width. For example, an indent of 16 at
        // depth 2 adds 32.
        width += new IndentMetrics( pixels ).indent*model.depth;
        return width;
    }

    protected void sizeLabel( @NotNull RefTreeNode model, @NotNull TextLayout layout, @NotNull Event e ) {
        // Every row reports the same width of 50 to the measure event, whatever its label.
        e.width = 50;
    }

    protected void drawLabel( @NotNull RefTreeNode model, int x, int y, int width, int widthOfRenderable, @NotNull TextLayout layout, @NotNull GC gc, @NotNull Event e, boolean selected ) {
        switch (model){
        case UrlNode modelUrl -> {

                StyledTextBuilder builder = new StyledTextBuilder();
                builder.appendBold( modelUrl.remote.getName() );

                prepareLayout( builder, layout, e );

                computeTextWidth( widthOfRenderable, layout );
                // URL, remote and label rows draw at the event's y rather than the y parameter,
                // and they are never shortened.
                layout.draw( e.gc, x, e.y );
            }
        case RemoteNode modelRemote -> {

                StyledTextBuilder builder = new StyledTextBuilder();
                builder.appendColored( modelRemote.remote.getName() + "/", new ColorKey( ColorUtil.SECONDARY ) );

                prepareLayout( builder, layout, e );

                computeTextWidth( widthOfRenderable, layout );
                layout.draw( e.gc, x, e.y );
            }
        case RefNode modelRef -> {
                RefItem ref = modelRef.item;
                boolean current = ref instanceof CurrentBranchItem;
                boolean currentBranch = CurrentBranchUtil.isCurrent( ref );
                // Bold only when the item is a current-branch item and it is also the current
                // branch.
                boolean bold = (current &&  currentBranch);

                String parent = "";
                String nameBase = RefFilter.nameOf( ref );
                // Example: "feature/login" gives index 7 and the name "login". In date sort the
                // prefix "feature/" is kept; in any other sort it is dropped. When the only slash
                // is the first character (index 0), the name is left whole.
                int index = nameBase.lastIndexOf( '/' );
                if (index > 0) {
                    if (viewSettings.sortMode == RefSortMode.BY_DATE) {
                        parent = nameBase.substring( 0, index+1 );
                    }
                    nameBase = nameBase.substring( index+ 1);
                }

                StyledTextBuilder builder = new StyledTextBuilder();
                addRefText( builder, bold, parent, nameBase );

                {
                    WorktreeInfo worktreeInfo = null;
                    if (ref instanceof CurrentBranchItem current1) {
                        worktreeInfo = current1.getWorktree();
                    }
                    BranchBadges.appendWorktreeInfo( worktreeInfo, builder );
                }

                // Records whether a tag message went into the label, which later picks the
                // truncation style.
                boolean wrote = false;
                {
                    String tagMessage = null;
                    if (ref instanceof TaggedItem taggedItem) {
                        tagMessage = taggedItem.getTagMessage();
                    }

                    wrote = BranchBadges.appendTagMessageShort( tagMessage, builder );
                }

                prepareLayout( builder, layout, e );

                widthOfRenderable = computeTextWidth( widthOfRenderable, layout );
                boolean debug1 = widthOfRenderable <= width;
                // Selected rows never count as truncated, so they get no full-name tooltip even
                // when cut.
                truncated = !selected && !debug1;
                if (truncated) {
                    truncatedNodes.add( model );
                } else {
                    truncatedNodes.remove( model );
                }

                // The label fits, so it is drawn once, unshortened.
                if (debug1) {
                    layout.draw( gc, x, y );
                    return;
                }

                // Too wide: draw the namespace prefix and the short name separately
                if ( !parent.isEmpty() && !selected) {
                    // Prefix and name are built as separate texts so that drawTrimmed can shorten
                    // the prefix first and keep the short name and its badges whole.
                    StyledTextBuilder parentBuilder = new StyledTextBuilder();
                    parentBuilder.setBold( bold );
                    parentBuilder.appendColored( parent, ThemeKeys.infoKey );

                    StyledTextBuilder nameBuilder = new StyledTextBuilder();
                    nameBuilder.setBold( bold );
                    nameBuilder.appendText( nameBase );
                    BranchBadges.appendWorktreeInfo( modelRef.localInfo, nameBuilder );
                    BranchBadges.appendTagMessageShort( (ref instanceof TaggedItem taggedItem) ? taggedItem.getTagMessage() : null, nameBuilder );

                    drawTrimmed( parentBuilder, nameBuilder, x, width, layout, e );
                    // Ends this case. Nothing follows the switch, so this acts like the returns
                    // around it.
                    break;
                }
                // Single-layout fallback, used when there is no prefix or the row is selected. A
                // label carrying a tag message is shortened with WITH_SUFFIX; any other label with
                // PLAIN.
                if (wrote) {
                    LayoutTruncation.WITH_SUFFIX.apply( layout, width, e.gc );
                } else {
                    LayoutTruncation.PLAIN.apply( layout, width, e.gc );
                }

                layout.draw( gc, x, y );
                return;
            }
        case LabelNode modelLabel -> {
            String text = modelLabel.label;
            StyledTextBuilder builder = new StyledTextBuilder();
            builder.appendBold( text );

            prepareLayout( builder, layout, e );

            computeTextWidth( widthOfRenderable, layout );
            layout.draw( e.gc, x, e.y );

        }
        default -> {}
        }
    }

    @NotNull
    public String plainText( @NotNull RefTreeNode model ) {
        String str;
        // Only ref rows have plain text; every other node kind yields "?".
        if (model instanceof RefNode ref) {
            str = RefFilter.nameOf( ref.item );
        } else {
            str = "?";
        }

        return str;
    }

    public void appendText( @NotNull RefTreeNode model, int column, @NotNull RichTextSink data ) {
        // URL rows show "URL: " and the formatted remote URL, or nothing when the remote has no
        // URL. Other non-ref rows add nothing.
        if (!(model instanceof RefNode ref)) {
            if (model instanceof UrlNode urlNode) {
                RepoUrl repoUrl = urlNode.remote.getUrl();
                if (repoUrl == null) {
                    return;
                }

                data.appendText( "URL: " );
                data.appendText( repoUrl.format( false ) );
            }

            return;
        }
        // Only truncated rows need the full name as tooltip
        if (!truncatedNodes.contains( ref )) {
            return;
        }

        RefItem refItem = ref.item;
        // Both operands are evaluated because this uses the non-short-circuit &. The result
        // matches the bold rule drawLabel uses.
        boolean bold = (refItem instanceof CurrentBranchItem & CurrentBranchUtil.isCurrent( refItem ));

        String ref1 = RefFilter.nameOf( refItem );
        // Unlike the row, the tooltip always shows the namespace, whatever the sort mode. With no
        // slash, idx is -1, the namespace is empty and the name is the whole string.
        int idx = ref1.lastIndexOf( "/" );
        String namespace = (idx > 0) ? ref1.substring(0, idx + 1) : "";
        String name = ref1.substring(idx + 1);

        data.setBold( bold );
        data.appendColored( namespace, ThemeKeys.infoKey );
        data.appendText( name );

        if (refItem instanceof TaggedItem taggedItem) {
            BranchBadges.appendTagMessageTooltip( taggedItem.getTagMessage(), data );
        }
    }

    /**
     * The checks run tag, then remote branch, then current branch, then local branch, and the
     * first match wins. The ref's full name follows, for example "tag " plus the name.
     */
    public String describeRef( RefTreeNode model ) {
        if (!(model instanceof RefNode)) {
            return "?";
        }
        RefItem ref = ((RefNode)model).item;
        StringBuilder sb = new StringBuilder();
        BranchRef2 ref1 = ref.getRef();
        if (ref1.isTag()) {
            sb.append("tag ");
        } else if (ref1.isRemoteBranch()) {
            sb.append("remote branch ");
        } else if (ref instanceof CurrentBranchItem && CurrentBranchUtil.isCurrent( ref )) {
            sb.append("current branch ");
        } else {
            sb.append("local branch ");
        }
        sb.append(ref1.getName());
        return sb.toString();
    }

    private static void addRefText( StyledTextBuilder result, boolean isCurrentBranch, String namespace, String name ) {
        result.setBold(isCurrentBranch);
        result.appendColored(namespace, ThemeKeys.infoKey);
        result.appendText( name );
    }

}
