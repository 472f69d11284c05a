// Stand-in for the platform's MainEntityType: names the entity whose rows are saved.
package kd.bos.entity;

public class MainEntityType
{
    private final String name;
    
    public MainEntityType(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return name;
    }
}
