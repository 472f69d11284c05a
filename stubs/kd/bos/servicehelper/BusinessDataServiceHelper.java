// Stand-in for the platform's BusinessDataServiceHelper: an in-memory store of rows by entity name.
// Loads hand out copies, so a change lasts only when it is saved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper
{
    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
    
    private static long lastId = 100000;
    
    private static Map<String, DynamicObject> table(String entityName)
    {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
    
    /**
     * The entity name is ignored here, so the new row starts empty. The platform's helper builds
     * the row from that entity's metadata.
     */
    public static DynamicObject newDynamicObject(String entityName)
    {
        return new DynamicObject();
    }
    
    public static void save(MainEntityType type, DynamicObject[] rows)
    {
        for (DynamicObject row : rows)
        {
            if (row.getPkValue() == null)
            {
                row.set("id", ++lastId);
            }
            table(type.getName()).put(row.getPkValue().toString(), row.copy());
        }
    }
    
    /**
     * selectProperties is ignored and every field is loaded, whereas the platform loads only the
     * listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters)
    {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entityName).values())
        {
            boolean matched = true;
            for (QFilter filter : filters)
            {
                matched = matched && filter.test(row);
            }
            if (matched)
            {
                rows.add(row.copy());
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }
    
    public static DynamicObject loadSingle(Object pk, String entityName)
    {
        DynamicObject row = table(entityName).get(String.valueOf(pk));
        return row == null ? null : row.copy();
    }
    
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters)
    {
        return loadFromCache(entityName, null, filters, null);
    }
    
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters)
    {
        return loadFromCache(entityName, selectProperties, filters, null);
    }
    
    /**
     * Rows by id, ordered by the comma separated fields of orderBy
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName,
        String selectProperties,
        QFilter[] filters,
        String orderBy)
    {
        List<DynamicObject> rows = Arrays.asList(load(entityName, selectProperties, filters));
        if (orderBy != null)
        {
            Comparator<DynamicObject> order = (first, second) -> 0;
            for (String field : orderBy.split(","))
            {
                order = order.thenComparing(row -> String.valueOf(row.get(field.trim())));
            }
            rows.sort(order);
        }
        Map<Object, DynamicObject> rowMap = new LinkedHashMap<>();
        for (DynamicObject row : rows)
        {
            rowMap.put(row.getPkValue(), row);
        }
        return rowMap;
    }
}
