/*
 * Reads and creates scheme rows in bos_smc_schememanager. Rows are loaded by id or by a list of
 * ids, or queried by app id or by type and scene, and schemes assigned to roles or users are
 * resolved through bos_smc_schemassign. insertAppScheme copies the layout fields of the default
 * scene-"1" scheme into a new row named after an app and reports the outcome as a status string.
 */
package kd.bos.smc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.smc.api.SchemeService;

public class SchemeServiceImpl implements SchemeService
{
    
    private static final String BOS_SMC_SCHEMEMANAGER = "bos_smc_schememanager";
    
    /**
     * 方案查询字段
     */
    private static final String SELECTFIELDS = "id, number, name, scheme, schemedesign, widgetcontainer, appid, type, scene, assignobject";
    
    private static final String SCENE = "scene";
    
    private static final String NUMBER = "number";
    
    /**
     * 根据方案ID获得方案信息
     */
    public DynamicObject getSchemeBySchemeID(String schemeID)
    {
        return BusinessDataServiceHelper.loadSingle(schemeID, BOS_SMC_SCHEMEMANAGER);
    }
    
    /**
     * 根据方案ID集合获得方案信息
     */
    public DynamicObject[] getSchemeBySchemeIDs(List<String> schemeIDs)
    {
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter("id", "in", schemeIDs);
        return BusinessDataServiceHelper.load(BOS_SMC_SCHEMEMANAGER, SELECTFIELDS, filter);
    }
    
    /**
     * 根据应用ID获得多个方案信息
     */
    public DynamicObjectCollection getSchemeByAppID(String appID)
    {
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("appid", "=", appID);
        
        // query returns a DynamicObjectCollection of the selected columns rather than an array of
        // entity objects like getSchemeBySchemeIDs.
        return QueryServiceHelper.query(BOS_SMC_SCHEMEMANAGER, SELECTFIELDS, filters);
    }
    
    /**
     * 根据场景和方案类型获得多个方案信息
     */
    public DynamicObjectCollection getSchemeByTypeAndScene(String type, String scene)
    {
        QFilter typeFilter = new QFilter("type", "=", type);
        QFilter sceneFilter = new QFilter("scene", "=", scene);
        
        QFilter[] filters = {typeFilter, sceneFilter};
        
        return QueryServiceHelper.query(BOS_SMC_SCHEMEMANAGER, SELECTFIELDS, filters);
    }
    
    /**
     * 根据方案分配条件，获得最终确定的方案信息
     */
    public DynamicObject[] getSchemeByAssignFilters(String schemeType, String rangeType, List<String> objectIDs)
    {
        // All three conditions must hold: the assignment's scheme type, its range type, and a role
        // or user id contained in objectIDs.
        QFilter schemeTypeFilter = new QFilter("schemetype", "=", schemeType);
        QFilter rangeTypeFilter = new QFilter("rangeType", "=", rangeType);
        QFilter objectFilter = new QFilter("roleidoruserid", "in", objectIDs);
        QFilter[] filters = {schemeTypeFilter, rangeTypeFilter, objectFilter};
        
        DynamicObject[] assignObjects =
            BusinessDataServiceHelper.load("bos_smc_schemassign", "id, schemeid", filters);
        
        // Collects the schemeid of every matching assignment; when none match, an empty id list is
        // still passed to getSchemeBySchemeIDs.
        List<String> schemeIds = new ArrayList<String>();
        if (assignObjects != null && assignObjects.length != 0)
        {
            for (DynamicObject obj : assignObjects)
            {
                schemeIds.add(obj.getString("schemeid"));
            }
        }
        
        return getSchemeBySchemeIDs(schemeIds);
    }
    
    /**
     * 插入一个应用级别的方案
     */
    public String insertAppScheme(String appID, String userID)
    {
        // 查询默认场景下的默认方案
        QFilter[] filter = new QFilter[2];
        filter[0] = new QFilter(NUMBER, "=", "default");
        filter[1] = new QFilter(SCENE, "=", "1");
        String selectFields = "scheme, schemedesign, widgetcontainer";
        DynamicObject[] defaultSchemes = BusinessDataServiceHelper.load(BOS_SMC_SCHEMEMANAGER, selectFields, filter);
        // Failures are reported as status strings, not exceptions: one for a missing default
        // scheme, one for a missing app, and "success" after the save.
        if (defaultSchemes == null || defaultSchemes.length == 0)
        {
            return "get default scheme error";
        }
        // 查询对应的应用信息
        DynamicObject appObject = BusinessDataServiceHelper.loadSingle(appID, "bos_devportal_bizapp");
        if (appObject == null)
        {
            return "get app object error";
        }
        // 插入方案
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(BOS_SMC_SCHEMEMANAGER);
        // The new scheme takes its number and name from the app and its three layout fields from
        // the first default scheme found; type and scene are both fixed to "1".
        scheme.set(NUMBER, appObject.getString("number"));
        scheme.set("name", appObject.getString("name"));
        scheme.set("scheme", defaultSchemes[0].getString("scheme"));
        scheme.set("schemedesign", defaultSchemes[0].getString("schemedesign"));
        scheme.set("widgetcontainer", defaultSchemes[0].getString("widgetcontainer"));
        scheme.set("appid", appID);
        scheme.set("type", "1");
        scheme.set("scene", "1");
        // userID is written as both creator and modifier, and each timestamp comes from its own
        // new Date() call.
        scheme.set("creater", userID);
        scheme.set("createdate", new Date());
        scheme.set("modifier", userID);
        scheme.set("modifydate", new Date());
        MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_SMC_SCHEMEMANAGER);
        BusinessDataServiceHelper.save(met, new DynamicObject[] {scheme});
        return "success";
    }
}
