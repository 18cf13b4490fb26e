// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.soa.workflow.request;

/**
 * Stand-in for the host platform's workflow request as handed to an action: request id, main table fields,
 * detail tables and the request manager (bill id, message id and content).
 */
public class RequestInfo {

    private String requestid;

    private MainTableInfo mainTableInfo = new MainTableInfo();

    private DetailTableInfo detailTableInfo = new DetailTableInfo();

    private RequestManager requestManager = new RequestManager();

    public String getRequestid() {
        return requestid;
    }

    public void setRequestid(String requestid) {
        this.requestid = requestid;
    }

    public MainTableInfo getMainTableInfo() {
        return mainTableInfo;
    }

    public void setMainTableInfo(MainTableInfo mainTableInfo) {
        this.mainTableInfo = mainTableInfo;
    }

    public DetailTableInfo getDetailTableInfo() {
        return detailTableInfo;
    }

    public void setDetailTableInfo(DetailTableInfo detailTableInfo) {
        this.detailTableInfo = detailTableInfo;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }
}
