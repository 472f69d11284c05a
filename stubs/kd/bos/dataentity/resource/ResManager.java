// Stand-in for the platform's ResManager: the given text is the only language here.
package kd.bos.dataentity.resource;

public class ResManager
{
    public static String loadKDString(String text, String resourceId, String project, Object... args)
    {
        return text;
    }
}
