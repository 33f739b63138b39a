/*
 * Consumer2 that appends each consumed item to an ArrayList. getItems returns that live list, not
 * a copy.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

public class ListCollector implements Consumer2 {
    private final List items = new ArrayList();

    @Override
    public void consume(Object item) {
        items.add(item);
    }

    public List getItems() {
        return items;
    }
}
