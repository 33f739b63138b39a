package norterex;

/** How the text of a filter field is read: as a regular expression or not. */
final class SearchOptions {
    private boolean regEx;

    public boolean isRegEx() {
        return regEx;
    }

    public void setRegEx(boolean regEx) {
        this.regEx = regEx;
    }
}
