/*
 * Advances SoundManager's queue when a sound ends. It marks playback idle, starts the queue head,
 * shifts later entries forward one slot and pops the queue.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// starts the next queued sound once the current one has finished
public class PlaylistAdvancer implements PlayerListener {
	public void playerUpdate(Player player, String event, Object data) {
		try {
			if (event.equals("endOfMedia")) {
				SoundManager.setPlaying(false);
				SoundManager.setSelected(-1);

				// The game thread queues under the same lock, in SoundManager.playInternal.
				synchronized (SoundManager.class) {
					if (SoundManager.getQueueLength() > 0) {
						// The head is read and started before the shift overwrites slot 0. Any
						// exception raised here is swallowed.
						SoundManager.playSound(SoundManager.getQueue()[0], false, false);

						if (SoundManager.getQueueLength() > 1) {
							for (int i = 1; i < SoundManager.getQueueLength(); i++) {
								SoundManager.getQueue()[i - 1] = SoundManager.getQueue()[i];
							}
						}

						SoundManager.popQueue();
					}
				}
			}

		} catch (Exception ignored) {
		}
	}
}
