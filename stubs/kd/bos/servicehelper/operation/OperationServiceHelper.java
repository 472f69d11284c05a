// Stand-in for the platform's OperationServiceHelper: the enable and disable operations set each row's
// "enable" field, then save the rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper
{
    public static OperationResult executeOperate(String operationKey,
        String entityNumber,
        DynamicObject[] dataEntities,
        OperateOption option)
    {
        for (DynamicObject row : dataEntities)
        {
            if (operationKey.endsWith("disable"))
            {
                row.set("enable", "0");
            }
            else if (operationKey.endsWith("enable"))
            {
                row.set("enable", "1");
            }
        }
        BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType(entityNumber), dataEntities);
        OperationResult operationResult = new OperationResult();
        // Always reports success without validation, whereas platform operations can fail and
        // return error details.
        operationResult.setSuccess(true);
        return operationResult;
    }
}
