// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.soa.workflow.request;

/**
 * Stand-in for the host platform's workflow detail table: its database name and rows.
 */
public class DetailTable {

    private String tableDBName;

    private Row[] row = new Row[0];

    public String getTableDBName() {
        return tableDBName;
    }

    public void setTableDBName(String tableDBName) {
        this.tableDBName = tableDBName;
    }

    public Row[] getRow() {
        return row;
    }

    public void setRow(Row[] row) {
        this.row = row;
    }
}
