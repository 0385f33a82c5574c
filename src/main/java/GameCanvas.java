/*
 * Runs a complete top-down action game on one full-screen MIDP Canvas. A background thread
 * repaints without pause, and paint both advances and draws a frame according to screenState (0
 * menus, 1 play, 2 skill screen) and, inside the menus, menuState. Key presses pass through
 * keyPressed to a handler for each state, and those handlers change the states. During play the
 * tile map lives in the static arrays tileTypes and tileFlags, which loadLevel fills from
 * resources, while two off-screen buffers are shifted by one tile as the view scrolls. Settings,
 * progress and the score table persist in one RMS record that saveGame writes and loadRecords
 * reads, and loadMenu and startGame release one image set before loading the other.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Runs once when the class loads. The shared Random is seeded with the current time, so enemy
     * directions and experience rolls differ between runs. These four fields have no initializers
     * of their own, so the later field declarations, which run after this block in textual order,
     * do not overwrite these values.
     */
    static
    {
        briefingActive = false;
        random = new Random(System.currentTimeMillis());
        reloadLevel = true;
        lastTileIndex = 0;
    }

    // Adds experience points to the player
    private static void addExperience(int amount)
    {
        // playerStats follows statNames: 0 level, 1 experience, 2 unspent upgrade points, 3 to 6
        // the four skills. Experience only grows, and checkLevelGoal compares the running total
        // with the goal for the current level.
        playerStats[1] += amount;
    }

    // Raises the player level once enough experience is collected
    private final void checkLevelGoal()
    {
        // statThresholds has eight goals for levels 0 to 7, so this guard keeps the index in
        // range, and a hero at level 8 or above gains no more levels.
        if(playerStats[0] > 7)
        {
            return;
        }
        // The goals are cumulative because experience is never reduced. Example: at level 0 the
        // goal is 470, so 470 experience raises the level to 1 and adds one upgrade point, and the
        // next goal is 1050. At most one level is gained per call.
        if(playerStats[1] >= statThresholds[playerStats[0]])
        {
            // Input stays blocked until paint's pauseTimer releases it. levelUpActive makes
            // drawGame freeze hero and enemies, show the level-up text for about two seconds from
            // levelUpTime and then open the skill screen.
            inputEnabled = false;
            playerStats[0]++;
            playerStats[2]++;
            levelUpActive = true;
            levelUpTime = System.currentTimeMillis();
        }
    }

    // Draws the skills screen
    private final void drawStats(Graphics g)
    {
        drawBackground(g);
        g.setColor(0);
        drawTitle(g, "НАВЫКИ");
        // Keeps the portrait animating while the skill screen is open; animFrame is the same
        // counter the game uses.
        advanceHeroFrame();
        drawImage(g, selectionImage, 70, 35, 0);
        if(!archerSelected)
        {
            // Entries 4 to 7 of the frame tables hold the frames for direction 1. animFrame runs 0
            // to 12, so animFrame >> 2 picks 0 to 3.
            drawImageRegion(g, mageImage, mageFrameRegions[4 + (animFrame >> 2)], 80, 41, 20);
        } else
        {
            drawImageRegion(g, archerImage, archerFrameRegions[4 + (animFrame >> 2)], 78, 45, 20);
        }
        g.setColor(-1);
        if(!archerSelected)
        {
            textFont.drawString(g, "Человек", 65, 53 - (titleFont.getHeight() >> 1), 24);
            textFont.drawString(g, "Маг", 111, 35 + (selectionImage.getHeight() >> 1) - (titleFont.getHeight() >> 1), 0);
        } else
        {
            textFont.drawString(g, "Лучник", 65, 53 - (titleFont.getHeight() >> 1), 24);
            textFont.drawString(g, "Эльф", 111, 35 + (selectionImage.getHeight() >> 1) - (titleFont.getHeight() >> 1), 0);
        }
        // Rows 0 to 2 (level, experience, points) follow each other, and the skills start one row
        // lower, leaving an empty row 3. Example: strength (i = 3) goes to row 4, 56 pixels below
        // the first row.
        for(int i = 0; i < statNames.length; i++)
        {
            int row;
            if(i < 3)
            {
                row = i;
            } else
            {
                row = i + 1;
            }
            // The selected row is drawn with titleFont. statSelection stays within 3 to 6 in
            // handleStatsKey, so only skill rows are ever highlighted.
            if(i == statSelection)
            {
                g.setColor(5167912);
                titleFont.drawString(g, statNames[i], 5, 1 + (40 + selectionImage.getHeight()) + row * 14, 0);
                // The value column uses anchor 24, the MIDP value of TOP | RIGHT, at x 172.
                titleFont.drawString(g, (new StringBuffer()).append("").append(playerStats[i]).toString(), 172,
                        1 + (40 + selectionImage.getHeight()) + row * 14, 24);
            } else
            {
                g.setColor(5167912);
                textFont.drawString(g, statNames[i], 5, 1 + (40 + selectionImage.getHeight()) + row * 14, 0);
                if(i == 1 && playerStats[0] < statThresholds.length)
                {
                    // The experience row shows the current value next to the goal of the current
                    // level. Past the last goal it shows the value alone.
                    textFont.drawString(g,
                            (new StringBuffer()).append("").append(playerStats[i]).append(" < ").append(statThresholds[playerStats[0]]).toString(),
                            172, 1 + (40 + selectionImage.getHeight()) + row * 14, 24);
                } else
                {
                    textFont.drawString(g, (new StringBuffer()).append("").append(playerStats[i]).toString(), 172,
                            1 + (40 + selectionImage.getHeight()) + row * 14, 24);
                }
            }
        }
        drawSoftKeys(g, "", "назад");
    }

    // Recomputes the hero's attributes from the base values and the skill points
    private final void updateStats()
    {
        // Each attribute is the hero's base from startGame plus the points in one skill.
        // Strength (3) sets damage, mind (4) the healing rate, speed (5) the step and endurance
        // (6) the armour. Example: base step 3 plus speed 2 moves the hero 5 pixels per frame.
        damageBonus = baseDamage + playerStats[3];
        heroStep = baseStep + playerStats[5];
        armorValue = baseArmor + playerStats[6];
        healRate = baseHealRate + playerStats[4];
    }

    // Pauses the game and returns to the main menu when the canvas is hidden
    protected final void hideNotify()
    {
        // The platform calls hideNotify when the canvas stops being shown. Sounds stop at once;
        // the rest sends the game back to the main menu.
        SoundPlayer.stopAll();
        // During the intro (menuState 0) nothing further is changed, so the intro runs on when the
        // canvas returns.
        if(menuState == 0)
        {
            return;
        }
        // With requireSavedGame true, hasSavedGame offers the continue entry only when the record
        // store exists and a level above 0 was reached; on level 0 the entry is offered without
        // that check.
        if(levelIndex == 0)
        {
            requireSavedGame = false;
        } else
        {
            requireSavedGame = true;
        }
        inputEnabled = false;
        menuIndex = 0;
        menuMaxIndex = 6;
        // The chosen hero is remembered, because the selection screen may toggle archerSelected
        // before the player picks the continue entry.
        savedArcherSelected = archerSelected;
        // loadMenu drops the game images and map buffers; continuing later rebuilds them through
        // startGame.
        loadMenu();
        screenState = 0;
        menuState = 1;
        // Clears the held direction so the hero does not walk on by itself when play resumes.
        pressedAction = 0;
    }

    // Class constructor
    public GameCanvas(Midlet midlet)
    {
        // The MIDlet is kept in a static field so the exit entry can call destroyApp.
        GameCanvas.midlet = midlet;

        // Full-screen mode hands the whole display to paint, which draws in the SCREEN_WIDTH by
        // SCREEN_HEIGHT area.
        setFullScreenMode(true);

        // Start game update thread
        new Thread(this).start();

        // Load saved records from RecordStore
        GameCanvas.loadRecords();

        // loadRecords may have set levelIndex from a saved record; both branches start on the
        // first menu entry.
        if(levelIndex != 0)
        {
            menuIndex = 0;
            menuMaxIndex = 6;
        }
        else
        {
            menuIndex = 0;
        }

        // menuState is still 0 here, so loadMenu also loads the intro logo the intro stage shows.
        loadMenu();
    }

    // Loads the menu frame images
    private final void loadMenuImages()
    {
        // paint calls this before each drawing of the skill screen; unloadMenuImages releases the
        // pair when that screen closes.
        menuBotImage = loadImage("/mBot.png");
        menuTopImage = loadImage("/mTop.png");
    }

    // Releases the images loaded in loadMenuImages()
    private final void unloadMenuImages()
    {
        menuBotImage = null;
        menuTopImage = null;
        // System.gc only asks the VM to collect; the released images go once nothing else refers
        // to them.
        System.gc();
    }

    // This method draws the respective screen depending on the current game state
    protected final void paint(Graphics g)
    {
        // Each painted frame with input blocked counts pauseTimer. Counting from 0, input comes
        // back on the seventh frame, so an assignment of inputEnabled = false elsewhere in this
        // class becomes a short key lock unless it is repeated each frame.
        if(!inputEnabled)
        {
            if(pauseTimer == 6)
            {
                pauseTimer = 0;
                inputEnabled = true;
            } else
            {
                pauseTimer++;
            }
        }

        // screenState 0 draws the menus, 1 runs a game frame and 2 shows the skill screen.
        switch(screenState)
        {
        case 0:
            drawScreen(g);
            return;

        case 1:
            drawGame(g);
            // The level goal is checked after the frame, so a level-up begins on the next frame.
            checkLevelGoal();
            return;

        case 2:
            loadMenuImages();
            drawStats(g);
            break;

        default:
            break;
        }
    }

    // This method draws the screens depending on the menu state the user is currently in
    private final void drawScreen(Graphics g)
    {
        // menuState 0 intro, 1 main menu, 2 about, 3 settings, 4 help, 5 hero selection, 6
        // briefing.
        switch(menuState)
        {
        case 0:
            // Input is blocked on every intro frame, so no key can cut the intro short.
            inputEnabled = false;
            updateIntro();
            drawIntroLogo(g);
            return;

        case 1:
            drawMainMenu(g);
            return;

        case 2:
            drawAbout(g);
            return;

        case 3:
            updateSoundLabels();
            drawSettings(g);
            return;

        case 4:
            // An exception while drawing the help page ends this frame's drawing without reaching
            // paint.
            try
            {
                drawHelp(g);
                return;
            }
            catch(Exception e)
            {
                return;
            }

        case 5:
            drawCharSelect(g);
            return;

        case 6:
            drawBriefing(g);
            break;

        default:
            break;
        }
    }

    // Draws the mission briefing: picture, a page of text and a scroll bar
    private final void drawBriefing(Graphics g)
    {
        // Marks the briefing as showing; the left soft key sets briefingState 2 to end it.
        briefingState = 1;
        g.setColor(0x0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // pageStarts gives the first story line of each level; level n uses lines pageStarts[n] up
        // to pageStarts[n + 1] - 1, six to a page, and pageCount is the index of the last page.
        // Example: level 2 has 27 - 15 = 12 lines, divisible by 6, so pageCount = -1 + 2 = 1;
        // level 3 has 15 lines, so pageCount = 2.
        if((pageStarts[levelIndex + 1] - pageStarts[levelIndex]) % 6 == 0)
        {
            pageCount = -1 + (pageStarts[levelIndex + 1] - pageStarts[levelIndex]) / 6;
        } else
        {
            pageCount = (pageStarts[levelIndex + 1] - pageStarts[levelIndex]) / 6;
        }
        // The 92-pixel track is divided into one slot per page. Example: pageCount 1 gives a
        // 46-pixel thumb.
        int thumbHeight = 92 / (pageCount + 1);
        g.drawImage(briefingImage, 0, 0, 0);
        for(int j = 0; j < 6 && pageStarts[levelIndex] + j + pageOffset * 6 < pageStarts[levelIndex + 1]; j++)
        {
            textFont.drawString(g, Midlet.storyLines[pageStarts[levelIndex] + j + pageOffset * 6], 84, 107 + j * textFont.getHeight(), 17);
        }

        g.setColor(0x0);
        g.drawRect(168, 112, 5, 92);
        // The clip keeps the thumb inside the track rectangle.
        g.setClip(168, 112, 5, 92);
        g.setColor(0xd4db00);
        // The thumb moves one slot per page. Example: pageCount 2 gives slots of 30 pixels, so
        // page 1 starts at y 143.
        g.fillRect(169, 113 + 92 / (pageCount + 1) * pageOffset, 4, thumbHeight);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // drawImageRegion anchor 40 (BOTTOM | RIGHT) puts the up arrow's lower edge at y 113,
        // above the track; anchor 24 (TOP | RIGHT) puts the down arrow's top at y 203, below it.
        drawImageRegion(g, scrollArrowImage, scrollBarRegions[0], SCREEN_WIDTH, 113, 40);
        drawImageRegion(g, scrollArrowImage, scrollBarRegions[1], SCREEN_WIDTH, 203, 24);
        // Levels before the last show the label for going on ("Далее"), the final one the label
        // for the end ("Конец"); in both cases the left soft key ends the briefing.
        if(levelIndex < 10)
        {
            textFont.drawString(g, "Далее", 5, 219, 36);
            return;
        }
        textFont.drawString(g, "Конец", 5, 219, 36);
    }

    // This method draws the game menu on the screen
    private final void drawMainMenu(Graphics g)
    {
        String entries[];
        // menuMaxIndex is set on every draw to the last index of the list shown, which the key
        // handler uses for wrapping and mapping.
        if(hasSavedGame() && !heroDead)
        {
            String withContinue[] = {
                    "Продолжить", "Новая игра", "Настройки", "Помощь", "Об игре", "Выход"
            };
            // handleMenuKeyPress maps menuIndex to an action as menuIndex + (5 - menuMaxIndex).
            // Without the continue entry menuMaxIndex is 4, so index 0 ("Новая игра") maps to
            // action 1, the same action it has in the longer list.
            menuMaxIndex = 5;
            entries = withContinue;
        } else
        {
            String withoutContinue[] = {
                    "Новая игра", "Настройки", "Помощь", "Об игре", "Выход"
            };
            menuMaxIndex = 4;
            entries = withoutContinue;
        }
        drawImage(g, logoImage, 0, 0, 0);
        // Anchor 36 (BOTTOM | LEFT) places the bar's lower edge at y 162, the line on which the
        // selected entry is written.
        drawImage(g, menuBarImage, 0, 162, 36);
        // drawImageRegion leaves the clip at the 208x256 buffer size, so the clip is reset to the
        // screen before the text.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        titleFont.drawString(g, entries[menuIndex], SCREEN_WIDTH / 2, 162, 33);
    }

    // Tells whether the main menu offers to continue a game
    private final boolean hasSavedGame()
    {
        // With requireSavedGame false the continue entry is offered without looking at the record
        // store.
        if(requireSavedGame)
        {
            // recordStoreExists opens the store only to test it; levelIndex 0 counts as no
            // progress.
            if(GameCanvas.recordStoreExists("setWOW") && levelIndex != 0)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    // Draws the common background of the menu screens
    private final void drawBackground(Graphics g)
    {
        // The same yellow is used for the header strip, the bottom strip and the scroll thumbs.
        g.setColor(0x0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xd4db00);
        g.fillRect(0, 0, SCREEN_WIDTH, 18);
        g.fillRect(0, 210, SCREEN_WIDTH, 10);
        drawImage(g, menuTopImage, 0, 18, 0);
        // Anchor 36 (BOTTOM | LEFT) makes the lower frame end at y 210, where the bottom strip
        // starts.
        drawImage(g, menuBotImage, 0, 210, 36);
    }

    // This method draws information about the developer of the game
    private final void drawAbout(Graphics g)
    {
        drawBackground(g);
        drawTitle(g, "ОБ ИГРЕ");
        textFont.drawString(g, "Разработчик:", SCREEN_WIDTH / 2, 70, 33);
        textFont.drawString(g, "Example Studio", SCREEN_WIDTH / 2, 90, 33);
        textFont.drawString(g, "www.studio.example", SCREEN_WIDTH / 2, 110, 33);
        textFont.drawString(g, "(c) ООО \"Пример\"", SCREEN_WIDTH / 2, 150, 33);
        textFont.drawString(g, "2007", SCREEN_WIDTH / 2, 170, 33);
        drawSoftKeys(g, "", "назад");
    }

    // Sets the on/off labels of the sound and vibration settings
    private final void updateSoundLabels()
    {
        // The sound label follows SoundPlayer. The vibration label follows vibrationEnabled, which
        // onHeroDamaged checks before vibrating.
        if(SoundPlayer.isEnabled())
        {
            soundLabel = "ВКЛ";
        } else
        {
            soundLabel = "ВЫКЛ";
        }
        if(vibrationEnabled)
        {
            vibroLabel = "ВКЛ";
            return;
        }
        vibroLabel = "ВЫКЛ";
    }

    // This method draws the settings screen
    private final void drawSettings(Graphics g)
    {
        drawBackground(g);
        drawTitle(g, "НАСТРОЙКИ");
        titleFont.drawString(g, (new StringBuffer()).append("ЗВУК ").append(soundLabel).toString(), SCREEN_WIDTH / 2, 90, 33);
        titleFont.drawString(g, (new StringBuffer()).append("ВИБРО ").append(vibroLabel).toString(), SCREEN_WIDTH / 2, 130, 33);
        // subMenuIndex 0 is the sound row (text at y 90) and 1 the vibration row (y 130); the
        // marker is drawn 5 pixels above the chosen row's text line.
        if(subMenuIndex != 1)
        {
            drawImageRegion(g, arrowImages[0], arrowFrameRegions[1], 18, 85, 33);
        } else
        {
            drawImageRegion(g, arrowImages[0], arrowFrameRegions[1], 18, 125, 33);
        }
        drawSoftKeys(g, "изменить", "назад");
    }

    // Draws the hero selection screen
    private final void drawCharSelect(Graphics g)
    {
        // heroDir 1 makes heroDir * 4 pick entries 4 to 7, the frames used for the selection
        // portraits.
        heroDir = 1;
        advanceHeroFrame();
        drawBackground(g);
        drawTitle(g, "ВЫБОР ИГРОКА");
        // archerSelected chooses the right-hand hero. The chosen hero animates; the other shows
        // its still frame 4.
        if(!archerSelected)
        {
            // The selection frame sits behind whichever hero archerSelected chooses: x 40 for the
            // left hero, x 100 for the right.
            drawImage(g, selectionImage, 40, 80, 0);
        } else
        {
            drawImage(g, selectionImage, 100, 80, 0);
        }
        if(!archerSelected)
        {
            drawImageRegion(g, mageImage, mageFrameRegions[heroDir * 4 + (animFrame >> 2)], 58, 110, 33);
        } else
        {
            drawImageRegion(g, mageImage, mageFrameRegions[4], 58, 110, 33);
        }
        if(archerSelected)
        {
            drawImageRegion(g, archerImage, archerFrameRegions[heroDir * 4 + (animFrame >> 2)], 118, 110, 33);
        } else
        {
            drawImageRegion(g, archerImage, archerFrameRegions[4], 118, 110, 33);
        }
        g.setColor(0xffffffff);
        // Each hero gets two label lines: under the left hero "Человек" then "Маг", under the
        // right one "Лучник" then "Эльф"; the second line is one titleFont height plus one pixel
        // lower.
        textFont.drawString(g, "Человек", 58, 110 + (selectionImage.getHeight() >> 1) + 4, 33);
        textFont.drawString(g, "Эльф", 118, 110 + (selectionImage.getHeight() >> 1) + 4 + titleFont.getHeight() + 1, 33);
        textFont.drawString(g, "Маг", 58, 110 + (selectionImage.getHeight() >> 1) + 4 + titleFont.getHeight() + 1, 33);
        textFont.drawString(g, "Лучник", 118, 110 + (selectionImage.getHeight() >> 1) + 4, 33);
        drawSoftKeys(g, "выбор", "назад");
    }

    // Draws the current help page with its scroll bar
    private final void drawHelp(Graphics g)
    {
        drawBackground(g);
        drawTitle(g, "ПОМОЩЬ");
        drawSoftKeys(g, "", "назад");
        listPages = Midlet.helpLines.length / 12;
        for(int i = 0; i < 12 && i + listPage * 12 < Midlet.helpLines.length; i++)
        {
            textFont.drawString(g, Midlet.helpLines[i + listPage * 12], 84, 30 + i * textFont.getHeight(), 17);
        }

        g.setColor(0x0);
        g.drawRect(168, 37, 5, 146);
        g.setColor(0xd4db00);
        g.setClip(168, 37, 5, 146);
        // The thumb moves 146 / (listPages + 1) pixels per page; its height is the listBarHeight
        // constant.
        g.fillRect(169, 38 + 146 / (listPages + 1) * listPage, 4, listBarHeight);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawImageRegion(g, scrollArrowImage, scrollBarRegions[0], SCREEN_WIDTH, 37, 40);
        drawImageRegion(g, scrollArrowImage, scrollBarRegions[1], SCREEN_WIDTH, 183, 24);
    }

    // This method draws the soft key labels
    private static void drawSoftKeys(Graphics g, String left, String right)
    {
        // The left label starts at x 5 and the right one is anchored at x 171; both sit on the
        // bottom strip at y 219.
        textFont2.drawString(g, left, 5, 219, 36);
        textFont2.drawString(g, right, 171, 219, 40);
    }

    // This method draws the menu title
    private static void drawTitle(Graphics g, String title)
    {
        titleFont.drawString(g, title, SCREEN_WIDTH / 2, 1, 17);
    }

    // Switches from the studio logo to the game logo and then to the main menu
    private final void updateIntro()
    {
        // introStartTime 0 means the clock has not started, so the first intro frame starts it.
        if(introStartTime == 0L)
        {
            introStartTime = System.currentTimeMillis();
        }
        switch(introStage)
        {
        // Stage 1 shows the logo from /logo.png for 3 seconds, then switches to the game logo,
        // plays the intro music and moves to stage 3.
        case 1:
            if(System.currentTimeMillis() - introStartTime > 3000L)
            {
                introImage = logoImage;
                introStage = 3;
                introStartTime = System.currentTimeMillis();
                introMusic.play();
                return;
            }
            break;

        case 3:
            // After 3 more seconds the main menu takes over and the first logo is released.
            if(System.currentTimeMillis() - introStartTime > 3000L)
            {
                menuState = 1;
                introLogoImage = null;
            }
            break;

        default:
            break;
        }
    }

    // Draws the current intro logo in the middle of the screen
    private final void drawIntroLogo(Graphics g)
    {
        g.setColor(0x0);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Subtracting half the width and height centres the logo on the screen.
        drawImage(g, introImage, SCREEN_WIDTH / 2 - (introImage.getWidth() >> 1), SCREEN_HEIGHT / 2 - (introImage.getHeight() >> 1), 0);
    }

    // Updates and draws one frame of the game
    private final void drawGame(Graphics g)
    {
        // Last frame's enemy marks are removed and set again from the current positions before
        // anything moves, so checkTile blocks the hero at the tiles where enemies stand now.
        clearEnemyMarks();
        markEnemyTiles();
        // The hero and his shots freeze while he is dead, during the level-complete sequence and
        // during the level-up pause.
        if(!heroDead && !levelComplete && !levelUpActive)
        {
            updateHero();
            updateShots();
        }
        // Drawing order gives the layering: map, hero shots, then enemies (drawEnemies also draws
        // the hero among them), then enemy bullets and the HUD on top.
        drawMap(g);
        drawShots(g);
        if(!levelUpActive)
        {
            // Only living enemies move; dead ones keep their place and are drawn with their last
            // frame.
            for(int i = 0; i < enemyX.length; i++)
            {
                if(enemyHealth[i] > 0)
                {
                    updateEnemy(i);
                }
            }
        }
        drawEnemies(g);
        // Enemy bullets, hit checks and the HUD run only while neither the level-up pause nor the
        // level-complete sequence is active.
        if(!levelUpActive && !levelComplete)
        {
            updateEnemyBullets();
            drawEnemyBullets(g);
            checkHits();
            drawHud(g);
        }
        if(heroDead)
        {
            heroDieSound.play();
            updateDeath();
            drawGameOverText(g);
        } else
        if(exitLocked)
        {
            drawEnemiesLeft(g);
        }
        if(levelUpActive)
        {
            // Shifting the elapsed milliseconds right by 10 divides by 1024, so the text shows
            // while under 2048 ms have passed; after that the skill screen opens.
            if(System.currentTimeMillis() - levelUpTime >> 10 < 2L)
            {
                drawLevelUpText(g);
            } else
            {
                screenState = 2;
                levelUpActive = false;
                introMusic.play();
            }
        }
        // The level-complete sequence runs on cutsceneTick: 0 to 29 the completion text, 30 to 79
        // the briefing and a short wait, 80 a reset with an input lock, 81 to 129 the next
        // mission's title, and from 130 normal play.
        if(levelComplete)
        {
            // checkTile has already advanced levelIndex, so 10 here means the level with index 9
            // was just finished.
            if(levelIndex == 10)
            {
                endGameSound.play();
            }
            if(cutsceneTick < 30)
            {
                briefingActive = true;
                // The briefing picture for the new levelIndex is loaded once, on the second tick
                // of the sequence.
                if(cutsceneTick == 1)
                {
                    briefingImage = loadImage((new StringBuffer()).append("/p").append(levelIndex).append(".png").toString());
                }
                drawMissionComplete(g);
                cutsceneTick++;
                // Page and briefingState are reset on each of these frames, so the briefing opens
                // on page 0 with no finish request pending.
                pageOffset = 0;
                briefingState = 0;
            } else
            if(cutsceneTick < 80)
            {
                // The tick does not advance while the briefing shows, so the sequence waits for
                // the left soft key (briefingState 2) and then runs on to 80.
                if(briefingState != 2)
                {
                    drawBriefing(g);
                } else
                {
                    cutsceneTick++;
                    pageOffset = 0;
                }
            } else
            if(cutsceneTick == 80)
            {
                // briefingState 1 and the input lock keep the keys from acting while the mission
                // title shows.
                briefingState = 1;
                pageOffset = 0;
                inputEnabled = false;
                cutsceneTick++;
            } else
            if(cutsceneTick < 130)
            {
                cutsceneTick++;
                drawMissionIntro(g);
            } else
            {
                // Clearing the flag lets hero, shots and the hit checks run again from the next
                // frame.
                levelComplete = false;
            }
        }
        // framesSinceShot counts frames since the last shot; handleGameKey fires only when it has
        // reached 10.
        framesSinceShot++;
    }

    // Marks the tiles occupied by living enemies
    private void markEnemyTiles()
    {
        for(byte e = 0; e < enemyX.length; e++)
        {
            // World pixels become tiles by >> 4, and the index is row * 64 + column through
            // tileShift.
            int column = tileColumnOfWorld(enemyX[e]);
            int row = tileRowOfWorld(enemyY[e]);
            int index = (row << tileShift) + column;
            // Walls (flag 1) are never marked, so clearEnemyMarks writing 0 back cannot open a
            // wall. The mark is 30 plus the enemy index. Enemies (checkTile mode 1) pass over
            // marks of 30 and up, while the hero (mode 0) is blocked by any value it has no case
            // for.
            if(index < tileFlags.length && index >= 0 && tileFlags[index] != 1 && enemyHealth[e] > 0)
            {
                tileFlags[index] = (byte)(e + 30);
                // Each marked index is recorded so clearEnemyMarks can reset exactly these tiles
                // on the next frame.
                enemyMarks.addElement(new Integer(index));
            }
        }
    }

    // Clears the enemy marks set by markEnemyTiles()
    private void clearEnemyMarks()
    {
        for(int i = 0; i < enemyMarks.size(); i++)
        {
            // A marked tile always goes back to flag 0. Two enemies on one tile leave two entries
            // with the same index, and each simply writes 0 again.
            tileFlags[((Integer)enemyMarks.elementAt(i)).intValue()] = 0;
        }

        enemyMarks.removeAllElements();
    }

    // Checks the hits of the hero's shots on enemies and of enemies and their bullets on the hero
    private final void checkHits()
    {
        // The hero's hit box is taken from mageFrameRegions for the current frame: half its width
        // each side of heroX and its full height above the feet point.
        int heroHalfWidth = mageFrameRegions[heroDir * 4 + (animFrame >> 2)][2] >> 1;
        int heroHeight = mageFrameRegions[heroDir * 4 + (animFrame >> 2)][3];
        // shotX/Y hold the hero's shots, with -100 marking a free slot; enemyBulletX/Y hold the
        // enemies' shots, with -10 marking a free slot.
        for(int e = 0; e < enemyX.length; e++)
        {
            if(enemyHealth[e] <= 0)
            {
                continue;
            }
            // The shot box is sized from the current weapon's frame for shotTick.
            int shotHalfWidth = spellFrameRegions[weaponType][shotTick][2] >> 1;
            // (enemyDir << 1) + (enemyAnim >> 3) picks one of two frames per direction, entries 0
            // to 7, because enemyAnim runs 0 to 15; entry 8 is the frame drawEnemies uses for a
            // dead enemy.
            int enemyHalfWidth = enemyFrameRegions[enemyType[e]][(enemyDir[e] << 1) + (enemyAnim[e] >> 3)][2] >> 1;
            int enemyHeight = enemyFrameRegions[enemyType[e]][(enemyDir[e] << 1) + (enemyAnim[e] >> 3)][3];
            for(int s = 0; s < shotX.length; s++)
            {
                // Shots are boxed from their point downwards and enemies from their feet point
                // upwards, matching how drawShots and drawEnemies anchor the images.
                if(rectsOverlap(shotX[s] - shotHalfWidth, shotY[s], shotX[s] + shotHalfWidth, shotY[s] + spellFrameRegions[weaponType][shotTick][3], enemyX[e] - enemyHalfWidth, enemyY[e] - enemyHeight, enemyX[e] + enemyHalfWidth, enemyY[e]))
                {
                    // Damage is weaponType + damageBonus. Example: weapon 2 with damageBonus 3
                    // removes 5, so an enemy starting at 10 health dies from the second such hit.
                    enemyHealth[e] -= weaponType + damageBonus;
                    if(weaponType == 3)
                    {
                        // Weapon 3 also stuns: updateEnemy keeps a hurt enemy in place for about
                        // 50 frames.
                        enemyHurt[e] = true;
                    }
                    enemyHurtSound.play();
                    scoreValue += 3;
                    // The shot is used up by its first hit.
                    shotX[s] = -100;
                    if(weaponType == 0)
                    {
                        // Example rewards: weapon 0 against an enemy of type 1 (attack 1) gives 2
                        // + 1 + 0 + 0..5, so 3 to 8 points; weapon 2 against type 0 gives 4 + 3 +
                        // 2 + 0..10, so 9 to 19.
                        GameCanvas.addExperience(2 + enemyAttack[enemyType[e]] + weaponType + GameCanvas.randomInt(0, 5));
                    } else
                    {
                        GameCanvas.addExperience(4 + enemyAttack[enemyType[e]] + weaponType + GameCanvas.randomInt(0, 10));
                    }
                }
            }

            // An enemy already at 0 skipped this whole body through the continue above, so a kill
            // lowers the remaining count only on the frame it happens.
            if(enemyHealth[e] <= 0)
            {
                enemiesLeftPerLevel[levelIndex]--;
            }
            // heroHit opens a hurt window (see updateHero), so a contact costs health once
            // per window.
            if(!heroHit && rectsOverlap(enemyX[e] - enemyHalfWidth, enemyY[e] - enemyFrameRegions[enemyType[e]][(enemyDir[e] << 1) + (enemyAnim[e] >> 3)][3], enemyX[e] + enemyHalfWidth, enemyY[e], screenToWorldX(heroX) - heroHalfWidth, screenToWorldY(heroY) - heroHeight, screenToWorldX(heroX) + heroHalfWidth, screenToWorldY(heroY)))
            {
                heroHit = true;
                // Damage is the enemy type's damage minus armour, but at least 1. Example: armour
                // 1 against damage 3 costs 2 points; armour 3 against damage 2 costs 1.
                if(armorValue - enemyDamage[enemyType[e]] < 0)
                {
                    heroHealth += armorValue - enemyDamage[enemyType[e]];
                } else
                {
                    heroHealth--;
                }
                if(heroHealth < 0)
                {
                    heroHealth = 0;
                    heroDead = true;
                }
                heroHurtSound.play();
                onHeroDamaged();
            }
        }

        // Bullet slots are checked from the last to the first, and a bullet hit sets heroHit, so
        // at most one bullet hurts the hero per frame. The bullet box spans 3 pixels left, 4 right
        // and 7 down from its point.
        for(int j = enemyBulletX.length - 1; j >= 0; j--)
        {
            if(!heroHit && rectsOverlap(screenToWorldX(heroX) - heroHalfWidth, screenToWorldY(heroY) - heroHeight, screenToWorldX(heroX) + heroHalfWidth, screenToWorldY(heroY), enemyBulletX[j] - 3, enemyBulletY[j], enemyBulletX[j] + 4, enemyBulletY[j] + 7))
            {
                if(armorValue - enemyDamage[enemyBulletTypes[j]] < 0)
                {
                    heroHealth += armorValue - enemyDamage[enemyBulletTypes[j]];
                } else
                {
                    heroHealth--;
                }
                if(heroHealth <= 0)
                {
                    heroHealth = 0;
                    heroDead = true;
                }
                // The bullet that hit is freed.
                enemyBulletX[j] = -10;
                heroHurtSound.play();
                onHeroDamaged();
                heroHit = true;
            }
        }
    }

    // Draws the in-game panels: enemies left, health bar and weapon charges
    private final void drawHud(Graphics g)
    {
        drawImage(g, panelsImage, 0, 0, 0);
        if(archerSelected)
        {
            // For the archer an extra portrait is drawn over the panel at (2, 2).
            drawImage(g, elfImage, 2, 2, 0);
        }
        drawImage(g, bottomBarImage, 0, SCREEN_HEIGHT, 36);
        // Two-digit counts start 2 pixels further left than single digits.
        if(enemiesLeftPerLevel[levelIndex] > 9)
        {
            textFont.drawString(g, (new StringBuffer()).append("").append(enemiesLeftPerLevel[levelIndex]).toString(), 135, 3, 0);
        } else
        {
            textFont.drawString(g, (new StringBuffer()).append("").append(enemiesLeftPerLevel[levelIndex]).toString(), 137, 3, 0);
        }
        g.setColor(0x0);
        // The bar area from x 22 + heroHealth to x 22 + maxHealth is blacked out, so the bar
        // shrinks from the right. Example: 50 of 78 health covers the last 28 pixels.
        g.fillRect(22 + heroHealth, 3, maxHealth - heroHealth, 2);
        // Weapon 0 fires without charges, so the three charge counters appear only while weapons 1
        // to 3 are in use.
        if(weaponType != 0)
        {
            if(!archerSelected)
            {
                drawImageRegion(g, spellImage2, spellRegions2[0], 10, 210, 36);
            } else
            {
                drawImageRegion(g, arrowImage2, arrowFrameRegions[1], 10, 209, 36);
            }
            // magicCountX (31) and arrowCountX (94) are the x positions of the first two
            // charge counts.
            titleFont.drawString(g, (new StringBuffer()).append("").append(ammoMagic).toString(), magicCountX, 213, 36);
            if(!archerSelected)
            {
                drawImageRegion(g, spellImage3, spellRegions3[0], 81, 214, 33);
            } else
            {
                drawImageRegion(g, arrowImage3, arrowFrameRegions[1], 81, 209, 33);
            }
            titleFont.drawString(g, (new StringBuffer()).append("").append(ammoArrow).toString(), arrowCountX, 213, 36);
            if(!archerSelected)
            {
                drawImageRegion(g, spellImage4, spellRegions3[0], 148, 214, 40);
            } else
            {
                drawImageRegion(g, arrowImage4, arrowFrameRegions[1], 148, 209, 40);
            }
            titleFont.drawString(g, (new StringBuffer()).append("").append(ammoBomb).toString(), 153, 213, 36);
        }
        // Three nested rectangles in red, yellow and cyan frame the selected weapon's icon.
        if(weaponType == 1)
        {
            g.setColor(0xff0000);
            g.drawRect(5, 194, 49, 18);
            g.setColor(0xffff00);
            g.drawRect(6, 195, 47, 16);
            g.setColor(0xfff0);
            g.drawRect(7, 196, 45, 14);
            return;
        }
        if(weaponType == 2)
        {
            g.setColor(0xff0000);
            // With spellRegions2[1] 15 pixels wide, this frame starts at 81 - 7 - 8 = 66.
            g.drawRect(81 - (spellRegions2[1][2] >> 1) - 8, 194, 49, 18);
            g.setColor(0xffff00);
            g.drawRect(81 - (spellRegions2[1][2] >> 1) - 8 + 1, 195, 47, 16);
            g.setColor(0xfff0);
            g.drawRect(81 - (spellRegions2[1][2] >> 1) - 8 + 2, 196, 45, 14);
            return;
        }
        if(weaponType == 3)
        {
            g.setColor(0xff0000);
            // With the same 15-pixel width, this frame starts at 148 - 15 - 10 = 123.
            g.drawRect(148 - spellRegions2[1][2] - 10, 194, 49, 18);
            g.setColor(0xffff00);
            g.drawRect(148 - spellRegions2[1][2] - 10 + 1, 195, 47, 16);
            g.setColor(0xfff0);
            g.drawRect(148 - spellRegions2[1][2] - 10 + 2, 196, 45, 14);
        }
    }

    // This method randomly chooses an enemy direction
    private final void pickEnemyDirection(int enemy)
    {
        // Directions 0 to 3 move the enemy left, right, up and down in updateEnemy.
        enemyDir[enemy] = randomInt(0, 3);
    }

    // Moves, animates and lets one enemy shoot
    private final void updateEnemy(int enemy)
    {
        // A new random direction comes after 101 frames, or on the next frame when a move was
        // blocked, since a block sets the timer to 100.
        if(enemyMoveTimer[enemy] < 100)
        {
            enemyMoveTimer[enemy]++;
        } else
        {
            enemyMoveTimer[enemy] = 0;
            pickEnemyDirection(enemy);
        }
        // enemyAnim runs 0 to 15, so each of the two walking frames shows for eight frames.
        if(enemyAnim[enemy] < 15)
        {
            enemyAnim[enemy]++;
        } else
        {
            enemyAnim[enemy] = 0;
        }
        // A stunned enemy neither moves nor shoots until its hurt timer passes 50; the frame that
        // clears the stun is spent too.
        if(enemyHurt[enemy])
        {
            if(enemyHurtTimer[enemy] < 50)
            {
                enemyHurtTimer[enemy]++;
                return;
            }
            enemyHurtTimer[enemy] = 0;
            enemyHurt[enemy] = false;
            return;
        }
        switch(enemyDir[enemy])
        {
        case 0:
            // Each move first tests the target point in mode 1 (enemies pass floor, damaging tiles
            // and enemy marks), then keeps a margin from the map edge. Example: a type 0 enemy
            // moves 3 pixels and must stay right of x 32.
            if(isWalkable(enemyX[enemy] - enemySpeeds[enemyType[enemy]], enemyY[enemy], 1) && enemyX[enemy] > 32)
            {
                enemyX[enemy] -= enemySpeeds[enemyType[enemy]];
                break;
            }
            // Blocked: the timer is set so a new direction is chosen on the next frame, and this
            // frame has no shot.
            enemyMoveTimer[enemy] = 100;
            return;

        case 1:
            // mapWidth << 4 is the map width in pixels, 1024 for 64 tiles.
            if(isWalkable(enemyX[enemy] + enemySpeeds[enemyType[enemy]], enemyY[enemy], 1) && enemyX[enemy] < mapWidth << 4)
            {
                enemyX[enemy] += enemySpeeds[enemyType[enemy]];
                break;
            }
            enemyMoveTimer[enemy] = 100;
            return;

        case 2:
            // The upper limit adds the HUD panel height to the 32-pixel margin.
            if(isWalkable(enemyX[enemy], enemyY[enemy] - enemySpeeds[enemyType[enemy]], 1) && enemyY[enemy] > 32 + panelsImage.getHeight())
            {
                enemyY[enemy] -= enemySpeeds[enemyType[enemy]];
                break;
            }
            enemyMoveTimer[enemy] = 100;
            return;

        case 3:
            // (mapHeight << 4) - 32 is 992 for a 64-tile map.
            if(isWalkable(enemyX[enemy], enemyY[enemy] + enemySpeeds[enemyType[enemy]], 1) && enemyY[enemy] < (mapHeight << 4) - 32)
            {
                enemyY[enemy] += enemySpeeds[enemyType[enemy]];
                break;
            }
            enemyMoveTimer[enemy] = 100;
            return;

        default:
            break;
        }
        // Only an enemy that moved this frame may shoot.
        tryShootEnemy(enemy);
        // enemyOrder is re-sorted by y after each move so drawEnemies paints from top to bottom; a
        // list that is nearly sorted ends after one pass.
        sortByKey(enemyY, enemyOrder);
    }

    // Lets an on-screen enemy shoot when it shares a tile row or column with the hero
    private void tryShootEnemy(int enemy)
    {
        // Enemies wait 30 frames between shots. The cooldown is reset only when addEnemyBullet
        // finds a free slot, so with a full pool the enemy retries every frame.
        if(enemyShootCooldown[enemy] < 30)
        {
            enemyShootCooldown[enemy]++;
            return;
        }

        // Only enemies inside the screen area shoot.
        if(worldToScreenX(enemyX[enemy]) >= 0 && worldToScreenX(enemyX[enemy]) <= SCREEN_WIDTH && worldToScreenY(enemyY[enemy]) >= 0 && worldToScreenY(enemyY[enemy]) <= SCREEN_HEIGHT)
        {
            int column = tileColumnOfWorld(enemyX[enemy]);
            int row = tileRowOfWorld(enemyY[enemy]);
            // The hero's screen position gives its tile column and row.
            int heroColumn = screenToTileColumn(heroX);
            int heroRow = screenToTileRow(heroY);
            // Same column: shoot down (4) if the hero is lower, else up (3). Same row: shoot right
            // (2) or left (1). These directions match updateEnemyBullets.
            if(column == heroColumn)
            {
                int direction;
                if(heroRow > row)
                {
                    direction = 4;
                } else
                {
                    direction = 3;
                }
                // If the enemy shares both the row and the column, two bullets leave in the same
                // frame, since the cooldown is not checked between the calls.
                addEnemyBullet(enemy, direction);
            }
            if(row == heroRow)
            {
                int direction;
                if(heroColumn > column)
                {
                    direction = 2;
                } else
                {
                    direction = 1;
                }
                addEnemyBullet(enemy, direction);
            }
            return;
        }
    }

    // Puts an enemy bullet into the first free slot
    private void addEnemyBullet(int enemy, int direction)
    {
        // There is one slot per enemy, since enemyBulletX is sized by enemyCount in loadLevel.
        for(int slot = 0; slot < enemyBulletX.length; slot++)
        {
            // -10 marks a free slot, the value resetEnemyState and updateEnemyBullets write.
            if(enemyBulletX[slot] == -10)
            {
                // The bullet starts at the enemy's feet point in world coordinates.
                enemyBulletX[slot] = enemyX[enemy];
                enemyBulletY[slot] = enemyY[enemy];
                enemyBulletDirs[slot] = direction;
                // The shooter's type is kept so checkHits can use that type's damage.
                enemyBulletTypes[slot] = enemyType[enemy];
                enemyShootCooldown[enemy] = 0;
                return;
            }
        }
    }

    // Moves the enemy bullets and removes those that hit a wall or leave the screen or the map
    private void updateEnemyBullets()
    {
        for(int i = 0; i < enemyBulletX.length; i++)
        {
            if(enemyBulletX[i] == -10)
            {
                continue;
            }
            // Mode 3 lets bullets through any tile that is not a wall; a wall frees the slot.
            if(isWalkable(enemyBulletX[i], enemyBulletY[i], 3))
            {
                switch(enemyBulletDirs[i])
                {
                case 1:
                    // Bullets fly 5 pixels per frame in the direction chosen by tryShootEnemy.
                    enemyBulletX[i] -= 5;
                    break;

                case 2:
                    enemyBulletX[i] += 5;
                    break;

                case 3:
                    enemyBulletY[i] -= 5;
                    break;

                case 4:
                    enemyBulletY[i] += 5;
                    break;

                default:
                    break;
                }
            } else
            {
                enemyBulletX[i] = -10;
            }
            // A bullet is also freed once it passes the screen edge it is flying toward, or leaves
            // the 1024x1024-pixel map.
            if(worldToScreenX(enemyBulletX[i]) < 0 && enemyBulletDirs[i] == 1 || worldToScreenX(enemyBulletX[i]) > SCREEN_WIDTH && enemyBulletDirs[i] == 2 || worldToScreenY(enemyBulletY[i]) < 0 && enemyBulletDirs[i] == 3 || worldToScreenY(enemyBulletY[i]) > SCREEN_HEIGHT && enemyBulletDirs[i] == 4
                    || enemyBulletX[i] > mapWidth << 4 || enemyBulletX[i] < 0 || enemyBulletY[i] > mapHeight << 4 || enemyBulletY[i] < 0)
            {
                enemyBulletX[i] = -10;
            }
        }
    }

    // Draws the enemy bullets
    private final void drawEnemyBullets(Graphics g)
    {
        for(int i = 0; i < enemyBulletX.length; i++)
        {
            // Anchor 17 is TOP | HCENTER, so the bullet image hangs centred below its point.
            g.drawImage(enemyBulletImage, worldToScreenX(enemyBulletX[i]), worldToScreenY(enemyBulletY[i]), 17);
        }
    }

    // Draws the enemies sorted by depth, with the hero drawn between them
    private final void drawEnemies(Graphics g)
    {
        int heroDrawn = 0;
        for(int i = 0; i < enemyX.length; i++)
        {
            // enemyOrder lists enemies by increasing y, as sortByKey left it.
            int enemy = enemyOrder[i];
            short type = enemyType[enemy];
            int x = worldToScreenX(enemyX[enemy]);
            int y = worldToScreenY(enemyY[enemy]);
            // Off-screen enemies are not drawn; dead ones show frame 8 of their type.
            if(x > 0 && x < SCREEN_WIDTH && y > 0 && y < SCREEN_HEIGHT)
            {
                if(enemyHealth[enemy] > 0)
                {
                    drawImageRegion(g, enemyImages[type], enemyFrameRegions[type][(enemyDir[enemy] << 1) + (enemyAnim[enemy] >> 3)], x, y, 33);
                } else
                {
                    drawImageRegion(g, enemyImages[type], enemyFrameRegions[type][8], x, y, 33);
                }
            }
            // The hero is drawn once, right after the first enemy in the order whose screen y is
            // greater than heroY, or after the last enemy if none is.
            if(heroY < y && heroDrawn == 0)
            {
                drawHero(g);
                heroDrawn = 1;
            } else
            if(i == enemyX.length - 1 && heroDrawn == 0)
            {
                drawHero(g);
            }
        }
    }

    // Checks the tile at a world position in the given mode
    private boolean isWalkable(int x, int y, int mode)
    {
        // An index below 0, which happens above the map's top row, is refused before the flag
        // table is read.
        int index = tileIndex(x, y);
        if(index < 0)
        {
            return false;
        }
        return checkTile(index, mode);
    }

    // Tells whether a hero shot may pass the tile at a world position
    private boolean shotCanPass(int x, int y, int direction)
    {
        int index = tileIndex(x, y);
        if(index < 0)
        {
            return false;
        }
        // Horizontal shots (1 and 2) also pass walls of tile type 27 or 43; vertical shots (3 and
        // 4) stop at any wall.
        switch(direction)
        {
        case 1:
            if(tileTypes[index] != 27 && tileTypes[index] != 43 && tileFlags[index] == 1)
            {
                return false;
            }
            return true;

        case 2:
            if(tileTypes[index] != 27 && tileTypes[index] != 43 && tileFlags[index] == 1)
            {
                return false;
            }
            return true;

        case 3:
            return checkTile(index, 2);

        case 4:
            return checkTile(index, 2);

        default:
            return false;
        }
    }

    // Converts a world position to a tile index
    private int tileIndex(int x, int y)
    {
        int column = tileColumnOfWorld(x);
        int row = tileRowOfWorld(y);
        // Example: world (100, 40) is column 6, row 2, index (2 << 6) + 6 = 134.
        return (row << tileShift) + column;
    }

    // Checks a tile; in mode 0 the hero also picks up bonuses and reaches the exit
    private final boolean checkTile(int index, int mode)
    {
        // Mode 0 is the hero, 1 enemies, 2 vertical hero shots and 3 enemy bullets; only mode 0
        // changes state.
        switch(mode)
        {
        case 0:
            switch(tileFlags[index])
            {
            // onHealingTile marks standing on a flag-6 tile. updateHero heals while it is set, and
            // drawHero shows the effect.
            case 6:
                onHealingTile = true;
                return true;

            // onDamagingTile marks standing on a flag-30 tile; drawDamagingTiles hurts the hero
            // while it is set.
            case 30:
                onDamagingTile = true;
                return true;

            default:
                onHealingTile = false;
                onDamagingTile = false;
                break;
            }
            break;

        default:
            break;
        }
        switch(mode)
        {
        case 0:
            // exitLocked is cleared on each hero check that gets this far and set again only while
            // the exit is refused.
            exitLocked = false;
            switch(tileFlags[index])
            {
            case 0:
                return true;

            case 1:
                return false;

            case 3:
                // Picking up a bonus turns its tile into floor with type 0 and flag 0.
                tileFlags[index] = 0;
                tileTypes[index] = 0;
                // Flag 3 opens all hidden walls of the level and is worth 10 points.
                openHiddenWalls();
                scoreValue += 10;
                bonusSound.play();
                return true;

            case 4:
                tileFlags[index] = 0;
                tileTypes[index] = 0;
                ammoMagic += 5;
                // More than 99 charges drops the count to 50. Example: 97 + 5 = 102 becomes 50.
                if(ammoMagic > 99)
                {
                    ammoMagic = 50;
                }
                scoreValue += 3;
                // The bonus leaves the animation list, and the map buffer, which still shows it,
                // is redrawn.
                animatedTiles.removeElement(new Integer(index));
                GameCanvas.addExperience(7 + GameCanvas.randomInt(0, 5));
                bonusSound.play();
                redrawMapTiles();
                return true;

            case 10:
                return false;

            case 14:
                tileFlags[index] = 0;
                tileTypes[index] = 0;
                // One chance in four gives 3 bombs, otherwise 5 arrows; each count above 99 drops
                // to 30.
                if(GameCanvas.randomInt(0, 3) == 1)
                {
                    ammoBomb += 3;
                } else
                {
                    ammoArrow += 5;
                }
                if(ammoArrow > 99)
                {
                    ammoArrow = 30;
                }
                if(ammoBomb > 99)
                {
                    ammoBomb = 30;
                }
                scoreValue += 3;
                animatedTiles.removeElement(new Integer(index));
                GameCanvas.addExperience(7 + GameCanvas.randomInt(0, 5));
                bonusSound.play();
                redrawMapTiles();
                return true;

            case 20:
                // The exit works only when no enemy of this level is left; levelIndex moves to the
                // next level here, and the rest is done by drawGame's level-complete sequence.
                if(enemiesLeftPerLevel[levelIndex] <= 0)
                {
                    levelComplete = true;
                    endLevelSound.play();
                    cutsceneTick = 0;
                    levelIndex++;
                    scoreValue += 15;
                } else
                {
                    exitLocked = true;
                }
                // The hero may stand on the exit in either case.
                return true;

            default:
                return false;
            }

        case 1:
            // Enemies are stopped by flags 1 to 29 and pass 0 and anything from 30 up: damaging
            // tiles and enemy marks.
            if(tileFlags[index] != 0 && tileFlags[index] < 30)
            {
                return false;
            }
            return true;

        case 2:
            // Mode 2 checks the index range itself, for shots near the map edge.
            if(index >= 0 && index < tileFlags.length)
            {
                if(tileFlags[index] == 1)
                {
                    return false;
                }
                return true;
            }
            return false;

        case 3:
            if(tileFlags[index] != 1)
            {
                return true;
            }
            return false;

        default:
            break;
        }
        // Unknown modes block.
        return false;
    }

    // Moves the hero in the pressed direction, heals on healing tiles and counts down the hurt time
    private void updateHero()
    {
        // pressedAction 0 is no direction held; then only the attack pose advances. 1 to 4 are
        // left, right, up and down.
        switch(pressedAction)
        {
        case 0:
            updateAttackPose();
            break;

        case 1:
            // Only the feet point heroStep pixels ahead is tested, not the whole width of the
            // sprite.
            if(isWalkable(screenToWorldX(heroX) - heroStep, screenToWorldY(heroY), 0))
            {
                moveLeft();
                // heroDir 0 to 3 are left, right, up and down; updateAttackPose adds 4 for the
                // attack frames.
                heroDir = 0;
                advanceHeroFrame();
            }
            break;

        case 2:
            if(isWalkable(screenToWorldX(heroX) + heroStep, screenToWorldY(heroY), 0))
            {
                moveRight();
                heroDir = 1;
                advanceHeroFrame();
            }
            break;

        case 3:
            if(isWalkable(screenToWorldX(heroX), screenToWorldY(heroY) - heroStep, 0))
            {
                moveUp();
                heroDir = 2;
                advanceHeroFrame();
            }
            break;

        case 4:
            if(isWalkable(screenToWorldX(heroX), screenToWorldY(heroY) + heroStep, 0))
            {
                moveDown();
                heroDir = 3;
                advanceHeroFrame();
            }
            break;

        default:
            break;
        }
        if(onHealingTile)
        {
            // Heals 1 point every 64 / (healRate + 2) + 1 frames. Example: healRate 1
            // gives 21, so one point every 22 frames.
            if(healTimer >= 64 / (healRate + 2))
            {
                healTimer = 0;
                if(heroHealth < maxHealth)
                {
                    heroHealth++;
                    regenSound.play();
                }
            } else
            {
                healTimer++;
            }
        }
        // Hurt window: after 40 counted frames the next call ends it, so heroHit stays set for 41
        // hero updates.
        if(heroHit)
        {
            if(hurtCooldown < 40)
            {
                hurtCooldown++;
                return;
            }
            hurtCooldown = 0;
            heroHit = false;
        }
    }

    /**
     * animFrame runs 0 to 12 and wraps to 0. Callers use animFrame >> 2, so frames 0 to 2 each
     * last four steps and frame 3 only one (at 12).
     */
    private final void advanceHeroFrame()
    {
        if(animFrame < 12)
        {
            animFrame++;
            return;
        }
        animFrame = 0;
    }

    // Plays the attack animation after a shot
    private final void updateAttackPose()
    {
        if(attackPending)
        {
            // The attack frames are entries 16 to 31 of the frame tables, reached by heroDir + 4.
            if(heroDir < 4)
            {
                heroDir += 4;
            }
            // Stepping by 2 from 0 reaches 12 in six steps, and the seventh call ends the attack
            // and turns heroDir back to walking.
            if(animFrame < 12)
            {
                animFrame += 2;
                return;
            }
            animFrame = 0;
            attackPending = false;
            if(heroDir >= 4)
            {
                heroDir -= 4;
            }
        }
    }

    // Draws the hero; blinks while hurt and shows the healing effect
    private final void drawHero(Graphics g)
    {
        try
        {
            // While hurt, hurtFrame skips drawing on two of each three frames, so the hero blinks.
            if(heroHit)
            {
                hurtFrame++;
                if(hurtFrame <= 2)
                {
                    return;
                }
                hurtFrame = 0;
            }
            // The healing effect shows only while healing can still add health.
            if(onHealingTile && heroHealth < maxHealth)
            {
                advanceHealFrame();
                drawHealEffect(g);
            }
            if(!archerSelected)
            {
                drawImageRegion(g, mageImage, mageFrameRegions[heroDir * 4 + (animFrame >> 2)], heroX, heroY, 33);
                return;
            }
            drawImageRegion(g, archerImage, archerFrameRegions[heroDir * 4 + (animFrame >> 2)], heroX, heroY, 33);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * healFrame runs 0..5, one step per entry of energyRegions.
     */
    private final void advanceHealFrame()
    {
        if(healFrame < 5)
        {
            healFrame++;
            return;
        }
        healFrame = 0;
    }

    // Draws the healing effect under the hero
    private final void drawHealEffect(Graphics g)
    {
        // The effect is centred under the hero with its lower edge 8 pixels below his feet.
        drawImageRegion(g, energyImage, energyRegions[healFrame], heroX, heroY + 8, 33);
    }

    // Fires a hero shot in the given direction
    private final void fireShot(int direction)
    {
        // At most five hero shots exist at once. With no free slot the shot is lost and
        // framesSinceShot is not reset.
        for(int slot = 0; slot < shotX.length; slot++)
        {
            if(shotX[slot] == -100)
            {
                shotX[slot] = screenToWorldX(heroX);
                // A shot starts 13 screen pixels above the hero's feet, turned into world
                // coordinates.
                shotY[slot] = screenToWorldY(heroY - 13);
                shotDir[slot] = direction;
                framesSinceShot = 0;
                // The weapon is stored per shot so drawShots uses the image of the weapon that
                // fired it.
                shotType[slot] = weaponType;
                shotSound.play();
                return;
            }
        }
    }

    // Moves the hero's shots and advances their animation
    private final void updateShots()
    {
        for(int i = 0; i < shotX.length; i++)
        {
            if(shotX[i] == -100)
            {
                continue;
            }
            // Shots fly shotStep (8) pixels per frame and are freed at the first tile shotCanPass
            // refuses.
            if(shotCanPass(shotX[i], shotY[i], shotDir[i]))
            {
                switch(shotDir[i])
                {
                case 1:
                    shotX[i] -= shotStep;
                    break;

                case 2:
                    shotX[i] += shotStep;
                    break;

                case 3:
                    shotY[i] -= shotStep;
                    break;

                case 4:
                    shotY[i] += shotStep;
                    break;

                default:
                    break;
                }
            } else
            {
                shotX[i] = -100;
            }
        }

        // shotTick runs 0..3, is shared by all hero shots, and picks their animation frame.
        if(shotTick < 3)
        {
            shotTick++;
            return;
        }
        shotTick = 0;
    }

    // Draws the hero's shots: spells for the mage, arrows for the archer
    private final void drawShots(Graphics g)
    {
        for(int i = 0; i < shotX.length; i++)
        {
            if(!archerSelected)
            {
                // Spells are drawn centred on their point with their top 7 pixels above it; arrows
                // below use a 4-pixel lift.
                drawImageRegion(g, spellImages[shotType[i]], spellFrameRegions[shotType[i]][shotTick], worldToScreenX(shotX[i]), worldToScreenY(shotY[i]) - 7, 17);
            } else
            {
                // arrowFrameRegions[dir - 1] holds horizontal frames for directions 1 and 2 and
                // vertical ones for 3 and 4.
                drawImageRegion(g, arrowImages[shotType[i]], arrowFrameRegions[shotDir[i] - 1], worldToScreenX(shotX[i]), worldToScreenY(shotY[i]) - 4, 17);
            }
        }
    }

    // These methods move the hero, or scroll the map while the hero is in the screen centre
    private void moveRight()
    {
        // The view is 13 tiles wide. While it can still scroll, the hero walks to the centre line
        // x 88 and the map scrolls from there; once tileColumn + 13 reaches mapWidth + 1
        // (tileColumn 52 on a 64-tile map) he walks on to the screen edge.
        if(tileColumn + 13 >= mapWidth + 1)
        {
            if(heroX + heroStep < SCREEN_WIDTH)
            {
                heroX += heroStep;
            }
        } else
        if(heroX == 88)
        {
            scrollLeft(heroStep);
        } else
        if(heroStep + heroX <= 88)
        {
            heroX += heroStep;
        } else
        {
            // Snaps to 88 so the exact test above matches on the next step. Example: heroX 86 with
            // step 3 would pass 88, so it becomes 88.
            heroX = 88;
        }
    }

    private void moveLeft()
    {
        // tileColumn -1 is the left limit; from there the hero walks freely but stays right of x
        // 0.
        if(tileColumn == -1)
        {
            if(heroX - heroStep > 0)
            {
                heroX -= heroStep;
            }
        } else
        if(heroX == 88)
        {
            scrollRight(heroStep);
        } else
        if(heroX - heroStep >= 88)
        {
            // A hero right of centre, back from the right edge, first walks back to x 88 before
            // the map scrolls again.
            heroX -= heroStep;
        } else
        {
            heroX = 88;
        }
    }

    private void moveUp()
    {
        // At the top limit the hero may not walk into the HUD panel: he stays more than 16 pixels
        // below its lower edge.
        if(tileRow <= -2)
        {
            if(heroY - heroStep > 16 + panelsImage.getHeight())
            {
                heroY -= heroStep;
            }
        } else
        if(heroY == 110)
        {
            scrollDown(heroStep);
        } else
        if(heroY - heroStep >= 110)
        {
            heroY -= heroStep;
        } else
        {
            heroY = 110;
        }
    }

    private void moveDown()
    {
        // The view is 16 tiles high, so the bottom limit is reached at tileRow 49 on a 64-tile
        // map.
        if(tileRow + 16 >= mapHeight + 1)
        {
            if(heroY + heroStep < SCREEN_HEIGHT)
            {
                heroY += heroStep;
            }
        } else
        if(heroY == 110)
        {
            scrollUp(heroStep);
        } else
        if(heroY + heroStep <= 110)
        {
            heroY += heroStep;
        } else
        {
            heroY = 110;
        }
    }

    /**
     * The game-over text is drawn over the frozen game while updateDeath counts down.
     */
    private static void drawGameOverText(Graphics g)
    {
        titleFont.drawString(g, "!! КОНЕЦ ИГРЫ !!", SCREEN_WIDTH / 2, 110, 33);
    }

    /**
     * The level-up text drawGame shows for about two seconds before it opens the skill screen.
     */
    private static void drawLevelUpText(Graphics g)
    {
        titleFont.drawString(g, "!! ОБУЧЕНИЕ !!", SCREEN_WIDTH / 2, 110, 33);
    }

    /**
     * Shown while the hero stands on a refused exit; the count is the same one the HUD shows.
     */
    private final void drawEnemiesLeft(Graphics g)
    {
        titleFont.drawString(g, (new StringBuffer()).append("! ЕЩЕ ").append(enemiesLeftPerLevel[levelIndex]).append(" ВРАГОВ !").toString(), SCREEN_WIDTH / 2, 110, 33);
    }

    // After the hero died, waits a moment, resets the game, returns to the menu and saves
    private final void updateDeath()
    {
        if(heroDead)
        {
            inputEnabled = false;
            // The death pause lasts 50 counted frames; the next frame resets the game.
            if(deadTimer >= 50)
            {
                heroDead = false;
                levelComplete = false;
                cutsceneTick = 0;
                // loadMenu releases the game images before the menu returns.
                loadMenu();
                deadTimer = 0;
                menuIndex = 0;
                // Progress goes back to level 0, and saveGame stores that, so hasSavedGame offers
                // no continue entry when it requires a saved level.
                levelIndex = 0;
                animFrame = 0;
                screenState = 0;
                menuState = 1;
                levelIndex = 0;
                saveGame();
                return;
            }
            deadTimer++;
        }
    }

    /**
     * Draws nothing for levelIndex 0. Otherwise the number shown is levelIndex, which checkTile
     * has already advanced, so finishing the level with index 0 shows "МИССИЯ1".
     */
    private static void drawMissionComplete(Graphics g)
    {
        if(levelIndex == 0)
        {
            return;
        }
        titleFont.drawString(g, (new StringBuffer()).append("МИССИЯ").append(levelIndex).toString(), SCREEN_WIDTH / 2 - 1, 109, 33);
        titleFont.drawString(g, "ЗАВЕРШЕНА!", SCREEN_WIDTH / 2 - 1, 129, 33);
    }

    /**
     * Shows levelIndex + 1, the number of the level now loaded. Example: a new game on level 0
     * shows "!! МИССИЯ 1 !!".
     */
    private static void drawMissionIntro(Graphics g)
    {
        titleFont.drawString(g, (new StringBuffer()).append("!! МИССИЯ ").append(levelIndex + 1).append(" !!").toString(), SCREEN_WIDTH / 2 - 1, 109, 33);
    }

    /**
     * The boxes are (left1, top1)-(right1, bottom1) and (left2, top2)-(right2, bottom2), edges
     * included, so touching boxes count as overlapping.
     */
    private static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
    {
        // The boxes miss only when one lies wholly left, right, above or below the other.
        if(left1 > right2)
        {
            return false;
        }
        if(right1 < left2)
        {
            return false;
        }
        if(top1 > bottom2)
        {
            return false;
        }
        return bottom1 >= top2;
    }

    // These methods scroll the map and shift the tile buffer by a whole tile when needed
    private final void scrollUp(int step)
    {
        // scrollY stays between -32 and 0. Moving down lowers it; at -32 the buffer shifts one
        // tile and 16 is added back, keeping the overshoot. Example: -30 minus 3 is -33, overshoot
        // 1, result -17.
        if(tileRow + 16 > mapHeight + 1)
        {
            return;
        }
        scrollY -= step;
        if(scrollY <= -32)
        {
            int overshoot = Math.abs(scrollY + 32);
            shiftMapDown();
            scrollY = -16;
            scrollY -= overshoot;
        }
    }

    private final void scrollDown(int step)
    {
        // Moving up raises scrollY; at 0 or more the buffer shifts back one tile. Example: -2 plus
        // 3 is 1, which becomes -15.
        if(tileRow < -2)
        {
            return;
        }
        scrollY += step;
        if(scrollY >= 0)
        {
            shiftMapUp();
            scrollY -= 16;
        }
    }

    private final void scrollLeft(int step)
    {
        // The same scheme across: scrollX stays between -32 and 0 while tileColumn grows.
        if(tileColumn + 13 > mapWidth + 1)
        {
            return;
        }
        scrollX -= step;
        if(scrollX <= -32)
        {
            int overshoot = Math.abs(scrollX + 32);
            shiftMapRight();
            scrollX = -16;
            scrollX -= overshoot;
        }
    }

    private final void scrollRight(int step)
    {
        if(tileColumn < -1)
        {
            return;
        }
        // Example: scrollX -1 plus 3 is 2; after the shift it becomes -16 + 2 = -14.
        scrollX += step;
        if(scrollX >= 0)
        {
            int overshoot = scrollX;
            shiftMapLeft();
            scrollX = -16;
            scrollX += overshoot;
        }
    }

    // Draws the map buffer and the animated tiles
    private final void drawMap(Graphics g)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The buffer is 13x16 tiles (208x256 pixels) and is drawn at scrollX and scrollY between
        // -32 and 0, so it always covers the 176x220 screen.
        drawImage(g, frontBuffer, scrollX, scrollY, 0);
        drawAnimatedTiles(g);
        drawDamagingTiles(g);
    }

    // Draws the animated bonus tiles that are on screen
    private final void drawAnimatedTiles(Graphics g)
    {
        for(int i = 0; i < animatedTiles.size(); i++)
        {
            // Tile indexes turn into screen positions through the buffer origin and the scroll
            // offset.
            int x = screenXOf(toIndex(animatedTiles.elementAt(i)));
            int y = screenYOf(toIndex(animatedTiles.elementAt(i)));
            // Only tiles whose top-left corner is on the screen are animated; the rest keep the
            // buffer image.
            if(x < 0 || y < 0 || x > SCREEN_WIDTH || y > SCREEN_HEIGHT)
            {
                continue;
            }
            int frame[] = tileRegion(tileTypes[toIndex(animatedTiles.elementAt(i))]);
            int nextFrame[] = tileRegion(1 + tileTypes[toIndex(animatedTiles.elementAt(i))]);
            // Bonus tiles alternate between type + 1 and type, five frames each. animatedTileTimers
            // is indexed by position in animatedTiles.
            if(animatedTileTimers[i] < 5)
            {
                drawImageRegion(g, levelTiles, nextFrame, x, y, 0);
                animatedTileTimers[i]++;
            } else
            if(animatedTileTimers[i] < 10)
            {
                drawImageRegion(g, levelTiles, frame, x, y, 0);
                animatedTileTimers[i]++;
                if(animatedTileTimers[i] == 10)
                {
                    animatedTileTimers[i] = 0;
                }
            }
        }
    }

    // Draws the animated damaging tiles and hurts the hero standing on them while they are active
    private final void drawDamagingTiles(Graphics g)
    {
        for(int i = 0; i < damagingTiles.size(); i++)
        {
            int x = screenXOf(toIndex(damagingTiles.elementAt(i)));
            int y = screenYOf(toIndex(damagingTiles.elementAt(i)));
            // A 16-pixel margin includes partly visible tiles.
            if(x >= -16 && y >= -16 && x <= 192 && y <= 236)
            {
                int frame0[] = tileRegion(tileTypes[toIndex(damagingTiles.elementAt(i))]);
                int frame1[] = tileRegion(1 + tileTypes[toIndex(damagingTiles.elementAt(i))]);
                int frame2[] = tileRegion(2 + tileTypes[toIndex(damagingTiles.elementAt(i))]);
                // An enemy mark on this tile is reset to flag 0 by clearEnemyMarks, so writing 30
                // here each frame restores the damaging flag for visible tiles.
                tileFlags[toIndex(damagingTiles.elementAt(i))] = 30;
                // waterFrame cycles 0 to 45: frames 0 to 4 and 10 to 14 show the first image, 5 to
                // 9 and 15 to 29 the second, 30 to 45 the third.
                if(waterFrame < 5)
                {
                    drawImageRegion(g, levelTiles, frame0, x, y, 0);
                } else
                if(waterFrame < 10)
                {
                    drawImageRegion(g, levelTiles, frame1, x, y, 0);
                } else
                if(waterFrame < 15)
                {
                    drawImageRegion(g, levelTiles, frame0, x, y, 0);
                } else
                if(waterFrame < 30)
                {
                    drawImageRegion(g, levelTiles, frame1, x, y, 0);
                } else
                {
                    drawImageRegion(g, levelTiles, frame2, x, y, 0);
                }
            }
        }

        if(waterFrame < 45)
        {
            waterFrame++;
        } else
        {
            waterFrame = 0;
        }
        // The tile hurts only in the first 30 frames of the cycle, 10 points at most once per hurt
        // window. Example: from the full 78 the eighth hit ends at 0 and kills the hero.
        if(waterFrame < 30 && onDamagingTile && !heroHit)
        {
            heroHit = true;
            heroHurtSound.play();
            heroHealth -= 10;
            if(heroHealth < 0)
            {
                heroHealth = 0;
                heroDead = true;
            }
        }
    }

    // Clears the hidden wall tiles and redraws the map
    private final void openHiddenWalls()
    {
        // Every hidden wall of the level opens at once; the list is not emptied, so later calls
        // write the same zeros.
        for(int i = 0; i < hiddenTiles.size(); i++)
        {
            tileTypes[toIndex(hiddenTiles.elementAt(i))] = 0;
            tileFlags[toIndex(hiddenTiles.elementAt(i))] = 0;
        }

        redrawMapTiles();
    }

    /**
     * Vector entries are Integer tile indexes; shortValue keeps 16 bits, more than the 4096
     * indexes of a 64x64 map.
     */
    private static int toIndex(Object obj)
    {
        return ((Integer) obj).shortValue();
    }

    // Redraws all visible tiles into the map buffer
    private final void redrawMapTiles()
    {
        // Redraws the 13x16 buffer from tile (tileColumn, tileRow). Only the front buffer is
        // drawn; the back one is overwritten by the next shift anyway.
        for(int i = 0; i < 16; i++)
        {
            for(int j = 0; j < 13; j++)
            {
                short type = tileAt(tileColumn + j, tileRow + i);
                drawImageRegion(frontGraphics, levelTiles, tileRegion(type), j << 4, i << 4, 0);
            }
        }
    }

    // These methods shift the map buffer by one tile and draw the new tile column or row
    private final void shiftMapLeft()
    {
        // The old image becomes the back buffer and is copied 16 pixels right into the new front;
        // then the uncovered left column of 16 tiles is drawn at x 0.
        tileColumn--;
        swapBuffers();
        frontGraphics.drawImage(backBuffer, 16, 0, 0);
        for(int i = 0; i < 16; i++)
        {
            short type = tileAt(tileColumn, tileRow + i);
            drawImageRegion(frontGraphics, levelTiles, tileRegion(type), 0, i << 4, 0);
        }
    }

    private final void shiftMapRight()
    {
        // The copy goes 16 pixels left and the new column, tileColumn + 12, is drawn at x 192, the
        // last tile column of the buffer.
        tileColumn++;
        swapBuffers();
        frontGraphics.drawImage(backBuffer, -16, 0, 0);
        for(int i = 0; i < 16; i++)
        {
            short type = tileAt(tileColumn + 13 - 1, tileRow + i);
            drawImageRegion(frontGraphics, levelTiles, tileRegion(type), 192, i << 4, 0);
        }
    }

    private final void shiftMapUp()
    {
        // The copy goes 16 pixels down and the new top row is drawn at y 0.
        tileRow--;
        swapBuffers();
        frontGraphics.drawImage(backBuffer, 0, 16, 0);
        for(int i = 0; i < 13; i++)
        {
            short type = tileAt(tileColumn + i, tileRow);
            drawImageRegion(frontGraphics, levelTiles, tileRegion(type), i << 4, 0, 0);
        }
    }

    private final void shiftMapDown()
    {
        // The copy goes 16 pixels up and the new bottom row, tileRow + 15, is drawn at y 240.
        tileRow++;
        swapBuffers();
        frontGraphics.drawImage(backBuffer, 0, -16, 0);
        for(int i = 0; i < 13; i++)
        {
            short type = tileAt(tileColumn + i, (tileRow + 16) - 1);
            drawImageRegion(frontGraphics, levelTiles, tileRegion(type), i << 4, 240, 0);
        }
    }

    // Swaps the front and back map buffers
    private final void swapBuffers()
    {
        // The old front buffer becomes backBuffer, the source of the shifted copy, so a buffer is
        // never drawn onto itself.
        if(bufferIndex == 0)
        {
            frontBuffer = mapBufferB;
            backBuffer = mapBufferA;
            frontGraphics = mapGraphicsB;
            bufferIndex = 1;
            return;
        }
        frontBuffer = mapBufferA;
        backBuffer = mapBufferB;
        frontGraphics = mapGraphicsA;
        bufferIndex = 0;
    }

    // Returns the region of a tile in the 16-column tileset
    private static int[] tileRegion(int type)
    {
        // The tileset is 16 tiles wide. Example: type 37 is column 5, row 2, so the region is {80,
        // 32, 16, 16}.
        return (new int[] {
            type - (type / 16) * 16 << 4, type / 16 << 4, 16, 16
        });
    }

    // Passes the key to the handler of the current game state
    protected final void keyPressed(int keyCode)
    {
        // Presses are dropped while input is blocked; keyReleased has no such check, so releasing
        // a key still stops the hero.
        if(!inputEnabled)
        {
            return;
        }
        switch(screenState)
        {
        case 0:
            handleMenuKeyPress(keyCode);
            return;

        case 1:
            handleGameKey(keyCode);
            return;

        case 2:
            handleStatsKey(keyCode);
            return;

        default:
            return;
        }
    }

    // Handles the keys during the game
    private final void handleGameKey(int keyCode)
    {
        // -6 and -7 are the left and right soft keys, -5 fire and -1 to -4 up, down, left and
        // right; digit keys arrive as their character codes (48 is '0').
        switch(keyCode)
        {
        case -7:
            // The right soft key always saves; outside the level-complete sequence it also leaves
            // for the main menu, as hideNotify does.
            saveGame();
            if(levelComplete)
            {
                return;
            }
            if(levelIndex == 0)
            {
                requireSavedGame = false;
            } else
            {
                requireSavedGame = true;
            }
            inputEnabled = false;
            menuIndex = 0;
            menuMaxIndex = 6;
            savedArcherSelected = archerSelected;
            loadMenu();
            screenState = 0;
            menuState = 1;
            return;

        case -6:
            // The left soft key acts only during the level-complete sequence: it ends the
            // briefing, and briefingState 2 lets drawGame move the cutscene on.
            if(levelComplete)
            {
                briefingState = 2;
                briefingImage = null;
                briefingActive = false;
                onDamagingTile = false;
                System.gc();
                // After the last level the game returns to the main menu.
                if(levelIndex >= 10)
                {
                    levelComplete = false;
                    cutsceneTick = 0;
                    loadMenu();
                    deadTimer = 0;
                    menuIndex = 0;
                    levelIndex = 0;
                    animFrame = 0;
                    screenState = 0;
                    menuState = 1;
                    levelIndex = 0;
                    return;
                }
                // levelIndex already points at the next level, so its map and enemies are loaded
                // and drawn into the buffer.
                loadLevel(levelIndex);
                redrawMapTiles();
                return;
            }
            break;

        case -5:
        case 53:
            // At least 10 frames must pass between shots.
            if(framesSinceShot < 10)
            {
                return;
            }

            // A weapon with no charges falls back to weapon 0, and the shot then fires as weapon
            // 0. Example: weapon 2 with no arrows left fires a basic shot.
            switch(weaponType)
            {
            case 1:
                if(ammoMagic > 0)
                {
                    ammoMagic--;
                } else
                {
                    weaponType = 0;
                }
                break;

            case 2:
                if(ammoArrow > 0)
                {
                    ammoArrow--;
                } else
                {
                    weaponType = 0;
                }
                break;

            case 3:
                if(ammoBomb > 0)
                {
                    ammoBomb--;
                } else
                {
                    weaponType = 0;
                }
                break;

            default:
                break;
            }
            // Shot directions are heroDir + 1 (1 left, 2 right, 3 up, 4 down); in the attack pose
            // heroDir is 4 to 7, so 3 is subtracted instead.
            if(heroDir < 4)
            {
                fireShot(heroDir + 1);
            } else
            {
                fireShot(heroDir - 3);
            }
            // The attack animation starts again with each shot.
            animFrame = 0;
            attackPending = true;
            return;

        case -4:
        case 54:
            pressedAction = 2;
            return;

        case -3:
        case 52:
            pressedAction = 1;
            return;

        case -2:
        case 56:
            // Up and down also page the briefing within 0 to pageCount, since the same handler
            // serves the level-complete sequence.
            if(pageOffset < pageCount)
            {
                pageOffset++;
            }
            pressedAction = 4;
            return;

        case -1:
        case 50:
            if(pageOffset > 0)
            {
                pageOffset--;
            }
            pressedAction = 3;
            return;

        case 35:
            // '#' opens the skill screen and plays the intro music there.
            screenState = 2;
            SoundPlayer.stopAll();
            introMusic.play();
            return;

        case 42:
            // '*' cycles the weapons 0, 1, 2, 3 and back to 0.
            if(weaponType < 3)
            {
                weaponType++;
                return;
            }
            weaponType = 0;
            break;

        case 48:
            return;

        default:
            break;
        }
    }

    // Handles the keys on the skills screen
    private final void handleStatsKey(int keyCode)
    {
        if(!inputEnabled)
        {
            return;
        }
        switch(keyCode)
        {
        case -7:
        case 35:
            // Closing the skill screen turns the spent points into attributes and resumes play.
            updateStats();
            unloadMenuImages();
            screenState = 1;
            SoundPlayer.stopAll();
            break;

        case -5:
        case 53:
            // One point goes to the selected skill. Speed is capped at 3 points, so the step is at
            // most base 3 plus 3, 6 pixels.
            if(playerStats[2] > 0)
            {
                if(statSelection == 5)
                {
                    if(playerStats[5] < 3)
                    {
                        playerStats[5]++;
                        playerStats[2]--;
                        return;
                    }
                    break;
                }
                playerStats[statSelection]++;
                playerStats[2]--;
                return;
            }
            break;

        case -2:
        case 56:
            // The selection cycles over the skill rows 3 to 6 only.
            statSelection++;
            if(statSelection >= statNames.length)
            {
                statSelection = 3;
                return;
            }
            break;

        case -1:
        case 50:
            statSelection--;
            if(statSelection < 3)
            {
                statSelection = statNames.length - 1;
                return;
            }
            break;

        case 49:
            return;

        case 51:
            return;

        case 52:
            return;

        case 54:
            return;

        default:
            break;
        }
    }

    // Handles the keys on the menu screens
    private void handleMenuKeyPress(int keyCode)
    {
        switch(keyCode)
        {
        case -7:
            // The right soft key confirms in the main menu, returns from about, help and hero
            // selection, and saves the settings before leaving them.
            switch(menuState)
            {
            case 1:
                handleMenuKeyPress(-5);
                break;

            case 2:
            case 4:
            case 5:
                menuState = 1;
                return;

            case 3:
                saveGame();
                menuState = 1;
                return;

            default:
                break;
            }
            break;

        case -6:
            switch(menuState)
            {
            // The left soft key confirms in the main menu, toggles the chosen setting, and starts
            // a new game on the hero selection screen.
            case 1:
                handleMenuKeyPress(-5);
                break;

            case 3:
                if(subMenuIndex == 0)
                {
                    SoundPlayer.toggle();
                    break;
                }
                vibrationEnabled = !vibrationEnabled;
                break;

            case 5:
                if(menuState != 5)
                {
                    menuState = 5;
                    break;
                }
                inputEnabled = false;
                levelIndex = 0;
                startGame();
                weaponType = 0;
                screenState = 1;
                animFrame = 0;
                heroDead = false;
                heroHit = false;
                onDamagingTile = false;
                heroHealth = maxHealth;
                redrawMapTiles();
                SoundPlayer.stopAll();
                break;

            default:
                break;
            }
            return;

        case -5:
        case 53:
            // Fire does nothing on the about and help screens; in the settings it toggles the
            // chosen row.
            if(menuState != 1 && menuState != 5)
            {
                switch(menuState)
                {
                case 3:
                    if(subMenuIndex == 0)
                    {
                        SoundPlayer.toggle();
                        break;
                    }
                    vibrationEnabled = !vibrationEnabled;
                    break;

                default:
                    break;
                }
                return;
            }

            // Example: with no continue entry menuMaxIndex is 4, so menuIndex 0 becomes action 1,
            // a new game.
            switch(menuIndex + (5 - menuMaxIndex))
            {
            case 0:
                inputEnabled = false;
                // reloadLevel false makes loadLevel keep a map still in memory and reload only its
                // tileset; with tileTypes null the map is read anyway. The flag is set back
                // afterwards.
                reloadLevel = false;
                archerSelected = savedArcherSelected;
                startGame();
                redrawMapTiles();
                screenState = 1;
                reloadLevel = true;
                heroHit = false;
                SoundPlayer.stopAll();
                break;

            case 1:
                // The first press opens hero selection. Fire there comes back here, because
                // menuIndex still points at the new-game entry.
                if(menuState != 5)
                {
                    menuState = 5;
                    break;
                }
                reloadLevel = true;
                inputEnabled = false;
                levelIndex = 0;
                startGame();
                weaponType = 0;
                screenState = 1;
                animFrame = 0;
                heroDead = false;
                heroHit = false;
                onDamagingTile = false;
                heroHealth = maxHealth;
                redrawMapTiles();
                SoundPlayer.stopAll();
                // levelComplete with cutsceneTick 80 makes drawGame skip the completion text and
                // briefing and show only the title of mission 1 before play.
                levelComplete = true;
                cutsceneTick = 80;
                break;

            case 2:
                menuState = 3;
                break;

            case 3:
                menuState = 4;
                break;

            case 4:
                menuState = 2;
                break;

            case 5:
                try
                {
                    midlet.destroyApp(true);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                break;

            default:
                break;
            }
            return;

        case -4:
        case 54:
            switch(menuState)
            {
            case 1:
                // Left and right move through the main menu and wrap at both ends.
                if(menuIndex < menuMaxIndex)
                {
                    menuIndex++;
                    break;
                }
                menuIndex = 0;
                break;

            case 3:
                if(subMenuIndex == 0)
                {
                    SoundPlayer.toggle();
                    break;
                }
                vibrationEnabled = !vibrationEnabled;
                break;

            case 5:
                // On hero selection either direction switches the hero.
                archerSelected = !archerSelected;
                break;

            default:
                break;
            }
            return;

        case -3:
        case 52:
            switch(menuState)
            {
            case 1:
                if(menuIndex > 0)
                {
                    menuIndex--;
                    break;
                }
                menuIndex = menuMaxIndex;
                break;

            case 3:
                if(subMenuIndex == 0)
                {
                    SoundPlayer.toggle();
                    break;
                }
                vibrationEnabled = !vibrationEnabled;
                break;

            case 5:
                archerSelected = !archerSelected;
                break;

            default:
                break;
            }
            return;

        case -2:
        case 56:
            switch(menuState)
            {
            case 3:
                if(subMenuIndex == 0)
                {
                    subMenuIndex = 1;
                    break;
                }
                subMenuIndex = 0;
                break;

            case 4:
                // Up and down page the help text within 0 to listPages.
                if(listPage < listPages)
                {
                    listPage++;
                }
                break;

            default:
                break;
            }
            return;

        case -1:
        case 50:
            switch(menuState)
            {
            case 3:
                if(subMenuIndex == 0)
                {
                    subMenuIndex = 1;
                    break;
                }
                subMenuIndex = 0;
                break;

            case 4:
                if(listPage > 0)
                {
                    listPage--;
                }
                break;

            default:
                break;
            }
            return;

        case 35:
            return;

        default:
            break;
        }
    }

    // Stops the hero when a direction key is released
    protected final void keyReleased(int keyCode)
    {
        // Releasing any direction key stops the hero, even if another direction is still held.
        switch(keyCode)
        {
        case -4:
        case 54:
            pressedAction = 0;
            return;

        case -3:
        case 52:
            pressedAction = 0;
            return;

        case -2:
        case 56:
            pressedAction = 0;
            break;

        case -1:
        case 50:
            pressedAction = 0;
            return;

        default:
            break;
        }
    }

    // Releases the game images and loads the menu images
    private void loadMenu()
    {
        // Every game image and both map buffers are dropped before the menu images load.
        levelTiles = null;
        mageImage = null;
        archerImage = null;
        panelsImage = null;
        bottomBarImage = null;
        elfImage = null;
        spellImage1 = null;
        spellImage2 = null;
        spellImage3 = null;
        energyImage = null;
        enemyBulletImage = null;
        spellImages = null;
        arrowImages = null;
        enemyImages = null;
        mapBufferA = null;
        mapGraphicsA = null;
        mapBufferB = null;
        mapGraphicsB = null;
        frontBuffer = null;
        frontGraphics = null;
        backBuffer = null;
        System.gc();
        // The intro logo is loaded only while the intro has not run yet.
        if(menuState == 0)
        {
            introLogoImage = loadImage("/logo.png");
        }
        logoImage = loadImage("/gameLogo.png");
        introImage = introLogoImage;
        // Both hero images are loaded because the selection screen shows both heroes.
        mageImage = loadImage("/hero.png");
        archerImage = loadImage("/hero1.png");
        // A one-entry array is enough for the settings marker, which uses arrowImages[0].
        arrowImages = new Image[1];
        arrowImages[0] = loadImage("/h1M1.png");
        menuBotImage = loadImage("/mBot.png");
        menuTopImage = loadImage("/mTop.png");
        menuBarImage = loadImage("/menuBar.png");
        selectionImage = loadImage("/plSelRam.png");
    }

    // Releases the menu images, loads the game images and the current level
    private void startGame()
    {
        menuBotImage = null;
        menuTopImage = null;
        menuBarImage = null;
        introImage = null;
        logoImage = null;
        introLogoImage = null;
        // Only the chosen hero's image is kept.
        if(archerSelected)
        {
            mageImage = null;
        } else
        {
            archerImage = null;
        }
        System.gc();
        // Each buffer holds 13x16 tiles of 16 pixels.
        mapBufferA = Image.createImage(208, 256);
        mapGraphicsA = mapBufferA.getGraphics();
        mapBufferB = Image.createImage(208, 256);
        mapGraphicsB = mapBufferB.getGraphics();
        frontBuffer = mapBufferA;
        frontGraphics = mapGraphicsA;
        backBuffer = mapBufferB;
        panelsImage = loadImage("/panels.png");
        bottomBarImage = loadImage("/gpB.png");
        elfImage = loadImage("/pElf.png");
        spellImage1 = loadImage("/hM1.png");
        spellImage2 = loadImage("/hM2.png");
        spellImage3 = loadImage("/hM3.png");
        spellImage4 = loadImage("/hM4.png");
        spellImages = new Image[4];
        spellImages[0] = spellImage1;
        spellImages[1] = spellImage2;
        spellImages[2] = spellImage3;
        spellImages[3] = spellImage4;
        arrowImage1 = loadImage("/h1M1.png");
        arrowImage2 = loadImage("/h1M2.png");
        arrowImage3 = loadImage("/h1M3.png");
        arrowImage4 = loadImage("/h1M4.png");
        arrowImages = new Image[4];
        arrowImages[0] = arrowImage1;
        arrowImages[1] = arrowImage2;
        arrowImages[2] = arrowImage3;
        arrowImages[3] = arrowImage4;
        enemyBulletImage = loadImage("/enM.png");
        enemyImages = new Image[5];
        enemyImages[0] = loadImage("/e1");
        enemyImages[1] = loadImage("/e2");
        enemyImages[2] = loadImage("/e3");
        enemyImages[3] = loadImage("/w1.png");
        enemyImages[4] = loadImage("/w2.png");
        energyImage = loadImage("/energyIncr.png");
        // briefingActive stays true when the game was left during the level-complete sequence, so
        // that level's briefing picture is loaded again.
        if(briefingActive)
        {
            briefingImage = loadImage((new StringBuffer()).append("/p").append(levelIndex).append(".png").toString());
        }
        System.gc();
        // After this call mapBufferB or mapBufferA is the front buffer, depending on bufferIndex;
        // redrawMapTiles later fills whichever it is.
        swapBuffers();
        if(archerSelected)
        {
            // The archer starts with 2 damage and no armour, the mage with 1 damage and 1 armour;
            // both step 3 pixels and heal at rate 1.
            baseStep = 3;
            baseDamage = 2;
            baseHealRate = 1;
            baseArmor = 0;
            shotSound = new SoundPlayer("/Arrow.amr", 2);
        } else
        {
            baseStep = 3;
            baseDamage = 1;
            baseHealRate = 1;
            baseArmor = 1;
            shotSound = new SoundPlayer("/Magic.amr", 2);
        }
        // Attributes are set before loadLevel; for level 0 loadLevel clears the skills and
        // recomputes them.
        updateStats();
        loadLevel(levelIndex);
        inputEnabled = false;
    }

    // Loads an image, or returns null when it fails
    private static Image loadImage(String name)
    {
        try
        {
            // drawImage and drawImageRegion skip a null result.
            return Image.createImage(name);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    // Draws the region {x, y, width, height} of an image at an anchored position
    private static void drawImageRegion(Graphics g, Image image, int region[], int x, int y, int anchor)
    {
        if(image == null)
        {
            return;
        }
        // The clip is reset to the 208x256 buffer size before and after, so the same method draws
        // to the screen and to the map buffers.
        g.setClip(0, 0, 208, 256);
        // Example: region {16, 0, 16, 25} with anchor 33 at (88, 110) starts at x 80 and y 85, and
        // the whole image is drawn at (64, 85) so only that region shows through the clip.
        int left = x + alignOffsetX(region[2], anchor);
        int top = y + alignOffsetY(region[3], anchor);
        g.clipRect(left, top, region[2], region[3]);
        // A region clipped away completely is not drawn.
        if(g.getClipWidth() > 0)
        {
            g.drawImage(image, left - region[0], top - region[1], 0);
        }
        g.setClip(0, 0, 208, 256);
    }

    private static int alignOffsetX(int size, int anchor)
    {
        // Bit 1 (HCENTER) centres and bit 8 (RIGHT) right-aligns; any other anchor aligns left.
        if((anchor & 1) == 1)
        {
            return -(size >>> 1);
        }
        if((anchor & 8) == 8)
        {
            return -size;
        }
        return 0;
    }

    private static int alignOffsetY(int size, int anchor)
    {
        // Bit 2 (VCENTER) centres and bit 32 (BOTTOM) bottom-aligns; any other anchor aligns to
        // the top.
        if((anchor & 2) == 2)
        {
            return -(size >>> 1);
        }
        if((anchor & 0x20) == 32)
        {
            return -size;
        }
        return 0;
    }

    // Returns a random number from min to max
    private static int randomInt(int min, int max)
    {
        // Masking the sign bit keeps the value non-negative, and the remainder falls in 0 to max -
        // min. Example: randomInt(0, 3) gives 0 to 3.
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    // Saves the settings, progress and high scores to the record store
    public static final void saveGame()
    {
        RecordStore store = null;
        try
        {
            try
            {
                // The store is deleted and created again so it holds one record, which gets ID 1,
                // the ID loadRecords reads.
                if(GameCanvas.recordStoreExists("setWOW"))
                {
                    RecordStore.deleteRecordStore("setWOW");
                }
            }
            catch(RecordStoreException storeError)
            {
                storeError.printStackTrace();
            }
            store = RecordStore.openRecordStore("setWOW", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(370);
            DataOutputStream out = new DataOutputStream(bytes);
            // Values are written in a fixed order that loadRecords must read back in exactly the
            // same order.
            out.writeBoolean(SoundPlayer.isEnabled());
            out.writeBoolean(vibrationEnabled);
            out.writeInt(levelIndex);
            out.writeInt(ammoMagic);
            out.writeInt(ammoArrow);
            for(int i = 0; i < playerStats.length; i++)
            {
                out.writeInt(playerStats[i]);
            }

            for(int j = 0; j < highScoreNames.length; j++)
            {
                out.writeUTF(highScoreNames[j]);
                out.writeInt(highScores[j]);
            }

            out.writeInt(lastSavedLevel);
            out.writeBoolean(archerSelected);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            // On failure the store is closed if it was opened, and a failing close is ignored.
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch(RecordStoreException storeError) { }
            e.printStackTrace();
        }
    }

    // Loads the data written by saveGame()
    private static void loadRecords()
    {
        RecordStore store = null;
        try
        {
            if(GameCanvas.recordStoreExists("setWOW"))
            {
                store = RecordStore.openRecordStore("setWOW", false);
                // Reads record 1, the single record saveGame writes.
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                SoundPlayer.setEnabled(in.readBoolean());
                vibrationEnabled = in.readBoolean();
                levelIndex = in.readInt();
                ammoMagic = in.readInt();
                ammoArrow = in.readInt();
                for(int i = 0; i < playerStats.length; i++)
                {
                    playerStats[i] = in.readInt();
                }

                for(int j = 0; j < highScoreNames.length; j++)
                {
                    highScoreNames[j] = in.readUTF();
                    highScores[j] = in.readInt();
                }

                lastSavedLevel = in.readInt();
                archerSelected = in.readBoolean();
                // Copies the saved hero so the continue entry can restore it.
                savedArcherSelected = archerSelected;
                store.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            // Values read before a failure keep their new values.
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch(RecordStoreException storeError) { }
            e.printStackTrace();
        }
    }

    // Tells whether a record store with the given name exists
    private static final boolean recordStoreExists(String name)
    {
        try
        {
            // Opening without create throws when the store is missing; any exception counts as
            // missing.
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    // Bubble-sorts the index array order by the values of keys
    private static void sortByKey(int keys[], int order[])
    {
        // Sorts the indexes in order by their keys, leaving keys unchanged. Each pass moves the
        // largest remaining key to the end and the next pass stops one earlier; a pass without
        // swaps ends the sort. Example: keys {50, 20, 30} with order {0, 1, 2} become {1, 2, 0}
        // after one pass, and the second pass confirms it.
        int last = keys.length;
        do
        {
            if(--last < 0)
            {
                break;
            }
            boolean swapped = false;
            for(int i = 0; i < last; i++)
            {
                if(keys[order[i]] > keys[order[i + 1]])
                {
                    int held = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = held;
                    swapped = true;
                }
            }

            if(!swapped)
            {
                break;
            }
        } while(true);
    }

    // Vibrates when the hero is hit, if vibration is on
    private static void onHeroDamaged()
    {
        if(!vibrationEnabled)
        {
            return;
        }
        try
        {
            // A short 100 ms vibration at level 14 through the Nokia UI API's DeviceControl.
            DeviceControl.startVibra(14, 100L);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Images that failed to load or were released are skipped.
     */
    private static void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        if(image != null)
        {
            g.drawImage(image, x, y, anchor);
        }
    }

    // Loads the tileset, the map and the enemies of a level
    private final void loadLevel(int level)
    {
        // Levels 5..7 use the second tileset. The tileset is reloaded even when the map is kept,
        // because loadMenu released it.
        if(levelIndex >= 5 && levelIndex <= 7)
        {
            levelTiles = loadImage("/lev1.png");
        } else
        {
            levelTiles = loadImage("/lev0.png");
        }
        // The map is read when reloadLevel asks for it or none is loaded yet.
        if(reloadLevel || tileTypes == null)
        {
            // Experience collected on the previous level may already meet the next goal.
            checkLevelGoal();
            // Each level has a map resource /ld<n> and an enemy resource /lde<n>.
            InputStream mapStream = getClass().getResourceAsStream((new StringBuffer()).append("/ld").append(level).toString());
            DataInputStream mapIn = new DataInputStream(mapStream);
            InputStream enemyStream = getClass().getResourceAsStream((new StringBuffer()).append("/lde").append(level).toString());
            DataInputStream enemyIn = new DataInputStream(enemyStream);
            // Each level sets the map tile at the buffer's top-left. Level 0 also clears the
            // skills, sets the charges to 3 each and the score to 0.
            switch(level)
            {
            case 0:
                for(int i = 0; i < playerStats.length; i++)
                {
                    playerStats[i] = 0;
                }

                updateStats();
                tileRow = 2;
                tileColumn = 2;
                ammoMagic = 3;
                ammoArrow = 3;
                ammoBomb = 3;
                scoreValue = 0;
                break;

            case 1:
                tileRow = 4;
                tileColumn = 5;
                break;

            case 2:
                tileRow = 2;
                tileColumn = 3;
                break;

            case 3:
                tileRow = 2;
                tileColumn = 2;
                break;

            case 4:
                tileRow = 22;
                tileColumn = 25;
                break;

            case 5:
                tileRow = 32;
                tileColumn = 0;
                break;

            case 6:
                tileRow = 0;
                tileColumn = 0;
                break;

            case 7:
                tileRow = 28;
                tileColumn = 0;
                break;

            case 8:
                tileRow = 27;
                tileColumn = 47;
                break;

            case 9:
                tileRow = 4;
                tileColumn = 0;
                break;

            default:
                break;
            }
            // The hero starts at the centre lines where scrolling begins, and scroll offsets -16
            // match a buffer with one spare tile on each side.
            heroX = 88;
            heroY = 110;
            scrollX = -16;
            scrollY = -16;
            try
            {
                animatedTiles.removeAllElements();
                damagingTiles.removeAllElements();
                hiddenTiles.removeAllElements();
                // The enemy resource holds a count, then one type per enemy, then an x and y per
                // enemy, all as shorts.
                enemyCount = enemyIn.readShort();
                enemyType = new short[enemyCount];
                enemyX = new int[enemyCount];
                enemyY = new int[enemyCount];
                enemyDir = new int[enemyCount];
                enemyAnim = new int[enemyCount];
                enemyMoveTimer = new int[enemyCount];
                enemyShootCooldown = new int[enemyCount];
                enemyHealth = new int[enemyCount];
                enemyHurt = new boolean[enemyCount];
                enemyHurtTimer = new int[enemyCount];
                // The counter array is made anew on each map load, so only the current level's
                // entry is meaningful; checkHits lowers it and the exit compares it with 0.
                enemiesLeftPerLevel = new int[11];
                enemyOrder = new int[enemyCount];
                for(int i = 0; i < enemyCount; i++)
                {
                    enemyDir[i] = 1;
                    enemyAnim[i] = 0;
                    enemyMoveTimer[i] = 0;
                    enemyShootCooldown[i] = 0;
                    enemyOrder[i] = i;
                    enemyHurt[i] = false;
                    enemyHurtTimer[i] = 0;
                }

                enemiesLeftPerLevel[levelIndex] = enemyCount;
                // One bullet slot per enemy.
                enemyBulletX = new int[enemyCount];
                enemyBulletY = new int[enemyCount];
                enemyBulletDirs = new int[enemyCount];
                enemyBulletTypes = new int[enemyCount];
                for(int i = 0; i < enemyType.length; i++)
                {
                    enemyType[i] = enemyIn.readShort();
                }

                for(int i = 0; i < enemyCount; i++)
                {
                    enemyX[i] = enemyIn.readShort();
                    enemyY[i] = enemyIn.readShort();
                }

                // The map resource holds mapArea shorts row by row, so index = row * 64 + column.
                tileTypes = new short[mapArea];
                tileFlags = new byte[mapArea];
                for(int i = 0; i < mapArea; i++)
                {
                    tileTypes[i] = mapIn.readShort();
                }
                mapIn.close();
                enemyIn.close();

                // Sort the tiles into passable, walls, healing, exit, bonus, animated, hidden and damaging ones
                for(int i = 0; i < tileTypes.length; i++)
                {
                    // Flags: 0 passable, 1 wall, 6 healing, 20 exit, 3 opens hidden walls, 4 magic
                    // charges, 14 arrows or bombs, 30 damaging. animatedTiles are animated,
                    // hiddenTiles are opened by flag 3, and damagingTiles are the damaging tiles
                    // drawDamagingTiles animates.
                    switch(tileTypes[i])
                    {
                    case 0:
                    case 1:
                    case 6:
                    case 11:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 30:
                    case 31:
                    case 34:
                    case 35:
                    case 41:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 85:
                    case 86:
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 114:
                    case 116:
                    case 119:
                    case 120:
                    case 121:
                    case 122:
                    case 123:
                    case 124:
                    case 125:
                    case 127:
                    case 128:
                    case 132:
                    case 135:
                    case 136:
                    case 137:
                    case 138:
                    case 139:
                    case 140:
                    case 141:
                    case 142:
                    case 143:
                    case 148:
                    case 158:
                    case 160:
                    case 163:
                    case 164:
                    case 165:
                    case 174:
                    case 175:
                    case 182:
                    case 183:
                    case 185:
                    case 200:
                    case 201:
                    case 221:
                    case 222:
                    case 223:
                    case 234:
                    case 235:
                    case 236:
                    case 237:
                    case 238:
                    case 239:
                    case 240:
                    case 241:
                    case 242:
                    case 243:
                    case 244:
                    case 245:
                    case 246:
                    case 247:
                    case 248:
                    case 249:
                    case 250:
                    case 251:
                    case 252:
                    case 253:
                    case 254:
                    case 255:
                        // Types not listed in any case keep flag 0, the default of the new byte
                        // array, and are floor.
                        tileFlags[i] = 0;
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 21:
                    case 22:
                    case 23:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 32:
                    case 33:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 42:
                    case 43:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 87:
                    case 88:
                    case 89:
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                    case 95:
                    case 115:
                    case 129:
                    case 130:
                    case 131:
                    case 144:
                    case 145:
                    case 146:
                    case 147:
                    case 159:
                    case 161:
                    case 162:
                    case 176:
                    case 177:
                    case 178:
                    case 179:
                    case 184:
                    case 192:
                    case 193:
                    case 194:
                    case 195:
                    case 256:
                    case 257:
                    case 258:
                    case 259:
                    case 266:
                    case 267:
                    case 268:
                    case 269:
                    case 270:
                    case 271:
                        tileFlags[i] = 1;
                        break;

                    case 117:
                    case 118:
                    case 133:
                    case 134:
                        tileFlags[i] = 6;
                        break;

                    case 126:
                        tileFlags[i] = 20;
                        break;

                    case 149:
                        tileFlags[i] = 3;
                        break;

                    case 150:
                    case 152:
                    case 154:
                    case 156:
                    case 166:
                    case 180:
                    case 186:
                    case 196:
                    case 202:
                    case 208:
                    case 210:
                    case 212:
                    case 216:
                    case 232:
                        tileFlags[i] = 1;
                        // Animated tiles that block.
                        animatedTiles.addElement(new Integer(i));
                        break;

                    case 168:
                    case 170:
                    case 172:
                    case 198:
                    case 204:
                    case 214:
                    case 224:
                    case 226:
                    case 228:
                        tileFlags[i] = 0;
                        // Animated tiles that can be walked over.
                        animatedTiles.addElement(new Integer(i));
                        break;

                    case 188:
                    case 189:
                    case 230:
                    case 231:
                    case 260:
                    case 261:
                    case 262:
                    case 263:
                    case 264:
                    case 265:
                        tileFlags[i] = 1;
                        // Walls that flag-3 tiles open through openHiddenWalls.
                        hiddenTiles.addElement(new Integer(i));
                        break;

                    case 190:
                        tileFlags[i] = 14;
                        animatedTiles.addElement(new Integer(i));
                        break;

                    case 206:
                        tileFlags[i] = 4;
                        animatedTiles.addElement(new Integer(i));
                        break;

                    case 218:
                    case 219:
                    case 220:
                        tileFlags[i] = 30;
                        damagingTiles.addElement(new Integer(i));
                        break;

                    default:
                        break;
                    }
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            // Runs even after a read error, giving each enemy 10 health and freeing all bullet
            // slots.
            resetEnemyState();
        }
    }

    // Returns the tile type at a tile position, or 0 outside the map
    private static short tileAt(int column, int row)
    {
        // lastTileIndex keeps the last index computed. Only the combined index is range-checked,
        // so column -1 of row 5 reads index 319, the last tile of row 4.
        lastTileIndex = (row << tileShift) + column;
        if(lastTileIndex >= 0 && lastTileIndex <= tileTypes.length - 1)
        {
            return tileTypes[lastTileIndex];
        }
        return 0;
    }

    // These methods convert between tile indexes, world and screen coordinates
    private final int screenXOf(int index)
    {
        // column = index modulo 64. Example: index 134 is column 6; with tileColumn 2 and scrollX
        // -16 its screen x is (4 << 4) - 16 = 48.
        int column = index - ((index >> tileShift) << tileShift);
        int bufferColumn = column - tileColumn;
        return (bufferColumn << 4) + scrollX;
    }

    private final int screenYOf(int index)
    {
        int row = index >> tileShift;
        int bufferRow = row - tileRow;
        return (bufferRow << 4) + scrollY;
    }

    private int worldToScreenX(int x)
    {
        // Screen and world positions differ by the buffer origin in pixels and the scroll offset.
        // Example: tileColumn 2 and scrollX -16 put world x 136 at screen x 88.
        return x - (tileColumn << 4) + scrollX;
    }

    private int worldToScreenY(int y)
    {
        return y - (tileRow << 4) + scrollY;
    }

    private int screenToWorldX(int x)
    {
        // The inverse of worldToScreenX: screen x 88 with tileColumn 2 and scrollX -16 is world x
        // 32 + 88 + 16 = 136.
        return (tileColumn << 4) + x - scrollX;
    }

    private int screenToWorldY(int y)
    {
        return (tileRow << 4) + y - scrollY;
    }

    private int screenToTileColumn(int x)
    {
        // The shift binds after the subtraction. Example: (88 + 16) >> 4 is 6, so tile column 8,
        // the same as 136 >> 4.
        return tileColumn + (x - scrollX >> 4);
    }

    private int screenToTileRow(int y)
    {
        return tileRow + (y - scrollY >> 4);
    }

    private static int tileColumnOfWorld(int x)
    {
        // Tiles are 16 pixels; >> rounds toward negative infinity, so x -1 is column -1.
        return x >> 4;
    }

    private static int tileRowOfWorld(int y)
    {
        return y >> 4;
    }

    // Repaints the canvas continuously
    public final void run()
    {
        // repaint followed by serviceRepaints waits for paint to finish, so each pass is one game
        // step. All movement is per frame, so game speed follows the painting time plus the 5 ms
        // sleep.
        do
        {
            repaint();
            serviceRepaints();
            Thread.yield();
            try
            {
                Thread.sleep(5L);
            }
            catch(InterruptedException e) { }
        } while(true);
    }

    // Gives every enemy full health and frees all enemy bullet slots
    private void resetEnemyState()
    {
        for(int i = 0; i < enemyX.length; i++)
        {
            // Every enemy starts with 10 health, whatever its type.
            enemyHealth[i] = 10;
        }

        for(int j = 0; j < enemyBulletX.length; j++)
        {
            enemyBulletX[j] = -10;
        }
    }

    /**
     * The screen area all drawing code uses.
     */
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 220;

    /**
     * Cleared to lock keys for a few frames; paint's pauseTimer sets it again.
     */
    public static boolean inputEnabled = true;
    /**
     * 0 menus, 1 play, 2 skill screen.
     */
    private int screenState = 0;
    /**
     * 0 briefing not shown yet, 1 showing, 2 finished by the left soft key.
     */
    private int briefingState = 0;
    private Image levelTiles;
    private Image mageImage;
    private Image archerImage;
    private Image panelsImage;
    private Image bottomBarImage;
    private Image elfImage;
    private Image spellImage1;
    private Image arrowImage1;
    private Image arrowImage2;
    private Image arrowImage3;
    private Image arrowImage4;
    private Image spellImage2;
    private Image spellImage3;
    private Image spellImage4;
    private Image spellImages[];
    private Image arrowImages[];
    private Image enemyBulletImage;
    private Image enemyImages[];
    private Image energyImage;
    private Image introLogoImage;
    private Image logoImage;
    /**
     * This initializer runs while introLogoImage is still null, so introImage stays null until
     * loadMenu sets it.
     */
    private Image introImage = introLogoImage;
    private Image menuBotImage;
    private Image menuTopImage;
    private Image menuBarImage;
    private Image selectionImage;
    private Image briefingImage;
    /**
     * Regions are {x, y, width, height} in the hero image, indexed by heroDir * 4 + frame:
     * directions 0 to 3 walk left, right, up and down, 4 to 7 are the attack frames.
     */
    private int mageFrameRegions[][] = {{81, 50, 16, 25}, {97, 50, 16, 25}, {113, 50, 16, 25}, {97, 50, 16, 25}, {0, 50, 16, 25},
            {16, 50, 16, 25}, {32, 50, 16, 25}, {16, 50, 16, 25}, {0, 0, 16, 25}, {16, 0, 16, 25}, {32, 1, 16, 24},
            {16, 0, 16, 25}, {0, 26, 16, 24}, {16, 25, 16, 25}, {32, 26, 16, 24}, {16, 25, 16, 25}, {65, 50, 16, 25},
            {65, 50, 16, 25}, {65, 50, 16, 25}, {65, 50, 16, 25}, {48, 50, 16, 25}, {48, 50, 16, 25}, {48, 50, 16, 25},
            {48, 50, 16, 25}, {48, 0, 16, 24}, {64, 0, 21, 25}, {85, 0, 26, 25}, {111, 0, 21, 25}, {48, 25, 16, 25},
            {64, 25, 22, 25}, {86, 25, 28, 25}, {114, 25, 22, 25}};
    /**
     * Same layout as mageFrameRegions, used when archerSelected is true.
     */
    private int archerFrameRegions[][] = {{56, 20, 22, 20}, {78, 20, 22, 20}, {100, 20, 22, 20}, {78, 20, 22, 20}, {56, 0, 22, 20},
            {78, 0, 22, 20}, {100, 0, 22, 20}, {78, 0, 22, 20}, {0, 0, 18, 20}, {18, 0, 18, 20}, {36, 0, 20, 20},
            {18, 0, 18, 20}, {0, 20, 18, 20}, {18, 20, 18, 20}, {36, 20, 20, 20}, {18, 20, 18, 20}, {87, 40, 18, 24},
            {87, 40, 18, 24}, {87, 40, 18, 24}, {87, 40, 18, 24}, {105, 40, 18, 24}, {105, 40, 18, 24},
            {105, 40, 18, 24}, {105, 40, 18, 24}, {0, 40, 16, 23}, {16, 40, 13, 24}, {29, 40, 16, 23}, {29, 40, 16, 23},
            {45, 40, 14, 24}, {59, 41, 12, 23}, {74, 40, 13, 24}, {74, 40, 13, 24}};
    /**
     * Shot frames chosen by shotTick 0 to 3.
     */
    private int spellRegions1[][] = {{0, 0, 15, 15}, {15, 0, 15, 15}, {30, 0, 12, 15}, {43, 0, 15, 15}};
    private int spellRegions2[][] = {{0, 0, 15, 15}, {15, 0, 15, 15}, {30, 0, 12, 15}, {43, 0, 15, 15}};
    private int spellRegions3[][] = {{0, 0, 17, 17}, {17, 0, 16, 17}, {34, 0, 14, 17}, {48, 0, 14, 17}};
    /**
     * Indexed by weapon, then by shotTick 0..3.
     */
    private int spellFrameRegions[][][] = {spellRegions1, spellRegions2, spellRegions3, spellRegions3};
    /**
     * Entries 0 and 1 are 19x9 frames and 2 and 3 are 9x19, indexed by shot direction minus 1.
     */
    private int arrowFrameRegions[][] = {{0, 0, 19, 9}, {19, 0, 19, 9}, {38, 0, 9, 19}, {47, 0, 9, 19}};
    /**
     * Entries 0 to 7 are (direction << 1) + frame, and entry 8 is drawn for a dead enemy.
     */
    private int enemyRegionsA[][] = {{23, 17, 12, 17}, {35, 17, 12, 17}, {0, 17, 11, 17}, {11, 17, 12, 17}, {30, 0, 15, 17},
            {45, 0, 15, 17}, {0, 0, 15, 17}, {15, 0, 15, 17}, {47, 24, 14, 10}};
    private int enemyRegionsB[][] = {{92, 0, 15, 20}, {107, 0, 14, 20}, {63, 0, 14, 20}, {77, 0, 15, 20}, {32, 0, 16, 18},
            {48, 0, 15, 18}, {0, 0, 16, 18}, {16, 0, 16, 18}, {121, 0, 17, 14}};
    private int enemyRegionsC[][] = {{29, 18, 15, 20}, {44, 18, 14, 20}, {0, 18, 14, 20}, {14, 18, 15, 20}, {32, 0, 16, 18},
            {48, 0, 16, 18}, {0, 0, 16, 18}, {16, 0, 16, 18}, {120, 0, 17, 13}};
    private int enemyRegionsD[][] = {{30, 18, 12, 18}, {43, 18, 10, 18}, {32, 0, 11, 19}, {43, 0, 12, 19}, {0, 19, 15, 18},
            {15, 19, 15, 18}, {0, 0, 16, 19}, {16, 0, 16, 19}, {0, 37, 17, 11}};
    private int enemyRegionsE[][] = {{29, 18, 15, 20}, {47, 18, 14, 20}, {0, 18, 14, 20}, {14, 18, 15, 20}, {32, 0, 16, 18},
            {48, 0, 16, 18}, {0, 0, 16, 18}, {16, 0, 16, 18}, {61, 26, 16, 12}};
    /**
     * Indexed by enemy type, in the same order as enemyImages.
     */
    private int enemyFrameRegions[][][] = {enemyRegionsA, enemyRegionsB, enemyRegionsC, enemyRegionsD, enemyRegionsE};
    /**
     * Six 33x27 frames of the healing effect, chosen by healFrame.
     */
    private int energyRegions[][] = {{0, 0, 33, 27}, {33, 0, 33, 27}, {66, 0, 33, 27}, {99, 0, 33, 27}, {132, 0, 33, 27},
            {165, 0, 33, 27}};
    /**
     * Shared map buffers: frontBuffer is drawn and drawn into, backBuffer is the source of the
     * one-tile shift.
     */
    private static Image mapBufferA;
    private static Graphics mapGraphicsA;
    private static Image mapBufferB;
    private static Graphics mapGraphicsB;
    private static Image frontBuffer;
    private static Graphics frontGraphics;
    private static Image backBuffer;
    /**
     * 1 after swapBuffers made mapBufferB the front buffer, 0 after it made mapBufferA the front.
     */
    private int bufferIndex = 0;
    /**
     * 0 none, 1 left, 2 right, 3 up, 4 down, as set by handleGameKey.
     */
    private int pressedAction = 0;
    /**
     * Pixel offset of the map buffer on the screen, kept between -32 and 0.
     */
    private int scrollX = -16;
    private int scrollY = -16;
    /**
     * Map tile shown at the buffer's top-left; it goes below 0 at the map's left and top limits.
     */
    private int tileColumn = 0;
    private int tileRow = 0;
    /**
     * 1 shows the first logo, 3 the game logo.
     */
    private static int introStage = 1;
    private static long introStartTime = 0L;
    private int menuState = 0;
    private static byte menuMaxIndex;
    private static byte menuIndex;
    private int subMenuIndex = 0;
    private String soundLabel = "";
    private String vibroLabel = "";
    public static boolean vibrationEnabled = true;
    private int scoreValue = 0;
    /**
     * Only written and read with the record; nothing else here uses it.
     */
    private static int lastSavedLevel = -1;
    private static int highScores[] = {
        100, 90, 80, 40, 20, 10
    };
    private static String highScoreNames[] = {
        "Hero", "Knight", "Archer", "Mage", "Rogue", "Bard"
    };
    public static int mapWidth = 64;
    public static int mapHeight = 64;
    /**
     * log2 of mapWidth, used for row * 64 arithmetic; it must change together with mapWidth.
     */
    public static int tileShift = 6;
    /**
     * Computed once when the class loads, from the initial width and height.
     */
    private static int mapArea = mapWidth * mapHeight;
    /**
     * Tile types and passability flags of the current map, one entry per tile at index row * 64 +
     * column.
     */
    public static short tileTypes[];
    public static byte tileFlags[];
    public static int levelIndex = 0;
    /**
     * Step counter of the level-complete sequence in drawGame.
     */
    public int cutsceneTick = 0;
    /**
     * Lists of tile indexes as Integer objects, filled by loadLevel.
     */
    private Vector animatedTiles = new Vector();
    private Vector damagingTiles = new Vector();
    private Vector hiddenTiles = new Vector();
    /**
     * true selects the hero of archerImage with arrow shots; false selects the hero of mageImage
     * with spells.
     */
    private static boolean archerSelected = true;
    /**
     * The hero's feet point on the screen; 88 and 110 are the centre lines where scrolling starts.
     */
    private int heroX = 88;
    private int heroY = 110;
    private int heroStep = 3;
    /**
     * Five shot slots in world coordinates; x -100 marks a free slot.
     */
    private int shotX[] = {
        -100, -100, -100, -100, -100
    };
    private int shotY[] = {
        -100, -100, -100, -100, -100
    };
    private int shotStep = 8;
    private int shotDir[] = {
        1, 1, 1, 1, 1
    };
    private int shotType[] = {
        0, 0, 0, 0, 0
    };
    /**
     * Shared animation frame of all hero shots, 0 to 3.
     */
    private int shotTick;
    /**
     * 0 is the basic shot without charges; 1 to 3 use ammoMagic, ammoArrow and ammoBomb.
     */
    private int weaponType;
    /**
     * Also the width of the health bar in pixels.
     */
    private int maxHealth = 78;
    private int heroHealth = maxHealth;
    private static int ammoMagic = 5;
    private static int ammoArrow = 3;
    private static int ammoBomb = 3;
    private int healFrame = 0;
    /**
     * 0 to 3 walking left, right, up and down; 4 to 7 the matching attack pose.
     */
    private int heroDir = 1;
    private int animFrame = 0;
    private boolean attackPending = false;
    public int framesSinceShot = 0;
    private int enemyX[];
    private int enemyY[];
    private int enemyOrder[];
    /**
     * Pixels per frame for each enemy type.
     */
    private final int enemySpeeds[] = {
        3, 1, 3, 2, 2
    };
    private int enemyDir[];
    private int enemyAnim[];
    private short enemyType[];
    private int enemyMoveTimer[];
    private int enemyShootCooldown[];
    private int enemyHealth[];
    private boolean enemyHurt[];
    private int enemyHurtTimer[];
    /**
     * Enemies left on each level, recreated by loadLevel.
     */
    private int enemiesLeftPerLevel[];
    private int enemyBulletX[];
    private int enemyBulletY[];
    private int enemyBulletDirs[];
    /**
     * Type of the enemy that fired each shot, which sets its damage.
     */
    private int enemyBulletTypes[];
    SoundPlayer introMusic = new SoundPlayer("/logo.mid", 5);
    SoundPlayer heroHurtSound = new SoundPlayer("/Hero Hurt.amr", 3);
    SoundPlayer enemyHurtSound = new SoundPlayer("/Enemy hurt.amr", 2);
    SoundPlayer bonusSound = new SoundPlayer("/Bonus.amr", 4);
    SoundPlayer shotSound = new SoundPlayer("/Magic.amr", 2);
    SoundPlayer endLevelSound = new SoundPlayer("/End level.amr", 5);
    SoundPlayer endGameSound = new SoundPlayer("/End Game.amr", 5);
    SoundPlayer regenSound = new SoundPlayer("/Health.amr", 2);
    SoundPlayer heroDieSound = new SoundPlayer("/Hero Die.amr", 5);
    private boolean heroDead = false;
    private boolean levelComplete = false;
    public static Midlet midlet;
    public static int[] titleFontWidths = {9, 7, 9, 8, 9, 6, 14, 8, 8, 7, 7, 10, 12, 4, 4, 4, 4, 2, 8, 8, 8, 8, 8, 8, 8, 7, 8, 8, 12,
            11, 8, 9, 8, 9, 7, 9, 8, 12, 7, 10, 10, 9, 10, 12, 10, 8, 10, 9, 7, 8, 9, 10, 9, 10, 10, 14, 14, 10, 13, 9,
            7, 12, 10, 12, 10, 10, 10, 11, 10, 16, 8, 12, 12, 12, 12, 14, 12, 11, 12, 10, 10, 10, 12, 12, 12, 12, 12,
            16, 16, 12, 14, 10, 10, 17, 12, 6, 6, 7, 6, 7, 8, 9, 8};
    public static int[] textFontWidths = {5, 5, 5, 5, 5, 1, 7, 5, 3, 5, 3, 5, 9, 1, 1, 1, 1, 2, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 7, 6,
            5, 5, 5, 4, 3, 5, 5, 7, 4, 5, 5, 4, 5, 7, 5, 5, 5, 5, 5, 5, 5, 7, 5, 6, 5, 5, 7, 5, 7, 5, 5, 7, 4, 7, 5, 6,
            5, 7, 5, 11, 5, 6, 6, 5, 6, 7, 6, 7, 6, 5, 6, 5, 5, 7, 6, 7, 5, 9, 10, 7, 7, 5, 6, 9, 6, 4, 3, 3, 3, 3, 5,
            5, 5, 5};
    public static final BitmapFont titleFont = new BitmapFont("/GASwh12.png", titleFontWidths, (byte) 0);
    public static BitmapFont textFont = new BitmapFont("/GASbl12.png", textFontWidths, (byte) 0);
    public static BitmapFont textFont2 = new BitmapFont("/GASwh10.png", textFontWidths, (byte) 0);
    /**
     * Contact and bullet damage per enemy type, before armour.
     */
    private int enemyDamage[] = {
        3, 1, 3, 2, 2
    };
    private int damageBonus = 0;
    private int armorValue = 0;
    private int healRate = 0;
    private int baseStep;
    private int baseDamage;
    private int baseHealRate;
    private int baseArmor;
    /**
     * Extra experience for hitting an enemy of each type.
     */
    private final short enemyAttack[] = {
        3, 1, 3, 2, 2
    };
    /**
     * Experience goals for levels 0 to 7.
     */
    private int statThresholds[] = {
        470, 1050, 1500, 1900, 2400, 2600, 3000, 3400
    };
    /**
     * Selected skill row on the skill screen, 3 to 6.
     */
    private int statSelection = 3;
    private static int playerStats[] = {
        0, 0, 0, 0, 0, 0, 0
    };
    private final String statNames[] = {
        "уровень", "опыт", "очки улучшений", "сила", "ум", "скорость", "выносливость"
    };
    private long levelUpTime;
    private boolean levelUpActive = false;
    /**
     * Counts the frames of the input lock in paint.
     */
    static byte pauseTimer = 0;
    /**
     * First story line of each level's briefing; level n uses entries n and n + 1.
     */
    private final int pageStarts[] = {
        0, 0, 15, 27, 42, 53, 61, 77, 87, 92, 102, 115
    };
    /**
     * Current briefing page, 0 to pageCount.
     */
    int pageOffset = 0;
    static int pageCount;
    public final int scrollBarRegions[][] = {
        {
            0, 0, 10, 8
        }, {
            0, 8, 10, 8
        }
    };
    /**
     * Loaded once when the canvas is built and shared by the briefing and help scroll bars.
     */
    Image scrollArrowImage = loadImage("/aH.png");
    /**
     * When true the continue entry needs a saved level above 0.
     */
    private boolean requireSavedGame = true;
    static int listPage = 0;
    /**
     * Starting value only; drawHelp recomputes it with 12 lines per page.
     */
    static int listPages = Midlet.helpLines.length / 9;
    /**
     * Computed once when the class loads, from the starting listPages.
     */
    public static final int listBarHeight = 6 + 146 / (listPages + 1) + 146 % (listPages + 1);
    /**
     * True from the completion text until the briefing is finished.
     */
    private static boolean briefingActive;
    /**
     * Tile indexes marked by markEnemyTiles in the current frame.
     */
    private Vector enemyMarks = new Vector();
    public final int magicCountX = 10 + spellRegions2[1][2] + 6;
    public final int arrowCountX = 81 + (spellRegions2[1][2] >> 1) + 6;
    private boolean onHealingTile = false;
    private int healTimer;
    /**
     * Set while the hero stands on an exit that is still refused.
     */
    private boolean exitLocked = false;
    boolean onDamagingTile = false;
    private byte hurtFrame;
    /**
     * Frames counted in the death pause, 0 to 50.
     */
    private byte deadTimer = 0;
    /**
     * One timer per entry of animatedTiles, so there is room for 1000 animated tiles.
     */
    byte animatedTileTimers[] = new byte[1000];
    /**
     * Frames counted in the hurt window, 0 to 40.
     */
    int hurtCooldown = 0;
    /**
     * Cycle position of the damaging tiles, 0 to 45.
     */
    byte waterFrame = 0;
    /**
     * Set by any damage and cleared when the hurt window ends; damage is taken only while it is
     * false.
     */
    boolean heroHit = false;
    /**
     * Hero restored by the continue entry.
     */
    private static boolean savedArcherSelected;
    private static final Random random;
    /**
     * When false, loadLevel keeps a loaded map.
     */
    private static boolean reloadLevel;
    /**
     * Read as a short from the enemy resource; sizes every enemy array.
     */
    private short enemyCount;
    private static int lastTileIndex;
}
