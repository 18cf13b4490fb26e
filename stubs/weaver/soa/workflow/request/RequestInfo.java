// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.soa.workflow.request;

/**
 * Stand-in for the host platform's workflow request as handed to an action: request id, main table fields,
 * detail tables and the request manager (bill id, message id and content).
 */
public class RequestInfo {

    private String requestid;

    private final MainTableInfo mainTableInfo = new MainTableInfo();

    private final DetailTableInfo detailTableInfo = new DetailTableInfo();

    private final RequestManager requestManager = new RequestManager();

    public String getRequestid() {
        return requestid;
    }

    public void setRequestid(String requestid) {
        this.requestid = requestid;
    }

    public MainTableInfo getMainTableInfo() {
        return mainTableInfo;
    }

    public DetailTableInfo getDetailTableInfo() {
        return detailTableInfo;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }
}
