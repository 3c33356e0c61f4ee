/*
 * Drives the whole app from one Canvas: start() launches a single thread whose endless loop reads
 * the latest key, advances a small state machine (0 logo splash, 1 sound prompt, 2 intro, 3
 * save-data screen, 4 GameScreen), repaints, then sleeps to fill about 77 ms per frame.
 * changeState() runs the old state's exit hook and the new state's entry hook, which load and
 * release that state's images and sprites. Some entry hooks call switchScreen(), which raises the
 * static loading flag and starts a ScreenLoader thread; while loading is set the loop only eases
 * the progress value and paint() draws the loading screen. Nearly all state is static and shared
 * by the frame thread, the loader thread and the key callbacks.
 */
package game;

import billing.SmsBilling;
import engine.core.ResourceLoader;
import engine.core.Screen;
import engine.core.TextUtil;
import engine.graphics.PackFile;
import engine.graphics.Sprite;
import engine.input.InputManager;
import engine.util.SoundPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Screen, Scene, Updatable, Runnable {
	/**
	 * Target frame length in milliseconds; the loop sleeps for whatever part of it a frame did not
	 * use.
	 */
	private static int frameDelay = 77;
	MainMidlet midlet = null;
	/**
	 * Starts at -1 so that the first changeState(0) skips the exit hook, as enterOrExitState
	 * ignores negative ids.
	 */
	public static int state = -1;
	/**
	 * Read by state 4's entry hook and by paint() to tell which state the game screen was entered
	 * from.
	 */
	private static int previousState = -1;
	public static GameScreen gameScreen = null;
	private static SaveData saveData = null;
	private static Sprite loadingSprite = null;

	private static Sprite soundMenuSprite = null;
	/**
	 * Reset to 0 by switchScreen; the loop and paint() choose partial or full repaints by
	 * comparing it with 340, and paint() adds 10 when it is exactly 340.
	 */
	private static int loadStep = 0;
	private static String[] texts = null;
	public static ResourceLoader resourceLoader = null;
	public static Sprite introSprite = null;
	private static Image logo0 = null;
	private static Image logo1 = null;
	private static Image logo2 = null;
	private static Image softKeyImage = null;
	public static Image numbersImage = null;
	private static long logoStartTime = 0L;
	private static long logoTime = 0L;
	/**
	 * Makes state 0 take its start time on its first update frame rather than when the state was
	 * entered.
	 */
	private boolean logoFirstFrame = true;
	private static String pausedText = "请按确认键继续游戏";
	private static String continueText = "继续";
	public static boolean packedResources = true;
	public static InputManager inputManager;
	private static Thread thread = null;
	private static long frameStart;
	private static long frameEnd = 0L;
	/**
	 * Counts down one second of frame time; frameCount is the number of frames since it last ran
	 * out.
	 */
	private static long fpsTimer = 1000L;
	public static long frameTime;
	public boolean active = true;
	private int frameCount = 0;
	/**
	 * Snapshot of pressedKey taken at the start of each frame, so one frame's logic sees a single
	 * key even if the key callbacks change pressedKey meanwhile.
	 */
	public static int currentKey = -1;
	private static int pressedKey = -1;
	private static boolean keyHeld = false;
	public static boolean loading = false;
	private static int barWidth = 0;
	public static int loadProgress = 0;
	/**
	 * Animated value drawn by the loading screen; -1 right after switchScreen, eased toward
	 * loadProgress and capped at 100.
	 */
	public static int shownProgress = -1;
	/**
	 * Last progress value painted on the save-data loading path; -1 forces a full first paint.
	 */
	private static int drawnProgress = -1;
	public static boolean fullRepaint = false;
	public static SmsBilling billing = new SmsBilling();
	private static Scene loadingScene = null;
	private static String[] tips = { "游戏是自动存档的", "在车库画面中可以更换当前用车", "只有捕获美女的芳心才能获得更惊艳的第二张照片", "合理利用道具可以保持不败之地", "多多涂装是吸引希莉娅的重要手段", "时常关注邮件会有意想不到的收获", "面对高傲的佩德拉，要懂得选一辆好车", "想成为焦点,夺冠是个不错的方式", "跑的最快的人，往往是最倒霉的", "小心路上的油桶会让你失去方向", "踩板会给你带来飞翔的感觉", "如果地雷多的无法躲避，那最好就别冲在最前面", "不要放过任何一个道具", "落在最后也不要灰心，一个涡轮喷射器就可以逆转战局", "没有赛道的区域是会减速的。", "尽量避免冲撞，得不偿失的永远是你", "如果手头太紧的话，不妨去赌场碰碰运气", "任何攻击都能打断加速状态，所以加速时最好备一个能量罩", "追不上别人的时候，需要用浮游导弹来干扰下别人", "多多去光顾店铺，对提升灵希的好感有很大帮助", "小萝莉会让你没辙的，乖乖照着她的话做就对了", "第一名的时候使用卫星信号弹是会炸自己的，所以还是乖乖的留给超你车的倒霉蛋吧", "起跑的时候按上可以进行起跑冲刺", "购买的道具仅限下一场比赛中使用，未使用的道具不会被保存" };

	private static String currentTip = null;
	private static String[] soundPrompts = { "是否开启声音？", "关闭音乐可使游戏更加流畅", "是否开启音效" };
	/**
	 * Selects which of the three logos paint() shows.
	 */
	private int logoPhase = 0;
	private boolean flag = false;

	/**
	 * Takes the midlet from MainMidlet.instance, so that must be set before the canvas is built.
	 */
	public GameCanvas() {
		this.midlet = MainMidlet.instance;
		inputManager = InputManager.create(this.midlet, this);
		TextUtil.init(this.midlet, this, 320, 240);
		resourceLoader = new ResourceLoader("other", packedResources);
		KeyCodeSetup.setKeyCodes();
	}

	/**
	 * Guards on the static thread, so repeated calls start only one frame loop.
	 */
	public final void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * The loop never exits; an exception in a frame is printed and the next frame begins.
	 */
	public final void run() {
		SaveData.init();
		InputManager.configure(82, 18);
		changeState(0);
		for (;;) {
			try {
				// frameEnd is taken after the sleep, so frameTime is the previous frame's full
				// length including its sleep.
				frameTime = frameEnd - frameStart;
				frameStart = System.currentTimeMillis();
				// When the countdown passes zero it is refilled: fpsTimer 30 and frameTime 77
				// gives -47, then 953. A frame longer than two seconds would leave it negative
				// after the refill, so it is reset to 1000.
				if ((fpsTimer -= frameTime) < 0L) {
					if ((fpsTimer += 1000L) < 0L) {
						fpsTimer = 1000L;
					}
					this.frameCount = 0;
				} else {
					this.frameCount += 1;
				}
				// While hidden or paused by the system, no update, key read or repaint happens,
				// only the sleep.
				if (this.active) {
					currentKey = pressedKey;
					// Breaking out of this block skips all state logic but still reaches the
					// repaint below, so the pause screen keeps being drawn.
					update: if (this.active) {
						if (TextUtil.paused) {
							// while paused only the confirm keys resume the game
							if ((currentKey != 4) && (currentKey != 5)) {
								break update;
							}
							TextUtil.paused = false;
							if (!GameScreen.pauseMenuOpen) {
								SoundPlayer.resume();
							}
							// Clearing the keys means the confirm key that resumed the game is not
							// also handled by the current state this frame.
							resetKeys();
						}
						if (loading) {
							// shown progress eases towards the loader's progress
							if (shownProgress < loadProgress) {
								// Steps a fifth of the gap, at least 1: shown 40 with load 50
								// moves by 2 to 42.
								int step = (loadProgress - shownProgress) / 5;
								if (step <= 0) {
									step = 1;
								}
								shownProgress += step;
							}
							// A gap still over 10 after stepping is closed at once: shown 0 with
							// load 50 steps to 10, then jumps to 50.
							if (shownProgress < loadProgress - 10) {
								shownProgress = loadProgress;
							}
							if (shownProgress > 100) {
								shownProgress = 100;
							}
						} else {
							switch (state) {
							case 0: 
								// Phases switch 2.0 s and 2.5 s after the first update; from 3 s
								// the sound prompt follows, and logoFirstFrame is set back so a
								// later entry to state 0 is timed afresh.
								if (this.logoFirstFrame) {
									logoStartTime = System.currentTimeMillis();
									this.logoFirstFrame = false;
								}
								logoTime = System.currentTimeMillis();
								if (logoTime - logoStartTime < 2000L) {
									this.logoPhase = 0;
								} else if (logoTime - logoStartTime < 2500L) {
									this.logoPhase = 1;
								} else if (logoTime - logoStartTime < 3000L) {
									this.logoPhase = 2;
								} else if (!loading) {
									this.logoFirstFrame = true;
									changeState(1);
								}
								break;
							case 1: 
								// Keys 4 and 5 turn music on and 6 turns it off; other keys are
								// ignored, and resetKeys clears the key in every case.
								switch (currentKey) {
								case 4: 
								case 5: 
									GameScreen.musicOn = true;
									changeState(2);
									break;
								case 6: 
									GameScreen.musicOn = false;
									changeState(2);
									break;
								}
								resetKeys();
								break;
							case 2: 
								// Both ways out of state 2 set state directly, so state 2's exit
								// hook and state 4's entry hook do not run and previousState is
								// left as it was; gameScreen is put on screen state 0 here.
								if (introSprite.isFinished()) {
									state = 4;
									gameScreen.setScreenState((byte) 0);
									releaseImages();
								}
								if ((currentKey == 5) || (currentKey == 4)) {
									state = 4;
									gameScreen.setScreenState((byte) 0);
									releaseImages();
								}
								resetKeys();
								break;
							case 3: 
								// Hands keys to SaveData and moves to state 4 once the static
								// SaveData.active flag is false; state 4's entry then applies
								// SaveData.nextScreen.
								if (saveData != null) {
									saveData.handleKey(currentKey);
									if (!SaveData.active) {
										changeState(4);
									}
								}
								break;
							case 4: 
								gameScreen.handleKey(currentKey);
								break;
							}
							SoundPlayer.update();
						}
					}
					// During a SaveData load only the changed area is repainted: the first or a
					// forced paint redraws all, before loadStep 340 the 65-pixel strip from y 129,
					// after it the 5-pixel bar strip at y 189, and at exactly 340 the whole
					// screen.
					if ((loading) && ((loadingScene instanceof SaveData))) {
						if ((drawnProgress < 0) || (fullRepaint)) {
							repaint();
						} else if (loadStep < 340) {
							repaint(0, 129, TextUtil.bgWidth, 65);
						} else if (loadStep != 340) {
							repaint(39, 189, 161, 5);
						} else {
							repaint();
						}
					} else {
						repaint();
					}
					// Waits until paint() has run, so drawing is finished before the frame is
					// timed and the next update starts.
					serviceRepaints();
				}
				frameEnd = System.currentTimeMillis();
				// A 30 ms frame sleeps 47 ms; one over 77 ms does not sleep.
				if (frameEnd - frameStart < frameDelay) {
					Thread.sleep(frameDelay - (frameEnd - frameStart));
				}
				frameEnd = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The exit hook runs before previousState is updated, so the new state's entry hook can read
	 * where it came from.
	 */
	public final void changeState(int newState) {
		enterOrExitState(state, false);
		previousState = state;
		state = newState;
		enterOrExitState(state, true);
	}

	/**
	 * Each case loads its resources on entry and releases them on exit.
	 */
	private void enterOrExitState(int stateId, boolean entering) {
		if (stateId < 0) {
			return;
		}
		switch (stateId) {
		case 0: 
			if (entering) {
				this.logoPhase = 0;
				logo0 = TextUtil.loadImage("logo0", resourceLoader);
				logo1 = TextUtil.loadImage("logo1", resourceLoader);
				logo2 = TextUtil.loadImage("logo2", resourceLoader);
			}
			break;
		case 1: 
			if (entering) {
				// The GameScreen is created once and kept; state 4's exit releases its contents
				// but not the object.
				if (gameScreen == null) {
					gameScreen = new GameScreen(this);
				}
				// The sound-prompt sprite, state 2's loading sprite and onMessage's intro sprite
				// are all built from this pack, so state 1 has to be entered before state 2.
				GameScreen.resources = new PackFile("menu.bin", false);
				soundMenuSprite = new Sprite(GameScreen.resources, 46);
				soundMenuSprite.setAction(0);
				TextUtil.loadImage("sound", resourceLoader);
				softKeyImage = TextUtil.loadImage("m_main_5", resourceLoader);
			} else if (soundMenuSprite != null) {
				soundMenuSprite.release();
				soundMenuSprite = null;
			}
			break;
		case 2: 
			if (entering) {
				currentTip = tips[TextUtil.random(0, tips.length)];
				loadingSprite = new Sprite(GameScreen.resources, 45);
				loadingSprite.setAction(0);
				// The game screen starts loading while state 2 shows the intro.
				switchScreen(gameScreen);
			} else if (loadingSprite != null) {
				loadingSprite.release();
				loadingSprite = null;
			}
			break;
		case 3: 
			if (entering) {
				if (saveData == null) {
					saveData = new SaveData();
				}
				currentTip = tips[TextUtil.random(0, tips.length)];
				switchScreen(saveData);
			} else if (saveData != null) {
				saveData.release();
				saveData = null;
			}
			break;
		case 4: 
			if (entering) {
				// Coming from state 2 the screen was already loaded on entering 2, so nothing
				// reloads; otherwise it loads again, and after the save screen it opens the screen
				// SaveData chose.
				if (previousState == 2) {
					break;
				}
				currentTip = tips[TextUtil.random(0, tips.length)];
				switchScreen(gameScreen);
				if (previousState == 3) {
					gameScreen.setScreenState(SaveData.nextScreen);
				}
			} else if (gameScreen != null) {
				releaseImages();
				gameScreen.releaseSprites();
				gameScreen.releaseScreen();
			}
			break;
		}
	}

	/**
	 * Sets TextUtil.paused, which showNotify does not clear; only a confirm key in the run loop
	 * does, so the pause text stays up on return.
	 */
	protected final void hideNotify() {
		this.active = false;
		SoundPlayer.pause();
		TextUtil.paused = true;
		System.out.println("hideNotify");
	}

	protected final void showNotify() {
		System.out.println("showNotify");
		this.active = true;
		fullRepaint = true;
		SoundPlayer.resume();
	}

	/**
	 * Only the latest mapped key is kept; a second press overwrites the first, and releasing any
	 * key clears it.
	 */
	public final void keyPressed(int keyCode) {
		pressedKey = TextUtil.mapKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		pressedKey = -1;
	}

	/**
	 * Repeats are ignored; a held key stays in pressedKey, so each frame sees it again unless
	 * resetKeys is called.
	 */
	public final void keyRepeated(int keyCode) {
	}

	/**
	 * Clears both the pending and the current key, so the rest of this frame sees no key until a
	 * new press.
	 */
	public static void resetKeys() {
		pressedKey = -1;
		currentKey = -1;
		keyHeld = false;
	}

	/**
	 * The bar is two thirds of bgWidth, 213 for a width of 320; the flags are set before the
	 * loader thread starts, so the next frame already sees loading.
	 */
	private static void switchScreen(Scene scene) {
		loadingScene = scene;
		barWidth = (TextUtil.bgWidth << 1) / 3;
		loading = true;
		shownProgress = -1;
		drawnProgress = -1;
		loadStep = 0;
		new Thread(new ScreenLoader(scene)).start();
	}

	/**
	 * Draws one dot per 5 percent, 9 pixels apart from x 73, so 100 percent gives 20 dots ending
	 * at x 244. Tip lines, split at '|' within 200 pixels, are drawn bottom-up: the last at y 190,
	 * each earlier one 20 pixels higher.
	 */
	private static void drawLoading(Graphics graphics) {
		loadingSprite.setAction(0);
		loadingSprite.paint(graphics, TextUtil.bgWidth / 2, TextUtil.bgHeight / 2, null);
		loadingSprite.setAction(1);
		int dot = 0;
		while (dot < shownProgress / 5) {
			loadingSprite.paint(graphics, 73 + dot * 9, 216, null);
			dot += 1;
		}
		String[] lines = TextUtil.wrapText(currentTip, '|', 200);
		int line = lines.length - 1;
		while (line >= 0) {
			TextUtil.drawString(graphics, lines[line], TextUtil.bgWidth / 2, 190 - (lines.length - 1 - line) * 20, 16777215, 17);
			line -= 1;
		}
		TextUtil.drawString(graphics, new StringBuffer().append("load:").append(loadProgress).toString(), 35, 286, 16776960, 2);
	}

	/**
	 * Drops the logo references so the images can be collected.
	 */
	private static void releaseImages() {
		if (logo0 != null) {
			logo0 = null;
		}
		if (logo1 != null) {
			logo1 = null;
		}
		if (logo2 != null) {
			logo2 = null;
		}
	}

	/**
	 * Draws the left 28 by 21 half of the soft-key image in the bottom-left corner and the right
	 * half in the bottom-right.
	 */
	public static void drawHud(Graphics graphics) {
		TextUtil.drawRegion(graphics, softKeyImage, 0, TextUtil.bgHeight - 21, 0, 0, 28, 21, 0);
		TextUtil.drawRegion(graphics, softKeyImage, TextUtil.bgWidth - 28, TextUtil.bgHeight - 21, 28, 0, 28, 21, 0);
	}

	public static void requestRepaint() {
		fullRepaint = true;
	}

	public static void drawHudRight(Graphics graphics) {
		TextUtil.drawRegion(graphics, softKeyImage, TextUtil.bgWidth - 28, TextUtil.bgHeight - 21, 28, 0, 28, 21, 0);
	}

	/**
	 * The pause screen takes precedence, then the loading screen, then the current state.
	 */
	public final void paint(Graphics graphics) {
		if (TextUtil.paused) {
			TextUtil.fillRect(graphics, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 0);
			TextUtil.drawString(graphics, pausedText, TextUtil.bgWidth >> 1, TextUtil.bgHeight >> 1, 16777215, 3);
			TextUtil.drawString(graphics, continueText, 0, TextUtil.bgHeight, 16777215, 36);
			return;
		}
		if (loading) {
			TextUtil.fillRect(graphics, 0, 0, TextUtil.screenWidth, TextUtil.screenHeight, 0);
			drawProgressBar(graphics, TextUtil.bgWidth / 4, TextUtil.bgHeight * 3 / 4, TextUtil.bgWidth / 2, TextUtil.bgWidth / 2 * loadProgress / 100);
			drawLoading(graphics);
			return;
		}
		if (((loading) && ((loadingScene instanceof SaveData))) || ((loading) && (previousState == 3))) {
			if (loadingScene != null) {
				if ((loadingScene instanceof SaveData)) {
					if (drawnProgress < 0) {
						TextUtil.fillRect(graphics, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 0);
						drawLoading(graphics);
						drawProgressBar(graphics, (TextUtil.bgWidth - barWidth) / 2, 190, barWidth, barWidth * shownProgress / 100);
						drawnProgress = 0;
						return;
					}
					if (loadStep < 340) {
						if (fullRepaint) {
							TextUtil.fillRect(graphics, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 0);
						} else {
							TextUtil.fillRect(graphics, 0, 129, TextUtil.bgWidth, 56, 0);
						}
						drawLoading(graphics);
						drawProgressBar(graphics, (TextUtil.bgWidth - barWidth) / 2, 190, barWidth, barWidth * shownProgress / 100);
						return;
					}
					if (loadStep == 340) {
						TextUtil.fillRect(graphics, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 0);
						drawProgressBar(graphics, (TextUtil.bgWidth - barWidth) / 2, 190, barWidth, barWidth * shownProgress / 100);
						if ((fullRepaint) && (loadingSprite != null)) {
							loadingSprite.paint(graphics, TextUtil.bgWidth / 2, 280, null);
						}
						drawnProgress = shownProgress;
						loadStep += 10;
						return;
					}
					if (drawnProgress != shownProgress) {
						if (fullRepaint) {
							TextUtil.fillRect(graphics, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 0);
							if (loadingSprite != null) {
								loadingSprite.paint(graphics, TextUtil.bgWidth / 2, 280, null);
							}
						}
						drawProgressBar(graphics, (TextUtil.bgWidth - barWidth) / 2, 190, barWidth, barWidth * shownProgress / 100);
						drawnProgress = shownProgress;
						return;
					}
				} else if (((loadingScene instanceof GameScreen)) && (previousState == 3)) {
					TextUtil.fillRect(graphics, 0, 0, TextUtil.screenWidth, TextUtil.screenHeight, 0);
					drawProgressBar(graphics, (TextUtil.bgWidth - barWidth) / 2, 300, barWidth, barWidth * shownProgress / 100);
					return;
				}
			}
		} else {
			// State 3 draws its own background, so only the other states clear the canvas first.
			if (state != 3) {
				TextUtil.fillRect(graphics, 0, 0, getWidth(), getHeight(), 0);
			}
			switch (state) {
			case 0: 
				if ((logo0 != null) && (logo1 != null) && (logo2 != null)) {
					switch (this.logoPhase) {
					case 0: 
						TextUtil.fillRect(graphics, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 16748544);
						// Each logo is centred by subtracting half its size from the screen
						// centre.
						TextUtil.drawImage(graphics, logo0, TextUtil.bgWidth / 2 - logo0.getWidth() / 2, TextUtil.bgHeight / 2 - logo0.getHeight() / 2, 0);
						break;
					case 1: 
						TextUtil.fillRect(graphics, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 16777215);
						TextUtil.drawImage(graphics, logo1, TextUtil.bgWidth / 2 - logo1.getWidth() / 2, TextUtil.bgHeight / 2 - logo1.getHeight() / 2, 0);
						break;
					case 2: 
						TextUtil.fillRect(graphics, 0, 0, TextUtil.bgWidth, TextUtil.bgHeight, 16777215);
						TextUtil.drawImage(graphics, logo2, TextUtil.bgWidth / 2 - logo2.getWidth() / 2, TextUtil.bgHeight / 2 - logo2.getHeight() / 2, 0);
					}
				}
				break;
			case 1: 
				TextUtil.drawOutlinedString(graphics, soundPrompts[0], (TextUtil.bgWidth - TextUtil.font.stringWidth(soundPrompts[0])) / 2, 200, 3493906, 13696979);
				TextUtil.drawOutlinedString(graphics, soundPrompts[1], (TextUtil.bgWidth - TextUtil.font.stringWidth(soundPrompts[1])) / 2, 240, 3493906, 13696979);
				if (soundMenuSprite != null) {
					soundMenuSprite.paint(graphics, TextUtil.bgWidth / 2, TextUtil.bgHeight / 2, null);
					drawHud(graphics);
					TextUtil.drawString(graphics, soundPrompts[0], (TextUtil.bgWidth - TextUtil.font.stringWidth(soundPrompts[0])) / 2, 50, 7206650, 0);
					TextUtil.drawString(graphics, soundPrompts[1], (TextUtil.bgWidth - TextUtil.font.stringWidth(soundPrompts[1])) / 2, 80, 7206650, 0);
				}
				break;
			case 2: 
				if (introSprite != null) {
					introSprite.setAnimating(true);
					// The fixed point 160,120 is the centre of the 320 by 240 given to
					// TextUtil.init.
					introSprite.paint(graphics, 160, 120, null);
					TextUtil.drawOutlinedString(graphics, "跳过", 5, 210, -1, 0);
				}
				break;
			case 3: 
				if (saveData != null) {
					saveData.paint(graphics);
				}
				break;
			case 4: 
				gameScreen.paint(graphics);
			}
		}
	}

	/**
	 * Draws a frame one pixel wider on each side and 5 high, a 3-pixel track, then the filled part
	 * as a 1-pixel top line over a 2-pixel body; callers pass filled as width times progress over
	 * 100, e.g. 213 * 50 / 100 = 106.
	 */
	private static void drawProgressBar(Graphics graphics, int x, int y, int width, int filled) {
		TextUtil.fillRect(graphics, x - 1, y - 1, width + 2, 5, 3356793);
		TextUtil.fillRect(graphics, x, y, width, 3, 20133);
		TextUtil.fillRect(graphics, x, y, filled, 1, 65535);
		TextUtil.fillRect(graphics, x, y + 1, filled, 2, 46813);
	}

	/**
	 * Same effect as hideNotify, for the application-level pause event.
	 */
	public final void onPause() {
		TextUtil.paused = true;
		this.active = false;
		SoundPlayer.pause();
		System.out.println("pauseAppEvent");
	}

	public final void onResume() {
		this.active = true;
		fullRepaint = true;
		SoundPlayer.resume();
		System.out.println("resumeAppEvent");
	}

	/**
	 * Codes 10 and 99 begin and finish the menu pack's loader, 40 builds the intro sprite that
	 * state 2 waits on and 80 loads the m_numbers image; GameScreen.resources has to be set by
	 * state 1's entry first.
	 */
	public final void onMessage(int message) {
		switch (message) {
		case 99: 
			GameScreen.resources.loader.finish();
			break;
		case 10: 
			GameScreen.resources.loader.begin();
			break;
		case 20: 
			break;
		case 40: 
			introSprite = new Sprite(GameScreen.resources, 68);
			introSprite.setAction(0);
			break;
		case 60: 
			break;
		case 80: 
			numbersImage = TextUtil.loadImage("m_numbers", resourceLoader);
		}
	}
}
