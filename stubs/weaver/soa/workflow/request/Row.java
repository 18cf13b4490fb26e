// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.soa.workflow.request;

/**
 * Stand-in for the host platform's workflow detail row: its id and cells.
 */
public class Row {

    private String id;

    private Cell[] cell = new Cell[0];

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Cell[] getCell() {
        return cell;
    }

    public void setCell(Cell[] cell) {
        this.cell = cell;
    }
}
