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
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ManageServiceImplTest
{
    private final ManageServiceImpl service = new ManageServiceImpl();
    
    private static DynamicObject cloud(String id, boolean visible)
    {
        return TestRows.save("bos_devportal_bizcloud", "id", id, "number", id, "name", id, "visible", visible);
    }
    
    private static DynamicObject app(String id, DynamicObject cloud, String type, String deploystatus, boolean visible)
    {
        return TestRows.save("bos_devportal_bizapp", "id", id, "number", id, "name", id, "bizcloud", cloud,
            "type", type, "deploystatus", deploystatus, "visible", visible);
    }
    
    private static DynamicObject app(String id, DynamicObject cloud)
    {
        return app(id, cloud, "0", "2", true);
    }
    
    @Test
    public void appUsageDetailsAreInsertedWithDefaultsFoundAndUpdated()
    {
        Map<String, Object> values = new HashMap<>();
        values.put("bizappid", "usage-app");
        service.insertNewAppUserdDetails(values);
        DynamicObject details = service.getAppUserDetailsByID("usage-app");
        assertEquals(" ", details.getString("bizappname"));
        assertEquals("1", details.getString("sumtimes"));
        assertNotNull(details.getString("lastdate"));
        assertEquals("0", details.getString("usefrequency"));
        assertNull(service.getAppUserDetailsByID("unknown-app"));
        
        details.set("sumtimes", 5);
        service.updateAppUserdDetails(new DynamicObject[] {details});
        assertEquals("5", service.getAppUserDetailsByID("usage-app").getString("sumtimes"));
    }
    
    @Test
    public void getCloudForDisableGivesVisibleCloudsOrTheAskedOnes()
    {
        cloud("shown-cloud", true);
        cloud("hidden-cloud", false);
        Map<Object, DynamicObject> visibleClouds = service.getCloudForDisable(null);
        assertTrue(visibleClouds.containsKey("shown-cloud"));
        assertFalse(visibleClouds.containsKey("hidden-cloud"));
        assertEquals(singleton("hidden-cloud"), service.getCloudForDisable(singleton("hidden-cloud")).keySet());
    }
    
    @Test
    public void getAppForDisableGivesDeployedVisibleAppsOrTheAskedOnes()
    {
        DynamicObject cloud = cloud("apps-cloud", true);
        app("deployed-app", cloud);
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
        assertEquals(singleton("hidden-app"), service.getAppForDisable(singleton("hidden-app")).keySet());
    }
    
    @Test
    public void enableWithoutIdsFailsAndNoCloudsGiveNoDisabledApps()
    {
        OperationResult cloudResult = (OperationResult) service.cloudEnable(false, Collections.emptySet(), null);
        assertFalse(cloudResult.isSuccess());
        assertEquals("业务云参数不能为空。", cloudResult.getMessage());
        OperationResult appResult = (OperationResult) service.appEnable(true, null, null);
        assertFalse(appResult.isSuccess());
        assertEquals("业务应用参数不能为空。", appResult.getMessage());
        assertTrue(service.getDisabledAppIds(Collections.emptySet()).isEmpty());
    }
}
