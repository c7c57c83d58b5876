/*
 * Keeps parallel arrays of objects and images indexed by slot: set clears that slot's image, while
 * setWithImage stores one alongside the object.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SlotArray {

    public SlotArray(int size) {
        items = new Object[size];
        images = new Image[size];
    }

    public final void set(int idx, Object obj) {
        items[idx] = obj;
        images[idx] = null;
    }

    public final void setWithImage(int idx, Object obj, Image img) {
        items[idx] = obj;
        images[idx] = img;
    }

    Object[] items;
    private Image[]  images;
}
