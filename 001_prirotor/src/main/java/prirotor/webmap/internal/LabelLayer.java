/*
 * Abstract label layer that configures its text accessor with a default font and, optionally, one
 * font per attribute value. On each update it rebuilds the labels from the current drawable
 * cursor. Subclasses decide whether labels may overlap.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public abstract class LabelLayer extends LabelLayerBase {

    private static final Logger LOGGER = Logger.get("prirotor.map.NormalLabelLayer");

    public LabelLayer(ConfigNode node, MapResources res)
            throws ClassNotFoundException, IllegalAccessException,
                   InstantiationException, RaveException,
                   MapException, WebMapException {
        super(node, res);

        // With a null default, a layer lacking "font" hands the accessor a null default font.
        NamedFont defaultFont = ColorFontUtil.getFontResource(node,
            "font", res,
            null);
        String fontColumn = node.getValue("fontAttribute", (String) null);
        this.textAccessor.init(this.dataset.classNamed(this.className),
                           defaultFont,
                           fontColumn);

        // Get custom font fields if available.
        if (node.hasValue("fontAttribute")) {
            // Each "font" sub-node maps an attribute value ("key") to a font ("value"). These are
            // read only when fontAttribute is set.
            ConfigNode[] fontNodes = node.getSubNodes("font");
            if (fontNodes != null) {
                for (int i = 0; i < fontNodes.length; i++) {
                    String key = fontNodes[i].getValue("key");
                    NamedFont font = ColorFontUtil.getFontResource(
                        fontNodes[i], "value", res, null);
                    // A sub-node with no "value" yields null and is skipped.
                    if (font != null){
                        try {
                            this.textAccessor.addFont(key, font);
                        }
                        catch (Exception e) {
                            // Only the message of the failure is kept, not the exception itself.
                            throw new WebMapException("Font failed in label layer: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void update(boolean isInteracting, boolean wasInteracting, MapContainer view) throws WebMapException {
        // Labels and level are cleared first, so an early return or a failure leaves no stale
        // labels behind.
        this.labels = null;
        this.level = -1;

        super.update(isInteracting, wasInteracting, view);

        try {
            Cursor2 cursor = super.fetchDrawable(true);
            // && binds tighter than ||, so this skips work while interacting without intermediate
            // visibility, or whenever there is no cursor.
            if (isInteracting && !this.intermediateVisible ||
                cursor == null) {
                this.interacting = false;
                return;
            }
            // Text metrics are measured on the view's graphics before labeling. Without a view,
            // the accessor's existing metrics are used as they stand.
            if (view != null)
                this.textAccessor.calculateMetrics(view.getComponent().getGraphics());
            this.labels = this.labeler.createLabel(cursor,
                                                   this.textAccessor,
                                                   this.placement,
                                                   this.priority,
                                                   this.coordinateTransformer,
                                                   allowsOverlap(),
                                                   computeLevel(),
                                                   this.subPriorityFactor);
        }
        catch (Exception e) {
            // Any failure is logged and rethrown as an Error that carries only the message.
            LOGGER.error("error on preparing layer", e);
            throw new Error(e.getMessage());
        }
    }
    
    protected abstract boolean allowsOverlap();
}
