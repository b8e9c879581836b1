package prirotor.server.impl;

public abstract class NamedResource
{
    private final String name;

    public NamedResource(String name) {
        this.name = name;
    }
    
    /**
     * @return a unique name for this resource. Used to identify resources
     *         when operations are requested. Names can be specified to a certain
     *         version of the resource by ending with ".x.y" where x and y are
     *         integers.
     */
    public String getName() {
        return name;
    }
}
