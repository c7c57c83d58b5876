/*
 * Runs the game as a full-screen canvas that loops on its own thread, each pass updating the
 * static current screen and repainting it synchronously. Key events are folded into KeyInput's
 * shared bit masks, both for the raw key code and for its game action. Losing visibility stops
 * audio and clears input. Construction must come before start, since it creates the audio player,
 * resets GameState and installs the first screen.
 */
package cn.com.garrevel;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import unnamed.GameView;
import unnamed.LoadingScreen;
import unnamed.Screen;
import unnamed.AudioPlayer;
import unnamed.StartScreen;
import unnamed.GameState;
import unnamed.KeyInput;
import unnamed.Loader;

public final class GameCanvas extends FullCanvas implements Runnable {
    private long frameStartTime;
    /**
     * The loop runs only while this field still holds the thread running it; stop clears it, so
     * the loop ends after its current pass, and a later start makes the old thread's check fail.
     */
    private volatile Thread thread;
    public static Screen currentScreen;
    /**
     * Turns on the debug shortcut on key 0; off in play.
     */
    public static boolean debugKeys;
    
    public GameCanvas() {
        GameState.audio = new AudioPlayer();
        GameState.reset();
        
        currentScreen = new Loader(new StartScreen());
    }
    
    public final void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }
    
    public final void stop() {
        this.thread = null;
    }
    
    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == this.thread) {
            try {
                this.frameStartTime = System.currentTimeMillis();
                if (currentScreen != null) {
                    currentScreen.update();
                }
                
                repaint();
                serviceRepaints();
                this.frameStartTime = System.currentTimeMillis() - this.frameStartTime;
                // Keep each frame at least 50 ms long
                if (this.frameStartTime < 50L) {
                    synchronized (this) {
                        // A 30 ms pass waits the remaining 20 ms; continue skips the yield, which
                        // only runs after passes of 50 ms or more.
                        this.wait(50L - this.frameStartTime);
                        continue;
                    }
                }
                
                Thread.yield();
            } catch (Exception error) {
                // Errors are printed and the loop carries on with the next pass.
                error.printStackTrace();
            }
        }
        
    }
    
    protected final void paint(Graphics graphics) {
        if (currentScreen != null) {
            // Outside loading, each screen draws within 240 by 360; the black fills below then
            // cover the strip right of x 240 and the strip below y 320.
            if (!LoadingScreen.active) {
                graphics.setClip(0, 0, 240, 360);
            }
            
            currentScreen.draw(graphics);
        }
        
        graphics.setClip(0, 0, getWidth() + 20, getHeight());
        graphics.setColor(0);
        graphics.fillRect(240, 0, 32, 320);
        graphics.fillRect(0, 320, 272, 16);
    }
    
    protected final void keyPressed(int keyCode) {
        // Debug shortcut: key 0 maxes the first hero's stats and the gold
        if (debugKeys && keyCode == KEY_NUM0) {
            GameState.playerStates[0].stats[0] = 10000;
            GameState.playerStates[0].stats[1] = 10000;
            GameState.gold = 10000000;
        }
        
        int mask = KeyInput.toMask(keyCode);
        KeyInput.keyState = KeyInput.keyState | mask;
        if ((keyCode = getGameAction(keyCode)) != 0) {
            mask = KeyInput.toMask(keyCode);
            KeyInput.keyState = KeyInput.keyState | mask;
        }
        
        // keyLatch keeps a copy of the mask as it stood at the last press; releases clear bits
        // only in keyState.
        KeyInput.keyLatch = KeyInput.keyState;
    }
    
    protected final void keyReleased(int keyCode) {
        int mask = KeyInput.toMask(keyCode);
        KeyInput.keyState = KeyInput.keyState & ~mask;
        if ((keyCode = getGameAction(keyCode)) != 0) {
            mask = KeyInput.toMask(keyCode);
            KeyInput.keyState = KeyInput.keyState & ~mask;
        }
        
    }
    
    public final void hideNotify() {
        GameState.audio.stopPlayback();
        // Input is cleared either way, so no key stays held while hidden; game views then get
        // setStage(1) and any other screen gets onKey(1).
        if (currentScreen instanceof GameView) {
            KeyInput.clear();
            currentScreen.setStage(1);
        } else {
            KeyInput.clear();
            currentScreen.onKey((byte) 1);
        }
    }
    
    public final void showNotify() {
    }
}
