// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.soa.workflow.request;

/**
 * Stand-in for the host platform's workflow Cell: a detail-row field, by name and value.
 */
public class Cell {

    private final String name;

    private final String value;

    public Cell(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
