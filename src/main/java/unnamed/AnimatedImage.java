/*
 * Draws one frame of an image strip by clipping to that frame's rectangle and shifting the whole
 * image so the wanted frame falls inside it. The clip is then reset to 240 by 320.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage {
    private Image image;
    private byte offsetX;
    private byte offsetY;
    private byte lastOffsetX;
    private short frameWidth;
    private short frameHeight;
    private byte layout = 0;
    
    public AnimatedImage(String path, int left, int top, int count, byte mode) {
        int frameCount = 2;
        int offsetTop = 0;
        int offsetLeft = 0;
        this.image = ImageUtil.loadImage(path);
        this.offsetX = (byte)offsetLeft;
        this.offsetY = (byte)offsetTop;
        this.frameWidth = (short)this.image.getWidth();
        // Frame height is half the image height, since frameCount is fixed at two; a 64-pixel tall
        // image gives 32-pixel frames.
        this.frameHeight = (short)(this.image.getHeight() / frameCount);
        this.layout = 0;
        this.lastOffsetX = this.offsetX;
    }
    
    public final void drawFrame(int frame, Graphics graphics, int x, int y, boolean flip) {
        graphics.setClip(x - this.offsetX, y - this.offsetY, this.frameWidth, this.frameHeight);
        if (this.layout == 0) {
            // Layout 0 stacks frames vertically, so frame 1 shifts the image up by frameHeight and
            // its lower half shows through the clip.
            graphics.drawImage(this.image, x - this.offsetX, y - this.offsetY - frame * this.frameHeight, 20);
        } else {
            graphics.drawImage(this.image, x - this.offsetX - frame * this.frameWidth, y - this.offsetY, 20);
        }
        
        graphics.setClip(0, 0, 240, 320);
    }
}
