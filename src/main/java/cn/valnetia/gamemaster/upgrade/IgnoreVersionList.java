/*
 * Keeps a list of version entries to skip, stored as JSON through a FileAccess, and answers
 * whether a version code is among them. The constructor reads the file once through load. Each add
 * appends an entry and rewrites the whole file through save, which calls write. The file holds an
 * object whose "list" key maps to an array of objects with optional "channel" and "version"
 * strings and a "vercode" integer. The items field stays null until a list is loaded or added, and
 * isIgnored matches on version code alone.
 */
package cn.valnetia.gamemaster.upgrade;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.brisario.viewcommon.util.IoUtil;
import com.dalvolin.common.io.FileAccess;
import com.dalvolin.common.util.JsonUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 忽略版本号列表
 */
public class IgnoreVersionList implements VersionFilter {

    /**
     * Immutable entry whose equals compares all three fields, with the two strings compared
     * null-tolerantly through IoUtil.equalsSafe.
     */
    static class Item {
        private final String channel;

        private final int versionCode;
        private final String versionName;

        public Item(String channel, String versionName, int versionCode) {
            this.channel = channel;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof Item)) {
                return false;
            }
            Item that = (Item) other;
            return this.versionCode == that.versionCode &&
                    IoUtil.equalsSafe(this.versionName, that.versionName) &&
                    IoUtil.equalsSafe(this.channel, that.channel);
        }

        @Override
        public String toString() {
            return String.format("[VC=%d, VN=%s, C=%s]", this.versionCode, this.versionName, this.channel);
        }

        /**
         * vercode is always written, while channel and version name go through
         * writeStringIfNotNull; read accepts any of the three keys being absent.
         */
        public void write(JsonWriter jsonWriter) throws IOException {
            jsonWriter.beginObject();
            JsonUtils.writeStringIfNotNull(jsonWriter, "channel", channel);
            JsonUtils.writeStringIfNotNull(jsonWriter, "version", versionName);
            jsonWriter.name("vercode").value(versionCode);
            jsonWriter.endObject();
        }

        /**
         * Missing keys keep their defaults (null strings, version code 0) and unknown keys are
         * skipped, so {"vercode":12} reads back as [VC=12, VN=null, C=null]. Runtime errors from
         * the reader, such as an IllegalStateException on an unexpected token, are rethrown as
         * IOException so load needs to handle only one checked type.
         */
        public static Item read(JsonReader jsonReader) throws IOException {
            try {
                String channel = null;
                String versionName = null;
                int versionCode = 0;
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if ("channel".equals(name)) {
                        channel = jsonReader.nextString();
                    } else if ("version".equals(name)) {
                        versionName = jsonReader.nextString();
                    } else if ("vercode".equals(name)) {
                        versionCode = jsonReader.nextInt();
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                return new Item(channel, versionName, versionCode);
            } catch (RuntimeException e) {
                throw new IOException(e.getMessage());
            }
        }

    }

    private final FileAccess storage;

    /**
     * Null until a list is loaded or an entry is added; load also resets it to null on any read or
     * parse failure, so an unreadable file behaves like an empty list.
     */
    private List<Item> items;

    public IgnoreVersionList(FileAccess storage) {
        this.storage = storage;
        this.load();
    }

    /**
     * Returns true only when a "list" array was found and fully parsed; other top-level keys are
     * skipped, and a second "list" key replaces the first array. With null storage it returns
     * false and leaves items untouched.
     */
    private boolean load() {
        if (storage == null) {
            return false;
        }
        // Cleared first so that a failed read leaves no stale entries behind.
        this.items = null;
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(storage.openInputStream()));
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                if ("list".equals(jsonReader.nextName())) {
                    this.items = new ArrayList<>(4);
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        Item item = Item.read(jsonReader);
                        this.items.add(item);
                    }
                    jsonReader.endArray();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException | RuntimeException e) {
            this.items = null;
        } finally {
            IoUtil.closeQuietly(jsonReader);
        }
        return this.items != null;
    }

    /**
     * Duplicates are not checked, so adding the same entry twice stores two items. Each call
     * rewrites the full file.
     */
    public void add(String channel, String versionName, int versionCode) {
        if (this.items == null) {
            this.items = new ArrayList<>(4);
        }
        this.items.add(new Item(channel, versionName, versionCode));
        save();
    }

    /**
     * With no entries, the backing file is deleted instead of being written with an empty list.
     * Write errors are discarded, so storage can lag behind the in-memory list until a later save
     * succeeds.
     */
    private void save() {
        if (storage == null) {
            return;
        }
        if (items == null || items.isEmpty()) {
            storage.delete();
            return;
        }
        JsonWriter jsonWriter = null;
        try {
            jsonWriter = new JsonWriter(new OutputStreamWriter(storage.openOutputStream()));
            write(jsonWriter);
        } catch (RuntimeException | IOException e) {
            // pass
        } finally {
            // Closing the JsonWriter also closes the OutputStreamWriter and the stream it wraps.
            IoUtil.closeQuietly(jsonWriter);
        }
    }

    /**
     * Linear scan on versionCode only, ignoring channel and name: an entry with code 12 in any
     * channel makes isIgnored(12) true. A null list yields false.
     */
    @Override
    public boolean isIgnored(int versionCode) {
        if (this.items != null) {
            for (Item item : this.items) {
                if (item.versionCode == versionCode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes nothing when items is null. save never reaches this method in that state, because it
     * deletes the file first.
     */
    public void write(JsonWriter jsonWriter) throws IOException {
        if (this.items != null) {
            jsonWriter.beginObject();
            jsonWriter.name("list");
            writeItems(jsonWriter, this.items);
            jsonWriter.endObject();
        }
    }

    /**
     * A null iterable still produces an empty array "[]".
     */
    private static void writeItems(JsonWriter writer, Iterable<Item> itemIterable) throws IOException {
        writer.beginArray();
        if (itemIterable != null) {
            for (Item item : itemIterable) {
                item.write(writer);
            }
        }
        writer.endArray();
    }

    @Override
    public String toString() {
        return "IgnoreVersionCodeList{" +
                "itemList=" + items +
                '}';
    }
}
