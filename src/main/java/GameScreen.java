/*
 * Runs a MIDP full-screen game canvas through static routines. start() creates the one canvas and
 * shows it. runScene() drives a scene by alternating updateKeys() and updateFrame(), then paints
 * directly through repaintAndWait(). paint() draws the scene, the HUD slots, the progress bar, the
 * debug box and the strip transition into the canvas's off-screen graphics. Key and pointer events
 * arrive on the system thread and set raw bit masks under the canvas lock, which updateKeys()
 * copies into per-frame masks. The fixed-point view is kept inside optional bounds and steered
 * toward cameraTarget each frame, and the clip is mirrored in static fields with a stack of saved
 * rectangles.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
The game's static main core: view and camera handling, key input,
clipping, the progress bar, HUD slots and screen transitions.

All state is static; the single canvas instance is created by start().
*/

public final class GameScreen extends GameCanvas implements CommandListener
{
////////////////////////////////////////////////////////////////////////

	///
	/// System status
	///
	
	/// An empty bounding box (x, y, width, height).
	public static final short[] emptyBounds;
	
	/// The single canvas instance.
	public static GameScreen canvas;
	
	/// The owning MIDlet.
	public static MIDlet midlet;
	
	/// The centre and the edges of the game area on the screen.
	public static int centerX;
	public static int centerY;
	public static int gameX;
	public static int gameY;
	public static int gameRight;
	public static int gameBottom;
	
	/// The saved clip rectangles.
	private static int clipStackTop;
	/**
	 * Saved clips are stored as groups of four ints (x, y, width, height); clipStackTop counts
	 * ints, not entries, so it moves in steps of four.
	 */
	private static int[] clipStack;
	
	/// The current clipping area.
	public static int clipX;
	public static int clipY;
	/**
	 * setClip() and clipRect() keep clipRight and clipBottom equal to clipX + clipW and clipY +
	 * clipH, and isVisible() reads these edges directly.
	 */
	public static int clipRight;
	public static int clipBottom;
	public static int clipW;
	public static int clipH;
	
	/// The size of the game area.
	public static int gameWidth;
	public static int gameHeight;
	
	/// The canvas size, swapped when the screen is rotated.
	public static int rawWidth;
	public static int rawHeight;
	
	/// The canvas size as reported by the device.
	public static int screenWidth;
	public static int screenHeight;
	
	/// The view onto the scene, in fixed point.
	public static int viewX;
	public static int viewY;
	public static int viewW;
	public static int viewH;
	/**
	 * setView() caches the edges and centres from viewX, viewY, viewW and viewH, and scrollView()
	 * shifts them together; writing the view any other way would leave them out of step.
	 */
	public static int viewRight;
	public static int viewBottom;
	public static int viewCenterX;
	public static int viewCenterY;
	
	/// The view edges in pixels.
	public static int viewPixelX;
	/**
	 * These are derived from the fixed-point edges with GameObject.toPixels(); toScreenX() and
	 * toScreenY() subtract viewPixelX and viewPixelY to place scene positions on screen.
	 */
	public static int viewPixelY;
	public static int viewPixelRight;
	public static int viewPixelBottom;
	
	/// The object the camera follows.
	public static GameObject cameraTarget;
	
	/// Whether the camera is kept within the bounds.
	public static boolean cameraClamp;
	
	/// The camera's follow speed.
	public static int cameraSpeed;
	
	/// The bounds the view is kept within.
	public static int boundsX;
	public static int boundsY;
	public static int boundsRight;
	public static int boundsBottom;
	/**
	 * A boundsW or boundsH of 0, as set by setBounds(null, ...), makes scrollView() hold the view
	 * still on that axis whenever clamping is on.
	 */
	public static int boundsW;
	public static int boundsH;
	
	/// Progress bar control values.
	private static int progress;
	private static int progressFrame;
	/**
	 * progress is -1 while no bar is shown, and paint() and finishProgress() test progress >= 0
	 * for an active bar. progressMax is the full fill width in pixels.
	 */
	private static int progressMax;
	
	/// The currently running scene.
	public static GameObject currentScene;
	
	/// Raw controls, as set by the key events.
	private static int keysHeldCtl;
	private static int keysReleasedCtl;
	/**
	 * keysReleasedCtl collects releases since the last updateKeys(). A press and a release that
	 * both land between two frames therefore still count as held for one frame.
	 */
	private static int keysPressedCtl;
	
	/// Processed controls, as seen by the current frame.
	private static int keysHeld;
	/**
	 * These hold the snapshot that updateKeys() takes for the frame being updated. The key
	 * handlers never write them directly.
	 */
	private static int keysPressed;
	
	/// The time of the last key update.
	private static long keyTimer;
	
	/// Set to 1 while waiting for a key to capture.
	private static int keyCaptureState;
	
	/// The key captured after beginKeyCapture().
	public static int capturedKey;
	
	/// User text input.
	private static char[] keyBuffer;
	/**
	 * keyEnd counts the chars stored in keyBuffer; appendText() stops adding at the buffer's
	 * length.
	 */
	private static int keyEnd;
	
	/// The last key code received.
	public static int lastKey;
	
	/// The exception shown on the debug screen.
	public static Exception lastException;
	
	/// Whether the scene is to be drawn; cleared once painting is done.
	private static boolean redrawScene;
	
	/// The screen shake and vibration timer.
	private static int shakeTimer;
	
	/// Whether the pause screen is shown.
	private static boolean paused;
	
	/// Whether the canvas is hidden.
	private static boolean suspended;
	
	/// Whether the borders around the game area are to be cleared.
	public static boolean needsClear;
	
	/// The colour to clear the game area with, or -1.
	public static int clearColor;
	
	/**
	 * runScene() sets frameTime at the start of each frame, and it also feeds the 500 ms stale-key
	 * check in updateKeys(). frameCount counts unpaused updates only.
	 */
	public static long frameTime;
	public static int frameCount;
	
	/// Whether the transition closes the screen.
	private static boolean transitionOut;
	
	/// The back buffer graphics.
	private static Graphics graphics;
	
	/// The screen rotation.
	private static byte orientation;
	
	/// The number of times the view was set up.
	public static int viewChanges;
	
	/// The sprite sheets loaded from /all.
	public static SpriteSheet mainSprites;
	public static SpriteSheet arrowSprites;
	public static SpriteSheet extraSprites;
	
	/**
	 * Lowered by 2 on every painted frame and reset to 0 by notifyScene().
	 */
	public static int scrollTick;
	
	/// The bobbing offset of the arrows.
	public static int arrowOffset;
	/**
	 * arrowTick counts paints, and arrowOffset = -(arrowTick >> 2 & 1) alternates between 0 and -1
	 * every four paints. For example, ticks 0-3 give 0 and ticks 4-7 give -1.
	 */
	public static int arrowTick;
	
	/**
	 * The '*' key toggles showDebug in updateFrame(), but only while debugAllowed is true. While
	 * showDebug is on, getHeld() and getPressed() return 0.
	 */
	public static boolean showDebug;
	public static boolean debugAllowed;
	/**
	 * pauseGame() does nothing unless pauseEnabled is set.
	 */
	public static boolean pauseEnabled;
	
	/// The position set by hud().
	public static int hudX;
	public static int hudShownY;
	/**
	 * hud() sets these: hudShownY is the resting Y and hudHiddenY is just off the game area's
	 * edge.
	 */
	public static int hudHiddenY;
	
	public static int menuIndex;
	/**
	 * initMenu() sets menuHeight from the main sheet's dims[3].
	 */
	public static int menuHeight;
	
	/// The slot icon IDs.
	public static int[] visibleSlots;
	
	/// The previous slot icon IDs.
	private static int[] slotIconsPrev;
	
	/// The slot animation timers.
	private static int[] slotTimers;
	
	/// The Y offset a slot starts hiding from.
	private static int[] slotStartY;
	
	/// The Y offset of a hidden slot.
	private static int[] slotHiddenY;
	
	/// The Y offset of a shown slot.
	private static int[] slotShownY;
	
	/// The current slot Y offsets.
	private static int[] slotCurrentY;
	
	/// The slot X offsets.
	private static int[] slotX;
	
	/// The previous slot X offsets.
	private static int[] slotPrevX;
	
	/// The strip transition timer.
	private static int stripTimer;
	
	/// The height of a transition strip.
	private static int stripHeight;
	
	/// The transition colours.
	private static int stripColorFrom;
	private static int stripColorTo;
	private static int stripColor;
	
	/// The offsets of the transition strips.
	private static int[] stripOffsets;
	
	public static int flags;
	
