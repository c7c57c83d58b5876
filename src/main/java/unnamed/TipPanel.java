/*
 * Supplies nine hint strings and two helpers that draw a left and a right option label with MIDP
 * Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TipPanel {
	/**
	 * Indexed 0 to 8; each entry is one hint line.
	 */
	public static final String[] TIPS = {
			// 1
			"每3级人物会得到一点天赋点，在人数属性面板的天赋选项中，对天赋进行相应添加，能够得到相应的能力加强哦！让你打怪更轻松！",
			// 2
			"无忧镇和安乐镇的药师那里有卖让你瞬间回城的道具哦！当你想快速回城节省时间的时候，外出时不妨带着这些道具！",
			// 3
			"怪物很强大，一定不能让自己的等级太低了。越等级打怪是个不错的想法，但是没有一定的装备作为基础的话，还是应该先练练级啊！",
			// 4
			"玄天果可以为你增加一点额外的天赋点数，各大药师有卖哦!",
			// 5
			"打怪打到黑水晶？不知道做什么用的？一定要留好啊！这可是制造神器的必须品！",
			// 6
			"多多使用技能吧，技能可是会升级的哦！升级以后的技能，威力也会更大哦！",
			// 7
			"时刻注意你的天赋面板！！不要浪费任何一点天赋！！",
			// 8
			"怪物的等级分布一定要清楚，越级打怪没有什么好处的……",
			// 9
			"厌烦了刷图升级？去练功房吧，不出家门不出屋，经验等级落入户"

	};

	/**
	 * Colour and anchors come from the caller; ShopCanvas passes bottom-left at (34, 210) and
	 * bottom-right at (206, 210).
	 */
	public static void drawDialogButtons(Graphics g, String leftOption,
			String rightOption, int color, int leftX, int leftY, int rightX,
			int rightY, int leftAnchor, int rightAnchor) {
		g.setColor(color);

		g.drawString(leftOption, leftX, leftY, leftAnchor);
		g.drawString(rightOption, rightX, rightY, rightAnchor);
	}

	// the color argument is ignored; footer text is always drawn in black
	public static void drawFooterButtons(Graphics g, String leftOption,
	 String rightOption, int color) {

		g.setColor(0);

		// Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) place the labels 2 px inside each edge of
		// a 240 px wide screen, with their bottoms at y 318.
		g.drawString(leftOption, 2, 318, 36);

		g.drawString(rightOption, 238, 318, 40);
	}

}
