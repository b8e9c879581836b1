package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Window;

import prirotor.server.accessmodule.AccessModule;

/** The access module's multialiases and its admin tree of keys, as the admin windows make and show them. */
public class AccessModuleTest {
    /**
     * 86,400,000 milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private static AccessModule accessModule(final ModuleTestServer s) {
        // Modules are looked up by the canonical name of their class.
        return (AccessModule) s.server.moduleManager.getModule(AccessModule.class.getCanonicalName()).module;
    }

    @Test
    public void keyOfMultialiasIsAllowedLef() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final AccessManager access = accessModule(s).accessManager;
            // as the Multialiases window adds one and the Users and Keys window gives a key for it
            final LocalService multi = new LocalService("GEOPLUS");
            access.serviceRegistry.next().addService(multi);
            // The key expires one day from now.
            access.keyCache.next().addKey("tester", "lefkey", new Date(System.currentTimeMillis() + DAY), null, null, multi.getId());
            // Index 0 holds the status code.
            assertEquals("200", s.get("access/api/allowedLEF?key=lefkey")[0]);
        }
    }

    @Test
    public void keyTreeStylesAndFiltersExpiredKeys() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final AccessModule module = accessModule(s);
            final KeyManager keys = module.accessManager.keyCache.next();
            // One key expired two days ago; the other runs for another 90 days.
            keys.addKey("tester", "expiredkey", new Date(System.currentTimeMillis() - 2 * DAY), null, null, "access:x:y");
            keys.addKey("tester", "validkey", new Date(System.currentTimeMillis() + 90 * DAY), null, null, "access:x:y");
            final KeyPanel panel = new KeyPanel(module, module.accessManager.keyCache, module.accessManager.serviceRegistry.next(),
                new Window(), KeyPanel.Mode.BY_USER, new HorizontalLayout());
            // Keys in tree order, each with the style the tree gives it.
            assertEquals("expiredkey=expired validkey=ok ", shownKeys(panel));
            // what the "Show Expired" choice of the panel's expiry box applies
            panel.tree.addFilter(new ExpiryTreeFilter("Show Expired", panel.tree));
            // With the filter on, only the expired key is shown.
            assertEquals("expiredkey=expired ", shownKeys(panel));
        }
    }

    @Test
    public void removingEveryKeyOfAUserOneByOneIsRefused() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final AccessModule module = accessModule(s);
            final KeyManager keys = module.accessManager.keyCache.next();
            keys.addKey("tester", "key1", new Date(System.currentTimeMillis() + 90 * DAY), null, null, "access:x:y");
            keys.addKey("tester", "key2", new Date(System.currentTimeMillis() + 90 * DAY), null, null, "access:x:y");
            final KeyPanel panel = new KeyPanel(module, module.accessManager.keyCache, module.accessManager.serviceRegistry.next(),
                new Window(), KeyPanel.Mode.BY_USER, new HorizontalLayout());
            // both keys selected in the tree and removed together
            final List<Object> bothKeys = new ArrayList<>();
            Object user = null;
            for (final Object id : panel.tree.getItemIds()) {
                if (panel.getItemValue(id) instanceof AccessKey) {
                    bothKeys.add(id);
                } else if (panel.getItemValue(id) instanceof KeyPanel.User) {
                    user = id;
                }
            }
            // A non-empty message means the removal is refused: it would leave the user with no
            // key.
            assertFalse(new UserKeyRemover(keys, new Window(), panel, bothKeys).buildRemovalMessage(new HashMap<>()).isEmpty());
            // with the user selected too, the user goes with its keys
            bothKeys.add(user);
            // An empty message means the removal goes ahead.
            assertEquals("", new UserKeyRemover(keys, new Window(), panel, bothKeys).buildRemovalMessage(new HashMap<>()));
        }
    }

    private static String shownKeys(final KeyPanel panel) {
        String shown = "";
        for (final Object id : panel.tree.getItemIds()) {
            if (panel.getItemValue(id) instanceof AccessKey) {
                // Each entry is key=style followed by a space, so the expected strings end with a
                // space.
                shown += panel.getItemValue(id) + "=" + panel.tree.getItemStyleGenerator().getStyle(id) + " ";
            }
        }
        return shown;
    }
}