	/**
	 * There are two HUD slots, and every slot array has length 2 indexed in step with
	 * visibleSlots. A previous icon of -1 makes setSlot() treat the next icon as a fresh slide-in
	 * from hidden.
	 */
	static
	{
		emptyBounds = new short[]{0, 0, 0, 0};
		canvas = null;
		lastException = null;
		mainSprites = null;
		arrowSprites = null;
		extraSprites = null;
		visibleSlots = new int[]{-1, -1};
		slotIconsPrev = new int[]{-1, -1};
		slotTimers = new int[]{0, 0};
		slotStartY = new int[]{0, 0};
		slotHiddenY = new int[]{0, 0};
		slotShownY = new int[]{0, 0};
		slotCurrentY = new int[]{0, 0};
		slotX = new int[]{0, 0};
		slotPrevX = new int[]{0, 0};
		flags = 0;
	}
	
	/**
	 * The constructor is private so the single instance comes from start(). Passing false turns
	 * off GameCanvas key-event suppression, so keyPressed() and keyReleased() still receive
	 * events.
	 */
	private GameScreen()
	{
		super(false);
	}
	
////////////////////////////////////////////////////////////////////////

	///
	/// Setup
	///
	
	/// Creates and shows the canvas, or brings it back to the front.
	public static final void start(MIDlet owner)
	{
		// Only the first call takes this branch; it resets all static state before any frame runs.
		if (canvas == null)
		{
			midlet = owner;
			gameWidth = 0;
			gameHeight = 0;
			canvas = new GameScreen();
			showDebug = false;
			debugAllowed = false;
			mainSprites = null;
			cameraTarget = null;
			cameraClamp = true;
			cameraSpeed = 42;
			progress = -1;
			progressMax = 0;
			currentScene = null;
			keyBuffer = null;
			keyEnd = 0;
			lastKey = 0;
			keyCaptureState = 0;
			capturedKey = 0;
			redrawScene = false;
			shakeTimer = -1;
			paused = false;
			suspended = false;
			pauseEnabled = false;
			needsClear = true;
			clearColor = 0;
			transitionOut = false;
			stripTimer = -1;
			stripColorFrom = 0;
			stripColorTo = 0;
			stripColor = 0;
			// There are 20 strip offsets, and updateStripHeight() divides gameHeight by the same
			// count.
			stripOffsets = new int[20];
			scrollTick = 0;
			arrowOffset = 0;
			arrowTick = 0;
			graphics = null;
			orientation = -1;
			viewChanges = 0;
			clipStackTop = 0;
			// 20 ints hold five saved clips before saveClip() has to grow the array.
			clipStack = new int[20];
			
			Display display = Display.getDisplay(midlet);
			
			canvas.setFullScreenMode(true);
			display.setCurrent(canvas);
			
			// Spins until the display actually shows the canvas, so that showView() measures the
			// canvas after it has been made current in full-screen mode.
			while (display.getCurrent() != canvas)
			{
				Thread.yield();
			}
			
			ResourceLoader.settings[5] = 0;
			showView(0);
			ResourceLoader.settings[1] = 0;
			ResourceLoader.settings[2] = 0;
			refreshView();
			// Clears the bounds and moves the view to the origin while keeping its size; with a
			// null object the alignment value is not used.
			setBounds(null, 17);
			return;
		}
		
		// Later calls come from showNotify(). They drop keys held across the hide, request a
		// border repaint, and bring the canvas back only if it is suspended and something else is
		// showing.
		clearKeys();
		needsClear = true;
		
		Display display = Display.getDisplay(midlet);
		
		if (suspended && (display.getCurrent() != canvas))
		{
			display.setCurrent(canvas);
		}
	}
	
	/// Loads the main sprite sheets.
	public static final void loadResources(int mode) throws IOException
	{
		// Takes sheets 0-3 of the "/all" resource. Sheet 3 belongs to the progress bar, so
		// startProgress() and drawProgress() need this to have run first.
		ResourceLoader loader = ResourceLoader.load("/all", null, false, mode);
		
		mainSprites = loader.getSprites(0);
		arrowSprites = loader.getSprites(1);
		extraSprites = loader.getSprites(2);
		Assets.progressSprites = loader.getSprites(3);
	}
	
////////////////////////////////////////////////////////////////////////
	
	///
	/// View transformation functions
	///
	
	/// Redetermines the device's size and position attributes.
	public static final void showView(int mode)
	{
		// With orientation 0, the canvas size is used as it is and the game area fills the whole
		// canvas.
		orientation = 0;
		screenWidth = rawWidth = canvas.getWidth();
		screenHeight = rawHeight = canvas.getHeight();
		
		if ((orientation == 1) || (orientation == 3))
		{
			final int t = rawWidth;
			rawWidth = rawHeight;
			rawHeight = t;
		}
		
		gameWidth = rawWidth;
		gameHeight = rawHeight;
		
		gameX = (rawWidth - gameWidth) >> 1;
		gameY = (rawHeight - gameHeight) >> 1;
		
		gameRight = gameX + gameWidth;
		gameBottom = gameY + gameHeight;
		// For a 240x320 canvas this gives gameX 0, gameY 0, centerX 120 and centerY 160.
		centerX = (gameX + gameRight) >> 1;
		centerY = (gameY + gameBottom) >> 1;
		
		// Drops the cached Graphics so that repaintAndWait() fetches a fresh one after a resize.
		graphics = null;
		
		refreshView();
		updateStripHeight();
		
		// Counts how many times the view has been set up.
		viewChanges++;
	}
	
	/// Resets the view onto the whole game area.
	public static final void refreshView()
	{
		// Asks the next paint to repaint the borders and fill the game area black once. It then
		// views the whole game area in fixed point and drops pending keys.
		needsClear = true;
		clearColor = 0;
		
		setView(
			GameObject.toFixed(gameX),
			GameObject.toFixed(gameY),
			GameObject.toFixed(gameWidth),
			GameObject.toFixed(gameHeight)
		);
		
		clearKeys();
	}
	
	/**
	 * All values are fixed point, and every edge, centre and pixel edge is recomputed from them.
	 * width / 2 truncates, so an odd fixed width such as 0x1FF gives a centre offset of 0xFF.
	 */
	public static final void setView(int x, int y, int width, int height)
	{
		viewX = x;
		viewY = y;
		viewW = width;
		viewH = height;
		viewRight = x + width;
		viewBottom = y + height;
		viewCenterX = x + width / 2;
		viewCenterY = y + height / 2;
		viewPixelX = GameObject.toPixels(viewX);
		viewPixelY = GameObject.toPixels(viewY);
		viewPixelRight = GameObject.toPixels(viewRight);
		viewPixelBottom = GameObject.toPixels(viewBottom);
	}
	
	/// Moves the view, optionally keeping it within the bounds.
	public static final void scrollView(int dx, int dy, boolean clamp)
	{
		// Clamping trims the step so the view stays inside the bounds. Example: view X 40, width
		// 50, bounds 0 to 120. A dx of 40 exceeds boundsRight - viewRight = 30, so it becomes 30
		// and the view ends at 70..120. A dx of -60 becomes -40. If the bounds are no wider than
		// the view, that axis does not move at all.
		if (clamp)
		{
			if (boundsW <= viewW)
			{
				dx = 0;
			}
			else if (dx < boundsX - viewX)
			{
				dx = boundsX - viewX;
			}
			else if (dx > boundsRight - viewRight)
			{
				dx = boundsRight - viewRight;
			}
			
			if (boundsH <= viewH)
			{
				dy = 0;
			}
			else if (dy < boundsY - viewY)
			{
				dy = boundsY - viewY;
			}
			else if (dy > boundsBottom - viewBottom)
			{
				dy = boundsBottom - viewBottom;
			}
		}
		
		// Only an axis that actually moved has its pixel edges recomputed.
		if (dx != 0)
		{
			viewX += dx;
			viewRight += dx;
			viewCenterX += dx;
			viewPixelX = GameObject.toPixels(viewX);
			viewPixelRight = GameObject.toPixels(viewRight);
		}
		
		if (dy != 0)
		{
			viewY += dy;
			viewBottom += dy;
			viewCenterY += dy;
			viewPixelY = GameObject.toPixels(viewY);
			viewPixelBottom = GameObject.toPixels(viewBottom);
		}
	}
	
	/**
	 * Pauses the sound and, unless the active game has flag 1024, sets flag 524288 on it. This
	 * only happens when pausing is enabled, and the method does not set the paused field itself.
	 */
	public static final void pauseGame()
	{
		if (pauseEnabled)
		{
			SoundPlayer.pause();
			
			if ((GameObject.activeGame != null) && !GameObject.activeGame.checkFlag(1024))
			{
				GameObject.activeGame.setFlag(524288, true);
			}
		}
	}
	
