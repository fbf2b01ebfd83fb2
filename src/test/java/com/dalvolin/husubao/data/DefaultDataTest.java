/*
 * Checks that the configuration shipped with the app loads into three rule lists: app rules, game
 * rules and node entries. One test calls DefaultData.load, checks the copy it leaves in the data
 * directory, then queries the app and game lists through findMatch and walks the node list.
 */
package com.dalvolin.husubao.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalvolin.husubao.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DefaultDataTest {

    @Before
    public void mountStorage() {
        // Set before each test so that the file the load writes goes to mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void shippedConfigLoadsIntoAppGameAndNodeRules() {
        DefaultData data = DefaultData.load();
        assertNotNull(data);
        // The asset is copied to the data dir for the next start.
        assertTrue(new File(FileUtils.buildFullpathWithDataFile("config.res")).isFile());

        SupportRuleList.MatchResult app = data.getAppInfos().findMatch("com.android.browser");
        assertTrue(((SupportAppEntry) app.rule).getWebpSupport());
        // The browser package matched its rule without going through the regex path.
        assertFalse(app.viaRegex);
        SupportRuleList.MatchResult game = data.getGameInfos().findMatch("com.example.game.racing");
        assertEquals("8000", ((SupportGameEntry) game.rule).getPort());
        // A package that is listed only as an app rule gives null from the game list, so the two
        // lists are kept apart.
        assertNull(data.getGameInfos().findMatch("com.android.browser"));

        // Exactly two nodes are expected, each on a loopback address with port 9000.
        assertEquals(2, data.getNodeInfos().size());
        for (SupportRuleList.DataItem node : data.getNodeInfos()) {
            assertTrue(((NodeInfo) node).getAddress().startsWith("127.0.0."));
            assertEquals("9000", ((NodeInfo) node).getPort());
        }
    }
}
