/*
 * Draws one department row in a list: a highlight bar when selected, a mail icon chosen by the
 * unread flag, a second icon when visible, a shortened title and a right-aligned value. The four
 * 8-by-8 icons are cut once, in the static initializer, from one strip image and shared by all
 * rows. Text colour comes from colorIndex: 4 picks the warning colour, 5 the alert colour, and any
 * other value, including the default -1, the normal one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DepartmentRow {
	private int accentColor;

	private int rowWidth;

	int state;

	int colorIndex;

	String title;

	String value;

	boolean visible;

	boolean unread;

	private Image icon;

	private Image activeIcon;

	static Image iconOff;

	private static Image iconEmailOn;

	private static Image iconEmailOff;

	static Image iconOn;

	private int textColor;

	private static int colorWarn;

	private static int colorAlert;

	private static int colorNormal;

	public DepartmentRow() {
		accentColor = 7753216;
		rowWidth = 360;
		state = 0;
		colorIndex = -1;
		title = "[Департамент] нет информации";
		value = "00/00";
		visible = true;
		unread = false;
		textColor = 0;
	}

	static {
		Image combinedIcons;
		iconEmailOn = Image
				.createImage(combinedIcons = UiUtil
						.loadImage("/ui/email_icon.png"), 0, 0, 8,
						8, 0);
		iconEmailOff = Image.createImage(combinedIcons, 8, 0, 8, 8, 0);
		iconOff = Image.createImage(combinedIcons, 16, 0, 8, 8, 0);
		iconOn = Image.createImage(combinedIcons, 24, 0, 8, 8, 0);
		colorWarn = 16776960;
		colorAlert = -1;
		colorNormal = GameData.colorWhite;
	}

	final void paintRow(Graphics g, int                     x, int y, boolean selected) {
		if (selected) {
			g.setColor(accentColor);
			g
					.fillRect(x + 5, y, rowWidth - 10,
							GameData.fontHeight);
		}
		int rowY = y, rowX = x;
		Graphics targetGraphics = g;
		DepartmentRow dRow = this;
		if (dRow.unread) {
			dRow.activeIcon = iconEmailOn;
		} else {
			dRow.activeIcon = iconEmailOff;
		}
		targetGraphics.drawImage(dRow.activeIcon, dRow.rowWidth
				- dRow.activeIcon.getWidth() - 7, rowY + 3, 0);
		if (dRow.visible) {
			dRow.icon = iconOff;
			targetGraphics.drawImage(dRow.icon, dRow.rowWidth - 2,
					rowY + 5, Graphics.TOP | Graphics.RIGHT);
		}
		if (dRow.colorIndex == 4)
			dRow.textColor = colorWarn;
		else if (dRow.colorIndex == 5)
			dRow.textColor = colorAlert;
		else
			dRow.textColor = colorNormal;
		// The clip keeps the title inside a 158 by 23 box at the row origin; it is reset to the
		// full 360 by 360 screen before the value is drawn.
		targetGraphics.setClip(rowX, rowY, 158, 23);
		// Titles longer than 7 characters show their first 7 plus "..", so a 10-character title
		// draws as 7 characters followed by "..".
		if (dRow.title.length() > 7) {
			UiUtil.drawTextWithShadow(
					(new StringBuffer(String.valueOf(dRow.title
							.substring(0, 7)))).append("..")
							.toString(), rowX + 3, rowY, 0, -1,
					dRow.textColor, targetGraphics);
		} else
			UiUtil.drawTextWithShadow(dRow.title, rowX + 3, rowY, 0, -1,
					dRow.textColor, targetGraphics);
		targetGraphics.setClip(0, 0, 360, 360);
		UiUtil.drawTextWithShadow(dRow.value, dRow.rowWidth
				- dRow.activeIcon.getWidth() - 10, rowY,
				Graphics.TOP | Graphics.RIGHT, -1, dRow.textColor,
				targetGraphics);
	}
}
