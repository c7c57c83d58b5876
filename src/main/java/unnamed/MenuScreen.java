/*
 * Runs the title and main menu. enter loads the cover frames, menu strips and text pages. After
 * that, update reads keys each frame and moves the state byte between the intro, menu, records,
 * sound, help, about, exit and visit views, and draw paints whichever view that byte names. A
 * second byte, set through onKey, swaps the whole menu for a pause view. The scroll offset drives
 * both the tiled background and the blinking prompt. Control leaves by replacing
 * GameCanvas.currentScreen, or by quitting the app after an optional platform request.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;
import cn.com.garrevel.GameCanvas;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen {

    /**
     * Top-level view chosen by onKey: 0 runs the menu states, 1 shows the pause view.
     */
    private byte     screen;
    /**
     * Current menu state, one of the STATE_ constants; draw and update both switch on it.
     */
    private byte     state;
    /**
     * Set to 0 in enter and lowered by one each frame once showIntro is set, so it is zero or
     * negative; it shifts the background tiles and times the prompt blink.
     */
    private int      scrollOffset;
    /**
     * Highlighted save slot, kept within 0..3 by update.
     */
    private int      recordIndex;
    /**
     * Staged sound choice shown in the sound panel; it is copied to GameState.soundOn only on
     * confirm.
     */
    private boolean  soundOn;
    private boolean  resumeGame;
    /**
     * Set when the carousel finishes, or in enter when not resuming; it turns on scrolling and
     * lets keys leave the intro state.
     */
    private boolean  showIntro;
    private TextPage helpPage;
    private TextPage aboutPage;
    /**
     * Selected menu column, 0..6; starting at 6 leaves the entry that opens IntroScreen selected.
     */
    private int      menuIndex = 6;
    /**
     * Counts the frames the empty-save notice has been shown.
     */
    private int      frameCounter;
    private Image    menuImage;
    private Image    highlightImage;
    private Image    coverImage;
    private Image    lastImage;
    private Sprite   coverCarousel;
    /**
     * The exit dialog has two steps: false shows the quit question, true shows the full-screen
     * panel with visit and quit choices.
     */
    private boolean  exitArmed = false;
    /**
     * Target of platformRequest from both the armed exit panel and the visit prompt.
     */
    private String   homeUrl   = "http://games.example";

    /**
     * Shuts down whatever audio was playing and starts the menu MIDI; resources are loaded later,
     * in enter.
     */
    public MenuScreen(boolean resumeGame) {
        int[] soundTracks = {
                1, 21, 24,
                49, 79, 81,
                82, 83, 84,
                85, 86, 87,
                88, 89
        };

        this.resumeGame = resumeGame;
        
        GameState.audio.stopPlayback();
        GameState.audio.release();
        // No map track plays now, so the next map loads its own.
        GameState.audio.currentTrack = -1;
        GameState.audio.playMidi("/sound/menu.mid", GameState.audio.currentTrack);
        // Seeds the staged sound choice from the global setting.
        this.soundOn = GameState.soundOn;
    }

    /**
     * Only paints from screen and state without changing either; all transitions happen in update.
     */
    public final void draw(Graphics g) {
        g.setFont(Fonts.font);
        switch (screen) {
            case 0:
                switch (state) {
                    case STATE_INTRO:
                        // Before the carousel finishes, only the carousel is painted. Afterwards
                        // the prompt is skipped whenever -scrollOffset % 4 is 3, so it vanishes
                        // one frame in four; for example, an offset of -7 gives 3.
                        if (showIntro) {
                            drawScrollingBackground(g, coverImage);
                            coverCarousel.paint(g);
                            // blink the prompt
                            if ((-scrollOffset % 4) != 3)
                                ImageUtil.drawText(g, "按任意键继续", 70, 280, 20, 0xFFFFFF, 0);
                        } else
                            coverCarousel.paint(g);
                        break;
                    default:
                        break;

                    case STATE_MENU:
                        drawScrollingBackground(g, coverImage);
                        coverCarousel.paint(g);
                        g.drawImage(menuImage, 90, 234, Graphics.TOP | Graphics.LEFT);
                        // Copies the 20-pixel column for menuIndex from the highlight strip over
                        // the same column of the menu strip, one pixel right of its source x; for
                        // example, index 6 takes x 122..141 and draws it at x 211.
                        g.drawRegion(highlightImage, 2 + menuIndex * 20, 0, 20, 86, 0, 91 + menuIndex * 20, 234, Graphics.TOP | Graphics.LEFT);
                        break;

                    case STATE_RECORD:
                        drawRecords(g);
                        break;

                    case STATE_SOUND:
                        drawPanel(g, 60, 130, 120, 60);
                        g.setColor(0x000000);
                        g.drawString("声音开关", 120, 135, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0x000000);
                        g.drawString("声音开关", 120, 135, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "确定", "返回");
                        // The staged choice gets the highlighted text and the other option a grey
                        // label, so the panel shows soundOn before it is confirmed.
                        if (soundOn) {
                            ImageUtil.drawText(g, "开启", 62, 185, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0xAA00);
                            g.setColor(0x999999);
                            g.drawString("关闭", 178, 185, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            g.setColor(0x999999);
                            g.drawString("开启", 62, 185, Graphics.BOTTOM | Graphics.LEFT);
                            ImageUtil.drawText(g, "关闭", 178, 185, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 0xAA00);
                        }
                        break;
                    case STATE_HELP:
                        drawPanel(g, 50, 60, 140, 180);
                        ImageUtil.drawText(g, "游戏帮助", 53, 63, Graphics.TOP | Graphics.LEFT, 0xFF0000, 0);
                        helpPage.draw(g, 53, 80);
                        drawButtons(g, "确定", "返回");
                        break;
                    case STATE_ABOUT:
                        drawPanel(g, 50, 60, 140, 180);
                        ImageUtil.drawText(g, "关于", 53, 63, Graphics.TOP | Graphics.LEFT, 0xFF0000, 0);
                        aboutPage.draw(g, 53, 80);
                        drawButtons(g, "确定", "返回");
                        break;
                    case STATE_EXIT:
                        drawPanel(g, 60, 130, 120, 60);
                        g.setColor(0x000000);

                        // Unarmed, a small quit question is shown; armed, the full-screen image
                        // with the visit and quit buttons.
                        if (!exitArmed) {
                            g.drawString("退出游戏？", 120, 135, 17);
                            TipPanel.drawDialogButtons(g, "确定", "返回", 0, 62, 188, 178, 188, 36, 40);
                        }else{
                            g.drawImage(lastImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                            g.setColor(0xFFFFFF);

                            g.drawString("更多精彩游戏", 120, 126, 17);

                            g.drawString("尽在游戏频道", 120, 150, 17);
                            g.drawString("games.example", 120, 174, 17);

                            TipPanel.drawDialogButtons(g, "访问", "退出", 0xFFFFFF, 0, 320, 240, 320, 36, 40);
                        }
                        break;
                    // Uses the record list as a backdrop and overlays a loading notice.
                    case STATE_PROGRESS:
                        drawRecords(g);
                        drawPanel(g, 60, 145, 120, 30);
                        g.setColor(0x000000);
                        g.drawString("正在读取...", 120, 150, Graphics.TOP | Graphics.HCENTER);
                        break;
                    // Same backdrop with the empty-slot notice, which update clears after a few
                    // frames or on a key.
                    case STATE_EMPTY_SAVE:
                        drawRecords(g);
                        drawPanel(g, 60, 145, 120, 30);
                        g.setColor(0x000000);
                        g.drawString("无记录", 120, 150, Graphics.TOP | Graphics.HCENTER);
                        drawButtons(g, "确定", "返回");
                        break;
                    
                    // Black full-screen prompt; its keys are handled in updateVisitPrompt.
                    case STATE_VISIT:
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        
                        g.drawString("是否退出游戏", 120, 126, 17);
                        
                        g.drawString("并激活联网", 120, 150, 17);
                        
                        g.drawString("确定", 2, 318, Graphics.BOTTOM | Graphics.LEFT);

                        g.drawString("取消", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                        
                        break;

                }
                break;
            // Pause view, shown while onKey has set screen to 1.
            case 1:
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFF0000);
                g.drawString("游戏暂停", 120, 145, Graphics.TOP | Graphics.HCENTER);
                g.drawString("按任意键继续", 120, 175, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the first label at the bottom left and the second at the bottom right, in the same
     * colours.
     */
    private static void drawButtons(Graphics g, String s, String s1) {
        ImageUtil.drawText(g, s, 2, 318, Graphics.BOTTOM | Graphics.LEFT, 0, 0xECE7CB);
        ImageUtil.drawText(g, s1, 238, 318, Graphics.BOTTOM | Graphics.RIGHT, 0, 0xECE7CB);
    }

    // Tiles the image horizontally across the screen, shifted by the scroll offset
    private void drawScrollingBackground(Graphics g, Image image) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        // The copy at x -1 covers the left edge. With a negative offset, Java's remainder keeps bx
        // at or below 1: for example, width 100 and offset -30 give bx -29, so copies land at -30,
        // 70 and 170, and the strip slides left one pixel per frame.
        g.drawImage(image, -1, 34, 20);
        int coverWidth = image.getWidth();
        for (int bx = (scrollOffset + 1) % coverWidth; bx < 240; bx += coverWidth)
            g.drawImage(image, bx - 1, 34, 20);
    }

    /**
     * Rows are 35 pixels tall, starting at y 85. The grey bar under recordIndex is painted before
     * the text so the labels stay on top. Used slots show chapter, level and gold joined by
     * dashes.
     */
    private void drawRecords(Graphics g) {
        drawPanel(g, 70, 60, 100, 180);
        ImageUtil.drawText(g, "读取记录", 77, 65, 20, 0xFF0000, 0);
        g.setColor(0x999999);
        // recordIndex 3 puts the bar at y 190..225, inside the panel, which ends at y 240.
        g.fillRect(75, 85 + recordIndex * 35, 90, 35);
        for (int i = 0; i < GameState.saveRecords.length; i++) {
            g.setColor(0x000000);
            if (!GameState.saveRecords[i].used)
                g.drawString("空记录", 120, 90 + i * 35, Graphics.TOP | Graphics.HCENTER);
            else
                g.drawString(GameState.saveRecords[i].chapter + "-" + GameState.saveRecords[i].level + "-" + GameState.saveRecords[i].gold, 120, 90 + i * 35, Graphics.TOP | Graphics.HCENTER);
        }
        drawButtons(g, "确定", "返回");
    }

    /**
     * Fills a light box, then draws a dark outline and a light one inset by one pixel. drawRect
     * spans w+1 by h+1, so the outer frame reaches one pixel past the fill on the right and
     * bottom.
     */
    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xF4FBF1);
        g.fillRect(x, y, w, h);
        g.setColor(0x411616);
        g.drawRect(x, y, w, h);
        g.setColor(0xE1DFA9);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Runs one frame of logic: screen picks menu or pause, and state picks the handler.
     */
    public final void update() {
        switch (screen) {
            case 0:
                // The carousel advances each frame. Once it reports finished, showIntro turns on
                // and stays on, which switches it to animation 1 and scrolls the background.
                if (coverCarousel != null)
                    coverCarousel.animator.advance();
                if (coverCarousel != null && coverCarousel.finished)
                    showIntro = true;
                if (showIntro) {
                    coverCarousel.setAnimation(1);
                    scrollOffset--;
                }
                // Playback follows the global setting every frame, not the staged choice, so a
                // change made in the sound panel is heard only after confirm.
                if (GameState.soundOn)
                    GameState.audio.startPlayback(GameState.audio.volume);
                else
                    GameState.audio.stopPlayback();
                switch (state) {
                    case STATE_INTRO:
                        // Keys are cleared on leaving so this press is not read again by the menu
                        // handler.
                        if (showIntro && KeyInput.keyLatch != 0) {
                            KeyInput.clear();
                            state = STATE_MENU;
                        }
                        break;
                    case STATE_MENU:
                        // Mask 8256 steps the selection forward and 4112 steps it back, each
                        // wrapping within 0..6; for example, forward from 6 gives 0.
                        if (KeyInput.pressed(8256)) {
                            menuIndex++;
                            if (menuIndex > 6)
                                menuIndex = 0;
                        }
                        if (KeyInput.pressed(4112)) {
                            menuIndex--;
                            if (menuIndex < 0)
                                menuIndex = 6;
                        }
                        // Across this screen, mask 49184 confirms. Each index maps to one state,
                        // and 6 replaces the current screen with IntroScreen.
                        if (KeyInput.pressed(49184))
                            switch (menuIndex) {
                                case 0:
                                    state = STATE_EXIT;
                                    break;
                                case 1:
                                    state = STATE_ABOUT;
                                    break;
                                case 2:
                                    state = STATE_HELP;
                                    break;
                                case 3:
                                    state = STATE_SOUND;
                                    break;
                                case 4:
                                    state = STATE_VISIT;
                                    break;
                                case 5:
                                    state = STATE_RECORD;
                                    break;
                                case 6:
                                    GameCanvas.currentScreen = new IntroScreen();
                                    break;
                            }
                        break;
                    case STATE_SOUND:
                        // The choice is only staged in soundOn. GameState.soundOn changes only on
                        // confirm, and back leaves it as it was and drops the staged choice.
                        if (KeyInput.pressed(4112))
                            soundOn = true;
                        if (KeyInput.pressed(8256))
                            soundOn = false;
                        if (KeyInput.pressed(65536)) {
                            soundOn = GameState.soundOn;
                            state = STATE_MENU;
                        }
                        if (KeyInput.pressed(49184)) {
                            GameState.soundOn = soundOn;
                            state = STATE_MENU;
                        }
                        break;
                    case STATE_HELP:
                        // Help and about pages get their own update each frame; either confirm or
                        // 65536 returns to the menu.
                        helpPage.update();
                        if (KeyInput.pressed(65536) || KeyInput.pressed(49184))
                            state = STATE_MENU;
                        break;
                    case STATE_ABOUT:
                        aboutPage.update();
                        if (KeyInput.pressed(65536) || KeyInput.pressed(49184))
                            state = STATE_MENU;
                        break;
                    case STATE_RECORD:
                        // Masks 2304 and 1028 move through the slots, wrapping within 0..3, so
                        // GameState.saveRecords needs at least four entries for the lookup below.
                        if (KeyInput.pressed(2304)) {
                            recordIndex++;
                            if (recordIndex > 3)
                                recordIndex = 0;
                        }
                        if (KeyInput.pressed(1028)) {
                            recordIndex--;
                            if (recordIndex < 0)
                                recordIndex = 3;
                        }
                        // On a used slot, the index goes to GameState.selectedSlot, and this
                        // screen drops its image and carousel references before handing control to
                        // a Loader wrapping a new GameView. An unused slot shows the empty-save
                        // notice instead.
                        if (KeyInput.pressed(49184))
                            if (GameState.saveRecords[recordIndex].used) {
                                GameState.selectedSlot = recordIndex;
                                lastImage = highlightImage = coverImage = menuImage = null;
                                coverCarousel = null;

                                GameCanvas.currentScreen = new Loader(new GameView(true, true));
                            } else
                                state = STATE_EMPTY_SAVE;
                        // Throughout this screen, 65536 leads back to the menu.
                        if (KeyInput.pressed(65536))
                            state = STATE_MENU;
                        break;
                    case STATE_EMPTY_SAVE:
                        // Post-increment makes the test read 0, 1 and so on up to 21 before it
                        // passes, so the notice lasts 22 frames unless a key ends it sooner. The
                        // counter is reset for the next time.
                        if (frameCounter++ > 20 || KeyInput.pressed(65536) || KeyInput.pressed(49184)) {
                            frameCounter = 0;
                            state = STATE_RECORD;
                        }
                        break;
                    case STATE_EXIT:
                        updateExit();
                        break;
                    case STATE_VISIT:
                        updateVisitPrompt();
                        break;
                }
                break;

            case 1:
                // Audio stays stopped while paused; any latched key returns to the menu view, and
                // keys are cleared every pause frame.
                GameState.audio.stopPlayback();
                if (KeyInput.keyLatch != 0)
                    screen = 0;
                KeyInput.clear();
                break;
        }
    }

    /**
     * Unarmed, confirm arms the dialog and 65536 returns to the menu. Armed, confirm requests the
     * home URL and the finally block quits whether or not the request succeeds, while 65536 quits
     * directly.
     */
    private void updateExit() {
        if (!exitArmed) {
            if (KeyInput.pressed(49184)) exitArmed = true;
            if (KeyInput.pressed(65536)) state = STATE_MENU;
        }else{
            if (KeyInput.pressed(49184))
                try {
                    GameMIDlet.instance.platformRequest(homeUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    GameMIDlet.quitApp();
                }
            if (KeyInput.pressed(65536)) GameMIDlet.quitApp();
        }
    }

    public final void setStage(int stageIndex) {
    }

    /**
     * Selects the top-level view: 0 for the menu, 1 for pause. For any other value, draw paints
     * nothing and update does nothing.
     */
    public final void onKey(byte k) {
        screen = k;
    }

    /**
     * Loads every resource draw needs and reports progress to Loader along the way. It must run
     * before the first draw, since draw uses these images, the carousel and the pages without null
     * checks.
     */
    public final void enter() {
        Loader.progress = 0;
        Loader.progress = 50;
        Image[] coverFrames = new Image[5];
        for (int i = 0; i < coverFrames.length; i++)
            coverFrames[i] = ImageUtil.loadImage("/menu/cover" + i + ".png");
        Loader.progress = 70;
        // Frames cover0..cover4 feed the carousel, centred at 120,160. cover4 is loaded again
        // below as the scrolling background.
        coverCarousel = new Sprite("/menu/cover.anu", coverFrames);
        coverCarousel.moveTo(120, 160);
        coverCarousel.setAnimation(0);
        coverCarousel.animator.setLoopLimit(-1);
        Loader.progress = 80;
        lastImage = ImageUtil.loadImage("/last.png");
        scrollOffset = 0;
        menuImage = ImageUtil.loadImage("/menu/menu.png");
        highlightImage = ImageUtil.loadImage("/menu/menu2.png");
        coverImage = ImageUtil.loadImage("/menu/cover4.png");
        Loader.progress = 90;
        helpPage = new TextPage(125, 150, "/help.txt");
        aboutPage = new TextPage(125, 150, "/about.txt");
        Loader.progress = 100;
        // On resume, state stays STATE_INTRO with showIntro false, so keys are ignored until the
        // carousel reports finished. Otherwise it is STATE_MENU, and scrolling is already on.
        if (resumeGame) {
            showIntro = false;
            state = STATE_INTRO;
        } else {
            showIntro = true;
            state = STATE_MENU;
        }
    }

    /**
     * Here 32768 confirms, not 49184: it requests the home URL and then quits in the finally
     * block, even if the request fails.
     */
    private void updateVisitPrompt() {
        if (KeyInput.pressed(32768)) {
            try {
                GameMIDlet.instance.platformRequest(homeUrl);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            } finally {
                GameMIDlet.quitApp();
            }
        }
        if (KeyInput.pressed(65536)) state = STATE_MENU;
    }

    /**
     * Values for state; draw and update switch on them.
     */
    static final byte   STATE_INTRO = 0;
    static final byte   STATE_MENU = 1;
    static final byte   STATE_RECORD = 2;
    static final byte   STATE_SOUND = 3;
    static final byte   STATE_HELP = 4;
    static final byte   STATE_ABOUT = 5;
    static final byte   STATE_EXIT = 6;
    static final byte   STATE_PROGRESS = 7;
    static final byte   STATE_EMPTY_SAVE = 8;
    static final byte   STATE_VISIT = 9;
}
