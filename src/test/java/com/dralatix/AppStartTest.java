/*
 * Robolectric tests of app start-up. The host application must be ConferenceApplication and
 * publish itself as Globals.context. It must request the cache service, whose worker then logs
 * that it is emptying the caches. The configuration must enable the messaging and notes
 * components.
 */
package com.dralatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.quickstart.model.Message;
import com.dralatix.quickstart.model.MyNote;
import com.dralatix.verizon.presidentsclub2014.ConferenceApplication;
import com.dralatix.webservice.WebServiceCacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void hostCreatesTheAppWhichStartsTheCacheServiceAndItsWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ConferenceApplication);
        // Other code and tests reach databases and system services through Globals.context, so the
        // test checks that it is the same object as the running application.
        assertSame(app, Globals.context);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WebServiceCacheService.class.getName(), started.getComponent().getClassName());
        // Robolectric records a service start but does not run it, so the test builds the service
        // from the recorded intent and drives onCreate and onStartCommand itself, with flags 0 and
        // start id 1.
        WebServiceCacheService service = Robolectric.buildService(WebServiceCacheService.class, started)
                .create().startCommand(0, 1).get();
        // The worker runs on its own thread, so the log is polled through waitFor instead of being
        // checked once.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("WebServiceCacheService").stream()
                .anyMatch(log -> log.msg.equals("STARTING TO EMPTY THE CACHES")));
        service.stop();
    }

    @Test
    public void configuredComponentsEnableMessagingAndNotes() {
        assertTrue(Message.isComponentEnabled());
        assertTrue(MyNote.isComponentEnabled());
        // A lookup for a class with no configured component returns null; Activity serves here as
        // such a class.
        assertNull(Globals.getComponentWithClass(Activity.class));
    }
}
