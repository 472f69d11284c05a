// Stand-in for the platform's EntityMetadataCache.
package kd.bos.entity;

public class EntityMetadataCache
{
    public static MainEntityType getDataEntityType(String name)
    {
        return new MainEntityType(name);
    }
}
