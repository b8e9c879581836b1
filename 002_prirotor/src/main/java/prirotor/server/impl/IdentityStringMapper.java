package prirotor.server.impl;

/** Maps the supplied value to itself. */

public final class IdentityStringMapper implements PathResolver {

  /** Returns the supplied value. */
  
  @Override
  public final String resolve(String in) {
    
    // Resolves every path to itself unchanged.
    return in;
    
  }
  
}
