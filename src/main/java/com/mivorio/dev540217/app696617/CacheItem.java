package com.mivorio.dev540217.app696617;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** One entry of the download cache. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file was downloaded completely. */
    public boolean complete;
    String filePath = "";
    /** The stored resume position. */
    int progress;

    /** What a missing entry reads as. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    void writeTo(DataOutput out) throws IOException {
        out.writeUTF(state.name());
        out.writeBoolean(complete);
        out.writeUTF(filePath);
        out.writeInt(progress);
    }

    static CacheItem readFrom(DataInput in) throws IOException {
        CacheItem item = new CacheItem();
        item.state = CacheState.valueOf(in.readUTF());
        item.complete = in.readBoolean();
        item.filePath = in.readUTF();
        item.progress = in.readInt();
        return item;
    }
}
