package obvifen.server;

/**
 * The user data that a server is handed when it starts.
 */
public interface UserDataHolder {
}
