package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.server.webmapmodule.WebMapModule2;

public class WebMapModule2Test {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void startedModuleAnswersForAnUnknownWebMap() throws Exception {
        try (ModuleTestServer s = new ModuleTestServer(home.getRoot())) {
            assertTrue(s.startModule(WebMapModule2.class, ConfigBuilder.create("License").getNode()).started);
            final String[] reply = s.get("webmap2/GetHandle?name=nosuch");
            assertEquals("200", reply[0]);
            assertEquals("{\"error\":{\"code\":\"ACCESS_DENIED\",\"message\":\"May not be used from this page.\"}}", reply[1].trim());
        }
    }
}
