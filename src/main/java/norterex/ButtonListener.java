/*
 * Callback that receives the diff segment and side flag of a clicked gutter arrow button.
 */
package norterex;

public interface ButtonListener {
    void buttonClicked(DiffSegment highlight, boolean fromLeft);
}
