/*
 * Unit tests of the upgrade rules without a server. They check which version
 * UpdateResponse.toUpdateInfo offers or sets aside for a channel and current version, and how
 * IgnoreVersionList stores and rereads ignored codes. They also check how the self-upgrade
 * manager's findNewVersion treats a fed-in check result before and after addIgnoredVersion.
 */
package cn.valnetia.gamemaster.upgrade;

import org.robolectric.RuntimeEnvironment;

import cn.valnetia.gamemaster.ProcessState;
import cn.valnetia.gamemaster.upgrade.UpgradeData.UpdateInfo;
import cn.valnetia.gamemaster.upgrade.UpgradeData.UpdateItem;

import com.dalvolin.common.data.ServiceLocation;
import com.dalvolin.common.io.FileAccessFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void endApp() throws Exception {
        ProcessState.endApp();
    }

    @Test
    public void toUpdateInfo_keepsHighestNewerOfChannel_ignoredGoesAside() throws Exception {
        // Two official entries (3 and 1), one on another channel (9), and one with an empty
        // channel (5) plus an unknown extra field.
        UpdateResponse response = UpdateResponse.parse(("[{\"versionCode\":3,\"versionName\":\"3\",\"channel\":\"official\"},"
                + "{\"versionCode\":9,\"versionName\":\"9\",\"channel\":\"other\"},"
                + "{\"versionCode\":5,\"versionName\":\"5\",\"channel\":\"\",\"extra\":[1]},"
                + "{\"versionCode\":1,\"versionName\":\"1\",\"channel\":\"official\"}]").getBytes(StandardCharsets.UTF_8));

        // With current version 2, the offer is 5, not 9 from the other channel or the lower 3, so
        // an empty channel counts and the highest eligible entry wins.
        UpdateInfo info = response.toUpdateInfo("official", 2, code -> false);
        assertEquals(5, info.newVersion.versionCode);
        assertNull(info.ignoredVersion);

        // When 5 is ignored, no offer falls back to 3. Instead, 5 is reported as ignoredVersion.
        info = response.toUpdateInfo("official", 2, code -> code == 5);
        assertNull(info.newVersion);
        assertEquals(5, info.ignoredVersion.versionCode);

        // With current version 5, nothing eligible is newer, and the whole result is null.
        assertNull(response.toUpdateInfo("official", 5, code -> false));
    }

    @Test
    public void ignoreList_writtenAndReadBack_badFileIgnoresNothing() throws Exception {
        File file = tmp.newFile("version.ignore");
        new IgnoreVersionList(FileAccessFactory.forFile(file)).add("official", "1.1.0", 7);
        IgnoreVersionList reread = new IgnoreVersionList(FileAccessFactory.forFile(file));
        assertTrue(reread.isIgnored(7));
        assertFalse(reread.isIgnored(8));

        // One entry with a non-numeric vercode makes the file count as unreadable, so 7 is no
        // longer ignored even though it is listed.
        Files.write(file.toPath(), "{\"list\":[{\"vercode\":7},{\"vercode\":\"x\"}]}".getBytes(StandardCharsets.UTF_8));
        assertFalse(new IgnoreVersionList(FileAccessFactory.forFile(file)).isIgnored(7));
    }

    @Test
    public void findNewVersion_newFirst_ignoredOnlyWhenAsked_addIgnoredMovesIt() {
        UpgradeManager.SelfUpgradeManager manager = (UpgradeManager.SelfUpgradeManager) UpgradeManager.initialize(
                RuntimeEnvironment.getApplication(), new ServiceLocation("http", "localhost", 1), null);
        UpdateItem item = new UpdateItem(2, "1.1.0", "v1.1.0", "notes", "http://localhost/a.apk", "official");
        // Before any check result, nothing is found even when ignored versions are included.
        assertNull(manager.findNewVersion(true));

        // Feeds a check result straight into the callback instead of running a request.
        manager.new VersionCheckCallback(null).onCheckNewVersionResult(new UpdateInfo(item, null));
        assertSame(item, manager.findNewVersion(false));

        // Ignoring the version hides it from the plain lookup, while the lookup that includes
        // ignored versions still returns it.
        manager.addIgnoredVersion(item);
        assertNull(manager.findNewVersion(false));
        assertSame(item, manager.findNewVersion(true));
    }
}
