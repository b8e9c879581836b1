/*
 * Holds what map layers share: a dataset manager, lookup tables and a labeler created on first
 * use. The public constructor that takes a path resolver, opener and settings uses what the caller
 * supplies. The no-argument constructor builds its own service handle with a default opener and an
 * identity text transformer. reset closes the datasets and shuts the settings down only when they
 * were created here.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import java.util.Vector;

import prirotor.labeler.Labeler;
import prirotor.labeler.QuickLabeler;
import prirotor.webmap.internal.DatasetManager;
import prirotor.webmap.internal.DatasetOpener;
import prirotor.webmap.internal.IdentityTextTransformer;
import prirotor.webmap.internal.LookupTables;
import prirotor.webmap.internal.PathResolver;
import prirotor.webmap.internal.ServiceHandle;

public final class MapResources
{
  static final private Logger log = Logger.get("prirotor.map.MapResources");

  private final ServiceHandle   settings;
  public  final DatasetManager  resources;

  private Labeler        labeler;
  public  String         labelerName = "QuickLabeler";
  /**
   * True when the caller supplied the settings; reset then leaves them running.
   */
  private boolean        hasSource   = false;

  public  final LookupTables store = new LookupTables();
  public         Vector items;

  public MapResources()
  {
    this(ServiceHandle.create("MapResources"), false, false);
  }

  public MapResources(PathResolver pathResolver, DatasetOpener datasetOpener, ServiceHandle settings)
  {
    this.settings = settings;
    this.hasSource = true;
    this.resources = new DatasetManager(datasetOpener, pathResolver, this.settings, null, false);
  }

  private MapResources(ServiceHandle settings, boolean singleCache, boolean keepAlive)
  {
    this.settings = settings;
    this.hasSource = false;
    this.resources = new DatasetManager(new DatasetOpener(), new IdentityTextTransformer(), this.settings, null, false);
  }

  /**
   * Creates the labeler once and caches it, so labelerName must be set before the first call;
   * later changes to the name are not seen.
   */
  public final Labeler getLabeler()
  {
    if (labeler == null)
    {
      labeler = labelerName.equals("QuickLabeler") ? (Labeler)(new QuickLabeler()) : createLabeler();
    }
    return labeler;
  }

  private final Labeler createLabeler()
  {
    Labeler labeler;

    try
    {
      // unqualified names refer to the built-in labeler package
      String pkg = labelerName.indexOf('.') < 0 ? "prirotor.labeler." : "";
      ClassLoader loader = getClass().getClassLoader();

      // Without a class loader the named class cannot be loaded, so the default labeler is
      // returned instead of failing.
      if (loader == null)
      {
        log.error("Can not load labeler class " + labelerName + ". Using default. This feature is not available in Java 1.1.");
        return new QuickLabeler();
      }

      // The class needs a public no-argument constructor. Any failure, including a class of the
      // wrong type, is logged and rethrown as an unchecked exception that carries only the
      // message.
      Class labelerClass = loader.loadClass(pkg + labelerName);
      labeler = (Labeler)labelerClass.newInstance();
    }
    catch (Exception e)
    {
      log.error("Could not instantiate Labeler", e);
      throw new RuntimeException(e.getMessage());
    }
    return labeler;
  }

  public final void reset()
  {
    resources.closeAll();

    if (!hasSource) settings.shutdown(false);
  }
}
