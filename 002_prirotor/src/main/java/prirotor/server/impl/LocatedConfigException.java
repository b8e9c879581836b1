/*
 * Extends ConfigException2 with the document name and line number of the configuration element
 * involved, and appends them to the message. A location is captured only when the node is an
 * XmlConfig; for any other node the message stays as given.
 */
package prirotor.server.impl;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Put configuration document name and line number in
 * the exception message.
 */

public final class LocatedConfigException extends ConfigException2 {

    private final String documentName;
    private final int lineNumber;

    public LocatedConfigException(ConfigNode node, Exception cause) {
        // Reuses the cause's message as this exception's message.
        this(node, cause.getMessage(), cause);
    }

    public LocatedConfigException(ConfigNode node, String message, Exception cause) {
        this(node, message);
        initCause(cause);
    }

    public LocatedConfigException(ConfigNode node, String message) {
        this(node instanceof XmlConfig ? (XmlConfig) node : null, message);
    }

    public LocatedConfigException(XmlConfig node, String message) {
        super(message);
        if (node == null) {
            documentName = null;
            // -1 marks an unknown line; getMessage then returns the plain message.
            lineNumber = -1;
        } else {
            documentName = node.getDocumentName();
            lineNumber = node.element.lineNumber;
        }
    }

    @Override
    public final String getMessage() {
        if (documentName == null) {
            return super.getMessage();
        } else {
            return super.getMessage() + " (" + (documentName == null ? "" : documentName + ":" + lineNumber) + ")";
        }
    }

}