	/**
	 * Drops keys held while the canvas was hidden and leaves the pause screen.
	 */
	public static final void resumeGame()
	{
		clearKeys();
		paused = false;
	}
	
	///
	/// Canvas methods
	///

	public final void hideNotify()
	{
		// MIDP calls hideNotify() when the canvas leaves the screen, and updateFrame() skips all
		// work while suspended is set.
		suspended = true;
		pauseGame();
	}
	
	public final void showNotify()
	{
		// suspended is cleared before start() runs, so start() does not set the canvas as current
		// again.
		suspended = false;
		start(midlet);
		resumeGame();
	}
	
////////////////////////////////////////////////////////////////////////

	///
	/// Scene management
	///
	
	/// Sets the bounds the view is kept within, aligned by the given flags.
	public static final void setBounds(GameObject object, int align)
	{
		// The bounds copy the object's position and size as they are at this moment; later moves
		// of the object do not change them.
		if (object != null)
		{
			boundsX = object.x;
			boundsY = object.y;
			boundsW = object.getWidth();
			boundsH = object.getHeight();
			boundsRight = boundsX + boundsW;
			boundsBottom = boundsY + boundsH;
			alignView(align);
			return;
		}
		
		boundsX = 0;
		boundsY = 0;
		boundsW = 0;
		boundsH = 0;
		boundsRight = 0;
		boundsBottom = 0;
		setView(0, 0, viewW, viewH);
	}
	
	/// Places the view within the bounds: 1 centres, 8 right aligns, 2 middles, 0x20 bottom aligns.
	public static final void alignView(int align)
	{
		// Horizontal flags are tested in the order 1 then 8, and vertical flags 2 then 0x20, so 1
		// wins over 8. Example: bounds X 0, width 1000, view width 200 with flag 1 gives x = 0 +
		// 500 - 100 = 400.
		int x = boundsX;
		
		if ((align & 1) != 0)
		{
			x = boundsX + (boundsW >> 1) - (viewW >> 1);
		}
		else if ((align & 8) != 0)
		{
			x = boundsX + boundsW - viewW;
		}
		
		int y = boundsY;
		
		if ((align & 2) != 0)
		{
			y = boundsY + (boundsH >> 1) - (viewH >> 1);
		}
		else if ((align & 0x20) != 0)
		{
			y = boundsY + boundsH - viewH;
		}
		
		setView(x, y, viewW, viewH);
		
		// With a camera target, the aligned view is then scrolled to centre on it, kept within the
		// bounds if cameraClamp is set.
		if (cameraTarget != null)
		{
			scrollView(cameraTarget.getCenterX() - viewCenterX, cameraTarget.getCenterY() - viewCenterY, cameraClamp);
		}
	}
	
	/// Runs the given scene until it finishes or the timeout passes.
	public static final void runScene(GameObject scene, int frameMillis, int steps, int timeout)
	{
		// The caller's scene is saved so that a nested runScene() restores it on exit.
		GameObject previous = currentScene;
		long endTime;
		
		// A timeout of 0 or less means no deadline; otherwise it becomes an absolute end time.
		if ((endTime = timeout) > 0L)
		{
			endTime += System.currentTimeMillis();
		}
		
		currentScene = scene;
		scene.setFlag(3, false);
		
		// Flag 1 ends the loop. Each pass runs `steps` rounds of key and game updates, then one
		// paint that sleeps the rest of frameMillis. For example, 40 ms frames with 15 ms of
		// updates ask for 25 ms, with a 10 ms floor inside repaintAndWait().
		while (!scene.checkFlag(1))
		{
			frameTime = System.currentTimeMillis();
			
			// The deadline is checked before the frame's updates, so an expired scene gets no
			// further update.
			if ((endTime > 0L) && (frameTime > endTime))
			{
				break;
			}
			
			for (int step = 0; step < steps; step++)
			{
				updateKeys();
				updateFrame();
			}
			
			repaintAndWait(true, frameMillis - (System.currentTimeMillis() - frameTime));
		}
		
		// Flag 2 is set whether the scene finished or timed out.
		scene.setFlag(2, true);
		currentScene = previous;
	}
	
////////////////////////////////////////////////////////////////////////

	///
	/// Progress bar
	///
	
	public static final int advanceProgress(int amount)
	{
		// Negative amounts throw and zero does nothing. Otherwise progress is capped at
		// progressMax and the bar is repainted at once, so progress 150 of 156 plus 10 stops at
		// 156. The return value is the amount asked for, not the amount applied.
		if (amount < 0)
		{
			throw new IllegalArgumentException("progress bogus");
		}
		
		if (amount != 0)
		{
			progress += amount;
			
			if (progress > progressMax)
			{
				progress = progressMax;
			}
			
			repaintAndWait(true, 0L);
		}
		
		return amount;
	}
	
	/// Shows an empty progress bar, its width a whole number of frames.
	public static final int startProgress()
	{
		// Picks a frame with GameObject.random(1, frameCount - 1), then rounds two thirds of
		// gameWidth to the nearest multiple of that frame's width. With gameWidth 240 the target
		// is 160: a frame width of 9 leaves remainder 7 > 4, giving 153 + 9 = 162, while a width
		// of 12 leaves remainder 4, giving 156.
		progress = 0;
		progressFrame = GameObject.random(1, Assets.progressSprites.frameCount - 1);
		progressMax = gameWidth * 2 / 3;
		
		short frameWidth = Assets.progressSprites.getFrame(progressFrame)[2];
		int remainder = progressMax % frameWidth;
		
		progressMax -= remainder;
		
		if (remainder > frameWidth >> 1)
		{
			progressMax += frameWidth;
		}
		
		repaintAndWait(true, 0L);
		
		return progressMax;
	}
	
	public static final void finishProgress(boolean complete)
	{
		// When asked to complete an active bar, fills it to progressMax and pauses 100 ms so the
		// full bar is seen. In every case, progress -1 then hides the bar.
		if (complete && (progress >= 0))
		{
			advanceProgress(progressMax - progress);
			
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException ie)
			{
			}
		}
		
		progress = -1;
	}
	
