package prirotor.server.impl;

/**
 * Thrown when handling server configuration.
 */
public class ConfigException2 extends Exception {

    public ConfigException2(String message) {
        super(message);
    }

}
