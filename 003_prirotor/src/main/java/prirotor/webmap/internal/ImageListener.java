/*
 * Callbacks for an image load's lifecycle: start, painting, disposal and errors.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

public interface ImageListener {

  void start();
  void paint(Graphics g, int count);
  void dispose();
  void onError(Throwable th);
}
