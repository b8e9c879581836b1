/*
 * Routes a GeoAnalytics request to the module's operation service based on the command in the
 * request path. GET and POST are handled alike. The lowercased path selects capabilities,
 * evaluate, execute or testconnection, and anything else gets a 400. A DatasetDescriptor is built
 * from the key parameter, the referer header, the client address and the version parameter. It is
 * passed to the service, which writes its result straight into the response stream. Typed request
 * errors put their own message in the body and set their own status, while any other failure is
 * logged and answered with a 500.
 */
package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

public final class ConnectorServlet extends HttpServlet
{
    public ConnectorServlet( final GeoAnalyticsModule geoAnalyticsModule )
    {
        this.module = geoAnalyticsModule;
    }

    @Override
    protected final void doGet( final HttpServletRequest req, final HttpServletResponse resp )
            throws ServletException, IOException
    {
        // GET takes the same path as POST. Only the evaluate command behaves differently for GET,
        // reading its query from a parameter instead of the body.
        doPost( req, resp );
    }

    @Override
    protected final void doPost( final HttpServletRequest req, final HttpServletResponse resp )
            throws ServletException, IOException
    {
        RequestUtils.setCorsHeaders( resp, "*", "GET,POST" );
        // Lowercasing makes the command match regardless of case. For example, a path of Evaluate
        // selects the evaluate branch.
        final String action = RequestUtils.getTrimmedPathInfo( req ).toLowerCase();
        final OperationService service = this.module.serviceRegistry;
        resp.setCharacterEncoding( "UTF-8" );
        resp.setContentType( "application" );

        //set the request also so an encoding won't be guessed at
        req.setCharacterEncoding( "UTF-8" );
        try
        {
            // Both streams are closed when this block ends, after the flush below, whichever
            // branch ran.
            try ( OutputStream os = resp.getOutputStream();
                    InputStream input = req.getInputStream() )
            {
                try
                {
                    // The descriptor is built before the switch, even for commands that never use
                    // it.
                    final DatasetDescriptor descriptor = new DatasetDescriptor( GeoUtils.getKeyParameter( req ),
                            "geoanalytics", req.getHeader( "referer" ), 
                            RequestUtils.getNormalizedClientAddress( req ), req.getParameter( "version" ), true );
                    
                    final String version = req.getParameter( "version" );
                    //switch on the command in the url
                    switch ( action )
                    {
                        case "capabilities":
                            // Each known command checks the version parameter before doing any
                            // work.
                            OperationService.checkProtocolVersion( version );
                            os.write( service.describeOperations( descriptor ).getBytes() );
                            break;

                        case "evaluate":
                            OperationService.checkProtocolVersion( version );
                            final InputStream urlInput;
                            //GET query - rewrite the input stream as the query
                            if ( req.getMethod().equals( "GET" ) )
                            {
                                // For GET, the query text comes from the query parameter and is
                                // re-encoded as UTF-8 bytes, so the service reads it just as it
                                // would read a POST body. A missing parameter fails here and is
                                // handled by the outer catch.
                                final String query = req.getParameter( "query" );
                                urlInput = new ByteArrayInputStream( query.getBytes( StandardCharsets.UTF_8 ) );
                            }
                            else
                            {
                                urlInput = input;
                            }
                            service.evaluateQuery( urlInput, os, descriptor );
                            break;

                        case "execute":
                            OperationService.checkProtocolVersion( version );
                            service.executeQuery( input, os, descriptor );
                            break;

                        case "testconnection":
                            OperationService.checkProtocolVersion( version );
                            // The content type and status are set before writing, since they
                            // cannot change once the body has been sent.
                            resp.setContentType( "text/html" );
                            resp.setStatus( HttpServletResponse.SC_OK );
                            os.write( welcomeBytes );
                            break;

                        default
                                :
                            resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
                    }
                }
                catch ( final InvalidRequestException ex )
                {
                    // Expected request errors are logged only at trace level. Their message
                    // becomes the body and their status code is taken from the exception.
                    log.trace( "Error processing request.", ex );
                    os.write( ex.getMessage().getBytes() );
                    resp.setStatus( ex.getStatusCode() );
                }
                catch ( final ServerException ex )
                {
                    log.debug( "Error processing request.", ex );
                    os.write( ex.getMessage().getBytes() );
                    resp.setStatus( ex.getStatusCode() );
                }
                catch ( final OutOfMemoryError error )
                {
                    // Running out of memory inside a command still answers the client with a
                    // readable message and status 500.
                    String msg = "Server having memory problems, please try again later.";
                    log.error( "Server having memory problem!", error );
                    os.write( msg.getBytes() );
                    resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                }

                os.flush();

            } //end try-with-resources for os

        }

        catch ( final Exception ex )
        {
            // Failures not caught by the typed handlers end up here, such as an unexpected
            // exception from the service or a missing GET query. They are returned as a 500
            // carrying the exception's message.
            log.error( "Error processing request.", ex );
            resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage() );
        }
        catch ( final OutOfMemoryError error )
        {
            String msg = "Server having memory problems, please try again later.";
            log.error( "Server having memory problem!", error );
            resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg );
        }
    }

    private GeoAnalyticsModule module;
    private static final Logger log = LogManager.getLogger( "prirotor.server.geoanalyticsmodule.ConnectorServlet" );
    /**
     * Encoded once with the platform default charset and reused for every testconnection reply.
     */
    private static byte[] welcomeBytes = "Welcome to your friendly GeoAnalytics servlet.".getBytes();
}
