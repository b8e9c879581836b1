/*
 * Renders map labels with each label's text turned about its own anchor point, reusing the parent
 * label layer's label list, fonts and colours. drawFeatures measures fonts once and optionally
 * switches antialiasing. For each label it draws, it rotates the Graphics2D about (width, height),
 * draws an optional one-pixel halo and then the text, and rotates back before the next label. The
 * antialiasing state found on entry is captured first so it can be put back at the end.
 */
package prirotor.map;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import prirotor.GeoIterator;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.LabelData;
import prirotor.server.impl.NormalLabelLayer;
import prirotor.server.impl.PlatformFacade;

/**
 * Draws the labels, each rotated by its own angle.
 */

public final class RotatedLabelLayer extends NormalLabelLayer {
    public RotatedLabelLayer(ConfigNode cfg, MapResources commonStyles) throws Exception {
        super(cfg, commonStyles);
    }

    /**
     * Answers true unconditionally, so code that asks the layer whether its labels are rotated
     * always gets yes.
     */
    @Override
    public final boolean isRotated() {
        return true;
    }

    @Override
    public final void drawFeatures(Graphics g, GeoIterator allfeatures) throws RaveException {
        g.setColor(this.getTextColor());
        g.setPaintMode();

        // Metrics are calculated against this Graphics before any text is placed, so later size
        // queries use the same device.
        this.getTextAccessor().calculateMetrics(g);

        // The current state is captured before the flag is changed, so the block at the end can
        // put it back.
        boolean aa = PlatformFacade.hasGraphicsState(g);

        if (this.isAntialiasingSpecified()) {
            PlatformFacade.setGraphicsFlag(g, this.isAntialiasing());
        }

        // The cast requires a Graphics2D; a plain Graphics here would throw ClassCastException.
        Graphics2D g2d = (Graphics2D) g;

        while (this.getLabels().hasMoreLabels()) {
            final LabelData info = this.getLabels().currentLabel();
            if (!info.visible) {
                g2d.setFont(this.getTextAccessor().getFont(info.geoObject));
                final int textXoffset = info.width - info.layer / 2;
                final int textYoffset = info.height + info.rank / 2 - 1;
                final String text = info.text;

                if (info.visible) { // grey the label text
                    g.setColor(Color.lightGray);
                }

                // the angle is given in tenths of a degree
                double angle = -info.flags * Math.PI / 1800.0;
                // The pivot is the label anchor. For example, flags 900 gives an angle of -π/2, a
                // quarter turn counter-clockwise on screen, because Java2D positive angles turn
                // clockwise when y points down.
                g2d.rotate(angle, info.width, info.height);

                // The halo is the text drawn four times, shifted one pixel left, right, up and
                // down. The text colour is then restored so the main text lands on top.
                if (this.getHaloColor() != null) {
                    g.setColor(this.getHaloColor());
                    g2d.drawString(text, textXoffset - 1, textYoffset);
                    g2d.drawString(text, textXoffset + 1, textYoffset);
                    g2d.drawString(text, textXoffset, textYoffset - 1);
                    g2d.drawString(text, textXoffset, textYoffset + 1);
                    g.setColor(this.getTextColor());
                }
                g2d.drawString(text, textXoffset, textYoffset);
                // Rotations accumulate on the Graphics transform, so undoing this one with the
                // same pivot keeps it from tilting every later label.
                g2d.rotate(-angle, info.width, info.height);

                if (info.visible) { // restore text color
                    g.setColor(this.getTextColor());
                }
            }
        }

        // Puts back the antialiasing state captured before the loop, but only when this layer had
        // changed it.
        if (this.isAntialiasingSpecified()) {
            PlatformFacade.setGraphicsFlag(g, aa);
        }
    }
}
