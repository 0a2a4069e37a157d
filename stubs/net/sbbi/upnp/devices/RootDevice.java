package net.sbbi.upnp.devices;

/**
 * Stand-in for UPnPLib's RootDevice: the description of the pretend gateway in stubs/.
 */
public class RootDevice {
    private String modelName;

    public RootDevice(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
