// Stand-in for the platform's QueryServiceHelper: queries the in-memory store.
package kd.bos.servicehelper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper
{
    /**
     * selectFields is ignored, so rows keep every field, unlike the platform's query.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters)
    {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Collections.addAll(rows, BusinessDataServiceHelper.load(entityName, selectFields, filters));
        return rows;
    }
}
