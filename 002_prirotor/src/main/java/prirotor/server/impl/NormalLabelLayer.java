/*
 * Sets up a label layer's text accessor from configuration and builds a fresh labeling job each
 * time the layer is prepared. The constructor and setProperties both go through applyConfig, which
 * sets the default font and the font attribute and, when a font attribute is named, registers one
 * font per "font" subnode key. prepare always discards the old labels first and then passes the
 * current iterator, text metrics, placement and rotation flag to the labeler; subclasses decide
 * rotation through isRotated.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.GeoIterator;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public abstract class NormalLabelLayer extends AbstractLabelLayer
{
    private static final Logger LOG = Logger.get("prirotor.map.NormalLabelLayer");

    public NormalLabelLayer(final ConfigNode el, final MapResources resources) throws Exception
    {
        super(el, resources);

        applyConfig(el, resources);
    }

    /**
     * Calls init on the text accessor on every run, so a later setProperties call resets the
     * default font and the font attribute, which become null when absent from el.
     */
    private void applyConfig(ConfigNode el, final MapResources resources) throws ConfigException2
    {
        NamedFont defaultFont =
            StyleParser.getResourceFont(el, "font", resources, null);
        String fontAttribute = el.getValue("fontAttribute", (String) null);

        getTextAccessor().init(dataset.classObjectByName(className),
            defaultFont, fontAttribute);

        // Per-key fonts are read only when a font attribute is configured, because keys are
        // matched against that attribute's values.
        if (el.hasValue("fontAttribute"))
        {
            ConfigNode[] list = el.getSubNodes("font");

            if (list != null)
            {
                for (int i = 0; i < list.length; i++)
                {
                    String key = list[i].getValue("key");
                    NamedFont value = StyleParser.getResourceFont(list[i],
                        "value", resources, null);

                    // Subnodes whose font cannot be resolved are skipped rather than registered as
                    // null.
                    if (value != null)
                    {
                        try
                        {
                            getTextAccessor().addFont(key, value);
                        }
                        catch (Exception e)
                        {
                            // Any failure while adding a font is rethrown as a configuration error
                            // that carries only the original message.
                            throw new ConfigException2("Font failed in label layer: " +
                                    e.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getProperty(String key)
    {
        if ("rotated".equals(key))
        {
            return isRotated() + "";
        }
        else if ("font".equals(key))
        {
            return getTextAccessor().getDefaultFont().toString();
        }
        else if ("fontAttribute".equals(key))
        {
            return getTextAccessor().getFontAttributeName();
        }
        else
        {
            return super.getProperty(key);
        }
    }

    /** <p>Applies all configuration paramaters in <class>el</class> (also super classes inspected).</p>
     */
    @Override
    public void setProperties(ConfigNode el) throws ConfigException2
    {
        applyConfig(el, null);

        super.setProperties(el);
    }

    @Override
    public final void prepare(boolean immediate, boolean forceSync, MapComponent comp) throws Exception
    {
        // always clear all labels:
        setLabels(null);
        // Reset together with the labels so that updateLevel recomputes the level for this
        // preparation.
        detailLevel = -1;

        super.prepare(immediate, forceSync, comp);

        try
        {
            GeoIterator iterator = currentIterator();

            // nothing to label: hidden in immediate mode or no data
            if ((immediate && !isIntermediateVisible()) || iterator == null)
            {
                // Clearing the pending flag here stops a repaint from waiting on labels that will
                // not be produced; labels stay null.
                setRepaintPending(false);
                return;
            }

            if (comp != null)
            {
                // Metrics need a Graphics context, so without a component the accessor keeps
                // whatever metrics it already has.
                getTextAccessor().calculateMetrics(comp.getComponent().getGraphics());
            }

            setLabels(getLabeler().createJob(iterator, getTextAccessor(),
                    getPlacement(), updateLevel(), getTransformer(),
                    isRotated(), getSubPriorityId(), getSubPriorityFactor()));
        }
        catch (Exception e)
        {
            LOG.error("error on preparing layer", e);
            // The failure is logged with its stack trace, then raised as an Error that carries
            // only the message text.
            throw new java.lang.Error(e.getMessage());
        }
    }

    // whether labels are placed rotated:
    protected abstract boolean isRotated();
}
