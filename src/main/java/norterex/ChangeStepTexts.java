/*
 * Supplies the fixed titles of the Next Change and Previous Change actions.
 */
package norterex;

final class ChangeStepTexts {
    private ChangeStepTexts() {
    }

    static String nextChangeTitle() {
        return "Next Change";
    }

    static String previousChangeTitle() {
        return "Previous Change";
    }
}
