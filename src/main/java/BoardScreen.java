import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.World;

/**
 * BoardScreen - garage page for buying vehicle mods, with a rotating 3D preview and a stage/level picker.
 */
public final class BoardScreen implements GameView, CommandListener {

    // Message formats and cost tables
    private final String messageFormat = new StringBuffer()
            .append("{0}{1} ")
            .append(GameResources.getText(106))
            .append("{2}")
            .toString();
    private final int headerHeight = GameResources.getLineHeight() * 2 + 1;
    private final int rowStep = GameResources.getLineHeight() + 2;
    private final int panelHeight = (rowStep + 3) * 3 + 5;
    private final Object[] formatArgs = new Object[3];
    private final int[][] costTable = new int[][]{
        {550, 1100, 2750},
        {150, 300, 750},
        {400, 800, 2000},
        {200, 400, 1000},
        {50, 100, 200},
        {50, 50, 50},
        {250, 500, 1250},
        {500, 1000, 2500},
        {600, 1200, 3000}
    };

    // Wiring
    private GameMidlet midlet;
    private GameScreen canvas;

    // 3D and assets
    private Graphics3D renderer;
    private World scene;
    private Group carGroup;
    private Image highlightImage;
    private Image background;
    private Image dimmedTile;
    private String statusText;
    private Image[] pieceImages;
    private Image[] stageImages;

    // State
    private int[] levels;
    private String[] helpLines;
    private String[] wrappedLines;
    private int savedConfig;
    private int lastKey;
    private int lastGameAction;
    private int frameActions;
    private int panelTop;
    private int config;
    private int tick;
    private int boardTop;
    private int columnWidth;
    private int panelY;
    private int panelWidth;
    private int contentTop;
    private int viewportHeight;
    private byte state;
    private byte cursorX;
    private byte cursorY;
    private byte pendingStage;
    private byte pendingLevel;
    private boolean animating;
    private boolean active;
    private boolean tallScreen;

    /**
     * Initializes the board screen for the selected vehicle.
     * 
     * Behavior:
     * - Saves pre-edit config to restore on cancel.
     * - Extracts current mod levels from config into level array.
     * - Turns off condensed text.
     * - Loads board images, stage tiles, and sets up the 3D scene.
     * 
     * @param midlet Parent game context.
     * @param canvas GameScreen the screen draws on.
     * @param config Current mod configuration for the vehicle.
     * @param background Background image drawn behind the screen.
     */
    public BoardScreen(GameMidlet midlet, GameScreen canvas, int config, Image background) {
        this.midlet = midlet;
        GameResources.setCondensed(false);
        this.canvas = canvas;
        this.config = config;
        this.savedConfig = config;
        this.background = background;
        this.tick = 0;
        this.levels = new int[9];
        for (int stage = 0; stage < this.levels.length; stage++) {
            // Each stage holds a 2-bit level at bits 2*stage and 2*stage+1, so nine stages use the
            // low 18 bits. For example, config 0x24 (binary 100100) gives stage 1 = 1 and stage 2
            // = 2.
            this.levels[stage] = (config & (3 << stage * 2)) >> stage * 2;
        }
        this.renderer = Graphics3D.getInstance();
        // Starts the root-list cursor on stage 4.
        this.cursorX = 4;
        loadImages();
        this.state = 10;
        this.columnWidth = (getWidth() - 20) / 3;
        this.panelTop = GameResources.getTextHeight() + 1;
        // Places the picker row directly above the soft-key bar, with the panel and viewport
        // stacked above that. loadImages() must run first so highlightImage is set.
        this.boardTop = getHeight() - this.panelTop - this.highlightImage.getHeight();
        this.panelY = this.boardTop - this.panelHeight - 2;
        this.panelWidth = getWidth() - 4;
        this.contentTop = 2 + this.headerHeight + 2;
        // Reduces to panelY - contentTop - 2, which is the height left between the header and the
        // info panel. The camera aspect ratio in initScene() depends on it.
        this.viewportHeight = getHeight() - (getHeight() - this.panelY) - this.contentTop - 2;
        initScene();
        updateHelpText();
        updateInfoText();
        this.animating = false;
        // Screens at least 180 px tall always show the help text. Shorter ones show it only in
        // some states, as decided in drawPanel().
        tallScreen = getHeight() >= 180;
    }

    /**
     * Convenience helper returning the canvas width for layout calculations.
     * 
     * @return The canvas width in pixels.
     */
    public final int getWidth() {
        return canvas.width;
    }

    /**
     * Convenience helper returning the canvas height for layout calculations.
     * 
     * @return The canvas height in pixels.
     */
    public final int getHeight() {
        return canvas.height;
    }

    /**
     * Returns whether the board screen is active.
     * 
     * @return true if active; otherwise false.
     */
    public final boolean isActive() {
        // True while the screen is active, false once it has been stopped or exited.
        return active;
    }

