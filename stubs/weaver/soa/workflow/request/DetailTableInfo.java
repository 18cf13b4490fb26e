// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.soa.workflow.request;

/**
 * Stand-in for the host platform's detail-table part of a workflow request: its detail tables in order.
 */
public class DetailTableInfo {

    private DetailTable[] detailTable = new DetailTable[0];

    public DetailTable[] getDetailTable() {
        return detailTable;
    }

    public void setDetailTable(DetailTable[] detailTable) {
        this.detailTable = detailTable;
    }
}
