package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Queue of commit indexes that takes new entries at either end.
 */
class IndexQueue {
    private final ArrayDeque<Integer> queue = new ArrayDeque<>();

    public void add(int index) {
        queue.addLast(index);
    }

    public void push(int index) {
        queue.addFirst(index);
    }

    /**
     * Puts the indexes in front of the queue, keeping their order.
     */
    public void pushAll(Iterable<Integer> indexes) {
        List<Integer> list = new ArrayList<>();
        indexes.forEach(list::add);
        for (int i = list.size() - 1; i >= 0; i--) {
            queue.addFirst(list.get(i));
        }
    }

    public int poll() {
        return queue.removeFirst();
    }

    public int peekOr(int defaultValue) {
        Integer first = queue.peekFirst();
        return first != null ? first : defaultValue;
    }

    public int size() {
        return queue.size();
    }
}