    /**
     * Not used; MIDlet commands are ignored on this screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
    }

	/**
	 * Draws the background, header, mod picker, info panel, soft keys and the 3D scene.
	 * 
	 * Behavior:
	 * - Draws the background image, header bar with title and money.
	 * - In the garage, draws the picker arrows and highlight tile.
	 * - Renders the 3D model clipped to the viewport between header and panel.
	 * 
	 * @param graphics Graphics context.
	 */
	public final void paint(Graphics graphics) {
		
		if(!active) return;
		
		int boardY = this.boardTop + this.highlightImage.getHeight() / 2;
		int centerX = getWidth() / 2;
		int infoY = this.boardTop + (this.highlightImage.getHeight() - 14) / 2;


		graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawInfo(graphics);

		GameResources.drawDigits(graphics, midlet.account.getValue(),
                getWidth() - 2 - GameResources.getDigitsWidth(midlet.account.getValue()) - 2,
                2 + (this.headerHeight - GameResources.getDigitHeight()) / 2);
		graphics.drawImage(GameResources.dollarIcon,
                getWidth() - 2 - GameResources.getDigitsWidth(midlet.account.getValue()) - 1,
                2 + this.headerHeight / 2, Graphics.RIGHT | Graphics.VCENTER);


		GameResources.drawHeaderBar(graphics, infoY, 14, getWidth());


		if (midlet.selectedCar == 2) {
			int left = 0;
			int right = getWidth() - 2;
			int arrowY = boardY;

			graphics.setColor(0xFFFFFF);
			// A left arrow is shown only when there is an item to the left of the cursor. The
			// checks on the right-hand side use the same per-state limits that update() applies.
			if ((state == 10 && cursorX > 0) || (state >= 0 && state <= 8 && cursorY > 0)) {
				graphics.fillTriangle(left + 2, arrowY, left + 2 + 5, arrowY - 5, left + 2 + 5, arrowY + 5);
			}
			if (((state == 10) && cursorX < 8) || (state >= 0 && state <= 8 && state != 5 && cursorY < 2) ||
					(state == 5 && cursorY < 3)) {
				graphics.fillTriangle(right, arrowY, right - 5, arrowY - 5, right - 5, arrowY + 5);
			}
		}
		switch (state) {
			case 10:
				if (midlet.selectedCar == 2) drawPieces(graphics);
				break;
			default: {
				drawPieces(graphics);
				break;
			}
		}

		if (midlet.selectedCar == 2)
			graphics.drawImage(highlightImage, centerX + 0, boardY, Graphics.VCENTER | Graphics.HCENTER);


		drawPanel(graphics);
		drawSoftKeys(graphics);


		try {
			// Limits the 3D render to the band between the header and the panel, so the scene does
			// not paint over the 2D UI.
			graphics.setClip(0, this.contentTop, getWidth(), this.viewportHeight);


           
            renderer.bindTarget(graphics);
            renderer.render(scene);
            
        } catch (Exception exception) {
        } finally {
            renderer.releaseTarget();
			graphics.setClip(0, 0, getWidth(), getHeight());
        }
		
	}
	
    /**
     * Handles a key press by recording the raw key and mapped game action for processing on the next update.
     * Only processes input when the board screen is active.
     * 
     * @param key The integer key code from the MIDlet event.
     */
    public final void onKeyPressed(int key) {
        if (!active) return;
        lastKey = key;
        lastGameAction = canvas.getGameAction(key);
        frameActions = 0;
    }

    /**
     * Checks whether the selected vehicle's upgrade in a given stage matches the provided index.
     * 
     * For stage 5 the index is decremented by one before comparing.
     * For other stages: direct comparison of the 2-bit embedded value minus one.
     * 
     * @param stage Stage/column index (0-8).
     * @param index Upgrade level.
     * @return true when the upgrade at that stage matches the given index.
     */
    public final boolean matchesLevel(int stage, int index) {
        // Stage 5 stores its level without the +1 offset. Decrementing index here offsets the -1
        // applied to the stored value, so both sides compare on the same scale.
        if (stage == 5) index--;
        // A stored 0 yields -1 here, so a stage with nothing installed never matches any cursor
        // position 0-2.
        int value = ((config >> stage * 2 & 3) - 1);
        return value == index;
    }

    /**
     * Cleans up resources and marks the screen inactive, then hints GC to reclaim memory.
     */
    public final void release() {
        active = false;
        midlet = null;
        canvas = null;
        carGroup = null;
        renderer = null;
        scene = null;
        highlightImage = null;
        pieceImages = null;
        stageImages = null;
        levels = null;
        dimmedTile = null;
        statusText = null;
        helpLines = null;
        wrappedLines = null;
        background = null;
        // Fields are set to null before the gc hint, so the images and the 3D scene can be
        // reclaimed.
        Runtime.getRuntime().gc();
    }

    /**
     * Marks the board screen as active.
     */
    public final void start() {
        active = true;
        canvas.setCommandListener(this);
    }

