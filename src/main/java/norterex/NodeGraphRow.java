package norterex;

/**
 * A GraphRow whose node is a CommitLabelPainter.
 */
public interface NodeGraphRow extends GraphRow {

    @Override
    CommitLabelPainter getNode();

}
