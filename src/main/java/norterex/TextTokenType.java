/*
 * Line kinds that AbstractDiffAlgorithm.splitBlock separates within a changed block.
 */
package norterex;

enum TextTokenType {
    content,
    whitespace,
    lineEnding
}
