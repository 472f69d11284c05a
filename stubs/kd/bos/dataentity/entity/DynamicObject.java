// Stand-in for the platform's DynamicObject: one row, its field values by name, names matched regardless of case.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

public class DynamicObject
{
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * A value by field name, or by a dotted path through reference fields ("bizcloud.name")
     */
    public Object get(String path)
    {
        int dot = path.indexOf('.');
        if (dot < 0)
        {
            return values.get(path);
        }
        DynamicObject reference = getDynamicObject(path.substring(0, dot));
        return reference == null ? null : reference.get(path.substring(dot + 1));
    }
    
    public void set(String name, Object value)
    {
        values.put(name, value);
    }
    
    public String getString(String name)
    {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }
    
    public DynamicObject getDynamicObject(String name)
    {
        return (DynamicObject) values.get(name);
    }
    
    public Object getPkValue()
    {
        return values.get("id");
    }
    
    public DynamicObject copy()
    {
        DynamicObject copy = new DynamicObject();
        copy.values.putAll(values);
        return copy;
    }
}
