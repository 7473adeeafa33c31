// Stand-in for the platform: a per-thread cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(String key) {
        return MAP.get().get(key);
    }

    public static void put(String key, Object value) {
        MAP.get().put(key, value);
    }

    public static void remove(String key) {
        MAP.get().remove(key);
    }
}
