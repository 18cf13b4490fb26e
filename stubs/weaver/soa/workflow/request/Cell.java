// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.soa.workflow.request;

/**
 * Stand-in for the host platform's workflow Cell: a detail-row field, by name and value.
 */
public class Cell {

    private String name;

    private String value;

    public Cell() {
    }

    public Cell(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
