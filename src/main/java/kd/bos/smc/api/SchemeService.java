/*
 * Declares scheme lookups by id, id list, app id, type with scene, or assignment filters, plus
 * insertAppScheme, which reports its outcome as status text.
 */
package kd.bos.smc.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface SchemeService
{
    DynamicObject getSchemeBySchemeID(String schemeID);
    
    DynamicObject[] getSchemeBySchemeIDs(List<String> schemeIDs);
    
    DynamicObjectCollection getSchemeByAppID(String appID);
    
    DynamicObjectCollection getSchemeByTypeAndScene(String type, String scene);
    
    DynamicObject[] getSchemeByAssignFilters(String schemeType, String rangeType, List<String> objectIDs);
    
    String insertAppScheme(String appID, String userID);
}
