package com.mivorio.dev540217.app696617;

final class Audio218249$16 implements MetadataFetcher.Listener {
	final Audio218249 owner;

	final AudioItem item;

	Audio218249$16(Audio218249 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(Metadata metadata) {
		// Passes the metadata on together with the item it was fetched for.
		Audio218249.access$3100(this.owner, this.item, metadata);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 store the message on the owner. All other codes are ignored.
		switch (code) {
			default:
				break;
			case -3:
			case -1:
				this.owner.lastMessage = message;
				break;
		}
	}
}
