package prirotor.webmap.internal;

public final class WebMapException2 extends MapException2 {

    /**
     * The url of the resource referred to by this exception,
     * the empty string if the context has no url, or null if no
     * context was given.
     */
    private final String detail;

    /**
     * The code reported with the url of the context, -1 if no
     * context was given.
     */
    private final int errorCode;

    /**
     * Creates a new WebMapException2 with the specified detail message
     * for the specified document node.
     *
     * @param detailCtx	the document node context that identifies the location of the error
     * @param s			the detail message describing the error
     */
    public WebMapException2(final XmlConfigNode detailCtx,
                            final String s) {

        // The message is kept by the superclass, so getMessage below only appends the location
        // part to it.
        super(s);

        if (detailCtx == null) {
            this.detail = null;
            this.errorCode = -1;
        } else {
            // A context whose element has no url still counts as given: detail becomes the empty
            // string rather than null, so getMessage appends " (:code)".
            this.detail = detailCtx.element.url == null ? "" : detailCtx
                    .element.url.toString();
            this.errorCode = detailCtx.element.errorCode;
        }

    }

    /**
     * Returns the detailed message of this exception, including
     * details about the location of the configuration error that
     * caused this exception, in the form <code><i>error</i> (<i>url</i>:<i>error-code</i>)</code>.
     */
    public final String getMessage() {

        // With no context the plain message is returned, with no parenthesised suffix.
        if (detail == null) {
            return super.getMessage();
        }

        return super.getMessage() + " (" + (detail == null ? "" : detail + ":" + errorCode) + ")";

    }
}
