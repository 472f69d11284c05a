/*
 * Builds one row of any entity from alternating field names and values, saves it, and returns the
 * caller's row.
 */
package kd.bos.smc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Seeds platform rows as the platform would, through BusinessDataServiceHelper.save
 */
final class TestRows
{
    /**
     * An odd argument count fails at fieldValues[i + 1]. A row saved without "id" comes back
     * carrying the generated one.
     */
    static DynamicObject save(String entityName, Object... fieldValues)
    {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < fieldValues.length; i += 2)
        {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType(entityName), new DynamicObject[] {row});
        return row;
    }
}
