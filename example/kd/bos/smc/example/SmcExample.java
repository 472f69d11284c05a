// Does the platform's part for a try: puts clouds, apps and the default scheme into the stand-in store,
// creates the two services and calls them.
package kd.bos.smc.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.smc.service.ManageServiceImpl;
import kd.bos.smc.service.SchemeServiceImpl;

public class SmcExample
{
    /**
     * Seeds two clouds, three visible apps of type "0" with deploystatus "2", and one scheme row
     * numbered "default". It then switches off app-order alone and all of cloud-fi, and prints
     * getDisabledAppIds for both clouds. Last, it prints the insertAppScheme status for app-stock
     * and the schemes then found for that app.
     */
    public static void main(String[] args)
    {
        DynamicObject scm = save("bos_devportal_bizcloud", "id", "cloud-scm", "number", "SCM", "name", "供应链云", "visible", true);
        DynamicObject fi = save("bos_devportal_bizcloud", "id", "cloud-fi", "number", "FI", "name", "财务云", "visible", true);
        // Each app stores its cloud row itself in "bizcloud", and the store's filters match such a
        // reference by the cloud's id.
        save("bos_devportal_bizapp", "id", "app-order", "number", "sm", "name", "销售管理", "bizcloud", scm, "type", "0", "deploystatus", "2", "visible", true);
        save("bos_devportal_bizapp", "id", "app-stock", "number", "im", "name", "库存管理", "bizcloud", scm, "type", "0", "deploystatus", "2", "visible", true);
        save("bos_devportal_bizapp", "id", "app-ledger", "number", "gl", "name", "总账", "bizcloud", fi, "type", "0", "deploystatus", "2", "visible", true);
        // No id is given here, so save assigns a generated numeric one.
        save("bos_smc_schememanager", "number", "default", "scene", "1", "scheme", "{\"cards\":[]}", "schemedesign", "{}", "widgetcontainer", "[]");
        
        ManageServiceImpl manageService = new ManageServiceImpl();
        SchemeServiceImpl schemeService = new SchemeServiceImpl();
        manageService.appEnable(false, Collections.singleton("app-order"), new OperateOption());
        // cloud-fi is switched off as a whole, while app-order was switched off on its own.
        manageService.cloudEnable(false, Collections.singleton("cloud-fi"), new OperateOption());
        System.out.println("disabled apps by cloud: "
            + manageService.getDisabledAppIds(new HashSet<>(Arrays.asList("cloud-scm", "cloud-fi"))));
        System.out.println("insert app scheme: " + schemeService.insertAppScheme("app-stock", "admin"));
        for (DynamicObject scheme : schemeService.getSchemeByAppID("app-stock"))
        {
            System.out.println("scheme of app-stock: " + scheme.getString("number") + " " + scheme.getString("name")
                + " " + scheme.getString("scheme"));
        }
    }
    
    /**
     * Builds a row from alternating field names and values and saves it. An odd argument count
     * fails at fieldValues[i + 1], and a name that is not a String fails the cast.
     */
    private static DynamicObject save(String entityName, Object... fieldValues)
    {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < fieldValues.length; i += 2)
        {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // The store keeps its own copy, so later changes to the returned row stay unsaved unless
        // it is saved again. The returned row does carry any generated id.
        BusinessDataServiceHelper.save(EntityMetadataCache.getDataEntityType(entityName), new DynamicObject[] {row});
        return row;
    }
}
