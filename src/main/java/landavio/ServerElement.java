/*
 * A server node in an element tree: a container element that records its class name, instance name
 * and version as attributes and reports its type as "server".
 */
package landavio;

public class ServerElement extends ContainerElement {
    public static final String VERSION = "version";
    public static final String CLASS = "class";
    public static final String SERVER_TYPE = "server";
    public static final String INSTANCE_NAME = "instance";

    public ServerElement(Element parent, String name, String comment, String classname, String instancename, String version) {
        super(parent, name, comment);
        setAttribute(CLASS, classname);
        setAttribute(INSTANCE_NAME, instancename);
        setAttribute(VERSION, version);
    }

    /**
     * Returns SERVER_TYPE, so callers see "server".
     */
    public String getType() {
        return SERVER_TYPE;
    }
}
