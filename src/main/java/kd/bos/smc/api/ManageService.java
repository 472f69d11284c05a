/*
 * Declares cloud and app switching: maps of clouds or apps keyed by id, enabling or disabling by
 * id sets, and disabled app ids grouped by cloud id.
 */
package kd.bos.smc.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface ManageService
{
    Map<Object, DynamicObject> getCloudForDisable(Collection<String> ids);
    
    Map<Object, DynamicObject> getAppForDisable(Collection<String> ids);
    
    Object cloudEnable(boolean enable, Set<String> cloudIds, OperateOption option);
    
    Object appEnable(boolean enable, Set<String> appIds, OperateOption option);
    
    Map<String, Set<String>> getDisabledAppIds(Set<String> cloudIds);
}
