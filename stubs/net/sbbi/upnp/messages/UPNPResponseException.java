package net.sbbi.upnp.messages;

/**
 * Stand-in for UPnPLib's UPNPResponseException: a UPnP action that the gateway answered with an error.
 */
public class UPNPResponseException extends Exception {
}
