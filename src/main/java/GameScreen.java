/*
 * The game's one screen. The constructor binds the HUD, text, sound and score parts to this
 * canvas, loads the progress and creates the view, resumed when slot 4 says downloaded data was
 * stored by an earlier run. A loop thread, started by showNotify and stopped by hideNotify, updates
 * the view and repaints about 20 times a second. Keys set bits that GameView tests through the
 * InputHandler masks.
 */
import javax.microedition.lcdui.Graphics;

class GameScreen extends GameCanvas implements Runnable {
	/** Start of each level request's URL, from the Level-Server-URL property. */
	String levelPrefix;
	String playerName;
	String extraInfo;

	private PopeyeMIDlet midlet;
	private Progress progress;
	private InputHandler input;
	private GameView view;
	private volatile Thread loop;
	private Overlay notice;
	private int noticeMs;

	GameScreen(PopeyeMIDlet midlet) {
		this.midlet = midlet;
		// the screen draws its own soft-key labels, and the soft keys reach keyPressed
		setFullScreenMode(true);
		levelPrefix = midlet.getAppProperty("Level-Server-URL");
		HudRenderer.bind(this);
		TextRenderer.getInstance().setScreen(this);
		TextRenderer.getInstance().onEvent(0, -1);
		SoundManager.init(midlet, this);
		ScoreTable.setStoreOwner(this);
		progress = new Progress(this);
		input = new InputHandler();
		notice = Overlay.create(this, 3);
		view = GameView.create(this, progress, input, null, progress.get(4) == 1);
		showNotify();
	}

	public void showNotify() {
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public void hideNotify() {
		loop = null;
	}

	void shutdown(int reason) {
		loop = null;
		fetchThread = null;
		TextRenderer.getInstance().onEvent(3, 5);
		SoundManager.releaseAll();
	}

	public void run() {
		Thread self = Thread.currentThread();
		long last = System.currentTimeMillis();

		while (loop == self) {
			long now = System.currentTimeMillis();
			view.update((int) (now - last));
			if (noticeMs > 0) {
				noticeMs -= now - last;
			}
			input.tapped = 0;
			last = now;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		view.paint(g, getWidth(), getHeight());
		if (noticeMs > 0) {
			notice.draw(g, getWidth(), getHeight());
		}
	}

	void onFetchComplete(int status, byte[] data) {
		view.loadImageData(status, data);
	}

	void renderScene(Graphics g) {
		HudRenderer.drawCurrent(g, getWidth(), getHeight());
	}

	// group 1 is the view's back: with nothing else to show, the MIDlet leaves
	void sendEvent(int group, int id) {
		TextRenderer.getInstance().onEvent(group, id);
		if (group == 1) {
			progress.set(4, 0);
			progress.save();
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	// shows text id of the default bank over the view for ms milliseconds
	void sendEvent(int group, int id, int ms) {
		notice.setText(HudRenderer.getLabel(id));
		noticeMs = ms;
	}

	protected void keyPressed(int keyCode) {
		input.held |= keyBit(keyCode);
		input.tapped |= keyBit(keyCode);
	}

	protected void keyReleased(int keyCode) {
		input.held &= ~keyBit(keyCode);
	}

	// one bit of each mask that GameView tests
	private int keyBit(int keyCode) {
		switch (keyCode) {
			case -6:
				return 4194304;
			case -7:
				return 8388608;
		}
		switch (getGameAction(keyCode)) {
			case LEFT:
				return 8;
			case RIGHT:
				return 16;
		}
		return 0;
	}
}
