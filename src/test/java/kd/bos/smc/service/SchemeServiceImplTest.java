/*
 * Tests SchemeServiceImpl by seeding scheme rows through TestRows and checking which numbers come
 * back. Scheme rows get no id of their own, so the store generates numeric ids, which tests read
 * with getPkValue. The store is shared across tests, so each lookup filters on values no other
 * test seeds.
 */
package kd.bos.smc.service;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SchemeServiceImplTest
{
    private final SchemeServiceImpl service = new SchemeServiceImpl();
    
    /**
     * A null appId is stored as a null field, which the store's filters never match.
     */
    private static DynamicObject scheme(String number, String type, String scene, String appId)
    {
        return TestRows.save("bos_smc_schememanager", "number", number, "type", type, "scene", scene, "appid", appId);
    }
    
    @Test
    public void getSchemeBySchemeIdFindsTheScheme()
    {
        // The generated id is a number, and the service is given its text form.
        String id = scheme("by-id", "2", "2", null).getPkValue().toString();
        assertEquals("by-id", service.getSchemeBySchemeID(id).getString("number"));
    }
    
    @Test
    public void getSchemeBySchemeIdsFindsTheAskedSchemes()
    {
        String first = scheme("by-ids-1", "2", "2", null).getPkValue().toString();
        // The second scheme shares type and scene with the first, so only the id list can leave it
        // out.
        scheme("by-ids-2", "2", "2", null);
        DynamicObject[] schemes = service.getSchemeBySchemeIDs(Collections.singletonList(first));
        assertEquals(1, schemes.length);
        assertEquals("by-ids-1", schemes[0].getString("number"));
    }
    
    @Test
    public void getSchemeByAppIdGivesTheAppsSchemes()
    {
        // Both schemes have the same type and scene, so only appid separates them.
        scheme("of-app", "1", "1", "scheme-app");
        scheme("of-other-app", "1", "1", "other-scheme-app");
        DynamicObjectCollection schemes = service.getSchemeByAppID("scheme-app");
        assertEquals(1, schemes.size());
        assertEquals("of-app", schemes.get(0).getString("number"));
    }
    
    @Test
    public void getSchemeByTypeAndSceneMatchesBoth()
    {
        scheme("typed", "7", "8", null);
        // Same type but another scene, so a match must agree on both fields.
        scheme("other-scene", "7", "9", null);
        DynamicObjectCollection schemes = service.getSchemeByTypeAndScene("7", "8");
        assertEquals(1, schemes.size());
        assertEquals("typed", schemes.get(0).getString("number"));
    }
    
    @Test
    public void getSchemeByAssignFiltersFollowsTheMatchingAssignment()
    {
        Object assigned = scheme("assigned", "2", "2", null).getPkValue();
        Object otherRange = scheme("other-range", "2", "2", null).getPkValue();
        // The two assignments share user and scheme type and differ only in rangetype, so
        // rangetype "1" must pick just "assigned". schemeid holds the scheme's generated id.
        TestRows.save("bos_smc_schemassign", "schemetype", "home", "rangetype", "1", "roleidoruserid", "user-1",
            "schemeid", assigned);
        TestRows.save("bos_smc_schemassign", "schemetype", "home", "rangetype", "2", "roleidoruserid", "user-1",
            "schemeid", otherRange);
        // user-2 has no assignment, and the extra object id must not add rows.
        DynamicObject[] schemes = service.getSchemeByAssignFilters("home", "1", Arrays.asList("user-1", "user-2"));
        assertEquals(1, schemes.length);
        assertEquals("assigned", schemes[0].getString("number"));
    }
    
    @Test
    public void insertAppSchemeCopiesTheDefaultSchemeForTheApp()
    {
        // The checks run in stages. Without a default scheme row, the result is "get default
        // scheme error". With the default but no app row, it is "get app object error". Only with
        // both rows is it "success".
        assertEquals("get default scheme error", service.insertAppScheme("inserted-app", "user-1"));
        TestRows.save("bos_smc_schememanager", "number", "default", "scene", "1", "scheme", "default-cards",
            "schemedesign", "default-design", "widgetcontainer", "default-widgets");
        assertEquals("get app object error", service.insertAppScheme("inserted-app", "user-1"));
        TestRows.save("bos_devportal_bizapp", "id", "inserted-app", "number", "ia", "name", "Inserted app");
        
        // The new scheme takes number and name from the app row and the three layout fields from
        // the default row, and exactly one scheme for the app is expected.
        assertEquals("success", service.insertAppScheme("inserted-app", "user-1"));
        DynamicObjectCollection schemes = service.getSchemeByAppID("inserted-app");
        assertEquals(1, schemes.size());
        DynamicObject scheme = schemes.get(0);
        assertEquals("ia", scheme.getString("number"));
        assertEquals("Inserted app", scheme.getString("name"));
        assertEquals("default-cards", scheme.getString("scheme"));
        assertEquals("default-design", scheme.getString("schemedesign"));
        assertEquals("default-widgets", scheme.getString("widgetcontainer"));
    }
}