////////////////////////////////////////////////////////////////////////

	///
	/// Clipping
	///
	
	/// Intersects the current clip with the given rectangle.
	public static final void clipRect(Graphics g, int x, int y, int width, int height)
	{
		// Narrows the tracked clip to its intersection with the rectangle and applies it to g; an
		// empty result becomes a 0x0 clip at the origin. Example: a clip of 0,0 to 240,320
		// intersected with 200,300 at 100x100 gives 200,300 at 40x20.
		int right = x + width;
		int bottom = y + height;
		
		if (x > clipX)
		{
			clipX = x;
		}
		
		if (right < clipRight)
		{
			clipRight = right;
		}
		
		clipW = clipRight - clipX;
		
		if (y > clipY)
		{
			clipY = y;
		}
		
		if (bottom < clipBottom)
		{
			clipBottom = bottom;
		}
		
		clipH = clipBottom - clipY;
		
		if ((clipW <= 0) || (clipH <= 0))
		{
			clipX = 0;
			clipY = 0;
			clipRight = 0;
			clipBottom = 0;
			clipW = 0;
			clipH = 0;
		}
		
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Replaces the tracked clip outright, with no intersection.
	 */
	public static final void setClip(Graphics g, int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
		clipRight = clipX + clipW;
		clipBottom = clipY + clipH;
		
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Saves the current clip, then narrows it; pair this with restoreClip(g, true).
	 */
	public static final void pushClip(Graphics g, int x, int y, int width, int height)
	{
		saveClip();
		clipRect(g, x, y, width, height);
	}
	
	public static final void saveClip()
	{
		// When full, the array grows by one entry (4 ints). Because the length starts at 20 and
		// only grows by 4, the top always lands on an entry boundary.
		if (clipStackTop == clipStack.length)
		{
			int[] grown = new int[clipStack.length + 4];
			System.arraycopy(clipStack, 0, grown, 0, clipStack.length);
			clipStack = grown;
		}
		
		clipStack[clipStackTop++] = clipX;
		clipStack[clipStackTop++] = clipY;
		clipStack[clipStackTop++] = clipW;
		clipStack[clipStackTop++] = clipH;
	}
	
	/// Restores the last saved clip, removing it from the stack if asked to.
	public static final void restoreClip(Graphics g, boolean pop)
	{
		// Reads the top entry, so a matching saveClip() must come first. A null g only pops; pop
		// false reapplies the saved clip and keeps it for reuse.
		if (g != null)
		{
			setClip(g, clipStack[clipStackTop - 4], clipStack[clipStackTop - 3], clipStack[clipStackTop - 2], clipStack[clipStackTop - 1]);
		}
		
		if (pop)
		{
			clipStackTop -= 4;
		}
	}
	
////////////////////////////////////////////////////////////////////////

	///
	/// User input
	///
	
	public final synchronized void keyReleased(int keyCode)
	{
		// Maps the key to the same bit keyPressed() would set and records it in keysReleasedCtl;
		// the held bit is dropped on the next updateKeys(). -6 and -202 share bit 512, and -7 and
		// -203 share bit 1024.
		int mask = 0;
		
		if (keyCode == -6)
		{
			mask = 512;
		}
		else if (keyCode == -7)
		{
			mask = 1024;
		}
		else if (keyCode == -202)
		{
			mask = 512;
		}
		else if (keyCode == -203)
		{
			mask = 1024;
		}
		
		if (mask != 0)
		{
			keysReleasedCtl |= mask;
			return;
		}
		
		if (mask == 0)
		{
			// Digits '0' to '9' (codes 48-57) map to 1 << (20 + n), so '5' gives 33554432.
			switch (keyCode)
			{
				case 48:
					mask = 1048576;
					break;
				case 49:
					mask = 2097152;
					break;
				case 50:
					mask = 4194304;
					break;
				case 51:
					mask = 8388608;
					break;
				case 52:
					mask = 16777216;
					break;
				case 53:
					mask = 33554432;
					break;
				case 54:
					mask = 67108864;
					break;
				case 55:
					mask = 134217728;
					break;
				case 56:
					mask = 268435456;
					break;
				case 57:
					mask = 536870912;
					break;
				default:
					break;
			}
		}
		
		if (mask == 0)
		{
			// Other keys go through the device's game action: UP gives 2, LEFT 4, RIGHT 32, DOWN
			// 64 and FIRE 256.
			switch (getGameAction(keyCode))
			{
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 4;
					break;
				case 5:
					mask = 32;
					break;
				case 6:
					mask = 64;
					break;
				case 8:
					mask = 256;
					break;
				default:
					break;
			}
		}
		
		if (mask == 0)
		{
			// The last resort is the fixed code table in keyToMask().
			mask = keyToMask(keyCode);
		}
		
		if (mask != 0)
		{
			keysReleasedCtl |= mask;
		}
	}
	
	/// Maps touches on the on-screen keypad to key presses, by screen width.
	public final void pointerPressed(int x, int y)
	{
		// Each supported width has two rows of touch buttons along the top of the screen. The top
		// row sends -6, '1', '2', '3' and -7; the bottom row sends '7', '9', '4', '8', '6' and
		// '5'. Other widths ignore touches. Bounds are inclusive and tested in order, so at width
		// 360 an x of 147 hits the '1' box first.
		if (gameWidth == 240)
		{
			if ((x >= 2) && (x <= 52) && (y >= 2) && (y <= 40))
			{
				keyPressed(-6);
				return;
			}
			
			if ((x >= 189) && (x <= 238) && (y >= 2) && (y <= 40))
			{
				keyPressed(-7);
				return;
			}
			
			if ((x >= 54) && (x <= 97) && (y >= 2) && (y <= 40))
			{
				keyPressed(49);
				return;
			}
			
			if ((x >= 99) && (x <= 142) && (y >= 2) && (y <= 40))
			{
				keyPressed(50);
				return;
			}
			
			if ((x >= 144) && (x <= 187) && (y >= 2) && (y <= 40))
			{
				keyPressed(51);
				return;
			}
			
			if ((x >= 2) && (x <= 27) && (y >= 42) && (y <= 80))
			{
				keyPressed(55);
				return;
			}
			
			if ((x >= 29) && (x <= 52) && (y >= 42) && (y <= 80))
			{
				keyPressed(57);
				return;
			}
			
			if ((x >= 54) && (x <= 97) && (y >= 42) && (y <= 80))
			{
				keyPressed(52);
				return;
			}
			
			if ((x >= 99) && (x <= 142) && (y >= 42) && (y <= 80))
			{
				keyPressed(56);
				return;
			}
			
			if ((x >= 144) && (x <= 187) && (y >= 42) && (y <= 80))
			{
				keyPressed(54);
				return;
			}
			
			if ((x >= 189) && (x <= 238) && (y >= 42) && (y <= 80))
			{
				keyPressed(53);
				return;
			}
		}
		else if (gameWidth == 360)
		{
			if ((x >= 2) && (x <= 79) && (y >= 2) && (y <= 61))
			{
				keyPressed(-6);
				return;
			}
			
			if ((x >= 281) && (x <= 358) && (y >= 2) && (y <= 61))
			{
				keyPressed(-7);
				return;
			}
			
			if ((x >= 80) && (x <= 147) && (y >= 2) && (y <= 61))
			{
				keyPressed(49);
				return;
			}
			
			if ((x >= 147) && (x <= 214) && (y >= 2) && (y <= 61))
			{
				keyPressed(50);
				return;
			}
			
			if ((x >= 214) && (x <= 280) && (y >= 2) && (y <= 61))
			{
				keyPressed(51);
				return;
			}
			
			if ((x >= 2) && (x <= 40) && (y >= 62) && (y <= 120))
			{
				keyPressed(55);
				return;
			}
			
			if ((x >= 41) && (x <= 79) && (y >= 62) && (y <= 120))
			{
				keyPressed(57);
				return;
			}
			
			if ((x >= 80) && (x <= 147) && (y >= 62) && (y <= 120))
			{
				keyPressed(52);
				return;
			}
			
			if ((x >= 147) && (x <= 214) && (y >= 62) && (y <= 120))
			{
				keyPressed(56);
				return;
			}
			
			if ((x >= 214) && (x <= 280) && (y >= 62) && (y <= 120))
			{
				keyPressed(54);
				return;
			}
			
			if ((x >= 281) && (x <= 358) && (y >= 62) && (y <= 120))
			{
				keyPressed(53);
				return;
			}
		}
		else if (gameWidth == 480)
		{
			if ((x >= 3) && (x <= 105) && (y >= 3) && (y <= 81))
			{
				keyPressed(-6);
				return;
			}
			
			if ((x >= 375) && (x <= 477) && (y >= 3) && (y <= 81))
			{
				keyPressed(-7);
				return;
			}
			
			if ((x >= 107) && (x <= 195) && (y >= 3) && (y <= 81))
			{
				keyPressed(49);
				return;
			}
			
			if ((x >= 196) && (x <= 284) && (y >= 3) && (y <= 81))
			{
				keyPressed(50);
				return;
			}
			
			if ((x >= 285) && (x <= 373) && (y >= 3) && (y <= 81))
			{
				keyPressed(51);
				return;
			}
			
			if ((x >= 3) && (x <= 54) && (y >= 82) && (y <= 160))
			{
				keyPressed(55);
				return;
			}
			
			if ((x >= 55) && (x <= 105) && (y >= 82) && (y <= 160))
			{
				keyPressed(57);
				return;
			}
			
			if ((x >= 107) && (x <= 195) && (y >= 82) && (y <= 160))
			{
				keyPressed(52);
				return;
			}
			
			if ((x >= 196) && (x <= 284) && (y >= 82) && (y <= 160))
			{
				keyPressed(56);
				return;
			}
			
			if ((x >= 285) && (x <= 373) && (y >= 82) && (y <= 160))
			{
				keyPressed(54);
				return;
			}
			
			if ((x >= 375) && (x <= 477) && (y >= 82) && (y <= 160))
			{
				keyPressed(53);
			}
		}
	}

	public final void pointerReleased(int x, int y)
	{
		// The pressed button is not tracked, so every button's key is released. Releasing a key
		// that is not held only sets a released bit, which updateKeys() discards.
		keyReleased(53);
		keyReleased(50);
		keyReleased(49);
		keyReleased(57);
		keyReleased(55);
		keyReleased(51);
		keyReleased(52);
		keyReleased(54);
		keyReleased(56);
		keyReleased(-6);
		keyReleased(-7);
	}
	
	public final void pointerDragged(int x, int y)
	{
	}
	
	/**
	 * Synchronized with updateKeys() through the canvas lock. The codes -6, -7, -202 and -203 are
	 * handled first and return early, skipping the digit and game-action lookups.
	 */
	public final synchronized void keyPressed(int keyCode)
	{
		int mask = 0;
		
		if (keyCode == -6)
		{
			mask = 512;
		}
		else if (keyCode == -7)
		{
			mask = 1024;
		}
		else if (keyCode == -202)
		{
			mask = 512;
		}
		else if (keyCode == -203)
		{
			mask = 1024;
		}
		
		if (mask != 0)
		{
			// In capture mode the key is only stored in capturedKey and capture ends; no mask bit
			// is set and no text is appended.
			if (keyCaptureState == 1)
			{
				capturedKey = keyCode;
				keyCaptureState = 0;
			}
			else
			{
				if (keyBuffer != null)
				{
					appendText(keyCode);
				}
				
				keysHeldCtl |= mask;
				// Clearing the released bit stops an earlier release in the same frame from
				// cancelling this press.
				keysReleasedCtl &= ~mask;
				keysPressedCtl |= mask;
			}
			
			lastKey = keyCode;
			return;
		}
		
		switch (keyCode)
		{
			case 48:
				mask = 1048576;
				break;
			case 49:
				mask = 2097152;
				break;
			case 50:
				mask = 4194304;
				break;
			case 51:
				mask = 8388608;
				break;
			case 52:
				mask = 16777216;
				break;
			case 53:
				mask = 33554432;
				break;
			case 54:
				mask = 67108864;
				break;
			case 55:
				mask = 134217728;
				break;
			case 56:
				mask = 268435456;
				break;
			case 57:
				mask = 536870912;
				break;
			default:
				break;
		}
		
		if (mask == 0)
		{
			switch (getGameAction(keyCode))
			{
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 4;
					break;
				case 5:
					mask = 32;
					break;
				case 6:
					mask = 64;
					break;
				case 8:
					mask = 256;
					break;
				default:
					break;
			}
		}
		
		// The capture branch below is the same as above: a captured key sets no mask bit.
		if (keyCaptureState == 1)
		{
			capturedKey = keyCode;
			keyCaptureState = 0;
		}
		else
		{
			if (keyBuffer != null)
			{
				appendText(keyCode);
			}
			
			if (mask == 0)
			{
				// keyToMask() is used only when neither the digit table nor the game action gave a
				// bit. Unknown codes leave the mask at 0, so nothing is set.
				mask = keyToMask(keyCode);
			}
			
			keysHeldCtl |= mask;
			keysReleasedCtl &= ~mask;
			keysPressedCtl |= mask;
		}
		
		// lastKey is what the debug box shows.
		lastKey = keyCode;
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
	}
	
	/// Converts a key code to its key mask bit.
	public static final int keyToMask(int keyCode)
	{
		// A fixed code table, independent of the device's game actions: -3 gives 4, -4 gives 32,
		// -1 gives 2, -2 gives 64, -5 gives 256, -202 gives 512 and -203 gives 1024. Digits map as
		// in keyPressed(), 42 ('*') gives 131072, 35 ('#') gives 65536, -204 gives 524288 and -200
		// gives 8192. Any other code gives 0.
		int mask = 0;
		
		if (keyCode != -3)
		{
			if (keyCode != -4)
			{
				if (keyCode != -1)
				{
					if (keyCode != -2)
					{
						if (keyCode != -5)
						{
							if (keyCode != -202)
							{
								if (keyCode != -203)
								{
									if (keyCode == 48)
									{
										mask = 1048576;
									}
									else if (keyCode == 49)
									{
										mask = 2097152;
									}
									else if (keyCode == 50)
									{
										mask = 4194304;
									}
									else if (keyCode == 51)
									{
										mask = 8388608;
									}
									else if (keyCode == 52)
									{
										mask = 16777216;
									}
									else if (keyCode == 53)
									{
										mask = 33554432;
									}
									else if (keyCode == 54)
									{
										mask = 67108864;
									}
									else if (keyCode == 55)
									{
										mask = 134217728;
									}
									else if (keyCode == 56)
									{
										mask = 268435456;
									}
									else if (keyCode == 57)
									{
										mask = 536870912;
									}
									else if (keyCode == 42)
									{
										mask = 131072;
									}
									else if (keyCode == 35)
									{
										mask = 65536;
									}
									else if (keyCode == -204)
									{
										mask = 524288;
									}
									else if (keyCode == -200)
									{
										mask = 8192;
									}
								}
								else
								{
									mask = 1024;
								}
							}
							else
							{
								mask = 512;
							}
						}
						else
						{
							mask = 256;
						}
					}
					else
					{
						mask = 64;
					}
				}
				else
				{
					mask = 2;
				}
			}
			else
			{
				mask = 32;
			}
		}
		else
		{
			mask = 4;
		}
		
		return mask;
	}
	
	/// Makes the next key press be stored in capturedKey.
	public static final void beginKeyCapture()
	{
		// The next keyPressed() of any key stores its code in capturedKey and resets the state to
		// 0; capturedKey reads 0 until then.
		capturedKey = 0;
		keyCaptureState = 1;
	}
	
	/// Adds a key to the text buffer; '#' ends the input.
	private static void appendText(int key)
	{
		// Only positive codes count as text. '#' (35) ends input by dropping the buffer and
		// closing the debug screen, and characters past the buffer's length are ignored.
		if (key > 0)
		{
			if (key == 35)
			{
				showDebug = false;
				keyBuffer = null;
				return;
			}
			
			if (keyEnd < keyBuffer.length)
			{
				keyBuffer[keyEnd] = (char)key;
				keyEnd++;
			}
		}
	}
	
	public static final int getHeld()
	{
		// Returns 0 while the debug screen shows, so the game ignores keys during that time.
		if (showDebug)
		{
			return 0;
		}
		
		return keysHeld;
	}
	
	public static final int getPressed()
	{
		if (showDebug)
		{
			return 0;
		}
		
		return keysPressed;
	}
	
	/**
	 * Clears both the raw masks and the per-frame masks.
	 */
	public static final void clearKeys()
	{
		keysHeldCtl = 0;
		keysReleasedCtl = 0;
		keysPressedCtl = 0;
		keysHeld = 0;
		keysPressed = 0;
	}
	
	/**
	 * Keeps held keys but forgets press edges, so a press is not handled twice.
	 */
	public static final void clearPressedKeys()
	{
		keysPressedCtl = 0;
		keysPressed = 0;
	}
	
	/// Copies the raw key state into the frame's key state; stale held keys are dropped.
	/// It holds the canvas's lock, as the key handlers do.
	private static void updateKeys()
	{
		synchronized (canvas)
		{
			keysHeld = keysHeldCtl;
			keysPressed = keysPressedCtl;
			
			keysHeldCtl &= ~keysReleasedCtl;
			keysReleasedCtl = 0;
			keysPressedCtl = 0;
			
			// Example: a key pressed and released between frames appears in keysHeld and
			// keysPressed for this frame, then is gone. If more than 500 ms passed since the
			// previous update and keys are still held, every key state is cleared.
			if ((keysHeldCtl != 0) && ((frameTime - keyTimer) > 500L))
			{
				clearKeys();
			}
			
			keyTimer = frameTime;
		}
	}
	
////////////////////////////////////////////////////////////////////////

	///
	/// Rendering and simulation
	///
	
	/// Converts a fixed point scene X to a screen X.
	public static final int toScreenX(int x)
	{
		// Drops the 8 fractional bits, then offsets by the view and the game area. For example, x
		// 0x6400 (100 px) with viewPixelX 40 and gameX 0 gives 60.
		return (x >> 8) - viewPixelX + gameX;
	}
	
	/// Converts a fixed point scene Y to a screen Y.
	public static final int toScreenY(int y)
	{
		return (y >> 8) - viewPixelY + gameY;
	}
	
	/// Whether the given bounds at the given position touch the current clip.
	public static final boolean isVisible(int x, int y, short[] bounds)
	{
		// bounds holds an x offset, y offset, width and height, like emptyBounds. The shifted box
		// is tested against the current clip edges with GameObject.intersects().
		int left = x + bounds[0];
		int top = y + bounds[1];
		
		return GameObject.intersects(left, top, left + bounds[2], top + bounds[3], clipX, clipY, clipRight, clipBottom);
	}
	
	/// Advances the game by one frame.
	private static void updateFrame()
	{
		// Nothing runs while the canvas is hidden. Slot animations and the debug toggle run even
		// while paused; everything else waits.
		if (suspended)
		{
			return;
		}
		
		updateSlots();
		
		if (!paused)
		{
			frameCount++;
			SoundPlayer.update();
			
			if (currentScene != null)
			{
				// During a strip transition the scene still updates, but keysHeld and keysPressed
				// are cleared so its input is ignored. Once the timer reaches 0 it is set to -1,
				// so paint() stops drawing strips.
				if (isTransitionRunning())
				{
					updateTransition();
					keysHeld = 0;
					keysPressed = 0;
				}
				else
				{
					stripTimer = -1;
				}
				
				currentScene.update();
				
				// 0x2000300 combines the '5' key (33554432), bit 512 and FIRE (256). On a scene
				// for which testFlags(16, 1) holds, any of these finishes it.
				if (currentScene.testFlags(16, 1) && ((keysPressed & 0x2000300) != 0))
				{
					currentScene.setFlag(1, true);
				}
			}
			
			// shakeTimer counts down once per frame, and reaching -1 stops vibration with
			// vibrate(0). renderScene() shakes only while the timer is above 0.
			if (shakeTimer >= 0)
			{
				shakeTimer--;
				
				if (shakeTimer < 0)
				{
					Display.getDisplay(midlet).vibrate(0);
				}
			}
			
			if (cameraTarget != null)
			{
				int dx;
				
				// Gaps of 1 or less pass through unchanged. Larger gaps are divided by 255 before
				// scaling, so a gap of 2550 moves 10 * 42 = 420 at the default speed, while a gap
				// of 200 gives 0.
				if (((dx = cameraTarget.getCenterX() - viewCenterX) > 1) || (dx < -1))
				{
					dx = dx / 255 * cameraSpeed;
				}
				
				int dy;
				
				if (((dy = cameraTarget.getCenterY() - viewCenterY) > 1) || (dy < -1))
				{
					dy = dy / 255 * cameraSpeed;
				}
				
				scrollView(dx, dy, cameraClamp);
			}
		}
		
		// Tested on the press mask, so each press toggles once; without debugAllowed the screen is
		// forced off.
		if ((keysPressed & 0x20000) != 0)
		{
			showDebug = debugAllowed ? !showDebug : false;
		}
	}
	
	/// Paints a frame, then waits at least the given time and until painting is done.
	private static void repaintAndWait(boolean redraw, long minMillis)
	{
		// Paints into the off-screen Graphics on the calling thread and flushes it. It then sleeps
		// what is left of minMillis, never less than 10 ms: a minimum of 25 with 8 ms of painting
		// sleeps 17. The yield loop waits for paint() to clear redrawScene.
		redrawScene = redraw;
		
		if (graphics == null)
		{
			// Fetched lazily, because showView() sets it to null.
			graphics = canvas.getGraphics();
		}
		
		long start = System.currentTimeMillis();
		
		canvas.paint(graphics);
		canvas.flushGraphics();
		
		long elapsed;
		long wait;
		
		if ((elapsed = System.currentTimeMillis() - start) < minMillis)
		{
			wait = minMillis - elapsed;
		}
		else
		{
			wait = 0L;
		}
		
		try
		{
			Thread.sleep(wait > 10L ? wait : 10L);
		}
		catch (InterruptedException ie)
		{
		}
		
		while (redrawScene)
		{
			Thread.yield();
		}
	}
	
	/**
	 * True only during a paint requested with redraw set; paint() and renderScene() skip the scene
	 * otherwise.
	 */
	public static final boolean isRedrawing()
	{
		return redrawScene;
	}
	
	public final void paint(Graphics g)
	{
		/// MicroEmulator's flushGraphics() repaints the screen through paint(): show the frame drawn.
		if (g != graphics)
		{
			super.paint(g);
			return;
		}
		
		try
		{
			// Nothing is drawn until showView() has set a size. redrawScene is still cleared here,
			// or repaintAndWait() would keep yielding.
			if ((gameWidth == 0) || (gameHeight == 0) || (g == null))
			{
				redrawScene = false;
				return;
			}
			
			scrollTick -= 2;
			arrowOffset = -(arrowTick++ >> 2 & 1);
			
			// Borders exist only when the game area is smaller than the canvas. They are filled
			// with the scene's background colour once, until needsClear is set again.
			int borderY = (rawHeight - gameHeight) / 2;
			int borderX = (rawWidth - gameWidth) / 2;
			
			if (needsClear && ((borderY > 0) || (borderX > 0)))
			{
				g.setColor((currentScene != null)? currentScene.getBackgroundColor() : 0);
				setClip(g, 0, 0, rawWidth, rawHeight);
				g.fillRect(0, 0, rawWidth, rawHeight);
				needsClear = false;
			}
			
			setClip(g, gameX, gameY, gameWidth, gameHeight);
			
			// clearColor is a one-shot fill: refreshView() sets it to 0, and after one fill it
			// goes back to -1.
			if (clearColor != -1)
			{
				g.setColor(clearColor);
				g.fillRect(gameX, gameY, gameWidth, gameHeight);
				clearColor = -1;
			}
			
			// While closing, only the strips are drawn over the last frame.
			if (!transitionOut)
			{
				// The pause screen is a black area with sprite 1 centred, plus either a progress
				// bar halfway between the centre and the bottom or the HUD slots.
				if (paused)
				{
					g.setColor(0);
					g.fillRect(gameX, gameY, gameWidth, gameHeight);
					
					Renderer.drawSprite(g, 1, centerX, centerY, true, 0);
					
					if (progress >= 0)
					{
						drawProgress(g, (centerY + gameBottom) >> 1, progress);
					}
					else
					{
						renderSlots(g);
					}
				}
				else
				{
					// The scene is drawn only on a redraw paint and when checkAnyFlag(3) is false;
					// flag 32 asks for a background fill first.
					if (isRedrawing() && (currentScene != null) && !currentScene.checkAnyFlag(3))
					{
						if (currentScene.checkFlag(32))
						{
							g.setColor(currentScene.getBackgroundColor());
							g.fillRect(gameX, gameY, gameWidth, gameHeight);
						}
						
						renderScene(g, gameX, gameY, false);
						currentScene.renderHud(g);
						renderSlots(g);
						g.setColor(currentScene.getForegroundColor());
					}
					
					if (progress >= 0)
					{
						drawProgress(g, centerY, progress);
					}
				}
				
				if (showDebug)
				{
					// Holding '0' (bit 0x100000) while the debug box is up adds the last
					// exception's class and message below the other lines.
					final boolean showException = (lastException != null) && ((keysHeldCtl & 0x100000) != 0);
					
					// The box is five font lines high and centred on centerY. Text is drawn at x 0
					// with anchor 20, which is TOP | LEFT.
					int lineHeight = g.getFont().getHeight();
					int boxHeight = 5 * lineHeight;
					int y = centerY - (boxHeight >> 1);
					
					g.setColor(0);
					g.fillRect(gameX, y, gameWidth, boxHeight);
					
					g.setColor(0xFFFFFF);
					g.drawString("lg_8xxx_en_es_de_fr_it_pt", 0, y, 20);
					
					y += lineHeight;
					
					String keyText = "Key: " + lastKey;
					
					try
					{
						// getKeyName() throws for codes the device does not know, in which case
						// the name is simply left out.
						keyText = keyText + " \"" + getKeyName(lastKey) + "\"";
					}
					catch (Exception e)
					{
					}
					
					g.drawString(keyText, 0, y, 20);
					
					y += lineHeight;
					
					// Garbage is collected first so the used and free figures reflect live memory.
					System.gc();
					
					long free = Runtime.getRuntime().freeMemory();
					long used = Runtime.getRuntime().totalMemory() - free;
					
					g.drawString("Used: " + used, 0, y, 20);
					
					y += lineHeight;
					
					g.drawString("Free: " + free, 0, y, 20);
					
					if ((keyBuffer != null) && (keyEnd > 0))
					{
						y += lineHeight;
						g.drawChars(keyBuffer, 0, keyEnd, 0, y, 20);
					}
					
					if (showException)
					{
						int exceptionY = y + lineHeight;
						
						g.drawString(lastException.getClass().getName(), 0, exceptionY, 20);
						g.drawString(String.valueOf(lastException.getMessage()), 0, exceptionY + lineHeight, 20);
					}
				}
			}
			
			// The strips go over everything else, except while a progress bar is up.
			if ((stripTimer >= 0) && (progress < 0))
			{
				renderTransition(g);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showError(e.toString());
		}
		
		redrawScene = false;
	}
	
	/// Renders the current scene at the given position, shaking it while shakeTimer runs.
	public static final void renderScene(Graphics g, int x, int y, boolean fillBackground)
	{
		// Clips to the view's pixel size at (x, y) and restores the caller's clip afterwards.
		// While shakeTimer > 0, gameX and gameY get random offsets within plus or minus shakeTimer
		// for this render only.
		if ((currentScene != null) && isRedrawing())
		{
			int savedX = clipX;
			int savedY = clipY;
			int savedW = clipW;
			int savedH = clipH;
			int width = viewPixelRight - viewPixelX;
			int height = viewPixelBottom - viewPixelY;
			
			clipRect(g, x, y, width, height);
			
			if (fillBackground)
			{
				g.setColor(currentScene.getBackgroundColor());
				g.fillRect(x, y, width, height);
			}
			
			if (shakeTimer > 0)
			{
				int oldX = gameX;
				int oldY = gameY;
				
				gameX += GameObject.random(-shakeTimer, shakeTimer);
				gameY += GameObject.random(-shakeTimer, shakeTimer);
				
				currentScene.render(g);
				
				gameX = oldX;
				gameY = oldY;
			}
			else
			{
				currentScene.render(g);
			}
			
			setClip(g, savedX, savedY, savedW, savedH);
		}
	}
	
	/**
	 * Fills exactly the tracked clip rectangle.
	 */
	public static final void fillClip(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(clipX, clipY, clipW, clipH);
	}
	
	/// Draws a box with a border of the given thickness; a negative colour is skipped.
	public static final void drawFrame(Graphics g, int x, int y, int width, int height, int border, int fillColor, int borderColor)
	{
		// Example with border 2 on a 20x10 box: the inner fill is 16x6 at (x+2, y+2), and the four
		// edge bars leave the outer corners open. Since 20 > 6 and 10 > 6, a 2x2 square one pixel
		// in from each corner rounds them. A box smaller than twice the border is filled solid in
		// the border colour.
		int borders = border << 1;
		
		if ((width >= borders) && (height >= borders))
		{
			if (fillColor >= 0)
			{
				g.setColor(fillColor);
				g.fillRect(x + border, y + border, width - borders, height - borders);
			}
			
			if (borderColor >= 0)
			{
				g.setColor(borderColor);
				g.fillRect(x + border, y, width - borders, border);
				g.fillRect(x, y + border, border, height - borders);
				g.fillRect(x + border, y + height - border, width - borders, border);
				g.fillRect(x + width - border, y + border, border, height - borders);
				
				if ((width > borders + 2) && (height > borders + 2))
				{
					g.fillRect(x + 1, y + 1, border, border);
					g.fillRect(x + width - border - 1, y + 1, border, border);
					g.fillRect(x + 1, y + height - border - 1, border, border);
					g.fillRect(x + width - border - 1, y + height - border - 1, border, border);
				}
			}
		}
		else if (borderColor >= 0)
		{
			g.setColor(borderColor);
			g.fillRect(x, y, width, height);
		}
	}
	
	/// Draws the progress bar at the given Y, filled to the given width.
	public static final void drawProgress(Graphics g, int y, int width)
	{
		// Fills the clip black, then draws a bar 4 px wider than progressMax: a light outline with
		// a darker inside, as tall as the frame. The frame is tiled from 2 px in and clipped to
		// the fill width, so a width of 50 with 12 px frames draws tiles at 0, 12, 24, 36 and 48,
		// the last cut to 2 px.
		fillClip(g, 0);
		
		int barWidth = progressMax + 4;
		int x = centerX - (barWidth >> 1);
		short[] frame = Assets.progressSprites.getFrame(progressFrame);
		
		g.setColor(0xC0C0C0);
		g.fillRect(x, y + 2, barWidth, frame[3]);
		g.setColor(0x515151);
		g.fillRect(x + 1, y + 3, barWidth - 2, frame[3] - 2);
		
		x += 2;
		
		pushClip(g, x, y, width, frame[3]);
		
		int end = x + width;
		
		for (; x < end; x += frame[2])
		{
			Assets.progressSprites.draw(g, x, y, progressFrame, 0);
		}
		
		restoreClip(g, true);
	}
	
////////////////////////////////////////////////////////////////////////

	///
	/// HUD slots
	///
	
	/// Places a HUD item of the given size in a screen corner; sets hudX, hudShownY and hudHiddenY.
	public static final void hud(int position, int width, int height, int marginX, int marginY)
	{
		// Position 0 is bottom-left, 1 bottom-right, 2 top-left, and anything else top-right.
		// Example: a 240x320 area with a 30x20 item at position 1 and margins 4 gives hudX 206,
		// hudShownY 296 and hudHiddenY 320.
		int corner;
		
		if (position == 0)
		{
			corner = 0;
		}
		else if (position == 1)
		{
			corner = 1;
		}
		else if (position == 2)
		{
			corner = 3;
		}
		else
		{
			corner = 2;
		}
		
		if (corner < 2)
		{
			hudX = (corner == 1)? (gameRight - marginX - width) : (gameX + marginX);
			hudShownY = gameBottom - marginY - height;
			hudHiddenY = gameBottom;
			return;
		}
		
		hudX = (corner == 2)? (gameRight - marginX - width) : (gameX + marginX);
		hudShownY = gameY + marginY;
		hudHiddenY = gameY - height;
	}
	
	public static final void initMenu()
	{
		menuIndex = 0;
		menuHeight = mainSprites.dims[3];
	}
	
	/// Changes a slot's icon, sliding the old one out and the new one in.
	public static final void setSlot(int index, int icon)
	{
		// Slot 0 sits bottom-left and the other slot bottom-right. Without a previous icon, the
		// slot starts hidden with timer 288, one 32-step to 256, then slides in. Replacing an icon
		// uses 544: the old icon slides out while the timer is above 256, then the new one slides
		// in as it runs from 256 to 0.
		if (visibleSlots[index] != icon)
		{
			slotIconsPrev[index] = visibleSlots[index];
			slotPrevX[index] = slotX[index];
			visibleSlots[index] = icon;
			
			int position = (index == 0)? 0 : 1;
			
			if (visibleSlots[index] >= 0)
			{
				hud(position, Renderer.getSpriteWidth(visibleSlots[index]), Renderer.getSpriteHeight(visibleSlots[index]), 0, 0);
			}
			else
			{
				// Negative icons are sized by the main sheet's dims.
				hud(position, mainSprites.dims[2], mainSprites.dims[3], 0, 0);
			}
			
			slotX[index] = hudX;
			slotShownY[index] = hudShownY;
			slotHiddenY[index] = hudHiddenY;
			
			if (slotIconsPrev[index] == -1)
			{
				slotCurrentY[index] = hudHiddenY;
				slotStartY[index] = hudHiddenY;
				slotTimers[index] = 288;
				return;
			}
			
			slotStartY[index] = slotCurrentY[index];
			slotTimers[index] = 544;
		}
	}
	
	/// Whether no slot is animating.
	public static final boolean slotsIdle()
	{
		for (int index = 0; index < visibleSlots.length; index++)
		{
			if (slotTimers[index] > 0)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/// Animates all slots: above 256 the old icon slides out, below it the new one slides in.
	public static final void updateSlots()
	{
		// Blends are out of 256. While sliding out, fade 256 means the start position and 0 the
		// hidden one; while sliding in, 256 means hidden and 0 shown. Example slide-in with fade
		// 64, hidden 320 and shown 296: (320*64 + 296*192) >> 8 = 302. A fade of 0 while sliding
		// out snaps to hidden and moves the timer straight to 256.
		for (int index = 0; index < visibleSlots.length; index++)
		{
			if (slotTimers[index] > 0)
			{
				slotTimers[index] -= 32;
				
				if (slotTimers[index] < 0)
				{
					slotTimers[index] = 0;
				}
				
				if (slotTimers[index] > 256)
				{
					int time;
					int fade;
					
					if ((fade = ((time = slotTimers[index] - 256) == 256)? 256 : GameObject.easeInOut(time)) == 0)
					{
						slotCurrentY[index] = slotHiddenY[index];
						slotTimers[index] = 256;
					}
					else
					{
						slotCurrentY[index] = slotStartY[index] * fade + slotHiddenY[index] * (256 - fade) >> 8;
					}
				}
				else
				{
					int time;
					int fade = ((time = slotTimers[index]) == 256)? 256 : GameObject.easeInOut(time);
					
					slotCurrentY[index] = slotHiddenY[index] * fade + slotShownY[index] * (256 - fade) >> 8;
				}
			}
		}
	}
	
	/**
	 * Empties both slots without touching timers or positions.
	 */
	public static final void clearSlots()
	{
		for (int index = 0; index < visibleSlots.length; index++)
		{
			visibleSlots[index] = -1;
			slotIconsPrev[index] = -1;
		}
	}
	
	/// Renders all slot icons; negative icons from -24 up are main sprite frames.
	public static final void renderSlots(Graphics g)
	{
		// While a slot's timer is above 256, it shows the old icon at its old X. Negative icons
		// map to main sheet frames: -24 draws frame 1 and -20 frame 5, while values below -24 or
		// past the sheet draw nothing.
		for (int index = 0; index < visibleSlots.length; index++)
		{
			int icon;
			int x;
			
			if (slotTimers[index] > 256)
			{
				icon = slotIconsPrev[index];
				x = slotPrevX[index];
			}
			else
			{
				icon = visibleSlots[index];
				x = slotX[index];
			}
			
			if (icon >= 0)
			{
				Renderer.drawSprite(g, icon, x, slotCurrentY[index], false, gameWidth >> 1);
			}
			else
			{
				int frame;
				
				if (((frame = icon + 24) >= 0) && (frame < mainSprites.frameCount))
				{
					mainSprites.draw(g, x, slotCurrentY[index], frame + 1, 0);
				}
			}
		}
	}
	
	/// Fills a triangle of the given size pointing in the given direction.
	public static final void drawTriangle(Graphics g, int direction, int x, int y, int size)
	{
		// Built from 1-pixel lines that shrink by 2 each step. Directions 0 and 1 have their
		// widest column at x with the tip to the right; 2 and 3 widest at x + size - 1, tip left;
		// 4 and 5 widest row at the bottom, tip up; 6 and 7 widest row at the top, tip down.
		// Example: size 3 pointing down draws rows 5, 3 and 1 wide, centred on x + 2. Other
		// directions draw nothing.
		int last = size - 1;
		
		if ((direction != 0) && (direction != 1))
		{
			if ((direction != 3) && (direction != 2))
			{
				if ((direction != 5) && (direction != 4))
				{
					if ((direction == 6) || (direction == 7))
					{
						int middle = x + last;
						
						while (size > 0)
						{
							g.fillRect(middle - size + 1, y, (size << 1) - 1, 1);
							size--;
							y++;
						}
					}
				}
				else
				{
					int middle = x + last;
					int bottom = y + last;
					
					while (size > 0)
					{
						g.fillRect(middle - size + 1, bottom, (size << 1) - 1, 1);
						size--;
						bottom--;
					}
				}
			}
			else
			{
				int right = x + last;
				int middle = y + last;
				
				while (size >= 0)
				{
					g.fillRect(right, middle - size + 1, 1, (size << 1) - 1);
					size--;
					right--;
				}
			}
		}
		else
		{
			int middle = y + last;
			
			while (size > 0)
			{
				g.fillRect(x, middle - size + 1, 1, (size << 1) - 1);
				size--;
				x++;
			}
		}
	}
	
	/// Draws bobbing arrows on both sides of a box, above and below it if vertical.
	public static final void drawArrows(Graphics g, int x, int y, int width, int height, boolean flip, boolean centered, boolean vertical)
	{
		// Arrows sit just outside the box and move one pixel toward it on alternate arrowOffset
		// phases. Vertical mode uses frame 2 above and 4 below; otherwise frame 1 left and 3
		// right, and flip swaps each pair. centered treats x, or y when vertical, as the box's
		// centre.
		if (vertical)
		{
			if (centered)
			{
				y -= height >> 1;
			}
			
			int arrowX = x + (width - arrowSprites.dims[2] >> 1);
			
			arrowSprites.draw(g, arrowX, y - arrowOffset - arrowSprites.dims[3], flip ? 4 : 2, 0);
			arrowSprites.draw(g, arrowX, y + arrowOffset + height, flip ? 2 : 4, 0);
			return;
		}
		
		if (centered)
		{
			x -= width >> 1;
		}
		
		int arrowY = y + (height - arrowSprites.dims[3] >> 1);
		
		arrowSprites.draw(g, x - arrowOffset - arrowSprites.dims[2], arrowY, flip ? 3 : 1, 0);
		arrowSprites.draw(g, x + arrowOffset + width, arrowY, flip ? 1 : 3, 0);
	}
	
	/// Shows an error alert and waits ten seconds.
	public static final void showError(String message)
	{
		// A timeout of -2 is Alert.FOREVER, so the alert stays until dismissed; the calling thread
		// then sleeps ten seconds.
		Alert alert = new Alert(null, message, null, AlertType.ERROR);
		
		alert.setTimeout(-2);
		
		Display display = Display.getDisplay(midlet);
		
		display.setCurrent(alert);
		
		try
		{
			Thread.sleep(10000L);
		}
		catch (InterruptedException ie)
		{
		}
	}
	
	/**
	 * Forwards the event to the running scene, if any, and resets scrollTick.
	 */
	public static final void notifyScene(int id, int level, int amount)
	{
		if (currentScene != null)
		{
			currentScene.onEvent(id, level, amount);
		}
		
		scrollTick = 0;
	}
	
////////////////////////////////////////////////////////////////////////

	///
	/// Strip transition
	///
	
	public static final void updateStripHeight()
	{
		// The +1 makes the 20 strips cover the whole height despite rounding down: 320 gives 17 px
		// strips, 340 px in all.
		stripHeight = gameHeight / 20 + 1;
	}
	
	public static final boolean isTransitionRunning()
	{
		if (stripTimer > 0)
		{
			return true;
		}
		
		return false;
	}
	
	/// Closes the screen with strips, optionally fading out the sound too, and waits until done.
	public static final void closeTransition(boolean withSound, int fromColor, int toColor)
	{
		// The timer starts at 256 + 20 * 5 = 356, so the last strip, lagging 5 per index, still
		// gets its full 256. At 20 per update that is 18 updates of at least 40 ms each. The call
		// blocks until the strips finish and, with sound, until playback stops.
		transitionOut = true;
		stripTimer = 256 + stripOffsets.length * 5;
		stripColorFrom = fromColor;
		stripColorTo = toColor;
		
		if (withSound)
		{
			SoundPlayer.fade(-5);
			SoundPlayer.play(-1, 2);
		}
		
		while (isTransitionRunning() || (withSound && SoundPlayer.isPlaying()))
		{
			if (withSound)
			{
				SoundPlayer.update();
			}
			
			updateTransition();
			repaintAndWait(true, 40L);
		}
		
		// Afterwards the strips stop drawing and both slots are emptied.
		stripTimer = -1;
		transitionOut = false;
		clearSlots();
	}
	
	/// Starts opening the screen with strips.
	public static final void openTransition(int fromColor, int toColor)
	{
		// Unlike closing, this only arms the timer. updateFrame() advances it during runScene(),
		// and keys are ignored until it ends.
		ResourceLoader.release();
		transitionOut = false;
		stripTimer = 256 + stripOffsets.length * 5;
		stripColorFrom = fromColor;
		stripColorTo = toColor;
	}
	
	/// Updates the strip offsets; even strips cover from the left, odd ones from the right.
	private static void updateTransition()
	{
		// Strip i uses stripTimer - 5 * i, clamped to 0..256, so lower strips lag. Strip 0's time
		// also drives the colour blend. Closing uses 256 - time, running the width curve
		// easeOut(time) * gameWidth >> 8 the other way.
		if (stripTimer > 0)
		{
			stripTimer -= 20;
			
			if (stripTimer < 0)
			{
				stripTimer = 0;
			}
			
			for (int index = 0; index < stripOffsets.length; index++)
			{
				int time;
				
				if ((time = stripTimer - index * 5) > 256)
				{
					time = 256;
				}
				
				if (time < 0)
				{
					time = 0;
				}
				
				if (index == 0)
				{
					stripColor = GameObject.blendColor(stripColorFrom, stripColorTo, time);
				}
				
				if (transitionOut)
				{
					time = 256 - time;
				}
				
				int width = GameObject.easeOut(time) * gameWidth >> 8;
				
				if ((index & 1) == 0)
				{
					stripOffsets[index] = -width;
				}
				else
				{
					stripOffsets[index] = width;
				}
			}
		}
	}
	
	/**
	 * Negative offsets fill from the left edge and others from the right, stacked stripHeight
	 * apart from gameY.
	 */
	public static final void renderTransition(Graphics g)
	{
		if ((stripTimer >= 0) || transitionOut)
		{
			int y = gameY;
			
			g.setColor(stripColor);
			
			for (int index = 0; index < stripOffsets.length; index++)
			{
				if (stripOffsets[index] < 0)
				{
					g.fillRect(gameX, y, -stripOffsets[index], stripHeight);
				}
				else
				{
					g.fillRect(gameX + gameWidth - stripOffsets[index], y, stripOffsets[index], stripHeight);
				}
				
				y += stripHeight;
			}
		}
	}
}
