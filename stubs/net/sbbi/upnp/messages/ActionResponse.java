package net.sbbi.upnp.messages;

import java.util.Map;

/**
 * Stand-in for UPnPLib's ActionResponse: the out arguments of one answer of the pretend gateway in
 * stubs/, such as NewExternalPort, NewInternalPort and NewInternalClient.
 */
public class ActionResponse {
    private Map<String, String> outArguments;

    public ActionResponse(Map<String, String> outArguments) {
        this.outArguments = outArguments;
    }

    public String getOutActionArgumentValue(String name) {
        return outArguments.get(name);
    }
}
