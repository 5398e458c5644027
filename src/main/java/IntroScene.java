/*
 * Plays the startup sequence as a state machine and then hands a dimmed snapshot of the 3D scene
 * to the menu. The sequence runs from a loading bar, through two splash images and two animated 3D
 * worlds, to a final logo. update() is called once per frame: it reads the key held, moves the
 * state on when the tick count for the current state runs out, animates the worlds and then forces
 * a repaint. paint() draws from the same state fields. startIntro() must run first, because it
 * loads both worlds and sets state to STATE_ANIM0. A key press skips to STATE_END; a second one
 * shows the menu, or a memory message if the snapshot cannot be allocated.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class IntroScene implements GameView
{
	/* Constants */
	
	private static final int NO_KEY = -9999;
	
	/**
	 * paint() relies on this order: every state from STATE_ANIM2 upward first renders a 3D world.
	 */
	private static final byte
		STATE_LOAD		= 0,
		STATE_MESSAGE	= 1,
		STATE_ANIM0		= 2,
		STATE_ANIM1		= 3,
		STATE_ANIM2		= 4,
		STATE_ANIM3		= 5,
		STATE_REV_LOAD	= 6,
		STATE_END		= 7;
	
	/* Variables */
	
	private byte state;
	
	private GameMidlet midlet;
	private GameScreen canvas;
	
	/**
	 * Length of the intro animation in ticks, read from keyframe sequence 2 of intro.m3g.
	 */
	private int duration;
	
	/**
	 * Only the latest pressed code is kept; any release clears it.
	 */
	private int pressedKey;
	/**
	 * keyHoldCount counts the updates the same key has been held, so an action fires only on the
	 * first of them.
	 */
	private int lastKey, keyHoldCount;
	
	/**
	 * stateTicks is recomputed as frameCounter * 50 at the end of each update, so transitions
	 * compare against the previous frame's value.
	 */
	private int frameCounter, stateTicks;
	
	/**
	 * Tick limits: 1500 ticks is 30 frames at 50 per frame, and revLength passes after 40 frames
	 * because ticks run four times faster in STATE_REV_LOAD.
	 */
	private int logoLength, revLength;
	
	private String[] messageLines;
	
	/**
	 * Read by the loading bar, which raises it by at most one per paint until it reaches the
	 * midlet's own progress.
	 */
	public int loadProgress;
	
	private Group logoGroup, backGroup;
	
	private World introWorld, revWorld;
	private Camera camera;
	
	private Graphics3D graphics3D;
	private Transform transform;
	
	private Image splashImage;
	
	private Mesh logoMesh, backMesh;
	
	/**
	 * Three child nodes of each model, with user IDs 1000 to 1002, that spin every animated frame.
	 */
	private Node[] logoNodes, backNodes;
	
	/**
	 * Output buffer for GameResources.transformPoint; only the first three entries are used as a
	 * translation.
	 */
	private float[] translation;
	
	private boolean active;
	
	/**
	 * scrollX is the horizontal centre of the final logo. scrollStep is the animation length in
	 * frames, and scrollLimit is the frame at which the logo starts sliding in.
	 */
	private int scrollX, scrollStep, scrollLimit;
	
	/**
	 * While set, paint() draws nothing, and after a successful hand-off to the menu it stays set.
	 */
	private boolean busy;
	
	/* Constructors */
	
	public IntroScene(GameMidlet midlet, GameScreen canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
		
		this.pressedKey = NO_KEY;
		this.lastKey = NO_KEY;
		
		this.frameCounter = 0;
		this.loadProgress = 0;
		
		this.translation = new float[4];
		
		this.graphics3D = Graphics3D.getInstance();
		this.transform = new Transform();
		
		this.state = STATE_LOAD;
		
		this.logoLength = 1500;
		this.revLength = 8000;
		
		// In STATE_LOAD this loads the publisher logo, so it is ready for STATE_ANIM0.
		loadLogo();
	}
	
	public final void release()
	{
		this.midlet = null;
		this.canvas = null;
		
		// The groups come from the shared GameResources.models, so their transforms are reset
		// before the references are dropped.
		if(logoGroup != null)
		{
			GameResources.resetTransform(logoGroup);
		}
		
		if(backGroup != null)
		{
			GameResources.resetTransform(backGroup);
		}
		
		this.logoGroup = null;
		this.backGroup = null;
		
		this.introWorld = null;
		this.revWorld = null;
		
		this.camera = null;
		this.graphics3D = null;
		this.transform = null;
		
		this.logoMesh = null;
		this.backMesh = null;
		
		this.splashImage = null;
		
		this.logoNodes = null;
		this.backNodes = null;
		
		this.translation = null;
		
		this.messageLines = null;
		
		Runtime.getRuntime().gc();
	}
	
	public final void start()
	{
		this.active = true;
		
		this.midlet.resumeFromPause();
	}
	
	/**
	 * Returns true while the scene is still active.
	 */
	public final boolean isActive()
	{
		return this.active;
	}
	
	public final void stop()
	{
		this.active = false;
	}
	
	/* Input */
	
	public final void onKeyPressed(int code)
	{
		this.pressedKey = code;
	}
	
	public final void onKeyReleased(int code)
	{
		this.pressedKey = NO_KEY;
	}
	
	/* Rendering */
	
	public final void paint(Graphics g)
	{
		// Skips drawing while the background is being captured or the scene is stopped.
		if(this.busy || !this.active)
		{
			return;
		}
		
		if(this.state == STATE_MESSAGE)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			
			g.setFont(GameResources.getFont());
			g.setColor(0);
			
			for(int i = 0; i < this.messageLines.length; ++i)
			{
				g.drawString(messageLines[i], getWidth() / 2, 1 + i * (GameResources.getFont().getHeight() + 1), Graphics.TOP | Graphics.HCENTER);
			}
			
			g.drawString(GameResources.getText(7), getWidth() - 2, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
			
			return;
		}
		
		// Covers STATE_ANIM2 to STATE_END. Any render error is ignored, and the finally block
		// always unbinds the target so later 2D drawing can use g.
		if(this.state >= STATE_ANIM2)
		{
			try
			{
				this.graphics3D.bindTarget(g);
				
				if(this.state == STATE_REV_LOAD)
				{
					this.graphics3D.render(this.revWorld);
				}
				else
				{
					this.graphics3D.render(this.introWorld);
				}
			}
			catch(Throwable t)
			{
				// Continue
			}
			finally
			{
				this.graphics3D.releaseTarget();
			}
		}
		
		switch(this.state)
		{
			case STATE_LOAD:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				// A null message means the bar has no blinking text.
				drawProgressBar(g, null);
				break;
				
			case STATE_ANIM0:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				g.drawImage(this.splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
				
			case STATE_ANIM1:
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				g.drawImage(this.splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
				
			// There is no break here, so STATE_END draws the full bar and then falls into the
			// STATE_ANIM3 case to draw the logo at scrollX.
			case STATE_END:
				drawProgressBar(g, GameResources.getText(19));
				
			case STATE_ANIM3:
				// With the HCENTER anchor, scrollX is the image centre.
				g.drawImage(this.splashImage, scrollX, 5, Graphics.TOP | Graphics.HCENTER);
				break;
		}
	}
	
	private void drawProgressBar(Graphics g, String msg)
	{
		g.setColor(0);
		// A 13-pixel black strip along the bottom edge holds the bar.
		g.fillRect(0, getHeight() - 13, getWidth(), 13);
		
		int progress;
		
		if(this.state == STATE_LOAD)
		{
			// The displayed value climbs by one per paint until it reaches midlet.loadProgress,
			// then is clamped to it. With a local value of 40 and a midlet value of 40, the ++
			// gives 41, which fails the test, so the value is reset to 40.
			progress = (++this.loadProgress < this.midlet.loadProgress?
					this.loadProgress:
					(this.loadProgress = this.midlet.loadProgress));
			
			// Scales percent to pixels. For example, 50 percent on a 176-pixel screen gives 88.
			progress = (getWidth() * progress / 100);
		}
		else
		{
			progress = getWidth();
		}
		
		g.setColor(0xff3345);
		g.fillRect(0, getHeight() - 13 + 1, progress, 11);
		
		// The message blinks: it is shown for 4 frames and hidden for 4.
		if(msg != null && frameCounter % 8 < 4)
		{
			g.setFont(GameResources.getFont());
			g.setColor(0xFFFFFF);
			
			g.drawString(msg, getWidth() / 2, getHeight() - 13 + 1 - 0, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	/* Game cycle */
	
	public final void update()
	{
		if(!this.active)
		{
			return;
		}
		
		++this.frameCounter;
		
		if(this.pressedKey != NO_KEY)
		{
			this.canvas.getGameAction(this.pressedKey);
		}
		
		// A different key, or a release, restarts the hold count, so the next press acts again.
		if(this.lastKey != this.pressedKey)
		{
			this.keyHoldCount = 0;
		}
		
		this.lastKey = this.pressedKey;
		
		// The action fires only on the first update of a press. Holding the key does nothing more.
		if(this.pressedKey != NO_KEY && this.keyHoldCount++ == 0)
		{
			switch(this.state)
			{
				case STATE_MESSAGE:
					this.active = false;
					this.midlet.quit();
					return;
					
				// Skipping jumps to the end pose. It switches to camera 60, animates the world at
				// its last tick, duration - 1, and moves both models onto their marker meshes
				// there.
				case STATE_ANIM2:
				case STATE_ANIM3:
					this.state = STATE_END;
					this.loadLogo();
					
					this.frameCounter = 0;
					
					this.scrollX = getWidth() / 2;
					
					this.introWorld.setActiveCamera(this.camera);
					
					this.introWorld.animate(this.duration - 1);
					
					GameResources.transformPoint(this.logoMesh, this.introWorld, this.transform, 0, 0, 0, this.translation);
					this.logoGroup.setTranslation(this.translation[0], this.translation[1], this.translation[2]);
					
					GameResources.transformPoint(this.backMesh, this.introWorld, this.transform, 0, 0, 0, this.translation);
					this.backGroup.setTranslation(this.translation[0], this.translation[1], this.translation[2]);
					
					return;
					
				case STATE_END:
					// Set before the capture so paint() does not draw while the snapshot is being
					// built.
					this.busy = true;
					
					/* Create background for next menu */
					
					try
					{
						this.midlet.showMenu(captureBackground());
					}
					catch(OutOfMemoryError err)
					{
						/* If there's not enough space left, display memory alert */
						
						this.busy = false;
						// Out of memory: dropping the world and the splash frees space, so the
						// wrapped message can be built and shown. The next key press quits.
						this.state = STATE_MESSAGE;
						
						this.introWorld = null;
						this.splashImage = null;
						
						Runtime.getRuntime().gc();
						
						this.messageLines = GameResources.wrapTextPixels(GameResources.getText(230), getWidth() - 2);
					}
					
					return;
			}
		}
		
		switch(this.state)
		{
			case STATE_ANIM0:
				// ANIM0 and ANIM1 each show a splash for 1500 ticks. loadLogo runs after the state
				// changes, so it loads the image for the state being entered.
				if(this.stateTicks >= this.logoLength)
				{
					this.state = STATE_ANIM1;
					this.loadLogo();
					
					this.stateTicks = this.frameCounter = 0;
				}
				
				break;
				
			case STATE_ANIM1:
				if(this.stateTicks >= this.logoLength)
				{
					this.state = STATE_ANIM2;
					this.loadLogo();
					
					this.stateTicks = this.frameCounter = 0;
				}
				
				break;
				
			case STATE_ANIM2:
				// After 4000 ticks, or 80 frames, the intro world switches to camera 60 for its
				// later replay, and the reversal world plays.
				if(this.stateTicks >= 4000)
				{
					this.introWorld.setActiveCamera(this.camera);
					
					this.state = STATE_REV_LOAD;
					this.stateTicks = this.frameCounter = 0;
				}
				
				break;
				
			case STATE_REV_LOAD:
				if(this.stateTicks >= this.revLength)
				{
					this.state = STATE_ANIM3;
					this.stateTicks = this.frameCounter = 0;
					
					this.scrollX = -getWidth() / 2;
					
					// Returns early, so this frame neither animates nor repaints, and stateTicks
					// stays 0 for the first STATE_ANIM3 update.
					return;
				}
				
				break;
				
			case STATE_ANIM3:
				// The logo starts sliding once the frame count passes scrollLimit. It moves 6
				// pixels per frame from -width/2 until it is clamped at the screen centre.
				if(this.frameCounter >= this.scrollLimit)
				{
					this.scrollX += 6;
					
					if(this.scrollX > getWidth() / 2)
					{
						this.scrollX = getWidth() / 2;
					}
				}
				
				// When the animation runs out, the scene stops at the final logo and waits for a
				// key.
				if(this.stateTicks >= this.duration)
				{
					this.state = STATE_END;
					this.loadLogo();
				}
				
				break;
		}
		
		if(this.state == STATE_REV_LOAD)
		{
			this.revWorld.animate(this.stateTicks);
		}
		else if(this.state == STATE_ANIM2 || this.state == STATE_ANIM3)
		{
			this.introWorld.animate(this.stateTicks);
			
			// Each frame, the three nodes of both models turn 30 degrees about the negative X
			// axis, on top of their current orientation.
			for(int i = 0; i < 3; ++i)
			{
				this.logoNodes[i].preRotate(30, -1, 0, 0);
				this.backNodes[i].preRotate(30, -1, 0, 0);
			}
			
			// The models follow the hidden marker meshes: each mesh origin is transformed into
			// world coordinates and copied into its group's translation.
			GameResources.transformPoint(this.logoMesh, this.introWorld, this.transform, 0, 0, 0, this.translation);
			this.logoGroup.setTranslation(this.translation[0], this.translation[1], this.translation[2]);
			
			GameResources.transformPoint(this.backMesh, this.introWorld, this.transform, 0, 0, 0, this.translation);
			this.backGroup.setTranslation(this.translation[0], this.translation[1], this.translation[2]);
		}
		
		this.stateTicks = this.frameCounter * 50;
		
		if(this.state == STATE_REV_LOAD)
		{
			// Reversal time runs four times faster, so 20 frames give 4000 ticks and revLength
			// of 8000 passes after 40 frames.
			this.stateTicks *= 4; // Time boost for reversal animation
		}
		
		requestRepaint();
		flushRepaint();
	}

	/* Scene setup */
	
	private void loadScene()
	{
		try
		{
			/* Get root World */
			
			this.introWorld = GameResources.findWorld(Loader.load("/intro.m3g"));
			GameResources.resetAppearance(this.introWorld);
			
			/* Turn off lights */
			
			for(int i = 0; i < this.introWorld.getChildCount(); ++i)
			{
				if(this.introWorld.getChild(i) instanceof Light)
				{
					((Light)this.introWorld.getChild(i)).setColor(0);
				}
			}
			
			/* Set up camera */
			
			float aspect = getWidth() / (getHeight() * 1.0f);
			
			this.introWorld.getActiveCamera().setPerspective(50, aspect, 1.1f, 1000);
			// The object with user ID 60 is the camera made active on a skip and when
			// STATE_REV_LOAD begins.
			this.camera = (Camera)this.introWorld.find(60);
			this.camera.setPerspective(50, aspect, 1.5f, 1450);
			
			/* Set up logo */
			
			this.logoGroup = GameResources.models[1];
			this.logoMesh = (Mesh)this.introWorld.find(61);
			// Meshes 61 and 62 are never drawn. They only give positions for the logo and back
			// models.
			this.logoMesh.setRenderingEnable(false);
			
			GameResources.transformPoint(this.logoMesh, this.introWorld, this.transform, 0, 0, 0, this.translation);
			this.logoGroup.setTranslation(this.translation[0], this.translation[1], this.translation[2]);
			
			this.introWorld.addChild(this.logoGroup);
			
			/* Get rotating node references */
			
			this.logoNodes = new Node[3];
			
			this.logoNodes[0] = (Node)this.logoGroup.find(1000);
			this.logoNodes[1] = (Node)this.logoGroup.find(1001);
			this.logoNodes[2] = (Node)this.logoGroup.find(1002);
			
			/* Set up back */
			
			this.backGroup = GameResources.models[0];
			
			this.backNodes = new Node[3];
			this.backNodes[0] = (Node)this.backGroup.find(1000);
			this.backNodes[1] = (Node)this.backGroup.find(1001);
			this.backNodes[2] = (Node)this.backGroup.find(1002);
			
			this.backMesh = (Mesh)this.introWorld.find(62);
			this.backMesh.setRenderingEnable(false);
			
			GameResources.transformPoint(this.backMesh, this.introWorld, this.transform, 0, 0, 0, this.translation);
			this.backGroup.setTranslation(this.translation[0], this.translation[1], this.translation[2]);
			
			this.introWorld.addChild(this.backGroup);
			
			/* Store animation duration and related data */
			
			this.duration = ((KeyframeSequence)this.introWorld.find(2)).getDuration();
			// duration / 50 is the animation length in frames. For example, 6000 ticks gives 120
			// frames, and a 176-pixel width gives scrollLimit 120 - 44 = 76. The 176-pixel slide
			// takes about 30 frames, so it ends before frame 120.
			this.scrollStep = duration / 50;
			this.scrollLimit = this.scrollStep - getWidth() / 4;
			
			/* Set up reversal World */
			
			this.revWorld = GameResources.findWorld(Loader.load("/rev.m3g"));
			GameResources.resetAppearance(this.revWorld);
			
			/* Turn off lights */
			
			for(int i = 0; i < this.revWorld.getChildCount(); ++i)
			{
				if(this.revWorld.getChild(i) instanceof Light)
				{
					((Light)this.revWorld.getChild(i)).setColor(0);
				}
			}
			
			/* Set up camera */
			
			this.revWorld.getActiveCamera().setPerspective(45, aspect, 1, 1000);
			
			GameResources.setupAppearance(this.revWorld);
		}
		catch(Exception e)
		{
		}
		
		Runtime.getRuntime().gc();
	}
	
	private void loadLogo()
	{
		String fn;
		
		// The image is chosen by the current state, which callers set before calling this.
		switch(this.state)
		{
			case STATE_LOAD:
			case STATE_ANIM0:
				fn = "pub_logo";
				break;
				
			case STATE_ANIM1:
				fn = "lic_logo";
				break;
				
			default:
				fn = "game_logo";
				break;
		}
		
		try
		{
			this.splashImage = Image.createImage("/" + fn + ".png");
			
			if(this.state == STATE_END || this.state == STATE_LOAD)
			{
				Image.createImage("/pub_logo.png");
			}
		}
		catch(Exception e)
		{
		}
		
		Runtime.getRuntime().gc();
	}
	
	private Image captureBackground()
	{
		/* Create surface for capturing */
		
		Image bgImage = null;
		Graphics bgGraphics = null;
		
		try
		{
			// The snapshot is an off-screen image the size of the canvas, rendered from the intro
			// world's current pose.
			bgImage = Image.createImage(getWidth(), getHeight());
			bgGraphics = bgImage.getGraphics();
			
			/* Render scene */
			
			this.graphics3D.bindTarget(bgGraphics);
			this.graphics3D.render(this.introWorld);
		}
		catch(Exception e)
		{
		}
		finally
		{
			/* Release surface */
			
			this.graphics3D.releaseTarget();
		}
		
		/* Dim screen (create semi-transparency illusion) */
		
		final int[] rgbData = new int[getWidth() * getHeight()];
		
		for(int i = 0; i < rgbData.length; ++i)
		{
			// In ARGB, an alpha of 0x5F (95 of 255) over black darkens the snapshot. The true
			// argument to drawRGB makes that alpha blend.
			rgbData[i] = 0x5F000000;
		}
		
		bgGraphics.drawRGB(rgbData, 0, getWidth(), 0, 0, getWidth(), getHeight(), true);
		
		/* Clean up rendering data */
		
		Runtime.getRuntime().gc();
		
		return bgImage;
	}
	
	/* Canvas methods */
	
	public final int getWidth()
	{
		return this.canvas.width;
	}
	
	public final int getHeight()
	{
		return this.canvas.height;
	}
	
	public final void requestRepaint()
	{
		this.canvas.repaint();
	}
	
	public final void flushRepaint()
	{
		this.canvas.serviceRepaints();
	}
	
	/* Public methods */
	
	public final void startIntro()
	{
		// Loads both worlds here, so later states can assume introWorld, revWorld and both models
		// are set.
		loadScene();
		
		// Resets the counters so the first splash gets its full 1500 ticks.
		this.frameCounter = this.stateTicks = 0;
		this.state = STATE_ANIM0;
		
		this.midlet.playEvent((byte)3);
		this.canvas.stopLoop();
	}
}
