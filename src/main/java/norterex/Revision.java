package norterex;

/** Which version of a file a change shows: the working tree ({@link #WORKING}) or a commit ({@link CommitRevision}). */
public class Revision {
    public static final Revision WORKING = new Revision();

    Revision() {
    }

    @Override
    public String toString() {
        return "working";
    }
}
