/*
 * Builds one PriroTorVaadinApplication each time the servlet asks for a new application, and keeps
 * every created instance in a concurrent set until that instance's close listener removes it. Each
 * application gets all module UIs from the server's module manager, plus an admin holder built
 * from the server, config, license manager and meta map passed to the constructor. refreshWindows
 * walks that set, so a holder whose windows changed is updated in every running application.
 */
package prirotor.server.impl;

import com.vaadin.Application;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

// Creates one Vaadin application per session and keeps track of the running ones.
final class VaadinApplicationFactory implements ProvidingApplicationServlet.ApplicationProvider {

   /**
    * Concurrent key set, so refreshWindows can iterate while sessions add or remove applications
    * without a ConcurrentModificationException.
    */
   private final Set<PriroTorVaadinApplication> applications = ConcurrentHashMap.newKeySet();

   private final PriroTorServer server;

   private final Cursor<ServerConfig> serverConfig;

   private final ModuleManager licenseManager;

   private final Cursor<MetaMap> metaMap;

   public VaadinApplicationFactory(final PriroTorServer server, final Cursor<ServerConfig> serverConfig, final ModuleManager licenseManager, final Cursor<MetaMap> metaMap) {
      this.server = server;
      this.serverConfig = serverConfig;
      this.licenseManager = licenseManager;
      this.metaMap = metaMap;
   }

   @Override
   public Application createApplication() throws ServletException {
      // New Application instance per Session
      final PriroTorVaadinApplication app = new PriroTorVaadinApplication();
      {
         // First entries: the windows of all modules
         for (final ModuleUi m : this.server.moduleManager.getModules()) {
            // The application's init only adds windows for holders already registered, so holders
            // are added here, before the application is returned.
            app.addHolder(m);
         }

         // Second entry: Administration of this server instance
         final AdminApplicationCreator adminApplicationCreator = new AdminApplicationCreator(this.server, this.serverConfig, this.licenseManager, this.metaMap);
         app.addHolder(adminApplicationCreator);

         // Removal on close pairs with the add below, so closed applications stop receiving
         // refreshWindows calls.
         app.closeListener = () -> {
            applications.remove(app);
            if (PriroTorServer.LOG.isDebugEnabled()) {
               PriroTorServer.LOG.debug("Closing Vaading application, number of running applications: " + applications.size());
            }
         };
      }
      applications.add(app);
      if (PriroTorServer.LOG.isDebugEnabled()) {
         PriroTorServer.LOG.debug("Starting Vaading application, number of running applications: " + applications.size());
      }
      return app;
   }

   @Override
   public Class<? extends Application> getApplicationClass2() {
      return PriroTorVaadinApplication.class;
   }

   public void refreshWindows(final ModuleUi holder) {
      for (final PriroTorVaadinApplication app : applications) {
         app.updateWindows(holder);
      }
   }

}
