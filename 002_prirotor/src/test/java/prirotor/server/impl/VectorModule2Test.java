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
}
