/*
 * Window that hosts one MultiAliasPanel inside a single tab, under a heading that repeats the
 * window caption. The caption, and so the heading, depends on whether the module has a remote
 * service.
 */
package prirotor.server.impl;

import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.accessmodule.AccessModule;

/** A window to edit multi aliases in */
public final class MultiAliasWindow extends Window {
  
  public MultiAliasWindow(final AccessModule module, final @NonNull Cursor<@NonNull ServiceMap> registry) {
    super(module.hasRemoteService() ? "Show Multialiases" : "Multialiases");
    setName("configure_multialiases");
    
    final MultiAliasPanel multiAliasPanel = new MultiAliasPanel(module, this, registry);    
    final HorizontalLayout hlayout = UiFactory.horizontalLayout(multiAliasPanel);
    hlayout.setSizeFull();
    hlayout.setMargin(true);
    
    final TabSheet tabSheet = new TabSheet();
    tabSheet.addTab(hlayout, "Multialiases", null);
    tabSheet.setSizeFull();
        
    // The cast relies on the window's default content being a VerticalLayout.
    final VerticalLayout mainLayout = (VerticalLayout) this.getContent();
    mainLayout.addComponent(UiFactory.heading1Label(getCaption()));
    mainLayout.addComponent(tabSheet);
    // An expand ratio of 1 lets the tab sheet take all height left below the heading.
    mainLayout.setExpandRatio(tabSheet, 1.0f);
    mainLayout.setSpacing(true);
    mainLayout.setSizeFull();
  }
}
