/*
 * Handles a dynamic data request. It validates the handle and ds parameters, then resolves the
 * named dataset inside the database directory and obtains a cached DatasetHandle. That handle's
 * dynamic data source fills one writable table per class object from the request. The encoded
 * tables are streamed after a 10-byte header. Each checked failure writes only a header carrying
 * its own numeric code and returns. GET and POST are handled alike.
 */
package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.SharedResources;
import prirotor.WritableDataObject;

/**
 * The dynamic data servlet returns a dynamic data file
 */
public final class DynamicDataServlet extends HttpServlet {
    private static final Logger logger = LogManager.getLogger("prirotor.server.vectormodule.dynamic.DatasetDynamic");

    private final ServiceState server;
    private final DynamicDataSourceCache dataSources;

    public DynamicDataServlet(@NonNull ServiceState server) {
        this.server = server;
        this.dataSources = new DynamicDataSourceCache(server);
        
		ClassObjectHelper.resetRegistry();	
    }
   
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);	
	}

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

    	// No-cache headers are set before the stream is opened; the try-with-resources closes the
    	// stream on every return path, including the early error returns.
    	ServerUtils.setNoCacheHeaders(response);
        try (ServletOutputStream out = response.getOutputStream()) {
            response.setContentType("application/octet-stream");

            String datasetHandle;
            String meta;

            try {
            	datasetHandle = request.getParameter("handle");
                meta = request.getParameter("ds");

                if (logger.isDebugEnabled()) {
                    logger.debug("ds=" + meta+" handle="+datasetHandle);
                }
            } catch (Exception e) {
                // If reading the parameters throws, every request parameter is logged at debug
                // level and the reply is just error code 999999.
                if (logger.isDebugEnabled()) {
                    logger.debug("Illegal parameters in request:" + e.getMessage());

                    Enumeration<String> parameterNames = request.getParameterNames();

                    while (parameterNames.hasMoreElements()) {
                        String name = parameterNames.nextElement();

                        logger.debug(name + "=" + request.getParameter(name));
                    }
                }

                GeoUtils.writeHeaderBytes(out, 999999);

                return;
            }
            
            String sessionKey = GeoUtils.getSessionKey(request);

            if (logger.isDebugEnabled()) {
                logger.debug("handle=" + datasetHandle + " ds=" + meta);
            }
            
            HandleResult handle;

            try {
                // The session key is parsed with parseDottedValue before the handle is checked
                // against it; an invalid handle answers 999998 and a denied one 999996.
                HandleResult result = VectorModuleUtils.parseHandle(datasetHandle, GeoUtils.parseDottedValue(sessionKey));
                handle = result;
            } catch (InvalidHandleException e) {
                logInvalidHandle(datasetHandle, e.getMessage());
                GeoUtils.writeHeaderBytes(out, 999998);
                return;

            } catch (AccessDeniedException e) {
                logInvalidHandle(datasetHandle, e.getMessage());
                GeoUtils.writeHeaderBytes(out, 999996);
                return;
            }

            DatabaseInfo databaseInfo = server.findDatabase(handle.databaseName);

            // Resolve dataset location
            final String datasetLocation = databaseInfo.file.getAbsolutePath() + "/" + meta;

           
                 // The ds value is appended straight to the database directory path, so values
                 // with parent-directory segments could resolve elsewhere; any location outside
                 // that directory is refused with code 999997 before anything is opened.
                 if (!GeoUtils.isInsideDirectory(new File(databaseInfo.file.getAbsolutePath()), new File(datasetLocation))) {
                    logger.warn("Potential attack: will not open dataset " + meta);
                    GeoUtils.writeHeaderBytes(out, 999997);
                    return;
                }

             final DatasetHandle dataset;
             
             try {
            	 SharedResources resources = server.sharedResources;
            	 // The key joins database name and ds with a dot, e.g. database roads and ds
            	 // traffic give roads.traffic, so equal dataset names in different databases get
            	 // separate entries. Any Throwable while obtaining the source answers 999995.
            	 String key = databaseInfo.name + "." + meta /*name in cache*/;
            	 // Unlocked lookup first; the cache method locks and creates the source when missing
            	 DatasetHandle cached = dataSources.cache.get(key);
            	 dataset = cached == null ? dataSources.getDataSource(databaseInfo, meta, databaseInfo.file.getAbsolutePath(),
            			  key, resources) : cached;
             } catch (Throwable t) {
            	 logger.warn("DatasetDynamic failed to instantiate source for " + meta + ", " + t);
            	 GeoUtils.writeHeaderBytes(out, 999995);
            	 return;            	 
             }

            // Both arrays run parallel to classObjects: wo[i] is built on writeDatasets[i], which
            // wraps class object i, and writeDatasets is what writeDataFile later serializes.
            final WritableClassTable[] writeDatasets = new WritableClassTable[dataset.classObjects.length];
            final WritableDataObject[] wo = new WritableDataObject[dataset.classObjects.length];
            
            for (int i = 0; i < dataset.classObjects.length; i++) {
                writeDatasets[i] = new WritableClassTable(dataset.classObjects[i]);
                wo[i] = new WritableDataObject(writeDatasets[i], null);
            }

            int[] rv;
            
            try {
                // addData must return at least four ints; rv[0] to rv[3] go unchanged to
                // writeDataFile together with the info class object.
                rv = dataset.dataSource.addData(request, wo);
            } catch (Exception e) {
                logger.warn("Failed to generate dynamic data for " + handle.databaseName + "." + meta+" ("+e.getMessage()+")");
                
                GeoUtils.writeHeaderBytes(out, 999995);
                return;
            }
                           
            // The data file is built in memory first so its byte length is known for both
            // Content-Length and the header before anything reaches the client.
            try (ByteArrayOutputStream temp = new ByteArrayOutputStream()) {
                try {
                    ServerUtils.writeDataFile(writeDatasets, dataset.infoClassObject,
                            rv[0], rv[1], rv[2], rv[3], temp);
                } catch (Exception e) {
                    logger.warn("Failed to create dynamic data table for " + handle.databaseName + "." + meta+" ("+e.getMessage()+")");
                    
                    GeoUtils.writeHeaderBytes(out, 999995);
                    return;
                }

                temp.flush();

                byte[] temporaryEncodedDataFile = temp.toByteArray();

            	// The added 4 and 6 match the 10-byte prefix; e.g. a 500-byte data file gives a
            	// Content-Length of 510.
            	response.setContentLength(temporaryEncodedDataFile.length+4+6);

            	byte[] temp2 = new byte[10];
            	GeoUtils.encodeThreeInts(temporaryEncodedDataFile.length, 1, 0, temp2);
            	out.write(temp2, 0, 10);
            	
                out.write(temporaryEncodedDataFile, 0, temporaryEncodedDataFile.length);
                out.flush();
                // The request is logged only after the body has been flushed, with the data file
                // length, the dataset name and the handle's app id.
                server.worker.logRequest(datasetHandle, temporaryEncodedDataFile.length, null, 99, meta, handle.appId, sessionKey);

                if (logger.isDebugEnabled()) {
                    logger.debug("Read " + handle.appId + " " + temporaryEncodedDataFile.length);
                }
            }
        }
    }

    /**
     * Logs nothing unless debug is enabled, and then both the reason and the raw handle.
     */
    private static void logInvalidHandle(String handle, String message) {
        if (logger.isDebugEnabled()) {
            logger.debug("Invalid handle:" + message);
            logger.debug("handle=" + handle);
        }
    }
}
