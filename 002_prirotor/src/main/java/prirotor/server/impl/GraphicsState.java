package prirotor.server.impl;

import java.awt.Graphics;

/** Saves a flag of a graphics element, sets it to a new value and can
 * later restore the saved value. */

public final class GraphicsState {

  /** The graphics element encapsulated by this GraphicsState. */
  
  private final Graphics g;
  
  /** The initial state of the graphics element. */
  
  private final boolean savedState;

  /** Creates a GraphicsState from the given graphics element and the new
   * state you wish it had. */

  public GraphicsState(Graphics g,boolean newState) {

    this.g=g;
    // Reads the current flag before overwriting it so that restore() can bring it back.
    savedState=PlatformFacade.hasGraphicsState(g);
    PlatformFacade.setGraphicsFlag(g,newState);

  }

  /** Change the encapsulated graphics element to the state it was in when
   * this graphics state was created. */

  public final void restore() {

    // Puts back the flag read at construction, regardless of any changes made in between.
    PlatformFacade.setGraphicsFlag(g,savedState);

  }

}
