/*
 * Listens for component resize events and, after a debug log entry, signals the given Notifier
 * each time; every other component event keeps the adapter's empty handler.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class DisplayBoundsChangedNotifier extends ComponentAdapter
{
  private static final Logger logger = Logger.get("prirotor.webmap.DisplayBoundsChangedNotifier");
  
  final private Notifier target;
  public DisplayBoundsChangedNotifier(Notifier target) 
  { 
    this.target = target; 
  }
  
  public final void componentResized(ComponentEvent e) 
  { 
	  logger.debug("Received resize event.");
	  target.signal(); 
  }
}
