// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.soa.workflow.request;

/**
 * Stand-in for the host platform's main-table part of a workflow request: its fields.
 */
public class MainTableInfo {

    private Property[] property = new Property[0];

    public Property[] getProperty() {
        return property;
    }

    public void setProperty(Property[] property) {
        this.property = property;
    }
}
