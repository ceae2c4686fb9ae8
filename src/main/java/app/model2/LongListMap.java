/*
 * Maps integer keys to lists of long ids and flattens them into comma-separated key:id pairs.
 */
package app.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LongListMap {

    public boolean changed;
    public HashMap<Integer, List<Long>> idsByKey;

    public LongListMap() {
        // allocated but never kept
        new ArrayList<>();
        idsByKey = new HashMap<>();
    }

    /**
     * Each id yields one pair, e.g. key 3 with ids 7 and 8 gives "3:7,3:8"; key order follows
     * HashMap iteration, and an empty map gives "".
     */
    public final String serialize() {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<Integer, List<Long>> entry : idsByKey.entrySet()) {
            for (Long id : entry.getValue()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(entry.getKey());
                sb.append(":");
                sb.append(id);
            }
        }

        return sb.toString();
    }
}