    /**
     * Marks the board screen as inactive.
     */
    public final void stop() {
        active = false;
    }

    /**
     * Forwards a repaint request to the underlying canvas.
     */
    public final void repaint() {
        canvas.repaint();
    }

    /**
     * Flushes pending repaint requests to screen immediately.
     */
    public final void flushRepaint() {
        canvas.serviceRepaints();
    }

    /**
     * Advances the screen by one frame.
     * 
     * Behavior:
     * - Increments internal tick counter.
     * - Handles one key action per press while not animating.
     * - Left/right move the stage cursor at the root list, or the level cursor inside a stage.
     * - Confirm keys call confirmAction(); back calls cancel().
     * - While animating: returns to the root list after 10 frames.
     * - Otherwise rotates the board 10 degrees around the Y-axis each frame.
     * - Always repaints and flushes to screen.
     */
    public final void update() {
        tick++;
        if (!animating) {
            // frameActions is reset to 0 only by onKeyPressed(), so each press triggers at most
            // one action however many frames the key is held.
            if (midlet.matchesAction(12, lastKey, lastGameAction) && frameActions++ == 0) {
                confirmAction();
            } else if (midlet.matchesAction(13, lastKey, lastGameAction) && frameActions++ == 0) {
                cancel();
            }
        }
        // Reached only if the confirm/back check above did not already increment frameActions. If
        // it did, the post-increment here sees a nonzero value and no left/right move is made.
        if (!animating && midlet.selectedCar == 2) {
            if (frameActions++ == 0)
                if (midlet.matchesAction(11, lastKey, lastGameAction)) {
                    confirmAction();
                } else if (midlet.matchesAction(9, lastKey, lastGameAction)) {
                    switch (state) {
                        case 10:
                            if (--cursorX < 0) cursorX = 0;
                            break;
                        case 11:
                            break;
                        default:
                            if (--cursorY < 0) cursorY = 0;
                            updateStatus();
                            break;
                    }
                    updateHelpText();
                } else if (midlet.matchesAction(10, lastKey, lastGameAction)) {
                    switch (state) {
                        case 5:
                            // Stage 5 has four choices (0-3); every other stage has three (0-2).
                            if (++cursorY > 3) cursorY = 3;
                            updateStatus();
                            break;
                        case 10:
                            // cursorX is limited to the nine stages 0-8. pieceImages[9] is the
                            // stage-5 overlay, not a stage icon.
                            if (++cursorX >= 9) cursorX = 8;
                            break;
                        case 11:
                            break;
                        default:
                            if (++cursorY > 2) cursorY = 2;
                            updateStatus();
                            break;
                    }
                    updateHelpText();
                }
        }
        if (animating) {
            // tick is reset to 0 when a purchase is confirmed, so the finish text remains visible
            // for about 10 update() calls before the screen returns to the root list.
            if (tick > 10) {
                state = 10;
                updateInfoText();
                updateHelpText();
                animating = false;
            }
        } else {
            carGroup.postRotate(10.0F, 0.0F, -1.0F, 0.0F);
        }
        repaint();
        flushRepaint();
    }

    /**
     * Key release handler; clears the recorded key state.
     */
    public final void onKeyReleased(int key) {
        // -9999 is used as a value that matches no action, so matchesAction checks fail until the
        // next key press.
        lastKey = -9999;
        lastGameAction = -9999;
    }

    /**
     * Provides the high-level name for a stage row.
     * 
     * @param index Stage index (0-8).
     * @return Localized stage name.
     */
    public final String getModName(int index) {
        return GameResources.getText(44 + index);
    }

