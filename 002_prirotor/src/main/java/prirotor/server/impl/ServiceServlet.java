/*
 * Starts, stops or restarts a configured service named by the service parameter, with the command
 * taken from the request path. The service is looked up in a MetaMap obtained from the shared
 * Cursor holder. A state change builds a replacement MetaService with the new enabled flag and
 * swaps it into a MetaMap. The holder is then closed before the plain-text reply is written.
 * Missing or unknown services, unknown commands and any thrown exception all produce a 400.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import prirotor.misc.XmlParseException;

public final class ServiceServlet extends HttpServlet
{

    public ServiceServlet( final Cursor<MetaMap> metaServices )
    {
        this.serviceHolder = metaServices;
    }

    @Override
    public final void doGet( final HttpServletRequest req, final HttpServletResponse resp )
            throws ServletException, IOException
    {
        doPost( req, resp );
    }

    /**
     * Executes the requested command on the service named in the service parameter.
     */
    @Override
    public final void doPost( final HttpServletRequest req, final HttpServletResponse resp )
            throws ServletException, IOException
    {
        try
        {
            //get the service to be managed
            final Map parMap = req.getParameterMap();
            // Only the first value of the service parameter is used; a missing or empty parameter
            // gets a 400 at once.
            final String[] serviceValues = (String[])parMap.get( "service" );
            if ( serviceValues == null || serviceValues.length <= 0 )
            {
                resp.sendError( HttpServletResponse.SC_BAD_REQUEST, "No service specified." );
                return;
            }
            final String serviceId = serviceValues[0];

            //retrieve the meta list from the buffer
            final MetaMap metaList = this.serviceHolder.next();

            // Lookup is by exact id. An id that is not in the services map yields a 400 that names
            // that id.
            final Map<String, MetaService> metaMap = Collections.unmodifiableMap(metaList.services);
            final MetaService metaService = metaMap.get( serviceId );
            if ( metaService == null )
            {
                resp.sendError( HttpServletResponse.SC_BAD_REQUEST,
                        "Could not find service '" + serviceId + "'." );
                return;
            }
            // The command is not lowercased, so it must be exactly restart, start or stop.
            final String action = RequestUtils.getTrimmedPathInfo( req );
            switch ( action )
            {
                case "restart":
                    // restart forces a replacement even when the service is already enabled. start
                    // and stop replace the service only when its enabled flag would change.
                    setState( metaService, true, true );
                    log.info( "Service '" + metaService.getId() + "' restarted via servlet." );
                    // The holder is closed after the state change and before the reply, for each
                    // of the three commands.
                    this.serviceHolder.close();
                    sendText( resp, "SERVICE RESTARTED" );
                    break;
                case "start":
                    setState( metaService, true, false );
                    log.info( "Service '" + metaService.getId() + "' started via servlet." );
                    this.serviceHolder.close();
                    sendText( resp, "SERVICE STARTED" );
                    break;
                case "stop":
                    setState( metaService, false, false );
                    log.info( "Service '" + metaService.getId() + "' stopped via servlet." );
                    this.serviceHolder.close();
                    sendText( resp, "SERVICE STOPPED" );
                    break;
                default:
                    resp.sendError( HttpServletResponse.SC_BAD_REQUEST, "Unknown command." );
                    break;
            }
            return;
        }

        catch ( final Exception e )
        {
            // Any failure, including a failed replacement, is reported as a 400 with the
            // exception's message.
            resp.sendError( HttpServletResponse.SC_BAD_REQUEST, "ERROR: " + e.getMessage() );
        }
    }

    /**
     * No replacement is made when force is false and the service already has the requested flag.
     * For example, stop on a disabled service leaves it untouched but still replies SERVICE
     * STOPPED. The new MetaService copies module, service, name2 and file path from the old one
     * and differs only in its enabled flag. It is swapped in through a MetaMap fetched from the
     * holder here, separate from the one used for the lookup.
     */
    private void setState( 
            final MetaService service, final boolean enabled, final boolean force )
            throws ConfigException2, IOException, XmlParseException, MetaServiceException, DuplicateAliasException
    {
        //either restart is true or the enabled state is different
        if ( force != false || enabled != service.enabled )
        {
            //get a new meta list
            final MetaMap metaList = this.serviceHolder.next();

            //create a new meta service to replace the incoming service
            final MetaService newService = new MetaService( service.getModule(), service.getService(), service.name2,
                    service.getFilePath(), enabled );

            //perform the switch
            metaList.replaceService( service, newService );
        }
    }

    private static int sendText( final HttpServletResponse resp, final String text )
            throws IOException
    {
        // The text is encoded as UTF-8 and its byte count returned. The stream is closed after
        // writing, so nothing more can be added to the response.
        try ( ServletOutputStream os = resp.getOutputStream() )
        {
            final byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
            os.write( bytes );
            return bytes.length;
        }
    }

    private final Cursor<MetaMap> serviceHolder;
    private static final Logger log = Logger.get( "prirotor.server.admin.ServiceServlet" );
}
