/*
 * Singleton raw Comparator that orders LogItem2 instances by their commit paths using
 * PathComparator. The Object overload casts both arguments, so any element that isn't a LogItem2
 * throws ClassCastException.
 */
package norterex;

import java.util.Comparator;

public class LogItemComparator implements Comparator {
    public static final LogItemComparator INSTANCE = new LogItemComparator();

    private LogItemComparator() {
    }

    public int compare(LogItem2 logItem1, LogItem2 logItem2) {

        return PathComparator.INSTANCE.compare(logItem1.getCommit(), logItem2.getCommit());

    }

    @Override
    public int compare(Object obj, Object obj2) {

        return compare((LogItem2) obj, (LogItem2) obj2);

    }
}
