/*
 * Tests ManageServiceImpl against the in-memory store: each test seeds clouds and apps through
 * TestRows, calls the service, and checks its result or the rows loaded back. The store is a
 * static map that no test clears, so every test uses ids of its own. Queries over all rows are
 * checked with contains rather than exact sets, since rows from other tests may also match.
 */
package kd.bos.smc.service;

import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManageServiceImplTest
{
    /**
     * JUnit creates a new test instance for each method, so each test gets a fresh service, but
     * the stored rows are shared.
     */
    private final ManageServiceImpl service = new ManageServiceImpl();
    
    /**
     * Number and name repeat the id. The visible flag decides whether getCloudForDisable(null) is
     * expected to list the cloud.
     */
    private static DynamicObject cloud(String id, boolean visible)
    {
        return TestRows.save("bos_devportal_bizcloud", "id", id, "number", id, "name", id, "visible", visible);
    }
    
    /**
     * The cloud row itself goes into "bizcloud", which the store's filters compare by the cloud's
     * id.
     */
    private static DynamicObject app(String id, DynamicObject cloud, String type, String deploystatus, boolean visible)
    {
        return TestRows.save("bos_devportal_bizapp", "id", id, "number", id, "name", id, "bizcloud", cloud,
            "type", type, "deploystatus", deploystatus, "visible", visible);
    }
    
    /**
     * Type "0", deploystatus "2" and visible true make an app that getAppForDisable(null) is
     * expected to list.
     */
    private static DynamicObject app(String id, DynamicObject cloud)
    {
        return app(id, cloud, "0", "2", true);
    }
    
    @Test
    public void appUsageDetailsAreInsertedWithDefaultsFoundAndUpdated()
    {
        Map<String, Object> values = new HashMap<>();
        values.put("bizappid", "usage-app");
        // Only bizappid is given. The assertions expect the service to fill bizappname with one
        // space, sumtimes with 1, usefrequency with 0, and some lastdate.
        service.insertNewAppUserdDetails(values);
        DynamicObject details = service.getAppUserDetailsByID("usage-app");
        assertEquals(" ", details.getString("bizappname"));
        assertEquals("1", details.getString("sumtimes"));
        assertNotNull(details.getString("lastdate"));
        assertEquals("0", details.getString("usefrequency"));
        // An id never inserted must give null rather than an empty row.
        assertNull(service.getAppUserDetailsByID("unknown-app"));
        
        // The stored row is not changed by this set alone. The reload after updateAppUserdDetails
        // shows the update saved it, and getString turns the integer 5 into "5".
        details.set("sumtimes", 5);
        service.updateAppUserdDetails(new DynamicObject[] {details});
        assertEquals("5", service.getAppUserDetailsByID("usage-app").getString("sumtimes"));
    }
    
    @Test
    public void getCloudForDisableGivesVisibleCloudsOrTheAskedOnes()
    {
        cloud("shown-cloud", true);
        cloud("hidden-cloud", false);
        // A null id set asks for the visible clouds only.
        Map<Object, DynamicObject> visibleClouds = service.getCloudForDisable(null);
        assertTrue(visibleClouds.containsKey("shown-cloud"));
        assertFalse(visibleClouds.containsKey("hidden-cloud"));
        // An asked id is expected back even when hidden, so visibility filters only the null case.
        assertEquals(singleton("hidden-cloud"), service.getCloudForDisable(singleton("hidden-cloud")).keySet());
    }
    
    @Test
    public void getAppForDisableGivesDeployedVisibleAppsOrTheAskedOnes()
    {
        DynamicObject cloud = cloud("apps-cloud", true);
        app("deployed-app", cloud);
        // Each of these four apps differs from deployed-app in one way: type "1", deploystatus
        // "1", a hidden app, or a hidden cloud. Each must be left out of the null query.
        app("other-type-app", cloud, "1", "2", true);
        app("undeployed-app", cloud, "0", "1", true);
        app("hidden-app", cloud, "0", "2", false);
        app("hidden-cloud-app", cloud("apps-hidden-cloud", false));
        Set<Object> ids = service.getAppForDisable(null).keySet();
        assertTrue(ids.contains("deployed-app"));
        for (String left : Arrays.asList("other-type-app", "undeployed-app", "hidden-app", "hidden-cloud-app"))
        {
            assertFalse(left, ids.contains(left));
        }
        // As with clouds, an asked app comes back even though it is hidden.
        assertEquals(singleton("hidden-app"), service.getAppForDisable(singleton("hidden-app")).keySet());
    }
    
    @Test
    public void enableWithoutIdsFailsAndNoCloudsGiveNoDisabledApps()
    {
        // An empty id set and a null one must both give an unsuccessful OperationResult with a
        // message rather than an exception. A null OperateOption is passed as well.
        OperationResult cloudResult = (OperationResult) service.cloudEnable(false, Collections.emptySet(), null);
        assertFalse(cloudResult.isSuccess());
        assertEquals("业务云参数不能为空。", cloudResult.getMessage());
        OperationResult appResult = (OperationResult) service.appEnable(true, null, null);
        assertFalse(appResult.isSuccess());
        assertEquals("业务应用参数不能为空。", appResult.getMessage());
        // Asking about no clouds gives an empty map, not null.
        assertTrue(service.getDisabledAppIds(Collections.emptySet()).isEmpty());
    }
    
    /**
     * Loads the stored rows whose field equals value directly from the store, so the service's
     * writes can be checked without going through the service.
     */
    private static DynamicObject[] stored(String entityName, String field, Object value)
    {
        return BusinessDataServiceHelper.load(entityName, field, new QFilter[] {new QFilter(field, "=", value)});
    }
    
    @Test
    public void appEnableKeepsOneConfigRowPerApp()
    {
        app("switched-app", cloud("switched-cloud", true));
        // Disabling must write exactly one bos_smc_appconfig row with enable "0" and list the app
        // under the "bizapp" key of getAppConfig.
        assertTrue(((OperationResult) service.appEnable(false, singleton("switched-app"), null)).isSuccess());
        DynamicObject[] configs = stored("bos_smc_appconfig", "bizapp", "switched-app");
        assertEquals(1, configs.length);
        assertEquals("0", configs[0].getString("enable"));
        assertTrue(service.getAppConfig().get("bizapp").contains("switched-app"));
        
        // Enabling again must turn that same row to "1" rather than add a second one, and must
        // drop the app from getAppConfig.
        service.appEnable(true, singleton("switched-app"), null);
        configs = stored("bos_smc_appconfig", "bizapp", "switched-app");
        assertEquals(1, configs.length);
        assertEquals("1", configs[0].getString("enable"));
        assertFalse(service.getAppConfig().get("bizapp").contains("switched-app"));
    }
    
    @Test
    public void cloudEnableDisablesAndEnablesEveryAppOfTheCloud()
    {
        DynamicObject cloud = cloud("off-cloud", true);
        app("off-cloud-app-1", cloud);
        app("off-cloud-app-2", cloud);
        app("single-off-app", cloud("on-cloud", true));
        // single-off-app is disabled on its own beforehand, so switching its cloud's neighbour off
        // and on must leave it disabled.
        service.appEnable(false, singleton("single-off-app"), null);
        service.cloudEnable(false, singleton("off-cloud"), null);
        assertTrue(service.getDisabledCloudIds().contains("off-cloud"));
        assertTrue(service.getDisabledAppIds()
            .containsAll(Arrays.asList("off-cloud-app-1", "off-cloud-app-2", "single-off-app")));
        
        // Re-enabling off-cloud must restore only that cloud's apps. single-off-app stays disabled
        // because it was switched off by itself.
        service.cloudEnable(true, singleton("off-cloud"), null);
        assertFalse(service.getDisabledCloudIds().contains("off-cloud"));
        Set<String> disabledAppIds = service.getDisabledAppIds();
        assertFalse(disabledAppIds.contains("off-cloud-app-1") || disabledAppIds.contains("off-cloud-app-2"));
        assertTrue(disabledAppIds.contains("single-off-app"));
    }
    
    @Test
    public void getDisabledAppIdsGroupsByTheAskedClouds()
    {
        DynamicObject wholeCloud = cloud("whole-off-cloud", true);
        DynamicObject partCloud = cloud("part-off-cloud", true);
        app("whole-off-app", wholeCloud);
        app("part-off-app", partCloud);
        app("part-on-app", partCloud);
        // whole-off-app is off through its cloud and part-off-app by itself. unasked-off-app is
        // off too, but its cloud is not asked for.
        app("unasked-off-app", cloud("unasked-cloud", true));
        service.cloudEnable(false, singleton("whole-off-cloud"), null);
        service.appEnable(false, new HashSet<>(Arrays.asList("part-off-app", "unasked-off-app")), null);
        Map<String, Set<String>> disabled =
            service.getDisabledAppIds(new HashSet<>(Arrays.asList("whole-off-cloud", "part-off-cloud")));
        // The keys are just the two asked clouds, each holding only its disabled apps, so
        // part-on-app and unasked-off-app appear nowhere.
        assertEquals(2, disabled.size());
        assertEquals(singleton("whole-off-app"), disabled.get("whole-off-cloud"));
        assertEquals(singleton("part-off-app"), disabled.get("part-off-cloud"));
    }
    
    @Test
    public void insertNewOperateLogStoresTheGivenProperties()
    {
        Map<String, Object> values = new HashMap<>();
        values.put("opname", "logged-disable");
        values.put("opdesc", "disabled an app");
        // The log is found again by an opname no other test uses, so exactly one row is expected.
        service.insertNewOperateLog(values);
        DynamicObject[] logs = stored("bos_smc_operatelog", "opname", "logged-disable");
        assertEquals(1, logs.length);
        assertEquals("disabled an app", logs[0].getString("opdesc"));
    }
}
