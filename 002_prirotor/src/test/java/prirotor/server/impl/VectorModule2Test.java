package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.server.vectormodule.VectorModule2;

public class VectorModule2Test {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startedModuleRefusesUnknownDatabase() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final ModuleHolder module = s.startModule(VectorModule2.class,
                    ConfigBuilder.create("License").setProperty("maxUsers", "5").getNode());
            assertTrue(module.started);
            final String[] reply = s.get("PriroTorServer2_0/DatabaseOpen?db=nosuch&key=x");
            assertEquals("200", reply[0]);
            assertEquals("AccessDenied\n\n\nNot a valid database: nosuch\n<EOM>\n", reply[1]);
        }
    }

    @Test
    public void currentUsersPageListsUserWithoutWhoisUrl() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            final VectorModule2 module = (VectorModule2) s.startModule(VectorModule2.class,
                    ConfigBuilder.create("License").setProperty("maxUsers", "5").getNode()).module;
            // a user, logged as DatabaseOpen logs one
            module.getVectorService().logAccess(1, 0, (short) 0, "127.0.0.1", "handle", false);
            final String[] page = s.get("admin/PriroTorServer2_0/ServerUsers");
            assertEquals("200", page[0]);
            assertTrue(page[1], page[1].contains("<td>127.0.0.1</td>"));
        }
    }
}
