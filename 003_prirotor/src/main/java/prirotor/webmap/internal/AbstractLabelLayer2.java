/*
 * Label layer base that builds labels for the features of one dataset class. The constructor sets
 * up the text accessor with a default font and, when a font attribute is configured, registers one
 * extra font for each "font" sub-node key. Each update drops the previous label iterator, fetches
 * features, measures text against the host's graphics and has the labeler build a label iterator.
 * Subclasses decide through allowsOverlap whether labels may overlap.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public abstract class AbstractLabelLayer2 extends AbstractLabelLayer
{
    private static final Logger log = Logger.get("prirotor.map.NormalLabelLayer");

    public AbstractLabelLayer2(ConfigNode node, MapResources resources) throws ClassNotFoundException, IllegalAccessException, InstantiationException, RaveException, MapException, MapException2 {
        super(node, resources);
        // The fallback is null, so without a "font" entry the accessor is initialised with a null
        // font.
        NamedFont font = ConfigStyles.getFontResource(node, "font", resources, null);
        String fontAttribute = node.getValue("fontAttribute", (String) null);
        this.textAccessor.init(this.dataset.getClassByName(this.className), font, fontAttribute);
        // Per-key fonts are read only when a font attribute is configured; sub-nodes whose "value"
        // yields no font are skipped.
        if (node.hasValue("fontAttribute")) {
            ConfigNode[] subNodes;
            if ((subNodes = node.getSubNodes("font")) != null) {
                int i = 0;
                while (true) {
                    if (i >= subNodes.length) {
                        break;
                    }
                    String key = subNodes[i].getValue("key");
                    NamedFont subFont = ConfigStyles.getFontResource(subNodes[i], "value", resources, null);
                    if (subFont != null) {
                        try {
                            this.textAccessor.addFont(key, subFont);
                        } catch (Exception e) {
                            // Only the cause's message is kept; its type and stack trace are lost.
                            throw new MapException2("Font failed in label layer: " + e.getMessage());
                        }
                    }
                    ++i;
                }
            }
        }
    }

    public abstract boolean allowsOverlap();

    public final void update(boolean intermediate, boolean dirty, MapComponent host) throws MapException2 {
        // These are reset before super.update, so a pass that returns early or fails leaves no
        // label iterator from an earlier pass.
        this.labelIterator = null;
        this.currentLevel = -1;
        super.update(intermediate, dirty, host);
        try {
            RaveIterator features = super.fetchIterator(true);
            // An intermediate pass on a layer hidden during intermediate redraws produces nothing,
            // even though features were already fetched.
            if (intermediate && !this.intermediateVisible) {
                this.hasContent = false;
                return;
            }

            if (features != null) {
                if (host != null) {
                    // Metrics need a Graphics, so when there is no host the accessor keeps
                    // whatever metrics it already had.
                    this.textAccessor.calculateMetrics(host.getComponent().getGraphics());
                }

                this.labelIterator = this.labeler.createLabel(features, this.textAccessor, this.placement, this.priority, this.coordinateTransformer, this.allowsOverlap(), this.getSubPriority(), this.subPriorityFactor);
                return;
            }

            this.hasContent = false;
        } catch (Exception e) {
            log.error("error on preparing layer", e);
            // Every failure, including MapException2, is logged and rethrown as an unchecked Error
            // that carries only the message.
            throw new Error(e.getMessage());
        }
    }
}
