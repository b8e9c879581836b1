package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.Collection;

/**
 * API for modules to create user interface windows to communicate with server components.
 */
public interface ModuleUi {
  /**
   * The Vaadin windows this module provides to the user interface.
   */
  Collection<Window> getWindows();

  String getName();
}
