/*
 * Checks that the marquee's cloud messages are fetched once at the first start and read from
 * storage at the next. The server's request log spans both starts, so counting getcustomcontent
 * requests before and after each launch shows whether the service was asked again. getAllCloudMsg
 * with an empty argument reads back what storage kept.
 */
package com.torsaza.framework.os.android.service;

import static org.junit.Assert.assertEquals;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The book service's cloud messages, which MarqueeMsgService loads for the marquee. */
@RunWith(RobolectricTestRunner.class)
public class CloudMsgTest {

    @Test
    public void theServicesMessagesAreLoadedAtStartAndKeptForTheNextOne() {
        StubServer server = AppTestSupport.install();
        long before = asked(server);
        AppTestSupport.launch();
        AppTestSupport.settle(1500);
        NBSAdInfoSet kept = StorageService.instance().getAllCloudMsg("");
        assertEquals(1, kept.size());
        assertEquals("新书《星海回声》上架，前两章免费", kept.get(0).extra);
        // Exactly one new request from the first start.
        assertEquals(before + 1, asked(server));

        // the next start takes the kept messages without asking the service again
        AppTestSupport.newProcess();
        AppTestSupport.launch();
        AppTestSupport.settle(1000);
        assertEquals(1, StorageService.instance().getAllCloudMsg("").size());
        assertEquals(before + 1, asked(server));
    }

    /** The requests for cloud messages (the service's custom content) the shared server has had. */
    private static long asked(StubServer server) {
        // Counts by suffix, so every logged request ending in the op name is one ask.
        return server.requests().stream().filter(r -> r.endsWith(" getcustomcontent")).count();
    }
}
