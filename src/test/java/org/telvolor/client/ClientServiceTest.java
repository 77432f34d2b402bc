/*
 * Binds to the service named by Defs.SERVICE the way a client screen would, waits for the
 * connector to receive the service center, and checks that its category service lists the expected
 * first three category ids.
 */
package org.telvolor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telvolor.AppHost;
import org.telvolor.common.Defs;
import org.telvolor.data.Category;
import org.telvolor.utils.ServiceCenterConnector;

@RunWith(RobolectricTestRunner.class)
public class ClientServiceTest {

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void bindingDefsServiceHandsOutAWorkingServiceCenter() throws Exception {
        // The host has to be running before the bind, so that the service has a center to hand
        // out.
        AppHost.start();
        ServiceCenterConnector connector = new ServiceCenterConnector();
        RuntimeEnvironment.getApplication().bindService(new Intent(Defs.SERVICE), connector, Context.BIND_AUTO_CREATE);
        // Binding completes asynchronously; serviceCenter() stays null until the connection
        // callback has run.
        assertTrue(AppHost.waitFor(() -> connector.serviceCenter() != null, 5000));

        List<Category> categories = connector.serviceCenter().getCategoryService().categories(false);
        // Categories come back in a fixed order; the first three ids are checked by position.
        assertEquals(45054, categories.get(0).id());
        assertEquals(49150, categories.get(1).id());
        assertEquals(53246, categories.get(2).id());
    }
}
