/*
 * Runs a loading and preview screen as an integer state machine, advanced by update and drawn by
 * paint. A fresh view (state 0) saves progress and requests the next level while a dotted label
 * animates. A resumed view passes through states 1 and 6 to read saved data. Data accepted by
 * loadImageData waits in state 4, is restored in state 8, is split into frames in state 5 and is
 * shown as a scrollable strip in state 2. Timeouts and bad data end in message state 3.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameView {
	private int state;
	private Image backdrop;
	private byte[] imageData;
	private GameScreen host;
	private Progress progress;
	private InputHandler input;
	private Overlay hud;
	private boolean resumed;
	private final int dotInterval = 500;
	private final int loadTimeout = 25000;
	private final int messageDuration = 2000;
	private int timer = dotInterval;
	private int countdown;
	private int totalWidth;
	private int scrollX;
	private Image[] frames;
	private int[] frameAdvances;
	private int[] frameHeights;
	private int maxHeight;
	private int[] frameStarts;
	private int[] dataOffsets;
	private int[] dataLengths;
	private ScoreEntry arrow;

	/**
	 * Resumed views begin in state 1. Label 28 stays as the secondary HUD text until state 4
	 * clears it.
	 */
	private GameView(GameScreen host, Progress progress, InputHandler input, Image backdrop, boolean resumed) {
		if (resumed) {
			state = 1;
		} else {
			state = 0;
		}

		this.resumed = resumed;
		this.progress = progress;
		hud = Overlay.create(host, 3);

		this.input = input;
		this.host = host;
		HudRenderer.setSecondaryId(28);
		this.backdrop = backdrop;
	}

	public static GameView create(GameScreen host, Progress progress, InputHandler input, Image backdrop, boolean resumed) {
		GameView view = new GameView(host, progress, input, backdrop, resumed);
		// Cleared first so that a flag left from an earlier load does not send the new view
		// straight to state 3.
		GameCanvas.loadPending = false;

		if (resumed) {
			view.resetState();
		} else {
			view.saveProgress();
		}

		return view;
	}

	// wraps the level counter, stores the progress and requests the next level
	private void saveProgress() {
		resetState();

		// Example: with slot 2 at 5 and slot 3 at 5, slot 2 wraps to 0, so the requested level is
		// the prefix followed by 0.
		if (progress.get(2) >= progress.get(3)) {
			progress.set(2, 0);
		}

		String nextLevel = host.levelPrefix + progress.get(2);
		progress.save();
		host.goTo(nextLevel, null);
	}

	// accepts the downloaded data only if it carries the expected header
	public void loadImageData(int status, byte[] data) {
		if (status < 0) {
			state = 7;
			return;
		}

		imageData = data;
		// Byte 0 is masked because Java bytes are signed. The buffer must also be longer than 35
		// bytes before any header byte is compared.
		boolean valid = imageData != null
						&& imageData.length > 35
						&& (0xff & imageData[0]) == 0x89
						&& imageData[1] == 0x4E
						&& imageData[2] == 0x41
						&& imageData[3] == 0x4D
						&& imageData[4] == 0x00
						&& imageData[5] == 0x00
						&& imageData[6] == 0x00;

		if (!valid) {
			imageData = null;
			state = 7;
		} else {
			// Zeroing the timer gives state 4 its full 2000 ms before it moves to state 8.
			state = 4;
			timer = 0;
		}
	}

	public void paint(Graphics graphics, int screenW, int screenH) {
		switch (state) {
			case 0:
			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (backdrop != null) {
					graphics.drawImage(backdrop, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenW, screenH);
				}

				host.renderScene(graphics);
				hud.draw(graphics, screenW, screenH);
				break;
			case 2: {
				// Subtraction binds before the shift, so the tallest frame is centered vertically:
				// screenH 208 and maxHeight 100 give 54.
				int drawY = screenH - maxHeight >> 1;
				boolean decodeError = false;
				int cursorX;

				if (drawY < 0) {
					drawY = 0;
				}

				graphics.setColor(0);
				graphics.fillRect(0, 0, screenW, screenH + 12);
				cursorX = -scrollX;

				// decodeError is tested first in the loop condition, so a null array ends the loop
				// before frames.length is read.
				if (frames == null) {
					decodeError = true;
				}

				for (int index = 0; !decodeError && index < frames.length; index++) {
					if (frameAdvances[index] < 0) {
						decodeError = true;
					} else if (frameHeights[index] < 0) {
						decodeError = true;
					} else if (dataOffsets[index] < 0) {
						decodeError = true;
					} else if (dataOffsets[index] >= imageData.length) {
						decodeError = true;
					} else if (dataLengths[index] < 0) {
						decodeError = true;
					} else if (dataOffsets[index] + dataLengths[index] > imageData.length) {
						decodeError = true;
					} else {
						int nextX = cursorX + frameAdvances[index];
						//render only the visible window and evict the rest from memory
						if (nextX > 0 && cursorX < screenW) {
							if (frames[index] == null) {
								frames[index] = Image.createImage(imageData, dataOffsets[index], dataLengths[index]);
							}

							if (frames[index] != null) {
								graphics.drawImage(frames[index], cursorX, drawY, Graphics.TOP | Graphics.LEFT);
							}
						} else{
								frames[index] = null;
							}

						cursorX = nextX;
					}
				}
				//on malformed frame data fall back to the message state
				if (decodeError) {
					if (!resumed) {
						HudRenderer.setPrimaryId(77);
					}

					state = 3;
					break;
				}

				// The two arrows flank the screen center with a one-pixel gap each. The left one
				// uses mode 2, the value Sprite passes for a flipped frame. Each arrow shows only
				// while more of the strip lies in its direction.
				int arrowWidth = arrow.width;
				int arrowCenterX = (screenW >> 1) - arrowWidth;
				int arrowY = screenH - arrow.height - 1;

				if (scrollX > 0) {
					arrow.draw(graphics, arrowCenterX - 1, arrowY, 2);
				}
				if (scrollX < totalWidth - screenW) {
					arrow.draw(graphics, arrowCenterX + arrowWidth + 1, arrowY, 0);
				}

				break;
			}
			case 3:
				if (backdrop != null) {
					graphics.drawImage(backdrop, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenW, screenH);
				}

				host.renderScene(graphics);
				hud.draw(graphics, screenW, screenH);
				break;
			default:
				break;
		}
	}

	private void resetState() {
		GameCanvas.idleTicks = 0;
		timer = dotInterval;
		countdown = 0;
	}

	/**
	 * Each call runs in this order: a HUD tick in every state but 2, then the state logic, then
	 * key handling, then the step that moves states 1 and 6 on.
	 */
	public void update(int elapsedMs) {
		switch (state) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				hud.tick(elapsedMs);
				break;
			default:
				break;
		}

		switch (state) {
			case 0:
			case 1:
			case 6:
			case 7:
				timer += elapsedMs;

				// Countdown cycles through 3, 2, 1, 0 and cuts that many characters off label 61.
				// A 10-character label therefore shows 7, 8, 9, then 10 characters.
				if (timer >= dotInterval) {
					timer = 0;
					countdown--;
					//animate the trailing dots of the loading label
					if (countdown < 0) {
						countdown = 3;
					}

					String countdownLabel = HudRenderer.getLabel(61);
					hud.setText(countdownLabel.substring(0, countdownLabel.length() - countdown));
				}

				GameCanvas.idleTicks += elapsedMs;

				// Idle time is kept in the shared GameCanvas.idleTicks, which resetState zeroes.
				// Past 25000 ms, or once loadPending is set, the view moves to state 3.
				if (GameCanvas.idleTicks > loadTimeout || GameCanvas.loadPending) {
					if (!resumed) {
						HudRenderer.setPrimaryId(77);
					}

					state = 3;
				}

				break;
			case 2:
				HudRenderer.setPrimaryId(-1);
				break;
			case 3: {
				String info;
				if (!resumed) {
					info = HudRenderer.getLabel(62);
				} else {
					info = HudRenderer.getLabel(78);
				}

				hud.setText(info);
				break;
			}
			case 4:
				HudRenderer.setSecondaryId(-1);
				hud.setText(host.messages[KeyCodes.currentIndex]);
				timer += elapsedMs;
				if (timer > messageDuration) {
					state = 8;
				}
				break;
			case 5: {
				scrollX = 0;
				totalWidth = 0;

				// Byte 7 is the frame count, so a negative byte or a buffer of 32 bytes or less
				// goes straight to state 3.
				if (imageData == null || imageData.length <= 32 || imageData[7] < 0) {
					if (!resumed) {
						HudRenderer.setPrimaryId(77);
					}

					state = 3;
					break;
				}

				int frameCount = imageData[7];
				frames = new Image[frameCount];
				frameAdvances = new int[frameCount];
				frameHeights = new int[frameCount];
				maxHeight = 0;
				frameStarts = new int[frameCount];
				dataOffsets = new int[frameCount];
				dataLengths = new int[frameCount];
				int cursor = 12;
				int frameIndex = 0;
				//each frame is a 4-byte big-endian length followed by its image data
				while (frameIndex < frameCount && cursor + 16 < imageData.length && cursor >= 0) {
					int dataLength = ((0xff & imageData[cursor]) << 24) + ((0xff & imageData[cursor + 1]) << 16)
								+ ((0xff & imageData[cursor + 2]) << 8) + (0xff & imageData[cursor + 3]);
					frameStarts[frameIndex] = totalWidth;
					dataOffsets[frameIndex] = cursor + 4;
					dataLengths[frameIndex] = dataLength;
					frames[frameIndex] = null;
					frameAdvances[frameIndex] = HashUtil.frameMetric(imageData, cursor + 4, dataLength, true);
					totalWidth += frameAdvances[frameIndex];
					frameHeights[frameIndex] = HashUtil.frameMetric(imageData, cursor + 4, dataLength, false);
					maxHeight = frameHeights[frameIndex] > maxHeight ? frameHeights[frameIndex] : maxHeight;
					frames[frameIndex] = null;
					cursor += dataLength + 4;
					frameIndex++;
				}

				arrow = GameCanvas.loadResources(7168)[0];
				host.setMode(-1);
				input.clear();
				state = 2;
				break;
			}
			case 8: {
				// On success, bytes 8-9 and 10-11 become progress slots 2 and 3 as unsigned
				// big-endian values, so 0x01 0x02 gives 258. Either way, state 5 follows.
				if (HashUtil.writeState(3, imageData, host)) {
					progress.setStage(1);
					progress.set(2, ((0xff & imageData[8]) << 8) + (0xff & imageData[9]));
					progress.set(3, ((0xff & imageData[10]) << 8) + (0xff & imageData[11]));
					progress.set(4, 1);
					progress.save();
					state = 5;
				} else {
					host.sendEvent(64, 67, 2000);
					state = 5;
				}
				HudRenderer.setSecondaryId(28);
				break;
			}
		}

		int scrollStep = 4;
		int screenW = host.getViewWidth();

		// States 4 and 8 ignore this mask. State 0 cancels the fetch and then falls through to send
		// event (1, 0) like the other states.
		if (input.isHeld(25165824)) {
			switch (state) {
				case 0:
					host.cancelFetch();
				case 1:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
					host.sendEvent(1, 0);
					break;
				default:
					break;
			}
		}
		if (input.isHeld(4194304)) {
			switch (state) {
				case 3:
					// Only a fresh view can retry from state 3, and it restarts through
					// saveProgress.
					if (!resumed) {
						HudRenderer.setPrimaryId(-1);
						state = 0;
						saveProgress();
					}
					break;
				default:
					break;
			}
		} else if (input.isTapped(524808)) {
			switch (state) {
				case 2:
					scrollX -= scrollStep;

					if (scrollX < 0) {
						scrollX = 0;
					}

					break;
				default:
					break;
			}
		} else if (input.isTapped(1050640)) {
			switch (state) {
				case 2:
					scrollX += scrollStep;
					// Each tap moves the strip 4 pixels. Taps clamp at 0 on the left and at
					// totalWidth minus the view width on the right, or at 0 for a narrower strip.
					if (scrollX > totalWidth - screenW){
						scrollX = Math.max(totalWidth - screenW, 0);
					}
					break;
				default:
					break;
			}
		}

		// A resumed view spends one update in state 1. In state 6 the saved data is read once,
		// leading to state 5, or to state 3 when nothing is returned.
		switch (state) {
			case 1:
				state = 6;
				break;
			case 6:
				imageData = HashUtil.readState(3, host);
				if (imageData != null) {
					state = 5;
				} else {
					state = 3;
				}
				break;
		}
	}
}
