/*
 * Holds the dataset registry, a state dictionary and a lazily created labeler. It either builds
 * its own run service handle, dataset opener and name mapper, or takes ones supplied by the
 * caller. The external flag set at construction decides whether reset also shuts the handle down
 * after closing all datasets.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import java.util.Vector;

import prirotor.labeler.Labeler;
import prirotor.labeler.QuickLabeler;
import prirotor.webmap.internal.Bootstrap;
import prirotor.webmap.internal.DatasetOpener;
import prirotor.webmap.internal.DatasetRegistry;
import prirotor.webmap.internal.DictionarySet;
import prirotor.webmap.internal.IdentityNameMapper;
import prirotor.webmap.internal.NameResolver;
import prirotor.webmap.internal.RunServiceHandle;

public final class MapResources{
    private static final Logger logger;

    static{
	// touch the internal package so it is initialized first
	Object bootstrap=Bootstrap.instance;
	logger=Logger.get("prirotor.map.MapResources");
    }

    public final DictionarySet stateTracker=new DictionarySet();
    
    private final RunServiceHandle context;
    public final DatasetRegistry engine;
    private Labeler labeler;
    public String labelerName="QuickLabeler";
    /**
     * True only when the handle came from the caller; reset then leaves shutting it down to the
     * caller.
     */
    private boolean external=false;
    public Vector entries;
   
    public MapResources(){
	this(RunServiceHandle.create("MapResources"),false,false);

    }
 
    public MapResources(NameResolver resolver,DatasetOpener opener,RunServiceHandle context){
	this.context=context;
	external=true;
	engine=new DatasetRegistry(opener,resolver,this.context,null,false);
    }

    private MapResources(RunServiceHandle context,boolean parallel,boolean shared){
	this.context=context;
	external=false;
	engine=new DatasetRegistry(new DatasetOpener(),new IdentityNameMapper(),this.context,null,false);
    }
			  
    /**
     * The labeler is built on the first call and cached, so changing labelerName afterwards has no
     * effect. The default name creates a QuickLabeler directly, without reflection.
     */
    public final Labeler getLabeler(){
	if(labeler==null){
	    if(labelerName.equals("QuickLabeler")){
		labeler=new QuickLabeler();
	    }else{
		labeler=createLabeler();
	    }
	}
	return labeler;
    }
   
    private final Labeler createLabeler(){
	try{
	    // names without a package are looked up in prirotor.labeler
	    String packageName=labelerName.indexOf('.')<0?"prirotor.labeler.":"";
	    ClassLoader classLoader=getClass().getClassLoader();
	    // A null class loader falls back to QuickLabeler after logging an error, instead of
	    // failing.
	    if(classLoader==null){
		logger.error(new StringBuffer("Can not load labeler class ")
			     .append(labelerName)
			     .append(". Using default. This feature is not available in Java 1.1.")
			     .toString());
		return new QuickLabeler();
	    }else{
		return (Labeler)classLoader.loadClass(new StringBuffer().append(packageName).append(labelerName).toString()).newInstance();
	    }
	}catch(Exception e){
	    // Any load, access, instantiation or cast failure is logged and rethrown as a
	    // RuntimeException that carries only the message.
	    logger.error("Could not instantiate Labeler",e);
	    throw new RuntimeException(e.getMessage());
	}
    }
 
    public final void reset(){
	engine.closeAll();
	if(!external){
	    context.shutdown(false);
	}
    }
}
