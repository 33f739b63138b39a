package norterex;

/**
 * A pair of strings: a label and a description.
 */
public interface LabelPair {

    String getLabel();

    String getDescription();

}
