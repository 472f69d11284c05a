// Stand-in for the platform's QFilter: "=" or "in" on a field or a dotted path through references;
// a reference compares by its row's id, values compare by their text.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter
{
    private final String property;
    
    private final String cp;
    
    private final Object value;
    
    private final List<QFilter> andFilters = new ArrayList<>();
    
    public QFilter(String property, String cp, Object value)
    {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }
    
    public QFilter and(QFilter filter)
    {
        andFilters.add(filter);
        return this;
    }
    
    public boolean test(DynamicObject row)
    {
        for (QFilter filter : andFilters)
        {
            if (!filter.test(row))
            {
                return false;
            }
        }
        Object actual = row.get(property);
        if (actual instanceof DynamicObject)
        {
            actual = ((DynamicObject) actual).getPkValue();
        }
        Collection<?> expected = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        for (Object one : expected)
        {
            if (actual != null && one != null && actual.toString().equals(one.toString()))
            {
                return true;
            }
        }
        return false;
    }
}
