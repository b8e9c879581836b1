/*
 * Document link whose path is always prefixed with "%VAADIN%/".
 */
package prirotor.server.impl;

public final class VaadinResource extends DocumentLink {

   public VaadinResource(final String name, final String path, final String type) {
      super(name, "%VAADIN%/" + path, type);
   }

}
