// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.interfaces.workflow.action;

import weaver.soa.workflow.request.RequestInfo;

/**
 * Stand-in for the host platform's workflow action interface: the workflow engine calls execute on a node;
 * "1" lets the request go on, "0" (with a message on the request manager) stops it.
 */
public interface Action {

    String SUCCESS = "1";

    String execute(RequestInfo requestInfo);
}
