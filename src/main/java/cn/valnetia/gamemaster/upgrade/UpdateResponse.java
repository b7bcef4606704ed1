/*
 * Parses the upgrade endpoint's JSON array into UpdateItems and chooses the one to offer a client.
 * parse walks the array with JsonReader. readItem keeps the six known keys and skips any others.
 * toUpdateInfo filters by channel and version code, then uses VersionFilter to place the winner as
 * either new or ignored.
 */
package cn.valnetia.gamemaster.upgrade;

import android.text.TextUtils;
import android.util.JsonReader;

import cn.valnetia.gamemaster.upgrade.UpgradeData.UpdateInfo;
import cn.valnetia.gamemaster.upgrade.UpgradeData.UpdateItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 升级接口的应答：一个版本数组
 * [{"versionCode":int, "versionName":str, "versionTag":str, "info":str, "url":str, "channel":str}]
 */
public class UpdateResponse {

    private final List<UpdateItem> items;

    private UpdateResponse(List<UpdateItem> items) {
        this.items = items;
    }

    /**
     * Empty or malformed data throws IOException (the reader's runtime errors included).
     */
    public static UpdateResponse parse(byte[] data) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        try {
            List<UpdateItem> items = new ArrayList<>();
            // A top-level object, or any other non-array, makes beginArray throw
            // IllegalStateException, which the catch below turns into IOException. Zero-length
            // data throws EOFException.
            reader.beginArray();
            while (reader.hasNext()) {
                items.add(readItem(reader));
            }
            reader.endArray();
            return new UpdateResponse(items);
        } catch (RuntimeException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new IOException(e.getMessage());
        } finally {
            reader.close();
        }
    }

    private static UpdateItem readItem(JsonReader reader) throws IOException {
        // Missing keys keep these defaults. An item without versionCode has 0, so it never passes
        // the check for a version above clientVersionCode when that value is 0 or more.
        int versionCode = 0;
        String versionName = null, versionTag = null, info = null, url = null, channel = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("versionCode".equals(name)) {
                // A non-integer value throws NumberFormatException. A JSON null for any string
                // field makes nextString throw IllegalStateException. Either one fails the whole
                // parse as IOException.
                versionCode = reader.nextInt();
            } else if ("versionName".equals(name)) {
                versionName = reader.nextString();
            } else if ("versionTag".equals(name)) {
                versionTag = reader.nextString();
            } else if ("info".equals(name)) {
                info = reader.nextString();
            } else if ("url".equals(name)) {
                url = reader.nextString();
            } else if ("channel".equals(name)) {
                channel = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new UpdateItem(versionCode, versionName, versionTag, info, url, channel);
    }

    /**
     * Takes the highest version above clientVersionCode for this channel (an entry without a
     * channel is for every channel). Null when there is none; an ignored one goes to
     * ignoredVersion.
     */
    public UpdateInfo toUpdateInfo(String channel, int clientVersionCode, VersionFilter filter) {
        UpdateItem newest = null;
        for (UpdateItem item : items) {
            // An item with a null or empty channel passes for every caller. A non-empty channel
            // must match exactly, and a null caller channel matches only items without a channel.
            if (!TextUtils.isEmpty(item.channel) && !item.channel.equals(channel)) {
                continue;
            }
            // Strictly greater on both tests, so on equal codes the first item wins. For client
            // 100 and channel "a", items 101/"a", 103/none and 105/"b" give 103, because 105 is
            // skipped by channel.
            if (item.versionCode > clientVersionCode && (newest == null || item.versionCode > newest.versionCode)) {
                newest = item;
            }
        }
        if (newest == null) {
            return null;
        }
        // Only the highest eligible version is checked. If it is ignored, the result names it as
        // ignored, and lower, non-ignored versions are not offered.
        if (filter.isIgnored(newest.versionCode)) {
            return new UpdateInfo(null, newest);
        }
        return new UpdateInfo(newest, null);
    }

    @Override
    public String toString() {
        return "UpdateResponse{items=" + items + '}';
    }
}
