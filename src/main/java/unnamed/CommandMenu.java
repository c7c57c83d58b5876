package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero's command menu in battle: a cross of commands, -2 to 1 down the middle (gold skill,
 * shop, attack, items), -3 (skills) on the left and 3 (equipment) on the right. Phase -1 is
 * closed; open() plays the opening animation (primary) from phase 0; at phase 2 the commands show,
 * with secondary looping under the selected one.
 */
public final class CommandMenu {
    public boolean waiting;
    public int phase = -1;
    public Sprite primary;
    public Sprite secondary;
    private int index;
    private static final String[] NAMES = {"技能", "神技", "商店", "攻击", "物品", "", "装备"};

    public CommandMenu() {
        Image[] images = {ImageUtil.loadImage("/fight/menu.png")};
        primary = new Sprite("/fight/menu.anu", images);
        primary.animator.setLoopLimit(-1);
        secondary = new Sprite("/fight/menu.anu", images);
        secondary.setAnimation(1);
        secondary.animator.setLoopLimit(0);
    }

    public final void open() {
        phase = 0;
        primary.setAnimation(0);
    }

    public final void close() {
        phase = -1;
    }

    /**
     * -3, 0 or 3: the left, middle or right arm.
     */
    public final void setDirection(int direction) {
        index = direction;
    }

    /**
     * -2 to 1: a row of the middle arm.
     */
    public final void setIndex(int index) {
        this.index = index;
    }

    public final void paint(Graphics g) {
        if (phase < 0) {
            return;
        }
        if (phase < 2) {
            phase = primary.finished ? 2 : 1;
        }
        primary.moveTo(120, 80);
        primary.paint(g);
        if (phase == 2) {
            g.setFont(Fonts.font);
            for (int i = -3; i <= 3; i++) {
                if (NAMES[i + 3].length() > 0) {
                    int x = i == -3 ? 70 : i == 3 ? 170 : 120;
                    int y = i == -3 || i == 3 ? 70 : 46 + (i + 2) * 18;
                    if (i == index) {
                        secondary.moveTo(x, y);
                        secondary.paint(g);
                    }
                    int color = i == index ? 16776960 : 16777215;
                    ImageUtil.drawText(g, NAMES[i + 3], x, y, 17, color, 0);
                }
            }
        }
    }
}
