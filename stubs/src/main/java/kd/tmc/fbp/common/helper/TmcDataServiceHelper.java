/*
 * Stand-in for the base library's data service: an in-memory store of records by entity name,
 * which the host's part fills. Loads apply every filter and key the records by pk; whole records
 * are returned, whatever fields are asked for.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static void save(String entity, DynamicObject... records) {
        Map<Object, DynamicObject> table = STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        Arrays.stream(records).forEach(r -> table.put(r.getPkValue(), r));
    }

    public static void clear() {
        STORE.clear();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return STORE.getOrDefault(entity, new HashMap<>()).get(pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        STORE.getOrDefault(entity, new HashMap<>()).forEach((pk, r) -> {
            if (Arrays.stream(filters).allMatch(f -> f.test(r))) {
                result.put(pk, r);
            }
        });
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }
}