    /**
     * Draws the soft key bar along the bottom edge with labels that depend on the current state.
     */
    private void drawSoftKeys(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, getHeight() - GameResources.getTextHeight() - 1, getWidth(),
                GameResources.getTextHeight() + 1);
        graphics.setColor(0);
        graphics.drawLine(0, getHeight() - GameResources.getTextHeight() - 2, getWidth(),
                getHeight() - GameResources.getTextHeight() - 2);
        switch (state) {
            case 5:
                if (!matchesLevel(state, cursorY) && canAfford(state, cursorY)) {
                    drawSoftLabels(graphics, 60, 11);
                } else {
                    drawSoftLabels(graphics, -1, 11);
                }
                break;
            case 10:
                if (midlet.selectedCar == 2) {
                    drawSoftLabels(graphics, 10, 11);
                } else {
                    drawSoftLabels(graphics, -1, 11);
                }
                break;
            case 11:
                if (!animating) {
                    drawSoftLabels(graphics, 8, 9);
                    break;
                }
                break;
            default:
                if (!matchesLevel(state, cursorY) && canAfford(state, cursorY) &&
                        isUnlocked(state, cursorY) && !isMaxed(state, cursorY)) {
                    drawSoftLabels(graphics, 60, 11);
                } else {
                    drawSoftLabels(graphics, -1, 11);
                }
                break;
        }
    }

    /**
     * Draws text on left and right soft keys.
     */
    private void drawSoftLabels(Graphics graphics, int leftId, int rightId) {
        graphics.setFont(GameResources.getFont());
        if (leftId != -1) {
            graphics.drawString(GameResources.getText(leftId), 2, getHeight() - 1,
                    Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightId != -1) {
            graphics.drawString(GameResources.getText(rightId), getWidth() - 2, getHeight() - 1,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
	 * Handles the confirm action for the current state.
	 * 
	 * Behavior:
	 * - State 10 (root list): enters the stage under the cursor.
	 * - Stage states: if the level can be bought, applies it to the preview and asks for confirmation (state 11).
	 * - State 11: pays for the pending mod, stores the new config and starts the finish animation.
	 */
	private void confirmAction() {
		if (midlet.selectedCar != 2) return;
		switch (state) {
			default:
				if (!matchesLevel(state, cursorY) && canAfford(state, cursorY) &&
						isUnlocked(state, cursorY) && !isMaxed(state, cursorY)) {
					pendingStage = (byte)cursorX;
					// Stored levels are 1-based; level 0 in config means nothing is installed in
					// that stage. The picker cursor is 0-based, so cursorY 0 becomes level 1.
					pendingLevel = (byte)(cursorY + 1);
					levels[pendingStage] = pendingLevel;
					// Rebuilds config from scratch out of levels, so after this it holds only the
					// nine 2-bit fields. For example, levels {1,0,2,...} gives 1 | 2<<4 = 0x21.
					config = 0;
					for (int stage = 0; stage < levels.length; stage++)
						config |= levels[stage] << stage * 2;

					// Shows the pending part on the preview model before payment. cancel() in
					// state 11 undoes this change using the saved count.
					GameResources.updateVisibleParts(carGroup, config, midlet.account.count, true);
					state = 11;
				}
				break;
            case 5:
                if (!matchesLevel(state, cursorY) && canAfford(state, 0)) {
                    pendingStage = (byte)cursorX;
                    // Stage 5 stores cursorY unchanged, so its stored level runs 0-3 and all four
                    // cursor positions map directly.
                    pendingLevel = (byte)cursorY;
                    levels[pendingStage] = pendingLevel;
					config = 0;
					
					for (int i = 0; i < levels.length; i++){
						config |= levels[i] << i * 2;
					}
					
                    GameResources.updateVisibleParts(carGroup, config, midlet.account.count, true);
                    state = 11;
                }
                break;
            case 10:
                state = (byte)cursorX;
                cursorY = 0;
                updateStatus();
                break;
            case 11:
				// Every stage-5 choice costs the same amount, costTable[5][0], which also avoids
				// indexing with pendingLevel 0 - 1 = -1.
				if (pendingStage == 5) {
					midlet.account.subtract(costTable[pendingStage][0]);
				} else {
					// pendingLevel is 1-based, so subtracting 1 selects the cost column the cursor
					// showed.
					midlet.account.subtract(costTable[pendingStage][pendingLevel - 1]);
				}
				// Only at this point is the new config saved as the vehicle's config. Until then,
				// cancel() can restore it from account.count.
				midlet.account.count = config;
                animating = true;
                tick = 0;
                break;
            
        }
        updateInfoText();
        updateHelpText();
    }

    /**
	 * Builds the 3D scene for the board, including camera setup and 3D models
	 * 
	 * Object layout:
	 * - Background: solid gray (0x7F7F7F).
	 * - Light: white ambient (mode 128).
	 * - Camera: 50° fov at the viewport aspect ratio and configured clipping range.
	 * - Camera positioned at (0, 2, 5.5) then tilted -19.98° around X-axis.
	 */
	private void initScene() {
		this.renderer = Graphics3D.getInstance();
		this.scene = new World();

		Background sky;
		(sky = new Background()).setColor(0x7F7F7F);

		Light light;
		(light = new Light()).setMode(Light.AMBIENT);
		light.setColor(0xFFFFFF);

		Camera camera = new Camera();
		camera.setPerspective(50.0F, 
				getWidth() / (this.viewportHeight * 1.0F), 
				CameraController.nearClip, 
				CameraController.farClip);
		
		camera.setTranslation(0.0F, 2F, 5.5F);
		camera.postRotate(19.98F, -1.0F, 0.0F, 0.0F);
		
		// Duplicating the model lets parts on the preview be toggled and the preview rotated
		// without changing the shared model in GameResources.models.
		this.carGroup = (Group)GameResources.models[midlet.selectedCar].duplicate();

		scene.setBackground(sky);
		scene.addChild(light);
		scene.addChild(carGroup);
		scene.addChild(camera);
		scene.setActiveCamera(camera);
		Runtime.getRuntime().gc();
	}

    /**
     * Determines whether the player can afford an upgrade at the specified stage and level.
     * 
     * Stage 5: only checks base cost (index 0). Other stages: checks cost at the given level.
     * 
     * @param stage Stage/column index (0-8).
     * @param level Upgrade level (0-based). Ignored for stage 5.
     * @return true if the player's balance is >= required cost; false otherwise.
     */
    private boolean canAfford(int stage, int level) {
        if (stage == 5) {
            return midlet.account.getValue() >= costTable[stage][0];
        }
        return midlet.account.getValue() >= costTable[stage][level];
    }

    /**
     * Checks whether the target upgrade level is available based on training mode or player rank.
     * 
     * In training mode: always true (all upgrades available).
     * Otherwise: true only if target level < player rank.
     * 
     * @param stage Stage/column index (0-8).
     * @param level Upgrade level (0-based).
     * @return true if the level is unlocked and can be selected.
     */
    private boolean isUnlocked(int stage, int level) {
        if (midlet.trainingMode) return true;
        // A level index below the player's rank is available. For example, rank 2 unlocks levels 0
        // and 1.
        if (level < midlet.progress.rank) return true;
        return false;
    }

    /**
     * Determines if the stage already has a higher level installed than the target level.
     * 
     * Stages 4 and 5 are excluded from this check (always return false).
     * 
     * @param stage Stage/column index.
     * @param level Target level (0-based).
     * @return true if the installed level is above the target level.
     */
    private boolean isMaxed(int stage, int level) {
        // Stages 4 and 5 can be set to any level, including one lower than the installed level.
        // The other stages cannot go below the installed level.
        if (stage != 4 && stage != 5) {
            // levels holds 1-based values while level here is 0-based. For example, installed 3
            // with target 0 gives 1 < 3, so the target is below the installed level.
            return level + 1 < this.levels[stage];
        }
        return false;
    }

    /**
	 * Cancels the current prompt or exits the screen.
	 * 
	 * Behavior by state:
	 * - State 10 (root list): Exits the board screen, restoring the model parts to the pre-edit config.
	 * - State 11 (confirm prompt): Reverts the pending selection to the stored config and returns to the stage.
	 * - Other states: Returns to the root list.
	 */
	private void cancel() {
		switch (state) {
			case 10: {
				canvas.setCommandListener(null);
				active = false;
				// Works on the shared model in GameResources.models, not on the duplicated
				// carGroup, and passes both the current config and the config saved on entry.
				if (midlet.selectedCar == 2) GameResources.updateVisibleParts(GameResources.models[midlet.selectedCar], this.config, this.savedConfig, false);
				midlet.backToMenu();
				break;
			}
			case 11: {
				
			    // Returns to the stage that held the pending choice. state 11 has no stage of its
			    // own, and pendingStage always equals the cursorX used to enter it.
			    state = pendingStage;
			    int oldConfig = this.config;
			    // Reloads the last committed config and rebuilds levels from it, discarding the
			    // change made in confirmAction().
			    this.config = midlet.account.count;
			    
			    for (int i = 0; i < levels.length; i++)
			        levels[i] = (this.config & (3 << i * 2)) >> i * 2;
			
			    // The old config is passed so the preview can switch the parts that differ back to
			    // the committed ones.
			    GameResources.updateVisibleParts(carGroup, this.config, oldConfig, true);
			    updateInfoText();
			    updateHelpText();
			    break;
			}
			default: {

				state = (byte)10;
				updateInfoText();
				updateHelpText();
				break;
			}
		}
	}

    /**
     * Loads and slices board-related image assets from the MIDlet JAR.
     * 
     * Resources loaded:
     * - "/mods.png": 10 equal-width slices of mod icons (pieces).
     * - "/stages.png": 3 equal-width slices of stage tiles.
     * - "/highlight.png": Highlight tile overlay.
     * - dimmedTile: translucent black silhouette of stage tile 0 for unavailable levels.
     * If any resource fails to load, this method silently swallows exceptions (catch-all).
     * Slices are extracted by copying RGB pixel regions.
     */
    private void loadImages() {

    	   this.stageImages = new Image[3];
    	   this.pieceImages = new Image[10];

    	   
    	   // If any load fails, the arrays stay partly filled and highlightImage may be null,
    	   // which causes errors later in the constructor and in paint().
    	   try {
				
				Image modsImg = Image.createImage("/mods.png");
				
				// Integer division means any remainder columns at the right edge of the strip are
				// dropped. The strip is expected to hold 10 equal slices.
				int sliceWidth = modsImg.getWidth() / 10;
				
				for (int i = 0; i < this.pieceImages.length; i++) {
					
					int[] pixels = new int[sliceWidth * modsImg.getHeight()];
					
					modsImg.getRGB(pixels, 0, sliceWidth, i * sliceWidth, 0, sliceWidth, modsImg.getHeight());
					
					this.pieceImages[i] = Image.createRGBImage(pixels, sliceWidth, modsImg.getHeight(), true);
				}
				
				Runtime.getRuntime().gc();
				
				Image stageImg = Image.createImage("/stages.png");
				
				sliceWidth = stageImg.getWidth() / 3;
				
				for (int i = 0; i < this.stageImages.length; i++) {
					
					int[] pixels = new int[sliceWidth * stageImg.getHeight()];
					
					stageImg.getRGB(pixels, 0, sliceWidth, i * sliceWidth, 0, sliceWidth, stageImg.getHeight());
					
					this.stageImages[i] = Image.createRGBImage(pixels, sliceWidth, stageImg.getHeight(), true);
				}
				
				Runtime.getRuntime().gc();
				
				this.highlightImage = Image.createImage("/highlight.png");
				
				int[] dimmedTileRaster = new int[this.stageImages[0].getWidth() * this.stageImages[0].getHeight()];
				
				this.stageImages[0].getRGB(dimmedTileRaster, 0, this.stageImages[0].getWidth(), 0, 0, this.stageImages[0].getWidth(), this.stageImages[0].getHeight());
				
				for (int i = 0; i < dimmedTileRaster.length; i++) {
					
					// Only fully opaque pixels become 0x99 translucent black. Any pixel with
					// partial alpha stays as it was, so the tile's outline is kept.
					if ((dimmedTileRaster[i] & 0xff000000) == 0xff000000) {
						dimmedTileRaster[i] = 0x99000000;
					}
					
				}
				
				this.dimmedTile = Image.createRGBImage(dimmedTileRaster, this.stageImages[0].getWidth(), this.stageImages[0].getHeight(), true);
				
				Runtime.getRuntime().gc();

			} catch (Exception e) {
			}
    	
	}
    
    
    /**
     * Retrieves the description text for a given stage and upgrade level.
     * Locked levels are handled by isUnlocked().
     * Levels below the installed one are handled by isMaxed().
     * The already installed level shows its own text.
     * 
     * @param stage The row stage index.
     * @param level The upgrade level.
     * @return Description text, or null if stage/level is invalid.
     */
    private String getOptionText(int stage, int level) {
        if (stage != 5) {
            // The checks use the current state and cursor instead of the stage and level
            // parameters. Callers always pass state and cursorY, so both give the same result.
            if (!isUnlocked(state, cursorY)) {
                return GameResources.getText(84);
            } else if (matchesLevel(state, cursorY)) {
                return GameResources.getText(54);
            } else if (isMaxed(state, cursorY)) {
                return GameResources.getText(219);
            } else
                switch (stage) {
					case 0:
					    switch (level) {
					        case 0: return GameResources.getText(61);
					        case 1: return GameResources.getText(63);
					        case 2: return GameResources.getText(64);
					    }
					    break;
					
					case 1:
					    switch (level) {
					        case 0: return GameResources.getText(173);
					        case 1: return GameResources.getText(174);
					        case 2: return GameResources.getText(175);
					    }
					    break;
					
					case 2:
					    switch (level) {
					        case 0: return GameResources.getText(176);
					        case 1: return GameResources.getText(177);
					        case 2: return GameResources.getText(178);
					    }
					    break;
					
					case 3:
					    switch (level) {
					        case 0: return GameResources.getText(179);
					        case 1: return GameResources.getText(180);
					        case 2: return GameResources.getText(181);
					    }
					    break;
					
					case 4:
					    switch (level) {
					        case 0: return GameResources.getText(182);
					        case 1: return GameResources.getText(183);
					        case 2: return GameResources.getText(184);
					    }
					    break;
					
					case 5:
					    switch (level) {
					        case 0: return GameResources.getText(185);
					        case 1: return GameResources.getText(186);
					        case 2: return GameResources.getText(187);
					    }
					    break;
					
					case 6:
					    switch (level) {
					        case 0: return GameResources.getText(188);
					        case 1: return GameResources.getText(189);
					        case 2: return GameResources.getText(190);
					    }
					    break;
					
					case 7:
					    switch (level) {
					        case 0: return GameResources.getText(191);
					        case 1: return GameResources.getText(192);
					        case 2: return GameResources.getText(193);
					    }
					    break;
					
					case 8:
					    switch (level) {
					        case 0: return GameResources.getText(194);
					        case 1: return GameResources.getText(195);
					        case 2: return GameResources.getText(196);
					    }
					    break;

                }
            return null;
        }
        if (matchesLevel(state, cursorY)) {
            return GameResources.getText(54);
        } else {

            // For stage 5, the levels that are not installed get no description. The status line
            // shows their cost instead.
            return "";
        }
	    
	}

    /**
     * Updates the status line text showing the cost of the level under the cursor.
     *
     * Format: "{0}{1} <text 106>{2}" with the cost as the last argument.
     */
    private void updateStatus() {
        this.formatArgs[0] = GameResources.getText(59);
        this.formatArgs[1] = GameResources.getText(206);
        
        // Every stage-5 entry costs the same, and its cursorY can reach 3, which would be past the
        // three-column cost row.
        if (this.cursorX == 5) {
            this.formatArgs[2] = Integer.toString(this.costTable[this.cursorX][0]);
        } else {
            this.formatArgs[2] = Integer.toString(this.costTable[this.cursorX][this.cursorY]);
        }
        
        this.statusText = GameResources.formatText(this.messageFormat, this.formatArgs);
    }

    /**
     * Re-wraps the header title to the width left beside the money display.
	 * 
	 * Three states:
	 * - Root (state 10): general title.
	 * - Stage states: the stage name.
	 * - Confirm prompt (state 11): confirmation title.
     */
    private void updateInfoText() {
        this.wrappedLines = null;
        // Width left for the title after subtracting the money digits, the dollar icon and 8 px of
        // margins.
        int titleWidth = getWidth() - GameResources.getDigitsWidth(midlet.account.getValue()) - GameResources.dollarIcon.getWidth() - 4 - 4;
        
        switch (state) {
            case 10:
                this.wrappedLines = GameResources.wrapTextWidth(GameResources.getText(2), titleWidth);
                break;
            case 11:
                this.wrappedLines = GameResources.wrapTextWidth(GameResources.getText(60), titleWidth);
                break;
            default:
                this.wrappedLines = GameResources.wrapTextWidth(getModName(this.state), titleWidth);
                break;
        }
    }

    /**
     * Draws the header bar with the wrapped title lines.
     */
    private void drawInfo(Graphics graphics) {
        GameResources.drawHeaderBar(graphics, 2, this.headerHeight, getWidth());
        
        if (this.wrappedLines == null) return;
        
        if (this.wrappedLines.length == 1) {
            GameResources.drawTextAligned(graphics, this.wrappedLines[0], 2,
                    2 + this.headerHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        } else {
            for (int index = 0; index < this.wrappedLines.length; ++index) {
                GameResources.drawText(graphics, this.wrappedLines[index], 2,
                        2 + index * GameResources.getLineHeight() + 1);
            }
        }
    }

	/**
     * Draws the gray panel, description text, and conditional status line.
     * 
     * Rules:
     * - Description lines up to 3 rows, center aligned.
     * - On tall screens the description is always shown; otherwise only in some states.
     * - For unlocked, not yet installed levels the status line shows the cost.
     * - If the level is not affordable the status line blinks.
     */
    private void drawPanel(Graphics graphics) {
        int centerX = getWidth() / 2;
        int panelX = (getWidth() - this.panelWidth) / 2;
        graphics.setColor(0x7F7F7F);
        graphics.fillRect(panelX, this.panelY, this.panelWidth, this.panelHeight);
        graphics.setColor(0xB4F840);
        graphics.drawRect(panelX, this.panelY, this.panelWidth, this.panelHeight);
        
        if (tallScreen) {
            int lines = Math.min(this.helpLines.length, 3);
            
            for (int index = 0; index < lines; ++index) {
                GameResources.drawTextAligned(graphics, this.helpLines[index], centerX,
                        this.panelY + 4 + 1 + index * this.rowStep, Graphics.HCENTER | Graphics.TOP);
            }
            
        } else if ((state != 5 && (!isUnlocked(state, cursorY) || matchesLevel(state, cursorY))) || (state == 5 && matchesLevel(state, cursorY)) || state == 10) {
			for (int line = 0; line < Math.min(this.helpLines.length, 3); ++line) {
				GameResources.drawTextAligned(graphics, this.helpLines[line], centerX, this.panelY + 4 + 1 + line * this.rowStep, Graphics.HCENTER|Graphics.TOP);
			}
		}
    	
		switch (this.state) {
			case 5:
				// When the player cannot afford the level, the cost is drawn only when tick % 8 is
				// 4-7, so it blinks on for 4 frames and off for 4.
				if (!matchesLevel(this.state, this.cursorY) && (canAfford(this.state, this.cursorY) || (!canAfford(this.state, this.cursorY) && this.tick % 8 > 3))) {
					GameResources.drawTextAligned(graphics, this.statusText, panelX + 1, this.panelY + this.panelHeight, Graphics.LEFT|Graphics.BOTTOM);
				}
				break;
			case 10:
			case 11:
				break;
			default: 
				if (!matchesLevel(this.state, this.cursorY) && 
						isUnlocked(this.state, this.cursorY) && 
						!isMaxed(this.state, this.cursorY) && 
						(canAfford(this.state, this.cursorY) || (!canAfford(this.state, this.cursorY) && this.tick % 8 > 3))) {
					GameResources.drawTextAligned(graphics, this.statusText, panelX + 1, this.panelY + this.panelHeight, Graphics.LEFT|Graphics.BOTTOM);
				}
				break;
		}
		
	}
	

	/**
     * Draws the picker row: the cursor item and its left and right neighbours.
     * 
     * - Root list (state 10): mod icons for the stages.
     * - Stage 5: colored circles with the mod icon on top.
     * - Other stages: level tiles, dimmed where the level is locked or below the installed one.
     * During the confirm prompt (state 11) the pending stage is shown.
     */
	private void drawPieces(Graphics graphics) {
		int circleSize = 0;
		int centerX = getWidth() / 2;
		int centerY = this.boardTop + this.highlightImage.getHeight() / 2;
    	byte stage;
    	if(state == 11) {
    		stage = this.pendingStage;
    	} else {
    		stage = state;
    	}
		switch(stage) {
			case 10: {
				for(int i = -1; i < 2; i++) {
					if((cursorX + i) < 9 && (cursorX + (i)) >= 0) {
						graphics.drawImage(this.pieceImages[(cursorX + (i))], centerX + (i) * this.columnWidth, centerY, Graphics.HCENTER|Graphics.VCENTER);
					}
				}
				break;
			}
			case 5: {
				circleSize = (this.pieceImages[9].getWidth() - 4);
				for(int i = -1; i < 2; i++) {
					if((cursorY + i) < GameResources.tintColors.length && (cursorY + (i)) >= 0) {
						graphics.setColor(GameResources.tintColors[cursorY + i]);
						graphics.fillArc(centerX + i * this.columnWidth - (circleSize) / 2, centerY - (circleSize) / 2, circleSize, circleSize, 0, 360);
						graphics.drawImage(this.pieceImages[9], centerX + (i) * this.columnWidth, centerY, Graphics.HCENTER|Graphics.VCENTER);
					}
				}
				break;
			}
			default: {
				for(int i = -1; i < 2; i++) {
					if((cursorY + i) < this.stageImages.length && (cursorY + (i)) >= 0) {
						graphics.drawImage(this.stageImages[cursorY + (i)], centerX + (i) * this.columnWidth, centerY, Graphics.HCENTER|Graphics.VCENTER);
						// Tiles for locked levels, and for levels below the installed one, get the
						// dimmed overlay on top.
						if(!isUnlocked(this.state, cursorY + i) || isMaxed(stage, cursorY + i)) {
							graphics.drawImage(this.dimmedTile, centerX + (i) * this.columnWidth + 0, centerY, Graphics.HCENTER|Graphics.VCENTER);
						}
					}
				}
				break;
			}
		}
    	
		
	}

    /**
     * Describes the currently installed level of a stage for the root list help text.
     * 
     * Stage 5 has no description. Levels 1-3 are formatted from text entries; level 0 uses its own entry.
     */
    private String describeStage(int stage) {
        // Stage 5 gets no installed-level text.
        if (stage == 5) return "";
        String s;
        
        // Stored levels 1-3 each select a text entry. A stored 0, meaning nothing installed, falls
        // to the default entry.
        switch (levels[stage]) {
            case 1:
                this.formatArgs[0] = GameResources.getText(55);
                this.formatArgs[1] = GameResources.getText(56);
                s = GameResources.formatText("{0} {1}", this.formatArgs);
                break;
            case 2:
                this.formatArgs[0] = GameResources.getText(55);
                this.formatArgs[1] = GameResources.getText(57);
                s = GameResources.formatText("{0} {1}", this.formatArgs);
                break;
            case 3:
                this.formatArgs[0] = GameResources.getText(55);
                this.formatArgs[1] = GameResources.getText(58);
                s = GameResources.formatText("{0} {1}", this.formatArgs);
                break;
            default:
                s = GameResources.getText(224);
                break;
        }
        
        this.formatArgs[0] = GameResources.getText(225);
        this.formatArgs[1] = s;
        return GameResources.formatText("{0} {1}", this.formatArgs);
    }

    /**
     * Rebuilds the wrapped help lines for the currently visible UI state.
	 * 
	 * Outside the garage a fixed text is shown. Otherwise:
	 * - Root:   stage name and its installed level.
	 * - Stage:  description of the level under the cursor.
	 * - Confirm: confirmation text, or the finish text while animating.
     */
    private void updateHelpText() {
        if (midlet.selectedCar != 2) {
            // Only car 2 can be tuned, so for the others a fixed text is shown
            // instead.
            this.helpLines = GameResources.wrapTextWidth(GameResources.getText(97), this.panelWidth - 2);
            return;
        }
        switch (this.state) {
            case 10:
                // The root help text is the stage name, then a line break, then its installed
                // level.
                this.helpLines = GameResources.wrapTextWidth(new StringBuffer()
                        .append(getModName(this.cursorX))
                        .append(" \n ")
                        .append(describeStage(this.cursorX))
                        .toString(), this.panelWidth - 2);
                break;
            case 11:
                if (this.animating) {
                    this.helpLines = GameResources.wrapTextWidth(GameResources.getText(121), this.panelWidth - 2);
                } else {
                    this.helpLines = GameResources.wrapTextWidth(GameResources.getText(217), this.panelWidth - 2);
                }
                break;
            default:
                this.helpLines = GameResources.wrapTextWidth(getOptionText(this.state, this.cursorY), this.panelWidth - 2);
                break;
        }
    }

}
