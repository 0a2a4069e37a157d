package obvifen.server;

/**
 * A UserDataHolder that holds no user data.
 */
public class NullUserDataHolder implements UserDataHolder {
}
