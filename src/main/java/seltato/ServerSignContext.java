package seltato;

/**
 * A sign unit factory with a server configuration.
 */
public interface ServerSignContext {

    /**
     * Read for the readers, the soft certificates and the card settings.
     */
    ServerConfig getServerConfig();
}
