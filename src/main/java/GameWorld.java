/*
 * Runs a single race inside an M3G World drawn on a MIDP canvas. The constructor sizes text rows
 * and panels from the font and screen, load() builds the track, cars, paths and HUD images, and
 * start() must then set active, because update() and paint() do nothing while it is false. Each
 * update() tick reads the one stored key code and advances a byte state machine: loading, intro
 * camera, countdown, racing, finishing, result panels, pause menus and an error screen. It then
 * repaints at once, so paint() draws the 3D scene and the HUD for that state. Public methods such
 * as passCheckpoint, onLapSplit, forceFinish and the play methods change timers, messages and
 * sounds between ticks, and dispose() drops the references when the race ends.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * start() registers this object as the canvas command listener; the replay exits and race-end
 * paths set the listener back to null before leaving.
 */
public final class GameWorld
    implements GameView, CommandListener
{

    /**
     * Sizes text rows, the translucent panel and the replay mirror from the font and canvas, and
     * copies the race settings. Track, difficulty, direction, lap count and whether an opponent
     * races are looked up from midlet.progress by stageId. For a font line height of 12,
     * lineHeight is 13, listOffset 23 and checkboxSize 8.
     */
    public GameWorld(GameMidlet midlet, GameScreen canvas, Image background, int keyMap[][][], int upgrades, byte playerModel, byte opponentModel, byte stageId, 
            boolean replay, boolean skipStats, boolean noDamage, boolean noTimeLimit, boolean infiniteNitro)
    {
        lineHeight = GameResources.getLineHeight() + 1;
        listOffset = lineHeight + 10;
        checkboxSize = lineHeight - 5;
        textArgs = new Object[2];
        random = new Random();
        this.midlet = midlet;
        this.canvas = canvas;
        this.background = background;
        this.keyMap = keyMap;
        this.upgrades = upgrades;
        this.stageId = stageId;
        // trackNumber selects the /trackN.png map, the /trackN.m3g world and the matching
        // splines.dat records; difficulty 1 and 2 change timing, checkpoints and contact rules
        // throughout the class.
        trackNumber = midlet.progress.getCategory(stageId);
        difficulty = midlet.progress.getTier(stageId);
        reversed = midlet.progress.isSpecialStage(stageId);
        this.replay = replay;
        this.skipStats = skipStats;
        this.playerModel = playerModel;
        this.opponentModel = opponentModel;
        this.noDamage = noDamage;
        this.noTimeLimit = noTimeLimit;
        this.infiniteNitro = infiniteNitro;
        // laps is the finishing lap count; completeLap ends the race once player.lap exceeds it.
        // twoCars is true when the stage's base tier is above 0, and every opponent step is
        // guarded by it.
        laps = midlet.progress.getMaxTier(stageId);
        twoCars = midlet.progress.getBaseTier(stageId) > 0;
        // Condensed text is switched off only around this read and then left on, the mode that
        // drawLoading and drawMenu restore after drawing their own non-condensed text.
        GameResources.setCondensed(false);
        helpLines = midlet.helpLines;
        GameResources.setCondensed(true);
        // State 0 is the loading screen: update() skips the held-key refresh and paint() shows
        // drawLoading until load() sets state 1.
        state = 0;
        // -9999 marks no key. onKeyReleased writes it back, and update() then passes -9999 on as
        // the game action too.
        keyCode = -9999;
        lastKeyCode = -9999;
        stateTicks = 0;
        displayedCoins = 0;
        paidSeconds = 0;
        // countdown falls by 100 per tick in state 2, so the start comes after 30 ticks: 2999 down
        // to 99, then -1 ends it. The HUD shows countdown / 1000 + 1, giving 3, 2 and 1.
        countdown = 2999;
        playerWon = false;
        warned = false;
        skipped = false;
        key4Held = false;
        key14Held = false;
        key15Held = false;
        key16Held = false;
        key17Held = false;
        // Empty rather than null, so the length() checks in drawHud work before the first
        // setMessage.
        messageString = new String();
        positionText = new String();
        statusString = new String();
        // Capped at 127 because the field is a byte. At width 176 this gives 127 by 35, so
        // mirrorAspect is about 3.63; at width 128 it gives 108 by 25, about 4.32.
        mirrorWidth = (byte)Math.min(getWidth() - 20, 127);
        mirrorHeight = (byte)Math.min(getWidth() / 5, 40);
        mirrorAspect = mirrorWidth /  (mirrorHeight* 1.0F);
        // cornerBuf receives the opponent's corners for the overlap test; pointBuf is the shared
        // scratch point for PolylinePath.getPoint, with x in [0] and z in [1].
        cornerBuf = new float[16];
        pointBuf = new float[4];
        // Sound events play only while sound is both on and supported; the options menu later sets
        // this flag from soundOn alone.
        enableSound = midlet.soundOn && midlet.soundSupported;
        g3d = Graphics3D.getInstance();
        // validPath guards every use of the section bar meshes and mapPath, in loadRace and in the
        // race steps.
        validPath = midlet.progress.isValidStage(stageId);
        // A failed image load is ignored and leaves that image null; drawLoading checks mapImg for
        // null before drawing it.
        try
        {
            girlImg = Image.createImage("/girl.png");
            mapImg = Image.createImage("/track" + trackNumber + ".png");
        }
        catch(Exception _ex) { }
        // The panel must fit either the controls list plus title and gap lines, or the side picture
        // with one text line above it. It is never taller than the screen height minus 4. This
        // needs girlImg loaded just above.
        panelH = Math.min(Math.max(2 + (helpLines.length + 2) * lineHeight, lineHeight + 4 + girlImg.getHeight()), getHeight() - 4);
        // At width 176 the panel is 166 wide and the slider 146; at width 128 they are 118 and 98.
        panelW = Math.min(getWidth() - 10, 166);
        sliderWidth = panelW - 20;
        barHeight = GameResources.getTextHeight() + 1;
        // Every pixel gets the same ARGB value with alpha 0x88, so with alpha processing on, the
        // panel is a partly transparent grey laid over the 3D scene by drawHud and drawMenu.
        int buf[] = new int[panelW * panelH];
        for(int i = 0; i < buf.length; i++)
            buf[i] = 0x88dadada;

        panelImg = Image.createRGBImage(buf, panelW, panelH, true);
        // Requests a collection after the temporary pixel buffer; load() and loadRace() repeat
        // this after each large image or model step.
        Runtime.getRuntime().gc();
        // tallScreen picks the layouts that put girlImg, charactersImg, trackImg or stagesImg
        // beside the result text; shorter screens centre the text across the whole panel.
        tallScreen = getHeight() >= 180;
        // Either branch gives the 3D viewport a top of 0 and the full canvas height.
        if(midlet.letterboxView)
        {
            y0 = 0;
            height = getHeight() - 0;
        } else
        {
            y0 = 0;
            height = getHeight();
        }
    }

    /**
     * Called once after construction. On success it leaves state 1. On any Throwable, including
     * running out of memory, it leaves the error state 20, or in replay goes straight back to the
     * menu. A pause requested during loading opens the menu at the end.
     */
    public final void load()
    {
        try
        {
            // Squared so state 3 can compare it with the squared distance between the cars without
            // a square root. A model size entry of 3.0 gives 2.5, stored as 6.25.
            collThreshold = GameResources.modelSizes[playerModel][2] - 0.5F;
            collThreshold *= collThreshold;
            loadRace();
            // Each startProgress call repaints the loading bar at once, so the steps 30, 60, 90
            // with an opponent, 99 and 100 appear while loading holds the thread.
            startProgress(99);
            cashImg = Image.createImage("/cash.png");
            nosBgImg = Image.createImage("/nosmeter.png");
            nosFillImg = Image.createImage("/nosfill.png");
            damageBgImg = Image.createImage("/damagemeter.png");
            damageFillImg = Image.createImage("/damagefill.png");
            meterImg = Image.createImage("/distancemeter.png");
            markerImg1 = Image.createImage("/marker1.png");
            markerImg2 = Image.createImage("/marker2.png");
            // turnarrows.png holds four equal frames side by side; frame i is copied from x = i *
            // w. A 64 pixel wide strip gives four 16 pixel frames, which drawHud picks from the
            // player's path flags.
            Image arrows = Image.createImage("/turnarrows.png");
            int w = arrows.getWidth() / 4;
            int buf[] = new int[w * arrows.getHeight()];
            arrowImgs = new Image[4];
            for(int i = 0; i < arrowImgs.length; i++)
            {
                arrows.getRGB(buf, 0, w, i * w, 0, w, arrows.getHeight());
                arrowImgs[i] = Image.createRGBImage(buf, w, arrows.getHeight(), true);
            }

            Runtime.getRuntime().gc();
            // The stage, characters and track images serve only the optional result panels 14, 10
            // and 15, so they are not loaded when statistics are skipped or in replay.
            if(!skipStats && !replay && midlet.progress.isStageOneOrFive())
            {
                Image stage = Image.createImage("/stages.png");
                w = stage.getWidth() / 3;
                int buf2[] = new int[w * stage.getHeight()];
                // stages.png has three frames; getSpecialIndex() is used as a 1-based frame
                // number, so index 1 copies the leftmost third.
                stage.getRGB(buf2, 0, w, (midlet.progress.getSpecialIndex() - 1) * w, 0, w, stage.getHeight());
                stagesImg = Image.createRGBImage(buf2, w, stage.getHeight(), true);
                Runtime.getRuntime().gc();
            }
            if(!skipStats && !replay && midlet.progress.isStageOne())
            {
                Image chars = Image.createImage("/characters.png");
                w = chars.getWidth() / 2;
                // Drawing the strip at -h into a half-width mutable image keeps only the wanted
                // half: index 0 keeps the left half and index 1 the right.
                int h = midlet.progress.getStageOneIndex() * w;
                charactersImg = Image.createImage(w, chars.getHeight());
                charactersImg.getGraphics().drawImage(chars, -h, 0, 20);
                Runtime.getRuntime().gc();
            }
            // When the ranked stage uses the same track, trackImg is made from the already loaded
            // mapImg instead of reading the file again.
            if(!skipStats && !replay && midlet.progress.isStageZeroToSix())
            {
                byte trackNo = midlet.progress.getCategory(midlet.progress.getStageRank());
                if(trackNo == trackNumber)
                    trackImg = Image.createImage(mapImg);
                else
                    trackImg = Image.createImage("/track" + trackNo + ".png");
            }
            // Number of help lines that fit below the list title. State 17 scrolls when helpLines
            // is longer than this.
            visibleLines = (panelH - listOffset) / lineHeight;
            // Centres the panel vertically in the space above the bottom bar.
            panelY = (getHeight() - barHeight - panelH) / 2;
            loadPositions();
            // In replay these stay unset, with stageTimes null and timeRemaining 0; the time-out
            // test in state 3 and the lap time additions in completeLap check replay first.
            if(!replay)
            {
                stageTimes = GameProgress.slotTable[stageId];
                // The HUD shows (int)timeRemaining + 1, so taking 0.1 off makes it start at the
                // slot value itself: a slot of 30 becomes 29.9 and is shown as 30.
                timeRemaining = stageTimes[0] - 0.1F;
            }
            // Lap text such as 1/3; the min keeps it at 3/3 after the last lap.
            textArgs[0] = Integer.toString(Math.min(player.lap, laps));
            textArgs[1] = Integer.toString(laps);
            statusString = GameResources.formatText("{0}/{1}", textArgs);
            startProgress(100);
            // The opponent's name with text 206 appended is drawn at the left end of the ticker
            // band during the race.
            if(twoCars)
            {
                textArgs[0] = GameResources.getDriverName(opponentModel);
                textArgs[1] = GameResources.getText(206);
                opponentNameString = GameResources.formatText("{0}{1}", textArgs);
            }
            // Only a fully successful load reaches state 1, the intro camera move; stopLoop runs
            // on both paths before anything else follows.
            state = 1;
            canvas.stopLoop();
        }
        catch(Throwable e)
        {
            // In the error state the world and large images are dropped, and paint() shows
            // resultStrings built from text 230 and wrapped to the screen width.
            canvas.stopLoop();
            state = 20;
            if(replay)
            {
                midlet.backToMenu();
                return;
            }
            resultStrings = GameResources.wrapTextPixels(GameResources.getText(230), getWidth() - 2);
            girlImg = null;
            mapImg = null;
            panelImg = null;
            world = null;
        }
        // mapImg serves only the loading screen and the trackImg copy, so it is released on both
        // paths.
        mapImg = null;
        Runtime.getRuntime().gc();
        // Paints the new state only if start() already set active; otherwise update() returns at
        // once.
        update();
        // A pause asked for through scheduleResume while loading opens the menu once the race is
        // ready; enterMenu only acts in states 1 to 4, so after an error it does nothing.
        if(pause)
        {
            enterMenu(true);
            pause = false;
        }
    }

    /**
     * One game tick: maps keyCode to a game action, refreshes the held key flags, handles key
     * actions once per press, steps the current state with the capped frame time, moves the camera
     * and paints before returning. Only states 1 to 4 and 6 to 15 have per-tick logic; menu states
     * 16 to 19 change only on key input.
     */
    public final void update()
    {
        if(!active)
            return;
        // stateTicks counts ticks since the last state change; the panel animations, the delayed
        // replay start and the replay text blink read it.
        stateTicks++;
        int gameAction;
        if(keyCode != -9999)
            gameAction = canvas.getGameAction(keyCode);
        else
            gameAction = -9999;
        // menuRepeats is reset only when the key changes. Each guarded test below increments it
        // when its key matches, so a held key acts on its first tick only, and once one action
        // fires in a tick the later guards see a non-zero count and stay silent.
        if(lastKeyCode != keyCode)
            menuRepeats = 0;
        lastKeyCode = keyCode;
        if(state != 0)
        {
            // Held flags are refreshed on every tick outside loading and are public; key5Held also
            // sets the camera mirror further down.
            key5Held = isKeyPressed(5, keyCode, gameAction);
            key4Held = isKeyPressed(4, keyCode, gameAction);
            key14Held = isKeyPressed(14, keyCode, gameAction);
            key15Held = isKeyPressed(15, keyCode, gameAction);
            key16Held = isKeyPressed(16, keyCode, gameAction);
            key17Held = isKeyPressed(17, keyCode, gameAction);
        }
        switch(state)
        {
        default:
            break;

        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            // Result panels are confirmed with key set 11 or 12. confirmPanel ignores this until
            // the panel is fully open.
            if((isKeyPressed(12, keyCode, gameAction) || isKeyPressed(11, keyCode, gameAction)) && (menuRepeats++ == 0))
                confirmPanel(state);
            break;
        }
        // Key set 13 quits from the error screen and otherwise steps back out of an open menu
        // through goBack.
        if(isKeyPressed(13, keyCode, gameAction) && (menuRepeats++ == 0))
        {
            if(state == 20)
            {
                active = false;
                midlet.quit();
                return;
            }
            if(isMenuOpen())
                goBack();
        } else
        if(isKeyPressed(12, keyCode, gameAction) && (menuRepeats++ == 0))
        {
            if(state == 20)
            {
                active = false;
                midlet.quit();
                return;
            }
            // In replay any menu key returns to the menu, after detaching the command
            // listener.
            if(replay)
            {
                canvas.removeCommand(GameResources.secondaryCommand);
                canvas.setCommandListener(null);
                midlet.backToMenu();
                return;
            }
            if(!isMenuOpen())
                enterMenu(true);
            else
                selectMenuItem();
        }
        // A newly pressed key that fired no action above reaches this block, even one that matches
        // no key set. In replay or on the error screen any such key leaves.
        if((state != 0) && keyCode != -9999 && (menuRepeats++ == 0))
        {
            if(replay)
            {
                canvas.removeCommand(GameResources.secondaryCommand);
                canvas.setCommandListener(null);
                midlet.backToMenu();
                return;
            }
            if(state == 20)
            {
                active = false;
                midlet.quit();
                return;
            }
            if(state == 1)
            {
                // During the intro camera move, key set 4 or 11 skips straight to the countdown
                // after snapping the camera behind the player.
                if(isKeyPressed(4, keyCode, gameAction) || isKeyPressed(11, keyCode, gameAction))
                {
                    camera.reset();
                    camera.updatePose(world, player);
                    stateTicks = 0;
                    state = 2;
                }
            } else
            if(isKeyPressed(6, keyCode, gameAction))
                camera.toggleState();
            else
            if(isMenuOpen() && (isKeyPressed(8, keyCode, gameAction)))
            {
                // In the controls list, menuIndex is the scroll offset, kept between 0 and
                // helpLines.length - visibleLines. The other menus wrap around.
                if(state == 17)
                {
                    if(helpLines.length > visibleLines)
                    {
                        menuIndex++;
                        if(menuIndex >= helpLines.length - visibleLines)
                            menuIndex = helpLines.length - visibleLines;
                    }
                } else
                {
                    menuIndex++;
                    if(menuIndex >= menuItems.length)
                        menuIndex = 0;
                }
            } else
            if(isMenuOpen() && (isKeyPressed(7, keyCode, gameAction)))
            {
                if(state == 17)
                {
                    if(helpLines.length > visibleLines)
                    {
                        menuIndex--;
                        if(menuIndex < 0)
                            menuIndex = 0;
                    }
                } else
                {
                    menuIndex--;
                    if(menuIndex < 0)
                        menuIndex = menuItems.length - 1;
                }
            } else
            if((state == 19) && isKeyPressed(9, keyCode, gameAction))
            {
                // The volume slider index runs from -5 to 5; selectMenuItem stores it as
                // soundVolume = 2 * menuIndex, so index 3 means volume 6.
                menuIndex--;
                if(menuIndex < -5)
                    menuIndex = -5;
            } else
            if((state == 19) && isKeyPressed(10, keyCode, gameAction))
            {
                menuIndex++;
                if(menuIndex > 5)
                    menuIndex = 5;
            } else
            if(isMenuOpen() && isKeyPressed(11, keyCode, gameAction))
                selectMenuItem();
            else
            if(!isMenuOpen() && midlet.getOption(4) && keyCode == Canvas.KEY_NUM0)
            {
                // With option 4 set, KEY_NUM0 during play ends the race as a win. skipped
                // changes the result texts and keeps the coins.
                state = 4;
                skipped = true;
                playerWon = true;
            }
        }
        // The rear mirror follows key set 5 on every tick.
        camera.mirrored = key5Held;
        if((state != 0) && (state != 20))
        {
            // The ticker moves 3 pixels left per tick and is removed once its right end passes x
            // 0. At width 176 with a 200 pixel text, that happens at offset 126.
            if(tickerText != null)
            {
                int w = getWidth();
                tickerOffset++;
                if(w - tickerOffset * 3 + tickerWidth < 0)
                    tickerText = null;
            }
            // delta is the frame time in seconds, capped at 0.12. lastTime only advances outside
            // menus, so the first tick after a menu closes measures the whole pause and the cap
            // turns it into one 0.12 s step; the first race tick is capped the same way, since
            // lastTime starts at 0.
            now = System.currentTimeMillis();
            delta = (now - lastTime) / 1000F;
            delta = Math.min(delta, 0.12F);
            if(!isMenuOpen())
            {
                lastTime = now;
                // The replay camera advances only outside menus, before the cars move.
                if(replay)
                    camera.update(world, playerGroup, opponentGroup);
            }
            // Bit flags of every key held now; the racer receives them as its input in state 3.
            int keyFlags = canvas.getKeyStates();
            // breaking out of this block skips the menu panel phase handling below the switch
            stateUpdate:
            {
                switch(state)
                {
                default:
                    break stateUpdate;

                case 1:
                    if(camera.moveForward())
                    {
                        stateTicks = 0;
                        state = 2;
                        break stateUpdate;
                    }
                    // State 1 repaints and returns here, skipping the panel phase logic and the
                    // general camera pose update below; the intro camera moves itself through
                    // moveForward.
                    repaintNow();
                    flushRepaint();
                    return;

                case 2:
                    // Event 4 sounds when the next step crosses a multiple of 1000. At 2099, x is
                    // 99 and y is 999, so it sounds; at 99, y is -1 and it stays silent. Together
                    // with the first tick this gives beeps at 2999, 2099 and 1099 before the
                    // start.
                    if(countdown == 2999)
                    {
                        notifyMidlet((byte)4);
                    } else
                    {
                        int x = countdown % 1000;
                        int y = (countdown - 100) % 1000;
                        if(x < y)
                            notifyMidlet((byte)4);
                    }
                    countdown -= 100;
                    if(countdown <= 0)
                    {
                        // Event 5 marks the start. In replay the player's car is left standing
                        // here and is started 15 ticks into state 3.
                        notifyMidlet((byte)5);
                        state = 3;
                        setMessage(GameResources.getText(25));
                        stateTicks = 0;
                        if(twoCars)
                            opponent.startRace();
                        if(!replay)
                            player.startRace();
                    }
                    break stateUpdate;

                case 3:
                {
                    if(replay && !player.isRacing() && stateTicks == 15)
                        player.startRace();
                    if(replay)
                    {
                        ((ChaserCar)player).updateWithLead(delta, opponent, true);
                        opponent.updateWithLead(delta, player, true);
                    } else
                    {
                        player.updateState(delta, keyFlags);
                        if(twoCars)
                            opponent.updateWithLead(delta, player, false);
                    }
                    if(twoCars)
                    {
                        positionGap();
                        // Squared distance in the ground plane, x and z. Beyond 5000, about 70.7
                        // units apart, the opponent is not rendered.
                        float dx = player.getX() - opponent.getX();
                        float dy = player.getZ() - opponent.getZ();
                        carDistanceSq = dx * dx + dy * dy;
                        opponentGroup.setRenderingEnable(carDistanceSq < 5000F);
                        // The cheap distance test guards the corner overlap test; a threshold of
                        // 6.25 runs it only within 2.5 units.
                        if(carDistanceSq <= collThreshold)
                        {
                            opponent.getCorners(cornerBuf);
                            if(player.overlaps(cornerBuf, opponentGroup))
                            {
                                // On difficulty 2 any contact ends the race as a loss. Each car is
                                // then pushed: the opponent by the angle from the player toward
                                // it, the player by the opposite angle, so 1.0 rad for the
                                // opponent gives the player about 4.14 rad.
                                forceFinish();
                                playCollision();
                                float rad = angleToOpponent();
                                opponent.collideWithCar(rad, player.getX(), player.getZ());
                                rad += Math.toRadians(180D);
                                rad %= Math.toRadians(360D);
                                player.collideWithCar(rad, opponent.getX(), opponent.getZ());
                            }
                        }
                        // racePosition 1 means ahead and 2 behind. drawHud chooses positionImages[0]
                        // or [1] from it.
                        boolean playerAhead = player.isAheadOf(opponent);
                        player.racePosition = playerAhead ? 1 : 2;
                        opponent.racePosition = playerAhead ? 2 : 1;
                    } else
                    {
                        player.racePosition = 1;
                    }
                    // warned is cleared so the low-time warning can fire again after the new lap's
                    // time has been added.
                    if(player.lapCompleted)
                    {
                        completeLap();
                        warned = false;
                    }
                    if(validPath)
                    {
                        // Two path points form one map segment, so nearest index 7 is segment 3;
                        // the section bars change only when the segment does.
                        int x = mapPath.findNearestIndex(player.getX(), player.getZ());
                        int y = x / 2;
                        if(y != mapSegment)
                        {
                            mapSegment = y;
                            showSectionBars(mapSegment);
                        }
                    }
                    if(player.wrongWay)
                        setMessage(GameResources.getText(26));
                    // timeRemaining is decremented only inside this test, so with noTimeLimit or
                    // in replay it stands still. The race is lost at -1 rather than 0 because the
                    // HUD shows (int)timeRemaining + 1, which reads 1 for any value above -1, e.g.
                    // -0.5 gives 0 + 1.
                    if(!replay && !noTimeLimit && (timeRemaining -= delta) <= -1F)
                    {
                        state = 4;
                        player.setFinished(true);
                        setMessage(GameResources.getText(27));
                        stateTicks = 0;
                    } else
                    if(!replay && timeRemaining < 5F && !warned)
                    {
                        notifyMidlet((byte)6);
                        setMessage(GameResources.getText(28));
                        warned = true;
                    }
                    // With noDamage set, isWrecked does not end the race here.
                    if(!replay && player.isWrecked() && !noDamage)
                    {
                        state = 4;
                        player.setFinished(true);
                        setMessage(GameResources.getText(87));
                        stateTicks = 0;
                    }
                    break stateUpdate;
                }

                case 4:
                {
                    if(replay)
                    {
                        ((ChaserCar)player).updateWithLead(delta, opponent, true);
                        opponent.updateWithLead(delta, player, true);
                    } else
                    {
                        // After the finish, input is replaced by the fixed key state DOWN_PRESSED
                        // until the car stops.
                        player.updateState(delta, GameCanvas.DOWN_PRESSED);
                        if(twoCars)
                            opponent.updateWithLead(delta, player, false);
                    }
                    // The section bars keep following the car while it slows down after the
                    // finish.
                    if(validPath)
                    {
                        int x = mapPath.findNearestIndex(player.getX(), player.getZ());
                        int y = x / 2;
                        if(y != mapSegment)
                        {
                            mapSegment = y;
                            showSectionBars(mapSegment);
                        }
                    }
                    // Goes back to racing in two cases. The first is a passed gate, which for
                    // difficulty 2 also needs a damage ratio at or below 0. The second is
                    // difficulty 1 with the race still open: not wrecked, time above -1, car moving
                    // and laps left.
                    if(player.lapCompleted && difficulty != 2 || player.lapCompleted && difficulty == 2 && player.getDamageRatio() <= 0.0F || difficulty == 1 && !player.isWrecked() && timeRemaining > -1F && player.speed > 0.0F && player.lap <= laps)
                    {
                        state = 3;
                        player.setFinished(false);
                        if(player.lapCompleted)
                        {
                            messageString = null;
                            completeLap();
                        }
                        break stateUpdate;
                    }
                    // The result panel opens only once the car has fully stopped.
                    if(player.speed <= 0.0F)
                    {
                        textArgs[0] = Integer.toString(displayedCoins);
                        // resultStrings for panel 7 are built here, before the panel opens.
                        buildMessage(7);
                        // An unfinished race pays no coins unless it was skipped; the failure beep
                        // plays whenever laps were left.
                        if(player.lap <= laps && !skipped)
                            displayedCoins = 0;
                        state = 7;
                        phase = 0;
                        stateTicks = 0;
                        if(player.lap <= laps)
                            notifyMidlet((byte)4);
                    }
                    break stateUpdate;
                }

                case 8:
                    // Counts the shown coins up by 100 per tick and snaps to the total at the last
                    // step. For 350 it shows 0, 100, 200, 300, 350. A confirm in confirmPanel jumps
                    // straight to the total.
                    if(phase == 1 && countingCoins)
                    {
                        if(shownCoins + 100 > displayedCoins)
                        {
                            shownCoins = displayedCoins;
                            countingCoins = false;
                        } else
                        {
                            shownCoins += 100;
                        }
                    }
                    break;

                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    break;
                }
                // Shared panel animation for states 6 to 15, the only states that reach here.
                // Phase 0 opens over 3 ticks, phase 1 is the open panel that accepts input, and
                // phase 2 closes over 3 ticks, then switches to targetState and starts its opening
                // from tick 0. A switch to state 6 starts already open.
                if(phase == 0)
                {
                    if(stateTicks >= 3)
                    {
                        phase = 1;
                        // Coin counting in state 8 begins only once the panel is fully open.
                        if(state == 8)
                            countingCoins = true;
                    }
                } else
                if(phase == 2 && stateTicks >= 3)
                {
                    state = targetState;
                    if(state == 6)
                        phase = 1;
                    else
                        phase = 0;
                    stateTicks = 0;
                }
            }
            if(!isMenuOpen() && state != 1)
            {
                // The camera follows the player unless it currently targets the other group; the
                // zoom follows the player's nitro.
                camera.updatePose(world, camera.isTarget(playerGroup) ? player : opponent);
                camera.zoom(player.nitroActive);
                // Messages clear after 25 ticks, except in state 4, where the finishing text stays
                // until the panel opens.
                if(state != 4)
                {
                    messageTicks++;
                    if(messageTicks > 25)
                        messageString = "";
                }
            }
        }
        // serviceRepaints makes paint() run before update() returns, so each tick's frame is drawn
        // within the tick.
        repaintNow();
        flushRepaint();
    }

    /**
     * Draws the loading screen, the error text with a single right-hand label, or the 3D scene
     * followed by the HUD for the current state.
     */
    public final void paint(Graphics g)
    {
        if(!active)
            return;
        if(state == 0)
        {
            drawLoading(g, GameResources.getText(20));
            return;
        }
        if(state == 20)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(GameResources.getFont());
            g.setColor(0);
            for(int i = 0; i < resultStrings.length; i++)
                g.drawString(resultStrings[i], getWidth() / 2, 1 + i * (GameResources.getFont().getHeight() + 1), 17);

            drawBottomBar(g, -1, 7);
            return;
        }
        // Clears to black first, so any area the viewport or a failed render leaves does not show
        // an old frame.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        renderScene(g);
        drawHud(g);
    }

    public final void onKeyPressed(int key)
    {
        // Only the latest key is kept; releasing any key clears it, even while another is still
        // down, so update() sees no key until the next press.
        keyCode = key;
    }

    public final void onKeyReleased(int keycode)
    {
        keyCode = -9999;
    }

    public final void notifyMidlet(byte action)
    {
        // Event codes sent from this class: 0 on car contact, 1 for nitro, 2 for skids, 4 for
        // countdown and failure beeps, 5 for start, laps, checkpoints and panel changes, 6 for low
        // time. None play in replay or with sound disabled.
        if(enableSound && !replay)
            midlet.playEvent(action);
    }

    public final void playSkid()
    {
        notifyMidlet((byte)2);
    }

    public final void playNitro()
    {
        notifyMidlet((byte)1);
        // Also sends event -1 to the midlet outside replay, without the sound setting check that
        // notifyMidlet applies.
        if(!replay)
            midlet.playEvent((byte)-1);
    }

    public final void forceFinish()
    {
        // Only difficulty 2 ends the race on contact; once in state 4 a later contact changes
        // nothing.
        if(state != 4 && difficulty == 2)
        {
            state = 4;
            player.setFinished(true);
            playerWon = false;
        }
    }

    public final void playCollision()
    {
        notifyMidlet((byte)0);
        if(!replay)
            midlet.playEvent((byte)-1);
    }

    /**
     * Shows the time gap between the cars. Lap times of all earlier laps are summed from slot 1 of
     * each, the current split (per, opp) is added, and the absolute difference is shown with -
     * when playerBehind is true and + otherwise. Nothing is shown until the compared car's split
     * is non-zero. Example: earlier totals 60 and 62, current splits 10 and 9, gap |70 - 71| = 1,
     * formatted by formatTime.
     */
    public final void onLapSplit(boolean playerBehind, int per, int opp)
    {
        int playerTime = 0;
        int oppTime = 0;
        if(playerBehind)
        {
            if(player.getLapTime(per, opp) != 0)
            {
                for(int i = 1; i < per; i++)
                {
                    playerTime += player.getLapTime(i, 1);
                    oppTime += opponent.getLapTime(i, 1);
                }

                int delta = Math.abs((playerTime + player.getLapTime(per, opp)) - (oppTime + opponent.getLapTime(per, opp)));
                textArgs[0] = GameResources.getText(98);
                textArgs[1] = "-" + GameResources.formatTime(delta);
                setMessage(GameResources.formatText("{0} {1}", textArgs));
            }
        } else
        if(opponent.getLapTime(per, opp) != 0)
        {
            for(int i1 = 1; i1 < per; i1++)
            {
                playerTime += player.getLapTime(i1, 1);
                oppTime += opponent.getLapTime(i1, 1);
            }

            int delta = Math.abs((playerTime + player.getLapTime(per, opp)) - (oppTime + opponent.getLapTime(per, opp)));
            textArgs[0] = GameResources.getText(98);
            textArgs[1] = "+" + GameResources.formatTime(delta);
            setMessage(GameResources.formatText("{0} {1}", textArgs));
        }
    }

    public final void chooseTicker()
    {
        // Starts a ticker only when none is scrolling; one of three hints for the stage's group is
        // picked at random and measured for the scroll-out test in update().
        if(tickerText == null)
        {
            byte entryNo = (byte)(Math.abs(random.nextInt()) % 3);
            tickerText = midlet.progress.getHint(midlet.progress.getGroup(stageId), entryNo);
            tickerWidth = GameResources.getTextWidth(tickerText);
            tickerOffset = 0;
        }
    }

    /**
     * Adds the time slot for the current lap and sector. With group size 4, lap 2 and sector 1,
     * that is stageTimes[5]. Does nothing once the player's car is wrecked.
     */
    public final void passCheckpoint(int sector)
    {
        if(!player.isWrecked())
        {
            setMessage(GameResources.getText(30));
            int slotIndex = (player.lap - 1) * midlet.progress.getGroupSize(stageId) + sector;
            timeRemaining += stageTimes[slotIndex];
            notifyMidlet((byte)5);
        }
    }

    public final void setMessage(String msg)
    {
        messageString = msg;
        // Resetting messageTicks gives the message 25 ticks before update() clears it.
        messageTicks = 0;
    }

    public final void scheduleResume()
    {
        // Only sets a flag; load() checks it once at its end and opens the menu then. Ignored in
        // replay.
        if(!replay)
            pause = true;
    }

    public final void enterMenu(boolean instant)
    {
        // Only states 1 to 4 can open the pause menu, and previousState records where resume
        // returns. instant true plays the three-tick opening from tick 0, while false shows the
        // panel already open.
        if(state == 3 || state == 1 || state == 4 || state == 2)
        {
            previousState = state;
            state = 6;
            menuIndex = 0;
            if(instant)
            {
                stateTicks = 0;
                phase = 0;
            } else
            {
                phase = 1;
            }
            buildMenu();
        }
    }

    /**
     * playerGroup and opponentGroup may be the shared models in GameResources. Their transforms are
     * reset for the next race before the references are dropped.
     */
    public final void dispose()
    {
        // active goes false first, so any later update() or paint() returns at once.
        active = false;
        midlet = null;
        canvas = null;
        background = null;
        g3d = null;
        if(playerGroup != null)
            GameResources.resetTransform(playerGroup);
        if(twoCars && opponentGroup != null)
            GameResources.resetTransform(opponentGroup);
        if(player != null)
        {
            player.dispose();
            player = null;
        }
        if(twoCars && opponent != null)
        {
            opponent.dispose();
            opponent = null;
        }
        playerGroup = null;
        opponentGroup = null;
        world = null;
        nosBgImg = null;
        nosFillImg = null;
        damageBgImg = null;
        damageFillImg = null;
        meterImg = null;
        markerImg1 = null;
        markerImg2 = null;
        arrowImgs = null;
        girlImg = null;
        cashImg = null;
        charactersImg = null;
        stagesImg = null;
        if(camera != null)
        {
            camera.release();
            camera = null;
        }
        positionText = null;
        messageString = null;
        statusString = null;
        positionImages = null;
        cornerBuf = null;
        sectionDistances = null;
        pointBuf = null;
        panelImg = null;
        stageTimes = null;
        keyMap = null;
        positionOffsets = null;
        helpLines = null;
        resultStrings = null;
        menuItems = null;
        tickerText = null;
        opponentNameString = null;
        mapImg = null;
        trackImg = null;
        random = null;
        sectionBars = null;
        if(mapPath != null)
        {
            mapPath.release();
            mapPath = null;
        }
        Runtime.getRuntime().gc();
    }

    public final void start()
    {
        // Enables ticking and painting and registers for commands, then lets the midlet resume.
        active = true;
        canvas.setCommandListener(this);
        midlet.resumeFromPause();
    }

    public final void stop()
    {
        active = false;
    }

    public final void repaintNow()
    {
        canvas.repaint();
    }

    public final void flushRepaint()
    {
        canvas.serviceRepaints();
    }

    public final int getWidth()
    {
        return canvas.width;
    }

    public final int getHeight()
    {
        return canvas.height;
    }

    /**
     * Returns true while the world is active, from start() until stop() or dispose().
     */
    public final boolean isActive()
    {
        return active;
    }

    public final boolean hasKey(int keyIndex, int configType, int keycode)
    {
        // keyMap[keyIndex] holds one code list per config type. Types 0 and 1 match by equality,
        // type 2 as a bit mask: mask 0x10 matches any code with that bit set, such as 0x30. An
        // empty list never matches.
        for(int i = 0; i < keyMap[keyIndex][configType].length; i++)
            if(configType == 2)
            {
                if((keycode & keyMap[keyIndex][configType][i]) > 0)
                    return true;
            } else
            if(keycode == keyMap[keyIndex][configType][i])
                return true;

        return false;
    }

    public final boolean isKeyPressed(int keyIndex, int key, int gameAction)
    {
        // Matches the raw key code against config 0 or its game action against config 1; config 2
        // is not consulted here.
        if(hasKey(keyIndex, 0, key) || hasKey(keyIndex, 1, gameAction))
            return true;
        else
            return false;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    private void loadRace()
        throws Throwable
    {
        // Builds the race world: loads and relights the track, reads the spline records, places
        // the cars on the start grid, adds the start line, checkpoints and section bars, and works
        // out lap distances. Any exception goes up to load(), which shows the error screen.
        camera = new CameraController(reversed);
        startProgress(30);
        Object3D models[] = Loader.load("/track" + trackNumber + ".m3g");
        startProgress(60);
        world = GameResources.findWorld(models);
        GameResources.resetAppearance(world);
        loadPalmTexture();
        // Dims the lights that come with the track and adds one white light.
        for(int i = 0; i < world.getChildCount(); i++)
            if(world.getChild(i) instanceof Light)
                ((Light)world.getChild(i)).setColor(0x9f9f9f);

        Light sun = new Light();
        sun.setColor(0xffffff);
        sun.setMode(Light.OMNI);
        world.addChild(sun);
        // The aspect comes from the canvas width and the viewport height set in the constructor.
        camera.attachCamera(world.getActiveCamera(), getWidth(), height);
        // splines.dat is a list of records: a UTF label, a short byte count and that many bytes.
        // The first label is read before the loop and each later one at its end, so a file that
        // ends right after a record stops on EOFException.
        PolylinePath pathData[] = new PolylinePath[13];
        InputStream is = getClass().getResourceAsStream("/splines.dat");
        DataInputStream dis = new DataInputStream(is);
        String splineLabel = null;
        boolean eof = false;
        try
        {
            splineLabel = dis.readUTF();
        }
        catch(EOFException _ex)
        {
            eof = true;
        }
        while(!eof && splineLabel != null)
        {
            // Labels for other tracks or the other direction give -1, and their bytes are skipped.
            byte splineCode = matchSplineId(splineLabel);
            short byteCount = dis.readShort();
            if(splineCode != -1)
            {
                byte splineBuf[] = new byte[byteCount];
                // read may return fewer bytes than asked, so the loop runs until the buffer is
                // full; skipBytes below is looped for the same reason.
                for(int pos = 0; pos != splineBuf.length;)
                    pos += dis.read(splineBuf, pos, splineBuf.length - pos);

                // The code in the label is the slot in pathData, so at most 13 path kinds are
                // kept; a later record with the same code replaces the earlier one.
                pathData[splineCode] = new PolylinePath(splineBuf, splineCode);
            } else
            {
                int pos = 0;
                while(pos != byteCount) 
                    pos += dis.skipBytes(byteCount - pos);

            }
            try
            {
                splineLabel = dis.readUTF();
            }
            catch(EOFException _ex)
            {
                eof = true;
            }
        }
        is.close();
        // playerGroup is the player's car model group, taken from the shared GameResources models.
        playerGroup = GameResources.models[playerModel];
        world.addChild(playerGroup);
        GameResources.addShadow(playerGroup, playerModel, true);
        // In replay the player is a ChaserCar, which lets update() drive it with updateWithLead;
        // otherwise it is a Racer, given the sun light and the infiniteNitro flag.
        if(replay)
            player = new ChaserCar(this, midlet, playerModel, playerGroup, world, upgrades, reversed);
        else
            player = new Racer(this, midlet, playerModel, playerGroup, world, sun, upgrades, reversed, infiniteNitro);
        if(twoCars)
        {
            // In M3G a node can have only one parent, so when both cars use the same model the
            // opponent gets a duplicate instead of the shared group.
            if(opponentModel == playerModel)
                opponentGroup = (Group)GameResources.models[opponentModel].duplicate();
            else
                opponentGroup = GameResources.models[opponentModel];
            GameResources.addShadow(opponentGroup, opponentModel, false);
            startProgress(90);
            world.addChild(opponentGroup);
            opponent = new ChaserCar(this, midlet, opponentModel, opponentGroup, world, 0, reversed);
        }
        // Path slot 2 is filled from record 4 only on tracks numbered below 3 and stays null
        // elsewhere.
        boolean hasLightPath = trackNumber < 3;
        // Difficulty 1 gets ten slots, with slot 9 from record 12; other difficulties get nine.
        // Slots 7 and 8 both copy record 10.
        PolylinePath playerPaths[] = new PolylinePath[10 - (difficulty != 1 ? 1 : 0)];
        // routeId only decides whether the replay demo path and focus spline apply: they do for
        // track 1 driven forward.
        int routeId = reversed ? 2 : 1;
        playerPaths[0] = new PolylinePath(pathData[0]);
        playerPaths[1] = new PolylinePath(pathData[1]);
        playerPaths[3] = new PolylinePath(pathData[6]);
        playerPaths[4] = new PolylinePath(pathData[7]);
        playerPaths[5] = new PolylinePath(pathData[8]);
        playerPaths[6] = new PolylinePath(pathData[9]);
        playerPaths[7] = new PolylinePath(pathData[10]);
        playerPaths[8] = new PolylinePath(pathData[10]);
        if(hasLightPath)
            playerPaths[2] = new PolylinePath(pathData[4]);
        if(difficulty == 1)
            playerPaths[9] = new PolylinePath(pathData[12]);
        // Only the first two paths are offset to a lane, which is chosen by the car model.
        playerPaths[0].setLane(playerModel);
        playerPaths[1].setLane(playerModel);
        player.paths = playerPaths;
        if(replay && (trackNumber == 1 && routeId == 1))
        {
            PolylinePath demoPath = new PolylinePath(pathData[3]);
            player.setPath(demoPath, 8);
        }
        if(twoCars)
        {
            // The opponent gets the same paths, except that slot 2 stays empty and slot 8 is the
            // centre path, record 2.
            PolylinePath opponentPaths[] = new PolylinePath[9];
            opponentPaths[0] = new PolylinePath(pathData[0]);
            opponentPaths[1] = new PolylinePath(pathData[1]);
            opponentPaths[3] = new PolylinePath(pathData[6]);
            opponentPaths[4] = new PolylinePath(pathData[7]);
            opponentPaths[5] = new PolylinePath(pathData[8]);
            opponentPaths[6] = new PolylinePath(pathData[9]);
            opponentPaths[7] = new PolylinePath(pathData[10]);
            opponentPaths[8] = new PolylinePath(pathData[2]);
            opponentPaths[0].setLane(opponentModel);
            opponentPaths[1].setLane(opponentModel);
            opponent.paths = opponentPaths;
        }
        PolylinePath centerSpline = new PolylinePath(pathData[2]);
        RayIntersection inters = new RayIntersection();
        // pointBuf holds x in [0] and z in [1]. The first point of the centre path is the start
        // line.
        centerSpline.getPoint(0, pointBuf);
        gridZ = pointBuf[1];
        // Rays from 0.5 above the start point, toward -x and +x, find the walls; each bound adds a
        // 2 unit margin beyond the hit, or is 0 when nothing is hit. Start x 10 with hits at 6 and
        // 8 gives bounds 2 and 20 and a centre of 11.
        if(world.pick(-1, pointBuf[0], 0.5F, pointBuf[1], -1F, 0.0F, 0.0F, inters))
            leftBound = (pointBuf[0] - inters.getDistance()) - 2.0F;
        else
            leftBound = 0.0F;
        if(world.pick(-1, pointBuf[0], 0.5F, pointBuf[1], 1.0F, 0.0F, 0.0F, inters))
            rightBound = pointBuf[0] + inters.getDistance() + 2.0F;
        else
            rightBound = 0.0F;
        gridCenter = leftBound + (rightBound - leftBound) / 2.0F;
        // side flips with direction: the camera starts 50 units along +z from the line when
        // forward and along -z when reversed, and the cars stand 2.75 units on the other side of
        // it.
        int side = reversed ? -1 : 1;
        camera.camera.setTranslation(gridCenter, 2.5F, gridZ + side * 50F);
        camera.setModels(playerGroup, world);
        if(replay && (trackNumber == 1 && routeId == 1))
        {
            PolylinePath focusSpline = new PolylinePath(pathData[5]);
            camera.track = focusSpline;
        }
        if(twoCars)
        {
            // Two cars stand 5 units apart, centred on the grid; a single car stands on the
            // centre.
            playerGroup.setTranslation(gridCenter - 2.5F, 0.5F, gridZ - side * 2.75F);
            player.resetState();
            opponentGroup.setTranslation(gridCenter + 2.5F, 0.5F, gridZ - side * 2.75F);
            opponent.resetState();
        } else
        {
            playerGroup.setTranslation(gridCenter, 0.5F, gridZ - side * 2.75F);
            player.resetState();
        }
        // The start line is scaled across the full width between the bounds, 0.2 deep, and raised
        // 0.25 above the ground.
        Mesh gridline = GameResources.loadLine(0xffffff);
        gridline.setScale(rightBound - leftBound, 1.0F, 0.2F);
        gridline.setTranslation(gridCenter, 0.25F, gridZ);
        world.addChild(gridline);
        // Each car's route starts at the grid point.
        player.addRoutePoint(gridCenter, gridZ);
        if(twoCars)
            opponent.addRoutePoint(gridCenter, gridZ);
        // Difficulty 1 places a gate at every sixth checkpoint path point, turned toward point j +
        // 4 and scaled by that distance. Points (0,0) and (0,-8) give dx 0, dz 8 and a scale of 8
        // in x and z.
        if(difficulty == 1)
        {
            Object3D checkpoints[] = Loader.load("/checkpoint.m3g");
            Mesh checkpoint = (Mesh)checkpoints[0];
            PolylinePath checkpointPath = player.getCheckpointPath();
            for(int j = 0; j < checkpointPath.pointCount; j += 6)
            {
                checkpointPath.getPoint(j, pointBuf);
                float x = pointBuf[0];
                float z = pointBuf[1];
                Mesh cp = (Mesh)checkpoint.duplicate();
                cp.setTranslation(x, 0.1F, z);
                checkpointPath.getPoint(j + 4, pointBuf);
                float dx = x - pointBuf[0];
                float dz = z - pointBuf[1];
                cp.setOrientation(GameResources.angleOf(dx, dz, false) + 90F, 0.0F, 1.0F, 0.0F);
                float length = (float)Math.sqrt(dx * dx + dz * dz);
                cp.setScale(length, 1.0F, length);
                world.addChild(cp);
            }
        }
        // The lap path is closed with the grid point. For pointCount 4 with grid (0,0), point 0 at
        // (0,10) and point 2 at (0,30), sectionDistances is [10, 30, 60]. The last entry returns to
        // the grid and is the lap length.
        PolylinePath mapSpline = new PolylinePath(pathData[10]);
        mapSpline.addPoint(gridCenter, gridZ);
        // cumulative distance along the lap at every second spline point
        sectionDistances = new float[mapSpline.pointCount / 2 + 1];
        float xp = gridCenter;
        float zp = gridZ;
        for(int sector = 0; sector < sectionDistances.length; sector++)
        {
            int i1 = sector * 2;
            if(i1 < mapSpline.pointCount)
            {
                mapSpline.getPoint(i1, pointBuf);
            } else
            {
                pointBuf[0] = gridCenter;
                pointBuf[1] = gridZ;
            }
            float dx = pointBuf[0] - xp;
            float dz = pointBuf[1] - zp;
            if(sector > 0)
                sectionDistances[sector] = sectionDistances[sector - 1];
            sectionDistances[sector] += Math.sqrt(dx * dx + dz * dz);
            xp = pointBuf[0];
            zp = pointBuf[1];
        }

        // trackLength covers all laps: 3 laps of a 60 unit lap give 180, the scale of the lap
        // meter in drawHud.
        trackLength = laps * sectionDistances[sectionDistances.length - 1];
        mapSpline.release();
        if(validPath)
        {
            // Section bar meshes have user IDs 9000 to 9005 and are toggled by showSectionBars.
            sectionBars = new Mesh[6];
            for(int i2 = 0; i2 < sectionBars.length; i2++)
                sectionBars[i2] = (Mesh)world.find(9000 + i2);

            // The starting segment is shown before the first tick, so the bars match the grid
            // position.
            mapPath = new PolylinePath(pathData[11]);
            mapSegment = mapPath.findNearestIndex(player.getX(), player.getZ());
            mapSegment /= 2;
            showSectionBars(mapSegment);
        }
        // The loaded records are released here; each path kept above was built as a new
        // PolylinePath from them.
        for(int i3 = 0; i3 < pathData.length; i3++)
            if(pathData[i3] != null)
            {
                pathData[i3].release();
                pathData[i3] = null;
            }

        Runtime.getRuntime().gc();
    }

    private byte matchSplineId(String label)
    {
        // Label characters 0 and 2 are single digits for track and route, and the code runs from
        // index 4 up to the first dot: 1 at index 0, 2 at index 2 and 10 before the dot give track
        // 1, route 2, code 10. Codes 0, 1 and 11 are taken for this track on either route; other
        // codes only for route 2 when reversed and route 1 otherwise.
        int race = Integer.parseInt(label.substring(0, 1));
        int route = Integer.parseInt(label.substring(2, 3));
        byte id = (byte)Integer.parseInt(label.substring(4, label.indexOf(".")));
        if(race == trackNumber)
        {
            if(reversed && route == 2 || !reversed && route == 1)
                return id;
            if(id == 0 || id == 1 || id == 11)
                return id;
        }
        return -1;
    }

    /**
     * Race distance of the player minus that of the opponent, positive when the player is ahead.
     * Each distance is completed laps times lap length, plus sectionDistances at the car's section,
     * minus the square root of getRouteDistance(). In the last section, sectionDistances has no
     * further entry, so the squared distance to the grid is used instead.
     */
    private float positionGap()
    {
        float playerPathLength = 0.0F;
        float opponentPathLength = 0.0F;
        float extra = 0.0F;
        playerPathLength += extra + (player.lap - 1) * sectionDistances[sectionDistances.length - 1];
        opponentPathLength += extra + (opponent.lap - 1) * sectionDistances[sectionDistances.length - 1];
        float playerDistance = playerPathLength + sectionDistances[player.routeIndex / 2];
        float opponentDistance = opponentPathLength + sectionDistances[opponent.routeIndex / 2];
        float playerDelta;
        if(player.routeIndex / 2 == sectionDistances.length - 2)
        {
            pointBuf[0] = gridCenter;
            pointBuf[1] = gridZ;
            playerDelta = (float)(playerDistance - Math.sqrt(player.distanceSqTo(pointBuf[0], pointBuf[1])));
        } else
        {
            playerDelta = (float)(playerDistance - Math.sqrt(player.getRouteDistance()));
        }
        float opponentDelta;
        if(opponent.routeIndex / 2 == sectionDistances.length - 2)
        {
            pointBuf[0] = gridCenter;
            pointBuf[1] = gridZ;
            opponentDelta = (float)(opponentDistance - Math.sqrt(opponent.distanceSqTo(pointBuf[0], pointBuf[1])));
        } else
        {
            opponentDelta = (float)(opponentDistance - Math.sqrt(opponent.getRouteDistance()));
        }
        return playerDelta - opponentDelta;
    }

    /**
     * Runs when the player's lap flag is seen, in state 3 or while finishing in state 4. It
     * refreshes the lap text, pays coins for unpaid whole seconds, then either ends the race after
     * the last lap or adds time for the next one.
     */
    private void completeLap()
    {
        if(!replay)
            notifyMidlet((byte)5);
        textArgs[0] = Integer.toString(Math.min(player.lap, laps));
        textArgs[1] = Integer.toString(laps);
        statusString = GameResources.formatText("{0}/{1}", textArgs);
        if(!skipStats)
        {
            // Pays getPointValue for each whole second left above the most already paid. With 12.7
            // s left, paidSeconds 5 and value 10, it pays for 7 seconds, 70 coins, and paidSeconds
            // becomes 12.
            int secondsLeftInt = (int)Math.max(0.0F, timeRemaining);
            int inc = Math.max(0, secondsLeftInt - paidSeconds);
            int coinsPerSecond = midlet.progress.getPointValue();
            int pointInc = coinsPerSecond * inc;
            paidSeconds+= inc;
            displayedCoins+= pointInc;
        }
        // In replay the last lap simply returns to the menu.
        if(player.lap > laps)
        {
            if(replay)
            {
                canvas.removeCommand(GameResources.secondaryCommand);
                canvas.setCommandListener(null);
                midlet.backToMenu();
                return;
            }
            // With an opponent, the win depends on isAheadOf at the moment the player finishes.
            if(twoCars)
                playerWon = player.isAheadOf(opponent);
            else
                playerWon = true;
            if(!skipStats)
                displayedCoins = Math.min(displayedCoins, midlet.progress.getBigBonus());
            state = 4;
            player.setFinished(true);
            setMessage(GameResources.getText(29));
            stateTicks = 0;
        } else
        {
            setMessage(GameResources.getText(30));
            // Difficulty 1 adds the first sector slot of the new lap and refills nitro. Other
            // difficulties add one slot per lap.
            if(!replay)
                if(difficulty == 1)
                {
                    timeRemaining+= stageTimes[(player.lap - 1) * midlet.progress.getGroupSize(stageId)];
                    player.refillNitro();
                } else
                {
                    timeRemaining+= stageTimes[player.lap - 1];
                }
        }
    }

    /**
     * Renders the world into the viewport. Any failure switches to the error screen, or in replay
     * returns to the menu. releaseTarget runs in every case, so the next bindTarget can
     * succeed.
     */
    private void renderScene(Graphics g)
    {
        try
        {
            g3d.bindTarget(g);
            // The viewport starts at y0 and uses the full canvas width and the height set in the
            // constructor.
            g3d.setViewport(0, y0, getWidth(), height);
            g3d.render(world);
        }
        catch(Throwable e)
        {
            if(replay)
            {
                midlet.backToMenu();
                return;
            }
            girlImg = null;
            mapImg = null;
            panelImg = null;
            Runtime.getRuntime().gc();
            state = 20;
            resultStrings = GameResources.wrapTextPixels(GameResources.getText(230), getWidth() - 2);
            world = null;
        }
        finally
        {
            g3d.releaseTarget();
        }
        // The rear view is drawn only in replay, while the camera reports itself hidden.
        if(replay && camera.isHidden())
            renderMirror(g);
    }

    private void renderMirror(Graphics g)
    {
        // Renders a rear view into a small framed box near the top: the camera is turned 180
        // degrees about y and given the mirror aspect, the world is rendered under a clip, then
        // both are undone. At height 208 the box top is 25; at 160 it is 20.
        int x = getWidth() / 2 - mirrorWidth / 2;
        int y = Math.min(getHeight() / 8, 25);
        g.setClip(x, y, mirrorWidth, mirrorHeight);
        camera.camera.postRotate(180F, 0.0F, 1.0F, 0.0F);
        camera.setAspect(mirrorAspect);
        try
        {
            g3d.bindTarget(g);
            g3d.render(world);
        }
        catch(Throwable th) { }
        finally
        {
            g3d.releaseTarget();
        }
        camera.camera.postRotate(-180F, 0.0F, 1.0F, 0.0F);
        camera.restoreAspect();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawRect(x, y, mirrorWidth, mirrorHeight);
    }

    private void startProgress(int percent)
    {
        // oldProgressWidth takes the previous target, a repaint runs, and the new target is set
        // afterwards, so drawLoading grows the bar from there by one pixel per paint. At width
        // 176, 30 percent is 52 pixels.
        oldProgressWidth = currProgressWidth;
        repaintNow();
        flushRepaint();
        int w = getWidth();
        currProgressWidth = w * percent / 100;
    }

    private void drawLoading(Graphics g, String loadingString)
    {
        GameResources.setCondensed(false);
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xffffff);
        g.fillRect(0, getHeight() - 13, getWidth(), 13);
        // One pixel of growth per paint, never past the target.
        oldProgressWidth++;
        if(oldProgressWidth > currProgressWidth)
            oldProgressWidth = currProgressWidth;
        g.setColor(0xff3345);
        g.fillRect(0, getHeight() - 13 + 1, oldProgressWidth, 11);
        // On screens at least 180 tall, the controls panel and track map fill the space above the
        // 13-pixel bar. Shorter screens only centre the map.
        if(!replay)
            if(getHeight() >= 180)
            {
                // With 4 help lines and lineHeight 13 the framed list is 70 tall, and the map is
                // centred half way down the space left between it and the bar.
                int rankingHeight = (helpLines.length + 1) * lineHeight + 5;
                int space = (getHeight() - 5 - rankingHeight) - 13;
                int y = 5;
                int x = (getWidth() - panelW) / 2;
                g.setClip(x, y, panelW, rankingHeight);
                g.drawImage(panelImg, x, y, 20);
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0xa0c0);
                g.drawRect(x, y, panelW, rankingHeight);
                if(mapImg != null)
                {
                    y+= rankingHeight + space / 2;
                    g.drawImage(mapImg, getWidth() / 2, y, 3);
                }
                GameResources.drawTextAligned(g, GameResources.getText(88), getWidth() / 2, 6, 17);
                for(int i = 0; i < helpLines.length; i++)
                {
                    y = 6 + lineHeight + 3 + i * (GameResources.getLineHeight() + 1);
                    GameResources.drawTextAligned(g, helpLines[i], getWidth() / 2, y, 17);
                }

            } else
            if(mapImg != null)
            {
                int y = (getHeight() - 13) / 2;
                g.drawImage(mapImg, getWidth() / 2, y, 3);
            }
        GameResources.setCondensed(true);
        g.setFont(GameResources.getFont());
        g.setColor(0);
        g.drawString(loadingString, getWidth() / 2, getHeight() - 13 + 1 - 0, 17);
    }

    /**
     * Draws timers, speed, nitro and damage bars and the lap meter, then the parts for the
     * current state. Anchors are MIDP Graphics constants: 17 TOP|HCENTER, 20 TOP|LEFT, 24
     * TOP|RIGHT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT, 10 VCENTER|RIGHT.
     */
    private void drawHud(Graphics g)
    {
        int w = getWidth();
        int cx = w / 2;
        // y1 lies below the two top rows, text and digits, where the turn arrows go; y2 lies below
        // the arrows, for the countdown and messages; btmY lies above the damage bar and two text
        // rows, for the ticker band.
        int y1 = GameResources.getLineHeight() + GameResources.getDigitHeight() + 4;
        int y2 = y1 + arrowImgs[0].getHeight() + 4;
        int btmY = getHeight() - damageBgImg.getHeight() - 2 * GameResources.getLineHeight() - 4;
        if(replay)
        {
            // Replay shows only blinking text: four ticks on, four off.
            if(stateTicks % 8 < 4)
                GameResources.drawTextAligned(g, GameResources.getText(3), cx, 15, 17);
            return;
        }
        String lapTime = player.getLapTimeText();
        // Narrow screens drop the lap time's first character.
        if(w < 150)
            lapTime = lapTime.substring(1);
        GameResources.drawText(g, lapTime, 1, 1);
        GameResources.drawTextAligned(g, GameResources.getText(34), cx, 1, 17);
        GameResources.drawDigits(g, (int)timeRemaining + 1, (w - GameResources.getDigitsWidth((int)timeRemaining + 1)) / 2, GameResources.getLineHeight() + 1);
        if(twoCars)
        {
            // The position image is right-aligned just left of its label, whose width is counted
            // as at least 10 pixels.
            if(player.racePosition == 1)
            {
                positionText = GameResources.getText(35);
                int opponentPosition = Math.max(GameResources.getTextWidth(positionText), 10);
                int textX = w - opponentPosition - 2;
                g.drawImage(positionImages[0], textX, 2, 24);
            } else
            {
                positionText = GameResources.getText(36);
                int opponentPosition = Math.max(GameResources.getTextWidth(positionText), 10);
                int textX = w - opponentPosition - 2;
                g.drawImage(positionImages[1], textX, 2, 24);
            }
            GameResources.drawTextAligned(g, positionText, w - Math.max(GameResources.getTextWidth(positionText), 10), 1, 20);
            GameResources.drawTextAligned(g, GameResources.getText(108), w - 1, GameResources.getLineHeight() + 1, 24);
        }
        GameResources.drawTextAligned(g, GameResources.getText(107), w - 1, getHeight() - nosBgImg.getHeight() - 2, 40);
        GameResources.drawDigits(g, player.getSpeedKmh(), w - 5 - GameResources.getDigitsWidth(player.getSpeedKmh()) - GameResources.getTextWidth(GameResources.getText(107)), getHeight() - nosBgImg.getHeight() - GameResources.getDigitHeight() - 2);
        // Fill images are clipped to a width proportional to the ratio and anchored to the same
        // corner as their background. Nitro shrinks toward the right edge, and damage grows from
        // the left.
        g.setClip(w - 9 - (int)(nosFillImg.getWidth() * player.getNosProgress()), getHeight() - 4 - nosFillImg.getHeight(), (int)(nosFillImg.getWidth() * player.getNosProgress()), nosFillImg.getHeight());
        g.drawImage(nosFillImg, w - 9, getHeight() - 4, 40);
        g.setClip(0, 0, w, getHeight());
        g.drawImage(nosBgImg, w - 1, getHeight() - 1, 40);
        if(!noDamage)
        {
            g.setClip(5, getHeight() - 5 - damageFillImg.getHeight(), (int)(damageFillImg.getWidth() * player.getDamageRatio()), damageFillImg.getHeight());
            g.drawImage(damageFillImg, 5, getHeight() - 5, 36);
            g.setClip(0, 0, w, getHeight());
        }
        g.drawImage(damageBgImg, 1, getHeight() - 1, 36);
        GameResources.drawTextAligned(g, GameResources.getText(86), 1, getHeight() - damageBgImg.getHeight() - 2, 36);
        GameResources.drawText(g, statusString, 1, 2 + GameResources.getLineHeight());
        g.drawImage(meterImg, w - 1, getHeight() / 2, 10);
        int hlineSpace = meterImg.getHeight() / laps;
        int bottomY = getHeight() / 2 + meterImg.getHeight() / 2;
        g.setColor(0);
        for(int i = 0; i < laps - 1; i++)
        {
            int y = bottomY - (i + 1) * hlineSpace;
            g.drawLine((w - 1) - meterImg.getWidth(), y, w - 2, y);
        }
        if(twoCars)
        {
            // Each marker sits at the car's distance to the start of its current section over
            // trackLength, clamped by half the marker height so it stays on the meter: 90 of 180
            // on a 100 pixel meter puts it 50 up.
            float d = (opponent.lap - 1) * sectionDistances[sectionDistances.length - 1] + sectionDistances[opponent.routeIndex / 2];
            int pos = (int)((d / trackLength) * meterImg.getHeight());
            int pos2 = Math.max(pos, markerImg1.getHeight() / 2);
            pos2 = Math.min(pos2, meterImg.getHeight() - markerImg1.getHeight() / 2);
            g.drawImage(markerImg2, w - 2, bottomY - pos2, 10);
        }
        float d2 = (player.lap - 1) * sectionDistances[sectionDistances.length - 1] + sectionDistances[player.routeIndex / 2];
        int pos3 = (int)((d2 / trackLength) * meterImg.getHeight());
        int pos4 = Math.max(pos3, markerImg1.getHeight() / 2);
        pos4 = Math.min(pos4, meterImg.getHeight() - markerImg1.getHeight() / 2);
        g.drawImage(markerImg1, w - 2, bottomY - pos4, 10);
        switch(state)
        {
        default:
            break;

        case 2:
            GameResources.drawDigits(g, countdown / 1000 + 1, cx - GameResources.getDigitsWidth(countdown / 1000 + 1) / 2, y2);
            break;

        case 3:
        {
            int arrowX = cx - arrowImgs[0].getWidth() / 2;
            // One arrow at a time, checked in the order 3, 4, 5, 6.
            if(player.nearPath3)
                g.drawImage(arrowImgs[0], arrowX, y1, 20);
            else
            if(player.nearPath4)
                g.drawImage(arrowImgs[2], arrowX, y1, 20);
            else
            if(player.nearPath5)
                g.drawImage(arrowImgs[1], arrowX, y1, 20);
            else
            if(player.nearPath6)
                g.drawImage(arrowImgs[3], arrowX, y1, 20);
            GameResources.setCondensed(false);
            if(messageString.length() > 0)
                GameResources.drawTextAligned(g, messageString, cx, y2, 17);
            // The ticker band is cleared to black, the hint scrolls in from the right edge, and
            // the opponent name is drawn over its left end on its own black box.
            if(tickerText != null)
            {
                g.setColor(0);
                g.fillRect(0, btmY - lineHeight - 1, getWidth(), GameResources.getLineHeight() + 2);
                GameResources.drawTextAligned(g, tickerText, getWidth() - tickerOffset * 3, btmY - lineHeight, 20);
                g.fillRect(0, btmY - lineHeight - 1, GameResources.getTextWidth(opponentNameString) + 2, GameResources.getLineHeight() + 2);
                GameResources.drawTextAligned(g, opponentNameString, 1, btmY - lineHeight, 20);
            }
            GameResources.setCondensed(true);
            break;
        }

        case 4:
            GameResources.setCondensed(false);
            if(messageString.length() > 0)
                GameResources.drawTextAligned(g, messageString, cx, y2, 17);
            GameResources.setCondensed(true);
            break;

        case 6:
        case 16:
        case 17:
        case 18:
        case 19:
            drawMenu(g);
            break;

        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        {
            // The panel opens from its middle in steps of panelH / 6 each way: with panelH 120,
            // ticks 1 and 2 show 40 and 80 pixels, and phase 1 shows all 120. Closing runs the
            // other way.
            int i1 = panelH / 2 / 3;
            int x = (getWidth() - panelW) / 2;
            int y = panelY;
            int h = panelH;
            // the panel opens from and closes to its middle line
            if(phase == 0)
            {
                y = (y + panelH / 2) - stateTicks * i1;
                h = i1 * stateTicks * 2;
            } else
            if(phase == 2)
            {
                y = y + stateTicks * i1;
                h = panelH - i1 * stateTicks * 2;
            }
            g.setClip(x, y, panelW, h);
            // The whole panel image is drawn at panelY and the clip trims it to the animated band,
            // so the content does not move while opening.
            g.drawImage(panelImg, x, panelY, 20);
            if(phase == 1)
            {
                // Panel 7 has three layouts: a win summary for difficulty 0 once the race is
                // finished or skipped, the failure text while laps remain, and the other finished
                // cases. Tall screens keep girlImg at the right and narrow the text area by its
                // width.
                if(state == 7)
                {
                    int i;
                    if(tallScreen)
                    {
                        g.drawImage(girlImg, x + panelW, panelY + panelH, 40);
                        if(difficulty == 0 && (player.lap > laps || skipped))
                        {
                            i = panelY + 5;
                            if(playerWon)
                                GameResources.drawTextAligned(g, GameResources.getText(125), cx, i, 17);
                            int sh = lineHeight * 3;
                            int sy = panelY + (panelH - sh) / 2;
                            int textX;
                            if(playerWon)
                            {
                                positionText = GameResources.getText(229);
                                int opponentPosition = 2 + positionImages[0].getWidth() + GameResources.getTextWidth(positionText);
                                textX = x + (panelW - girlImg.getWidth() - opponentPosition) / 2;
                                g.drawImage(positionImages[0], textX, sy, 20);
                                textX+= positionImages[0].getWidth() + 2;
                            } else
                            {
                                positionText = GameResources.getText(36);
                                int opponentPosition = 2 + positionImages[1].getWidth() + GameResources.getTextWidth(positionText);
                                textX = x + (panelW - girlImg.getWidth() - opponentPosition) / 2;
                                g.drawImage(positionImages[1], textX, sy, 20);
                                textX+= positionImages[1].getWidth() + 2;
                            }
                            // posHeight minus the line height lowers the label so its bottom lines
                            // up with the position image's bottom.
                            GameResources.drawTextAligned(g, positionText, textX, sy + (posHeight - GameResources.getLineHeight()), 20);
                            sy+= lineHeight * 2;
                            GameResources.drawTextAligned(g, GameResources.getText(126), x + (panelW - girlImg.getWidth()) / 2, sy, 17);
                        } else
                        if(player.lap <= laps && !skipped)
                        {
                            int ty = panelY + (panelH - lineHeight * resultStrings.length) / 2;
                            for(int j = 0; j < resultStrings.length; j++)
                                GameResources.drawTextAligned(g, resultStrings[j], x + 5, ty + j * (lineHeight + 1), 20);

                        } else
                        {
                            int ty = panelY + (panelH - lineHeight * resultStrings.length) / 2;
                            for(int j = 0; j < resultStrings.length; j++)
                                GameResources.drawTextAligned(g, resultStrings[j], x + 4, ty + j * (lineHeight + 1), 20);

                        }
                    } else
                    {
                        if(difficulty == 0 && (player.lap > laps || skipped))
                        {
                            i = panelY + 2;
                            if(playerWon)
                                GameResources.drawTextAligned(g, GameResources.getText(125), cx, i, 17);
                            int sh = lineHeight * 3;
                            int sy = panelY + (panelH - sh) / 2;
                            int textX;
                            if(playerWon)
                            {
                                positionText = GameResources.getText(229);
                                int opponentPosition = 2 + positionImages[0].getWidth() + GameResources.getTextWidth(positionText);
                                textX = x + (panelW - opponentPosition) / 2;
                                g.drawImage(positionImages[0], textX, sy, 20);
                                textX+= positionImages[0].getWidth() + 2;
                            } else
                            {
                                positionText = GameResources.getText(36);
                                int opponentPosition = 2 + positionImages[1].getWidth() + GameResources.getTextWidth(positionText);
                                textX = x + (panelW - opponentPosition) / 2;
                                g.drawImage(positionImages[1], textX, sy, 20);
                                textX+= positionImages[1].getWidth() + 2;
                            }
                            GameResources.drawTextAligned(g, positionText, textX, sy + (posHeight - GameResources.getLineHeight()), 20);
                            sy+= lineHeight * 2;
                            GameResources.drawTextAligned(g, GameResources.getText(126), x + panelW / 2, sy, 17);
                        } else
                        if(player.lap <= laps && !skipped)
                        {
                            int ty = panelY + (panelH - lineHeight * resultStrings.length) / 2;
                            for(int j = 0; j < resultStrings.length; j++)
                                GameResources.drawTextAligned(g, resultStrings[j], x + panelW / 2, ty + j * lineHeight, 17);

                        } else
                        {
                            int ty = panelY + (panelH - lineHeight * resultStrings.length) / 2;
                            for(int j = 0; j < resultStrings.length; j++)
                                GameResources.drawTextAligned(g, resultStrings[j], x + panelW / 2, ty + j * lineHeight, 17);

                        }
                    }
                } else
                if(state == 8)
                {
                    // Panel 8 centres a title row plus the dollar row; shownCoins, counted up in
                    // update(), is drawn beside the icon and centred on it vertically.
                    int ty = panelY + (panelH / 2 - (lineHeight + GameResources.dollarIcon.getHeight()) / 2);
                    g.drawImage(cashImg, x + panelW, panelY + panelH / 2, 10);
                    int tx = x + 5;
                    GameResources.drawTextAligned(g, GameResources.getText(41), tx, ty, 20);
                    ty+= lineHeight;
                    g.drawImage(GameResources.dollarIcon, tx, ty, 20);
                    tx+= GameResources.dollarIcon.getWidth() + 1;
                    ty+= (GameResources.dollarIcon.getHeight() - GameResources.getDigitHeight()) / 2;
                    GameResources.drawDigits(g, shownCoins, tx, ty);
                } else
                if((state == 9) || (state == 11) || (state == 12) || (state == 13))
                {
                    int ty = panelY + (panelH - lineHeight * resultStrings.length) / 2;
                    for(int j = 0; j < resultStrings.length; j++)
                        GameResources.drawTextAligned(g, resultStrings[j], cx, ty + j * (lineHeight + 1), 17);

                } else
                if(state == 15)
                {
                    if(tallScreen)
                    {
                        int ty = panelY + (panelH - lineHeight * resultStrings.length) / 2;
                        g.drawImage(trackImg, x + panelW, panelY + panelH / 2, 10);
                        for(int j = 0; j < resultStrings.length; j++)
                            GameResources.drawTextAligned(g, resultStrings[j], x + 5, ty + j * (lineHeight + 1), 20);

                    } else
                    {
                        int ty = panelY + (panelH - (lineHeight + 1) * resultStrings.length) / 2;
                        for(int j = 0; j < resultStrings.length; j++)
                            GameResources.drawTextAligned(g, resultStrings[j], x + panelW / 2, ty + j * (lineHeight + 1), 17);

                    }
                } else
                if(state == 10)
                {
                    if(tallScreen)
                    {
                        int ty = panelY + (panelH - resultStrings.length * lineHeight) / 2;
                        g.drawImage(charactersImg, (x + panelW) - 5 + 1, panelY + panelH / 2, 10);
                        for(int j = 0; j < resultStrings.length; j++)
                            GameResources.drawTextAligned(g, resultStrings[j], (x + 5) - 1, ty + (lineHeight + 1) * j, 20);

                    } else
                    {
                        int ty = panelY + (panelH - resultStrings.length * lineHeight) / 2;
                        for(int j = 0; j < resultStrings.length; j++)
                            GameResources.drawTextAligned(g, resultStrings[j], x + panelW / 2, ty + (lineHeight + 1) * j, 17);

                    }
                } else
                if(state == 14)
                    if(tallScreen)
                    {
                        // If the text and stagesImg do not fit in panelH - 20, a fixed 10 pixel
                        // margin is used; otherwise both are centred, with the image
                        // bottom-centred at the same margin from the panel's bottom.
                        int ty = (lineHeight + 1) * resultStrings.length + stagesImg.getHeight();
                        if(ty > panelH - 20)
                            ty = 10;
                        else
                            ty = (panelH - ty) / 2;
                        int ty0 = panelY + ty;
                        g.drawImage(stagesImg, cx, panelY + panelH - ty, 33);
                        for(int j = 0; j < resultStrings.length; j++)
                            GameResources.drawTextAligned(g, resultStrings[j], cx, ty0 + (lineHeight + 1) * j, 17);

                    } else
                    {
                        int ty = panelY + (panelH - resultStrings.length * lineHeight) / 2;
                        for(int j = 0; j < resultStrings.length; j++)
                            GameResources.drawTextAligned(g, resultStrings[j], cx, ty + 2 + (lineHeight + 1) * j, 17);

                    }
            }
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xb4ff47);
            g.drawRect(x, y, panelW, h);
            break;
        }
        }
        // The bottom bar is drawn last, over the scene and panel.
        drawStateBar(g);
    }

    private void loadPositions()
    {
        try
        {
            // pospositions.txt lists x offsets into pos.png, one per line; frame i spans offset i
            // to offset i + 1, so n offsets give n - 1 images. Offsets 0, 12 and 30 give frames 12
            // and 18 wide. Any failure is ignored and leaves whatever was built so far.
            String data[] = GameResources.readLines("/pospositions.txt");
            positionOffsets = new short[data.length];
            for(int i = 0; i < positionOffsets.length; i++)
                positionOffsets[i] = (short)Integer.parseInt(data[i]);

            Image pos = Image.createImage("/pos.png");
            posHeight = pos.getHeight();
            positionImages = new Image[positionOffsets.length - 1];
            for(int i = 0; i < positionImages.length; i++)
            {
                int numWidth = positionOffsets[i + 1] - positionOffsets[i];
                int buf[] = new int[numWidth * posHeight];
                pos.getRGB(buf, 0, numWidth, positionOffsets[i], 0, numWidth, posHeight);
                positionImages[i] = Image.createRGBImage(buf, numWidth, posHeight, true);
            }

        }
        catch(Exception _ex) { }
    }

    /**
     * The angle from the player toward the opponent, used as the opponent's push direction after
     * contact.
     */
    private float angleToOpponent()
    {
        float dx = opponent.getX() - player.getX();
        float dz = opponent.getZ() - player.getZ();
        return GameResources.angleOf(dx, dz, true);
    }

    private void buildMessage(int stateId)
    {
        // Fills resultStrings for the panel about to open, wrapped to the panel width less 4, or
        // less the side picture's width on tall screens where one is drawn. A heading text and its
        // value are joined with " \n " between them.
        switch(stateId)
        {
        case 7:
            if(player.lap <= laps && !skipped)
            {
                String descMessage;
                // The failure message is chosen in this order: difficulty 2 with any damage,
                // then time out, then the default text.
                if(difficulty == 2 && player.getDamageRatio() > 0.0F)
                {
                    descMessage = GameResources.getText(199);
                    if(tallScreen)
                        resultStrings = GameResources.wrapTextWidth(descMessage, panelW - girlImg.getWidth());
                    else
                        resultStrings = GameResources.wrapTextWidth(descMessage, panelW - 4);
                } else
                if(timeRemaining <= -1F)
                {
                    descMessage = GameResources.getText(27);
                    if(tallScreen)
                        resultStrings = GameResources.wrapTextWidth(descMessage, panelW - girlImg.getWidth());
                    else
                        resultStrings = GameResources.wrapTextWidth(descMessage, panelW - 4);
                } else
                {
                    descMessage = GameResources.getText(87);
                    if(tallScreen)
                        resultStrings = GameResources.wrapTextWidth(descMessage, panelW - girlImg.getWidth());
                    else
                        resultStrings = GameResources.wrapTextWidth(descMessage, panelW - 4);
                }
            } else
            if(tallScreen)
                resultStrings = GameResources.wrapTextWidth(new StringBuffer().append(GameResources.getText(125)).append(" \n ").append(GameResources.getText(29)).toString(), panelW - girlImg.getWidth());
            else
                resultStrings = GameResources.wrapTextWidth(new StringBuffer().append(GameResources.getText(125)).append(" \n ").append(GameResources.getText(29)).toString(), panelW - 4);
            break;

        case 9:
            String teamPreferred = GameResources.getText(127);
            teamPreferred = new StringBuffer().append(teamPreferred).append(" \n ").append(GameResources.getTeamName(midlet.progress.getOneOrThreeIndex())).toString();
            resultStrings = GameResources.wrapTextWidth(teamPreferred, panelW - 4);
            break;

        case 10:
            String enemies = GameResources.getText(129);
            if(tallScreen)
            {
                enemies = new StringBuffer().append(enemies).append(" \n ").append(GameResources.getDriverName(midlet.progress.getStageOneIndex())).toString();
                resultStrings = GameResources.wrapTextWidth(enemies, panelW - 10 - charactersImg.getWidth());
            } else
            {
                enemies = new StringBuffer().append(enemies).append(" \n ").append(GameResources.getDriverName(midlet.progress.getStageOneIndex())).toString();
                resultStrings = GameResources.wrapTextWidth(enemies, panelW - 4);
            }
            break;

        case 11:
            String sensitive = GameResources.getText(130);
            resultStrings = GameResources.wrapTextWidth(sensitive, panelW - 4);
            break;

        case 12:
            String deathTrack = GameResources.getText(131);
            resultStrings = GameResources.wrapTextWidth(deathTrack, panelW - 4);
            break;

        case 13:
            String funky = GameResources.getText(132);
            resultStrings = GameResources.wrapTextWidth(funky, panelW - 4);
            break;

        case 14:
            String s2 = GameResources.getText(133);
            textArgs[0] = s2;
            textArgs[1] = GameResources.getText(56 + (midlet.progress.getSpecialIndex() - 1));
            s2 = GameResources.formatText("{0} {1}", textArgs);
            resultStrings = GameResources.wrapTextWidth(s2, panelW - 4);
            break;

        case 15:
            String rankMessage = GameResources.getText(128);
            if(tallScreen)
            {
                rankMessage = new StringBuffer().append(rankMessage).append(" \n ").append(midlet.progress.getRankName()).toString();
                resultStrings = GameResources.wrapTextWidth(rankMessage, panelW - trackImg.getWidth());
            } else
            {
                rankMessage = new StringBuffer().append(rankMessage).append(" \n ").append(midlet.progress.getRankName()).toString();
                resultStrings = GameResources.wrapTextWidth(rankMessage, panelW - 4);
            }
            break;

        case 8:
        default:
            break;
        }
    }

    private void confirmPanel(int stateId)
    {
        // Acts only when the panel is fully open. From panel 9 onward each case opens its own
        // panel if its progress test holds and it is not already showing, and otherwise hands on
        // to the next; after 15 the race ends through finishRace. After a win with only isStageOne
        // true, 9 is passed over and 10 opens; confirming 10 then skips itself and continues with
        // 11.
        if(phase != 1)
            return;
        switch(stateId)
        {
        case 7:
            // With skipStats the race ends at the first panel, without the coin panel.
            if(skipStats)
            {
                canvas.setCommandListener(null);
                midlet.finishRace(playerWon, displayedCoins, trackNumber, player.bestTime, difficulty);
            } else
            {
                targetState = 8;
                phase = 2;
                stateTicks = 0;
                notifyMidlet((byte)5);
            }
            break;

        case 8:
            // A confirm while coins are counting shows the total at once; the next confirm moves
            // on.
            if(countingCoins)
            {
                shownCoins = displayedCoins;
                countingCoins = false;
            } else
            if(!playerWon)
            {
                canvas.setCommandListener(null);
                midlet.finishRace(playerWon, displayedCoins, trackNumber, player.bestTime, difficulty);
            } else
            {
                confirmPanel(9);
            }
            break;

        case 9:
            if(midlet.progress.isStageOneOrThree() && state != 9)
            {
                targetState = 9;
                phase = 2;
                stateTicks = 0;
                buildMessage(targetState);
                notifyMidlet((byte)5);
            } else
            {
                confirmPanel(10);
            }
            break;

        case 10:
            if(midlet.progress.isStageOne() && state != 10)
            {
                targetState = 10;
                phase = 2;
                stateTicks = 0;
                buildMessage(targetState);
                notifyMidlet((byte)5);
            } else
            {
                confirmPanel(11);
            }
            break;

        case 11:
            if(midlet.progress.isStageThree() && state != 11)
            {
                targetState = 11;
                phase = 2;
                stateTicks = 0;
                buildMessage(targetState);
                notifyMidlet((byte)5);
            } else
            {
                confirmPanel(12);
            }
            break;

        case 12:
            if(midlet.progress.isStageFive() && state != 12)
            {
                targetState = 12;
                phase = 2;
                stateTicks = 0;
                buildMessage(targetState);
                notifyMidlet((byte)5);
            } else
            {
                confirmPanel(13);
            }
            break;

        case 13:
            if(midlet.progress.isStageSeven() && state != 13)
            {
                targetState = 13;
                phase = 2;
                stateTicks = 0;
                buildMessage(targetState);
                notifyMidlet((byte)5);
            } else
            {
                confirmPanel(14);
            }
            break;

        case 14:
            if(midlet.progress.isStageOneOrFive() && state != 14)
            {
                targetState = 14;
                phase = 2;
                stateTicks = 0;
                buildMessage(targetState);
                notifyMidlet((byte)5);
            } else
            {
                confirmPanel(15);
            }
            break;

        case 15:
            if(midlet.progress.isStageZeroToSix() && state != 15)
            {
                targetState = 15;
                phase = 2;
                stateTicks = 0;
                buildMessage(targetState);
                notifyMidlet((byte)5);
            } else
            {
                canvas.setCommandListener(null);
                midlet.finishRace(playerWon, displayedCoins, trackNumber, player.bestTime, difficulty);
            }
            break;

        default:
            break;
        }
    }

    private void drawMenu(Graphics g)
    {
        // Menus reuse the result panel's opening and closing animation; content is drawn only once
        // phase is 1. girlImg sits at the bottom right in every menu except the controls list.
        int i = panelH / 2 / 3;
        int x = (getWidth() - panelW) / 2;
        int textX = x + panelW / 2;
        int y = panelY;
        int h = panelH;
        if(phase == 0)
        {
            y = (y + panelH / 2) - stateTicks * i;
            h = i * stateTicks * 2;
        } else
        if(phase == 2)
        {
            y = y + stateTicks * i;
            h = panelH - i * stateTicks * 2;
        }
        g.setClip(x, y, panelW, h);
        g.drawImage(panelImg, x, panelY, 20);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xb4ff47);
        g.drawRect(x, y, panelW, h);
        if(phase != 1)
            return;
        if(state != 17)
            g.drawImage(girlImg, x + panelW, panelY + panelH, 40);
        GameResources.setCondensed(false);
        int strY = panelY + listOffset;
        switch(state)
        {
        case 6:
        {
            GameResources.drawTextAligned(g, GameResources.getText(37), textX, panelY + 2, 17);
            int ty = panelY + (panelH - menuItems.length * lineHeight) / 2;
            g.setColor(0);
            // A black bar sits behind the selected row, 4 pixels wider than its text.
            int cw = GameResources.getTextWidth(menuItems[menuIndex]) + 4;
            g.fillRect(x + 2, (ty + menuIndex * lineHeight) - 1, cw, lineHeight);
            for(int i1 = 0; i1 < menuItems.length; i1++)
                GameResources.drawTextAligned(g, menuItems[i1], x + 4, ty + i1 * lineHeight, 20);

            break;
        }

        case 16:
        {
            GameResources.drawTextAligned(g, GameResources.getText(4), textX, panelY + 2, 17);
            int cw = GameResources.getTextWidth(menuItems[menuIndex]) + 8 + checkboxSize;
            int ty = panelY + (panelH - menuItems.length * lineHeight) / 2;
            g.setColor(0);
            g.fillRect(x + 2, (ty + menuIndex * lineHeight) - 1, cw, lineHeight);
            for(int i1 = 0; i1 < menuItems.length; i1++)
            {
                GameResources.drawTextAligned(g, menuItems[i1], x + 4, ty + i1 * lineHeight, 20);
                // The checked state comes from soundOn for the sound item and vibrateOn for any
                // other; the volume item gets no box. Checked boxes are crossed, and the selected
                // row's box is white on its black bar.
                boolean checked = menuItems[i1].equals(GameResources.getText(14)) ? midlet.soundOn : midlet.vibrateOn;
                if(!menuItems[i1].equals(GameResources.getText(207)) && !menuItems[i1].equals(GameResources.getText(215)))
                {
                    int checkX = x + GameResources.getTextWidth(menuItems[i1]) + 4 + 2;
                    int checkY = (ty - 1 + i1 * lineHeight) + (lineHeight - checkboxSize) / 2;
                    if(i1 == menuIndex)
                        g.setColor(0xffffff);
                    else
                        g.setColor(0);
                    g.drawRect(checkX, checkY, checkboxSize, checkboxSize);
                    if(checked)
                    {
                        g.drawLine(checkX, checkY, checkX + checkboxSize, checkY + checkboxSize);
                        g.drawLine(checkX, checkY + checkboxSize, checkX + checkboxSize, checkY);
                    }
                }
            }

            break;
        }

        case 17:
            GameResources.drawTextAligned(g, GameResources.getText(5), textX, panelY + 2, 17);
            // A window of at most visibleLines help lines, starting at the scroll offset menuIndex.
            for(int i1 = 0; i1 < Math.min(helpLines.length, visibleLines); i1++)
                GameResources.drawTextAligned(g, helpLines[i1 + menuIndex], x + panelW / 2, strY + i1 * lineHeight, 17);

            break;

        case 18:
            GameResources.drawTextAligned(g, GameResources.getText(159), textX, panelY + 2, 17);
            for(int i1 = 0; i1 < menuItems.length; i1++)
                GameResources.drawTextAligned(g, menuItems[i1], x + 4, strY + i1 * lineHeight, 20);

            break;

        case 19:
        {
            String title = tallScreen ? GameResources.getText(207) : GameResources.getText(215);
            GameResources.drawTextAligned(g, title, textX, panelY + 2, 17);
            int y1 = panelY + lineHeight * 2;
            GameResources.drawTextAligned(g, GameResources.getText(209), x + 2, y1, 20);
            GameResources.drawTextAligned(g, GameResources.getText(208), (x + panelW) - 2, y1, 24);
            y1+= lineHeight + 4;
            int tx = x + 10;
            g.setColor(0);
            g.drawLine(tx, y1, tx + sliderWidth, y1);
            g.drawLine(tx, y1 - 1, tx, y1 + 1);
            g.drawLine(tx + sliderWidth, y1 - 1, tx + sliderWidth, y1 + 1);
            tx+= sliderWidth / 2;
            // The knob moves sliderWidth / 10 per step from the centre: with sliderWidth 146 a
            // step is 14 pixels, so index -5 sits 70 left of centre.
            tx+= menuIndex * (sliderWidth / 10);
            g.fillRect(tx - 1, y1 - 3, 3, 6);
            break;
        }

        default:
            break;
        }
        GameResources.setCondensed(true);
    }

    private boolean isMenuOpen()
    {
        // States 6 and 16 to 19 are the menus; update() uses this to stop timing and the camera
        // pose and to route scroll and select keys.
        if((state != 6) && (state != 16) && (state != 17) && (state != 18) && (state != 19))
            return false;
        else
            return true;
    }

    /**
     * Only states 6, 16 and 18 have item lists. State 17 uses helpLines, and 19 has no list.
     */
    private void buildMenu()
    {
        switch(state)
        {
        case 6:
            String items[] = new String[4];
            int i = 0;
            items[i++] = GameResources.getText(157);
            items[i++] = GameResources.getText(4);
            items[i++] = GameResources.getText(5);
            items[i++] = GameResources.getText(159);
            menuItems = items;
            break;

        case 16:
            // One volume item plus one each for supported sound and vibration, so 1 to 3 items.
            int arraySize = 1;
            if(midlet.soundSupported)
                arraySize++;
            if(midlet.vibrationSupported)
                arraySize++;
            menuItems = new String[arraySize];
            i = 0;
            if(midlet.soundSupported)
                menuItems[i++] = GameResources.getText(14);
            if(midlet.vibrationSupported)
                menuItems[i++] = GameResources.getText(15);
            // The volume item is always last. Its text is 207 or 215 depending on tallScreen, and
            // both drawMenu and selectMenuItem accept either.
            menuItems[i++] = tallScreen ? GameResources.getText(207) : GameResources.getText(215);
            break;

        case 18:
            // State 18 shows a wrapped text instead of choices; any select there ends the race.
            menuItems = GameResources.wrapTextWidth(GameResources.getText(18), panelW - 2);
            break;

        default:
            break;
        }
    }

    private void selectMenuItem()
    {
        // Items are matched by their text, not their position, so buildMenu and this method must
        // use the same text IDs.
        switch(state)
        {
        default:
            break;

        case 6:
            if(menuItems[menuIndex].equals(GameResources.getText(157)))
            {
                // Resume closes the panel over three ticks and then returns to the state saved by
                // enterMenu.
                targetState = previousState;
                phase = 2;
                stateTicks = 0;
            } else
            if(menuItems[menuIndex].equals(GameResources.getText(4)))
            {
                state = 16;
                buildMenu();
                menuIndex = 0;
            } else
            if(menuItems[menuIndex].equals(GameResources.getText(5)))
            {
                state = 17;
                menuIndex = 0;
            } else
            if(menuItems[menuIndex].equals(GameResources.getText(159)))
            {
                state = 18;
                buildMenu();
                menuIndex = 0;
            }
            break;

        case 16:
            if(menuItems[menuIndex].equals(GameResources.getText(14)))
            {
                midlet.setSoundOn(!midlet.soundOn);
                // enableSound follows the new setting at once.
                enableSound = midlet.soundOn;
            } else
            if(menuItems[menuIndex].equals(GameResources.getText(15)))
            {
                midlet.setVibrateOn(!midlet.vibrateOn);
            } else
            if(menuItems[menuIndex].equals(GameResources.getText(207)) || menuItems[menuIndex].equals(GameResources.getText(215)))
            {
                state = 19;
                // Volume 6 opens the slider at index 3; a fractional result is truncated.
                menuIndex = (int)(midlet.soundVolume / 2.0F);
            }
            break;

        case 18:
            canvas.setCommandListener(null);
            // Quitting counts as a loss with no coins.
            midlet.finishRace(false, 0, trackNumber, player.bestTime, difficulty);
            break;

        case 19:
            midlet.soundVolume = 2.0F * menuIndex;
            player.updateTurnRate();
            state = 16;
            menuIndex = 0;
            buildMenu();
            break;
        }
    }

    private void goBack()
    {
        // Back steps one level: sub-menus return to the pause menu rebuilt at its first item, the
        // slider returns to the options list without saving, and the pause menu itself closes like
        // resume.
        switch(state)
        {
        default:
            break;

        case 6:
            targetState = previousState;
            phase = 2;
            stateTicks = 0;
            break;

        case 16:
        case 17:
        case 18:
            state = 6;
            menuIndex = 0;
            buildMenu();
            break;

        case 19:
            state = 16;
            menuIndex = 0;
            buildMenu();
            break;
        }
    }

    /**
     * Bit bar of sectionBarMasks[segment] decides whether section bar mesh bar is rendered. In
     * replay the bars are left unchanged.
     */
    private void showSectionBars(int segment)
    {
        if(replay)
            return;
        for(int bar = 0; bar < 6; bar++)
            if((GameResources.sectionBarMasks[segment] & (1 << bar)) > 0)
                sectionBars[bar].setRenderingEnable(true);
            else
                sectionBars[bar].setRenderingEnable(false);

    }

    private void drawStateBar(Graphics g)
    {
        // Picks the bottom labels for each state; states without a case, such as racing, draw no
        // bar.
        switch(state)
        {
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            drawBottomBar(g, 22, -1);
            return;

        case 6:
        case 16:
        case 19:
            drawBottomBar(g, 10, 11);
            return;

        case 17:
            drawBottomBar(g, -1, 11);
            return;

        case 18:
            drawBottomBar(g, 8, 9);
            return;
        }
    }

    private void drawBottomBar(Graphics g, int menuStr, int backStr)
    {
        // A label of -1 leaves that corner empty; the left label sits bottom-left and the right
        // one bottom-right, below a one pixel rule.
        g.setColor(0xffffff);
        g.fillRect(0, getHeight() - barHeight, getWidth(), barHeight);
        g.setColor(0);
        g.drawLine(0, (getHeight() - barHeight) - 1, getWidth(), (getHeight() - barHeight) - 1);
        g.setFont(GameResources.getFont());
        if(menuStr != -1)
            g.drawString(GameResources.getText(menuStr), 2, getHeight() - 1, 36);
        if(backStr != -1)
            g.drawString(GameResources.getText(backStr), getWidth() - 2, getHeight() - 1, 40);
    }

    private void loadPalmTexture()
    {
        // Replaces the image of the texture with user ID 5002 in the loaded world; if the ID is
        // absent the call fails and load() ends in the error state.
        Texture2D t = (Texture2D)world.find(5002);
        t.setImage(GameResources.createImage2D("/palm_128X128.png"));
        Runtime.getRuntime().gc();
    }

    private final int lineHeight;
    private final int listOffset;
    private final int checkboxSize;
    /**
     * Shared two-slot argument array for formatText, refilled before each use.
     */
    private final Object textArgs[];
    private GameMidlet midlet;
    private GameScreen canvas;
    private World world;
    private Graphics3D g3d;
    private Group playerGroup;
    private Group opponentGroup;
    private PolylinePath mapPath;
    private Racer player;
    private ChaserCar opponent;
    private Image nosBgImg;
    private Image nosFillImg;
    private Image damageBgImg;
    private Image damageFillImg;
    private Image meterImg;
    private Image markerImg1;
    private Image markerImg2;
    private Image girlImg;
    private Image cashImg;
    private Image charactersImg;
    private Image trackImg;
    private Image stagesImg;
    private Image background;
    private Image mapImg;
    private Image panelImg;
    private CameraController camera;
    private String positionText;
    private String messageString;
    private String statusString;
    private String tickerText;
    private String opponentNameString;
    private Random random;
    private Image positionImages[];
    private float cornerBuf[];
    private float sectionDistances[];
    private float pointBuf[];
    private byte stageTimes[];
    private int keyMap[][][];
    private short positionOffsets[];
    private String helpLines[];
    private String resultStrings[];
    private String menuItems[];
    private Mesh sectionBars[];
    private Image arrowImgs[];
    private float trackLength;
    /**
     * Frame time in seconds for the current tick, at most 0.12.
     */
    private float delta;
    private float mirrorAspect;
    private float carDistanceSq;
    /**
     * Seconds left; the race is lost once it falls to -1.
     */
    private float timeRemaining;
    private float collThreshold;
    public float leftBound;
    public float rightBound;
    private float gridCenter;
    public float gridZ;
    private long now;
    private long lastTime;
    /**
     * Last pressed key code or -9999; public and written by the key callbacks.
     */
    public int keyCode;
    private int lastKeyCode;
    private int menuRepeats;
    private int barHeight;
    private int currProgressWidth;
    private int oldProgressWidth;
    private int stateTicks;
    private int upgrades;
    private int countdown;
    private int playerModel;
    private int opponentModel;
    /**
     * displayedCoins is the earned total; shownCoins is the value counted up on panel 8.
     */
    private int displayedCoins;
    private int shownCoins;
    private int posHeight;
    private int panelH;
    private int panelY;
    private int panelW;
    /**
     * Selected row in the list menus, scroll offset in state 17 and slider position from -5 to 5
     * in state 19.
     */
    private int menuIndex;
    private int visibleLines;
    private int mapSegment;
    private int tickerOffset;
    private int tickerWidth;
    private int sliderWidth;
    /**
     * Whole seconds already paid out as coins by completeLap.
     */
    private int paidSeconds;
    private int y0;
    private int height;
    /**
     * state drives update() and paint(); targetState is where a closing panel goes, and
     * previousState is where resume returns.
     */
    private byte state;
    private byte targetState;
    private byte previousState;
    private byte trackNumber;
    private byte mirrorWidth;
    private byte mirrorHeight;
    public byte difficulty;
    public byte laps;
    public byte stageId;
    /**
     * Ticks since the last setMessage.
     */
    public byte messageTicks;
    /**
     * Panel animation step: 0 opening, 1 open, 2 closing.
     */
    public byte phase;
    public boolean reversed;
    private boolean active;
    public boolean replay;
    private boolean playerWon;
    public boolean skipStats;
    public boolean noDamage;
    private boolean noTimeLimit;
    private boolean infiniteNitro;
    private boolean enableSound;
    /**
     * True while panel 8 is still counting coins.
     */
    private boolean countingCoins;
    private boolean twoCars;
    private boolean validPath;
    private boolean tallScreen;
    private boolean skipped;
    public boolean key4Held;
    public boolean key14Held;
    public boolean key15Held;
    public boolean key16Held;
    public boolean key17Held;
    private boolean key5Held;
    private boolean warned;
    private boolean pause;
}
