/*
 * Records per-app usage details and operation logs, loads clouds and apps from cache, and switches
 * clouds or apps on and off through config rows in bos_smc_appconfig. An enable or disable request
 * starts in cloudEnable or appEnable. Each maps every requested id to its cloud and app objects
 * and passes the result to operation. operation reuses an existing config row for each id or
 * builds a new one, then runs the named operation on all rows in one call. Disabled state is read
 * back from config rows whose enable field is "0", and a disabled cloud extends to every app
 * loaded under it.
 */
package kd.bos.smc.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.smc.api.ManageService;

public class ManageServiceImpl implements ManageService
{
    /**
     * Entity names used by this service; the field-name constants below also serve as keys of the
     * properValue map in insertNewAppUserdDetails.
     */
    private static final String BOS_SMC_APPUSEDDETAILS = "bos_smc_appuseddetails";
    
    private static final String BIZAPPID = "bizappid";
    
    private static final String BIZAPPNAME = "bizappname";
    
    private static final String SUMTIMES = "sumtimes";
    
    private static final String LASTDATE = "lastdate";
    
    private static final String USEFREQUENCY = "usefrequency";
    
    private static final String BOS_SMC_OPERATELOG = "bos_smc_operatelog";
    
    /**
     * 添加首次使用的应用详情信息
     */
    public void insertNewAppUserdDetails(Map<String, Object> properValue)
    {
        DynamicObject adObject = BusinessDataServiceHelper.newDynamicObject(BOS_SMC_APPUSEDDETAILS);
        // Each field falls back to a default when its key is absent or null: a single space for id
        // and name, a count of 1, the current time and a frequency of 0, so an empty map still
        // saves a complete row.
        adObject.set(BIZAPPID, properValue.get(BIZAPPID) != null ? properValue.get(BIZAPPID) : " ");
        adObject.set(BIZAPPNAME, properValue.get(BIZAPPNAME) != null ? properValue.get(BIZAPPNAME) : " ");
        adObject.set(SUMTIMES, properValue.get(SUMTIMES) != null ? properValue.get(SUMTIMES) : 1);
        adObject.set(LASTDATE, properValue.get(LASTDATE) != null ? properValue.get(LASTDATE) : new Date());
        adObject.set(USEFREQUENCY, properValue.get(USEFREQUENCY) != null ? properValue.get(USEFREQUENCY) : 0);
        // Saves the one new row as a one-element batch against the entity's metadata type.
        MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_SMC_APPUSEDDETAILS);
        BusinessDataServiceHelper.save(met, new DynamicObject[] {adObject});
    }
    
    /**
     * 查询应用详情信息 根据应用ID
     */
    public DynamicObject getAppUserDetailsByID(String appId)
    {
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter(BIZAPPID, "=", appId);
        String selectFields = "id, bizappid, bizappname, sumtimes, lastdate, usefrequency";
        DynamicObject[] appDetailsObjects = BusinessDataServiceHelper.load(BOS_SMC_APPUSEDDETAILS, selectFields, filter);
        // Only the first matching row is returned; when nothing matches appId or the load yields
        // null, the result is null, so callers must check before use.
        DynamicObject object = null;
        if (appDetailsObjects != null && appDetailsObjects.length != 0)
        {
            object = appDetailsObjects[0];
        }
        return object;
    }
    
    /**
     * 更新应用详情信息
     */
    public void updateAppUserdDetails(DynamicObject[] objects)
    {
        // Saves all passed rows in one call against the usage-details type, for example a row from
        // getAppUserDetailsByID after its count has been changed.
        MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_SMC_APPUSEDDETAILS);
        BusinessDataServiceHelper.save(met, objects);
    }

    /**
     * Copies every key of properValue onto a new operation-log row as a field name, so each key
     * must be a field of bos_smc_operatelog; unlike the usage-details insert, no defaults are
     * applied here.
     */
    public void insertNewOperateLog(Map<String, Object> properValue)
    {
        DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject(BOS_SMC_OPERATELOG);
        for (Entry<String, Object> entry : properValue.entrySet())
        {
            logObject.set(entry.getKey(), entry.getValue());
        }
        MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_SMC_OPERATELOG);
        BusinessDataServiceHelper.save(met, new DynamicObject[] {logObject});
    }
    
    /**
     * 获取需要禁用的所有应用云信息
     */
    @Override
    public Map<Object, DynamicObject> getCloudForDisable(Collection<String> ids)
    {
        QFilter filter;
        // A null ids means all visible clouds; a non-null collection restricts by id, even when it
        // is empty.
        if (ids == null)
        {
            filter = new QFilter("visible", "=", Boolean.TRUE);
        }
        else
        {
            filter = new QFilter("id", "in", ids);
        }
        QFilter[] filters = {filter};
        // Results come from the cache keyed by primary key, ordered by name, and carry only id,
        // number and name.
        return BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud",
            "id,number,name",
            filters,
            "name");
    }
    
    /**
     * 获取需要禁用的所有应用信息
     */
    @Override
    public Map<Object, DynamicObject> getAppForDisable(Collection<String> ids)
    {
        QFilter filter;
        // With null ids, only apps of type "0" and deploy status "2" that are visible and sit in a
        // visible cloud are loaded; given ids are loaded without these conditions.
        if (ids == null)
        {
            filter = new QFilter("type", "=", "0");
            filter = filter.and(new QFilter("deploystatus", "=", "2"));
            filter = filter.and(new QFilter("visible", "=", Boolean.TRUE));
            filter = filter.and(new QFilter("bizcloud.visible", "=", Boolean.TRUE));
        }
        else
        {
            filter = new QFilter("id", "in", ids);
        }
        return getAppObj(filter);
    }
    
    /**
     * Shared loader for app rows with their cloud reference, sorted by cloud name and then app
     * number; it serves getAppForDisable and also expands disabled clouds into their apps.
     */
    private Map<Object, DynamicObject> getAppObj(QFilter filter)
    {
        QFilter[] filters = {filter};
        return BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
            "id,number,name,bizcloud",
            filters,
            "bizcloud.name,number");
    }
    
    /**
     * 应用云停用、启用操作
     */
    @Override
    public Object cloudEnable(boolean enable, Set<String> cloudIds, OperateOption option)
    {
        // A null or empty id set returns a failed result with a localized message, and no
        // operation runs.
        if (CollectionUtils.isEmpty(cloudIds))
        {
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("业务云参数不能为空。",
                "ManageServiceImpl_0",
                "bos-mservice-smc",
                new Object[0]));
            return operationResult;
        }
        Map<Object, DynamicObject> cloudMap = getCloudForDisable(cloudIds);
        
        Map<Object, Map<String, DynamicObject>> typeObjMap = new HashMap<>(cloudIds.size());
        
        for (String cloudId : cloudIds)
        {
            DynamicObject cloudObj = cloudMap.get(cloudId);
            Map<String, DynamicObject> targetObjMap = new HashMap<>(1);
            targetObjMap.put("bizcloud", cloudObj);
            
            typeObjMap.put(cloudId, targetObjMap);
        }
        
        // The operation key follows enable, while the config type is always "bizcloud", so
        // existing config rows are matched by their bizcloud field.
        return operation(enable ? "cloudenable" : "clouddisable", "bizcloud", typeObjMap, option);
    }

    /**
     * 应用停用、启用操作
     */
    @Override
    public Object appEnable(boolean enable, Set<String> appIds, OperateOption option)
    {
        if (CollectionUtils.isEmpty(appIds))
        {
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("业务应用参数不能为空。",
                "ManageServiceImpl_1",
                "bos-mservice-smc",
                new Object[0]));
            return operationResult;
        }
        Map<Object, DynamicObject> appObjMap = getAppForDisable(appIds);
        Map<Object, Map<String, DynamicObject>> typeObjMap = new HashMap<>(appIds.size());
        for (String appId : appIds)
        {
            Map<String, DynamicObject> targetObjMap = new HashMap<>(2);
            DynamicObject appObj = appObjMap.get(appId);
            // An app id not found in the cache keeps an empty target map, so a new config row for
            // it gets no app or cloud; a found app carries both itself and its own cloud.
            if (appObj != null)
            {
                targetObjMap.put("bizapp", appObj);
                targetObjMap.put("bizcloud", appObj.getDynamicObject("bizcloud"));
            }
            
            typeObjMap.put(appId, targetObjMap);
        }
        return operation(enable ? "appenable" : "appdisable", "bizapp", typeObjMap, option);
    }
    
    /**
     * Turns each target id into one bos_smc_appconfig row and runs operationKey on all of them in
     * a single executeOperate call, whose result is returned. Existing rows for an id are reused
     * as loaded; only ids without a row get a new one filled from typeObjMap with bizcloud, bizapp
     * and type. Example: appEnable with ids A and B, where only A has a config row, submits A's
     * existing row plus a new row for B.
     */
    private OperationResult operation(String operationKey,
        String type,
        Map<Object, Map<String, DynamicObject>> typeObjMap,
        OperateOption option)
    {
        Set<Object> targetIds = typeObjMap.keySet();
        Map<Object, DynamicObject> existsObjMap = getExistsAppConfigObj(type, targetIds);
        
        List<DynamicObject> saveObjList = new ArrayList<>(typeObjMap.size());
        
        for (Entry<Object, Map<String, DynamicObject>> entry : typeObjMap.entrySet())
        {
            Object targetId = entry.getKey();
            DynamicObject saveObj = existsObjMap.get(targetId);
            if (saveObj == null)
            {
                saveObj = BusinessDataServiceHelper.newDynamicObject("bos_smc_appconfig");
                
                Map<String, DynamicObject> targetObjMap = typeObjMap.get(targetId);
                saveObj.set("bizcloud", targetObjMap.get("bizcloud"));
                saveObj.set("bizapp", targetObjMap.get("bizapp"));
                saveObj.set("type", type);
            }
            saveObjList.add(saveObj);
        }
        return OperationServiceHelper.executeOperate(operationKey,
            "bos_smc_appconfig",
            saveObjList.toArray(new DynamicObject[] {}),option);
    }
    
    /**
     * Loads config rows of the given type whose field of the same name (bizcloud or bizapp) points
     * at one of targetIds. It then re-keys them by the referenced object's primary key instead of
     * the config row's own key, so operation can find them by target id.
     */
    private Map<Object, DynamicObject> getExistsAppConfigObj(String type, Collection<Object> targetIds)
    {
        QFilter typeFilter = new QFilter("type", "=", type);
        QFilter targetFilter = new QFilter(type, "in", targetIds);
        QFilter[] filters = {typeFilter, targetFilter};
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(
            "bos_smc_appconfig",
            filters);
        Map<Object, DynamicObject> existsObjMap = new HashMap<>(objMap.size());
        
        for (Entry<Object, DynamicObject> entry : objMap.entrySet())
        {
            DynamicObject obj = entry.getValue();
            DynamicObject targetObj = obj.getDynamicObject(type);
            existsObjMap.put(targetObj.getPkValue(), obj);
        }
        
        return existsObjMap;
    }
    
    /**
     * 返回当前缓存的所有禁用的配置信息
     */
    public Map<String, Set<String>> getAppConfig()
    {
        // Only config rows whose enable field is "0" count as disabled.
        QFilter enableFilter = new QFilter("enable", "=", "0");
        QFilter[] filters = {enableFilter};
        Map<Object, DynamicObject> disabledObjMap = BusinessDataServiceHelper.loadFromCache(
            "bos_smc_appconfig",
            "type,bizcloud,bizapp",
            filters);
        Set<String> disabledCloudIds = new HashSet<>(disabledObjMap.size());
        Set<String> disabledAppIds = new HashSet<>(disabledObjMap.size());
        // Both keys are always present, so callers get empty sets rather than null when nothing is
        // disabled.
        Map<String, Set<String>> disabledConfigMap = new HashMap<>(2);
        disabledConfigMap.put("bizcloud", disabledCloudIds);
        disabledConfigMap.put("bizapp", disabledAppIds);
        // Any type other than "bizcloud" is treated as an app row, and a row whose referenced
        // object is null adds nothing.
        for (Entry<Object, DynamicObject> entry : disabledObjMap.entrySet())
        {
            DynamicObject obj = entry.getValue();
            if ("bizcloud".equals(obj.getString("type")))
            {
                DynamicObject cloudObj = obj.getDynamicObject("bizcloud");
                if (cloudObj != null)
                {
                    disabledCloudIds.add(cloudObj.getString("id"));
                }
            }
            else
            {
                DynamicObject appObj = obj.getDynamicObject("bizapp");
                if (appObj != null)
                {
                    disabledAppIds.add(appObj.getString("id"));
                }
            }
        }
        return disabledConfigMap;
    }
    
    /**
     * 获取所有被禁用的云信息
     */
    public Set<String> getDisabledCloudIds()
    {
        // getAppConfig builds new sets on each call, so callers may change the returned set.
        return getAppConfig().get("bizcloud");
    }
    
    /**
     * 获取所有被禁用的应用信息
     */
    public Set<String> getDisabledAppIds()
    {
        // Combines apps disabled by their own config row with every app whose cloud is disabled;
        // ids of the latter are taken from the cache map keys via toString.
        Map<String, Set<String>> disabledConfigMap = getAppConfig();
        Set<String> disabledAppIds =  disabledConfigMap.get("bizapp");
        Set<String> disabledCloudIds = disabledConfigMap.get("bizcloud");
        if (!CollectionUtils.isEmpty(disabledCloudIds))
        {
            QFilter filter = new QFilter("bizcloud", "in", disabledCloudIds);
            Map<Object, DynamicObject> appObjMap = getAppObj(filter);
            for (Entry<Object, DynamicObject> entry : appObjMap.entrySet())
            {
                disabledAppIds.add(entry.getKey().toString());
            }
        }
        return disabledAppIds;
    }
    
    /**
     * 获取云中所有被禁用的应用信息
     */
    @Override
    public Map<String, Set<String>> getDisabledAppIds(Set<String> cloudIds)
    {
        // Null or empty input returns an empty map without any query.
        if (CollectionUtils.isEmpty(cloudIds))
        {
            return new HashMap<>(0);
        }
        // Keys are cloud ids and values are the disabled app ids under them; a cloud with no
        // disabled app gets no entry.
        Map<String, Set<String>> disabledConfigMap = new HashMap<>(cloudIds.size());
        Set<String> disabledCloudIds = getDisabledCloudIds();
        // retainAll narrows the freshly built disabled-cloud set to the requested clouds; every
        // app under those clouds counts as disabled.
        disabledCloudIds.retainAll(cloudIds);
        if (!disabledCloudIds.isEmpty())
        {
            QFilter filter = new QFilter("bizcloud", "in", disabledCloudIds);
            Map<Object, DynamicObject> appObjMap = getAppObj(filter);
            for (Entry<Object, DynamicObject> entry : appObjMap.entrySet())
            {
                addDisabledAppId(disabledConfigMap, entry.getValue());
            }
        }
        // The second pass adds apps disabled by their own config row, matched through the app's
        // cloud; an app found by both passes appears once because the values are sets.
        QFilter typeFilter = new QFilter("type", "=", "bizapp");
        QFilter enableFilter = new QFilter("enable", "=", "0");
        QFilter cloudFilter = new QFilter("bizapp.bizcloud", "in", cloudIds);
        QFilter[] filters = {typeFilter, enableFilter, cloudFilter};
        Map<Object, DynamicObject> disabledObjMap = BusinessDataServiceHelper
            .loadFromCache("bos_smc_appconfig", "bizapp", filters);
        for (Entry<Object, DynamicObject> entry : disabledObjMap.entrySet())
        {
            DynamicObject obj = entry.getValue();
            DynamicObject appObj = obj.getDynamicObject("bizapp");
            addDisabledAppId(disabledConfigMap, appObj);
        }
        return disabledConfigMap;
    }
    
    /**
     * Files appObj's id under its cloud id and creates the set on first use; an app without a
     * cloud is dropped.
     */
    private void addDisabledAppId(Map<String, Set<String>> disabledConfigMap, DynamicObject appObj)
    {
        DynamicObject cloudObj = appObj.getDynamicObject("bizcloud");
        if (cloudObj == null)
        {
            return;
        }
        disabledConfigMap.computeIfAbsent(cloudObj.getString("id"), v -> new HashSet<>(64))
            .add(appObj.getString("id"));
    }
}
