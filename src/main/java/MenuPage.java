/*
 * Builds a tree of menu pages, each loaded from a packet and shown as a Menu widget (type 0), a
 * selectable list (type 1) or paged text (type 2). One static current page gets input and paint.
 * Choosing an item moves current to that item's child page; when no child exists, it sends the
 * item's id through requestMenuItem so a new page can be attached with setChild. Going back moves
 * current to the parent, and backing out of the root switches the screen and releases the whole
 * tree. A page needs load and then init before it takes input or paints.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPage {
	private MenuPage	parent;
	private MenuPage[]	children;
	private int[]		ids;
	private String[]	labels;
	private byte		selected, type, depth;	// type 本页类型: 0 菜单控件, 1 列表显示, 2 文本阅读
	private Menu		view	= null;
	private Banner		textBody;
	private byte		lineStep	= 0;	// 阅读时，每屏显示的行数
	private byte		scrollOffset	= 0;	// 阅读时所在行
	private InGameCanvas	screen;

	// 当前显示的页
	private static MenuPage	current;

	/**
	 * 初始化本页的部分字段。 => {parent!} {selected!} {depth = parent.depth+1}
	 *
	 * @param _parent
	 *            父页
	 * @param _screen
	 *            所属界面
	 */
	public MenuPage(MenuPage _parent, InGameCanvas _screen)
	{
		// 本页的父节点。根页parent=null
		screen = _screen;
		parent = _parent;
		// 默认选中第一项
		selected = 0;
		// 本页所在层次。处理返回时会用到
		depth = parent == null ? 1 : (byte) (parent.depth + 1);
	}

	/**
	 * 加载 {type!} {labels!} {ids!}
	 *
	 * @param packet
	 *            数据包
	 */
	public final void load(PacketBuffer packet) {
		packet.readInt(); // 跳过一个整数
		type = packet.readByte();
		// The count is a signed byte, so a page holds at most 127 items; children is the same
		// size, so its slots line up with ids and labels.
		byte count = packet.readByte();
		ids = new int[count];
		labels = new String[count];
		children = new MenuPage[count];
		for (int i = 0; i < count; i++) {
			ids[i] = packet.readInt();
			labels[i] = packet.readString();
		}
	}

	/**
	 * 按本页type分别初始化进入{设置/查看}的资源 => 第一层菜单需要切换界面
	 */
	public final void init() {
		// Type 1 needs no setup because paint and input use labels directly.
		switch (type) {
			// 如果是类选择菜单，直接用 菜单 控件进行显示
			case 0:
				view = new Menu(labels);
				break;
			// 进入查看，准备控件
			case 2:
				// The labels are joined with no separator into one text. The page then shows
				// 255/fontHeight lines per screen, for example 15 lines with a 17-pixel font.
				String string = "";
				int length = labels.length;
				// 所有段落拼成一段
				for (int i = 0; i < length; i++)
					string += labels[i];
				// 直接生成一个Banner
				textBody = new Banner(string, GameData.colorWhite, (short) 350);
				// 计算每屏行数
				lineStep = (byte) (255 / GameData.fontHeight);
				// 从第一行开始
				scrollOffset = 0;
				break;
		}
		// 第一层菜单需要切换界面
		if (depth == 1) {
			// Only the root page switches screens on init.
			screen.setScreen((byte) 124, true);
		}
	}

	public static MenuPage getCurrent() {
		return current;
	}

	public static void setCurrent(MenuPage _next) {
		current = _next;
	}

	/**
	 * The child goes into the slot of the current selection, so it must be attached before the
	 * selection changes after openChild asked for it.
	 */
	public final void setChild(MenuPage _next) {
		children[selected] = _next;
	}

	/**
	 * Tears down the subtree depth first and clears the static current page, so after the root is
	 * left no page is current.
	 */
	private void release() {
		if (children != null) {
			int i_max = children.length;
			for (int i = 0; i < i_max; i++) {
				if (children[i] != null)
					children[i].release();
				children[i] = null;
			}
			children = null;
		}
		this.parent = null;
		ids = null;
		labels = null;
		current = null;
		view = null;
	}

	public final void handleKey(int key) {
		switch (type) {
			// 如果是类选择菜单，直接用 菜单 控件进行显示
			case 0:
				// The widget reports -1 for no command, -2 for back, and otherwise the chosen item
				// index; clearing it after reading makes each command fire once.
				view.onKey(key);
				byte command = view.takeCommand();
				view.clearCommand();
				if (command != -1) {
					if (command == -2)
						goBack();
					else {
						selected = command;
						openChild();
					}
					return;
				}
				break;
			case 1:
				selected = UiUtil.cycleIndex(selected, (byte) (labels.length - 1), key);
				// 左软键或确认键
				if (key == -6 || key == -5) {
					openChild();
					return;
				} else if (key == -7)
					goBack();
				break;
			case 2:
				// Up and down move by a whole screen of lines, and down stops once the next screen
				// would start at or past the last line. Example: 40 lines at 15 per screen allow
				// offsets 0, 15 and 30.
				if (key == -1) {
					if (scrollOffset > 0)
						scrollOffset -= lineStep;
				} else if (key == -2 && scrollOffset + lineStep < textBody.lineCount()) {
					scrollOffset += lineStep;
				}
				// 返回上一级
				if (key == -6
						|| key == -5
						|| key == -7) {
					goBack();
					// Resetting the offset makes the text open at its top next time.
					scrollOffset = 0;
				}
				break;
		}
	}

	public final void pollInput() {
		switch (type) {
			case 0:
				view.handlePointer();
				byte command = view.takeCommand();
				view.clearCommand();
				if (command != -1) {
					if (command == -2)
						goBack();
					else {
						selected = command;
						openChild();
					}
					return;
				}
				break;
			case 1:
				byte index = PointerInput.pollZone(true);
				// The first tap on an item selects it; a second tap on the same item opens it.
				if (index >= 0 && index < labels.length) {
					if (selected != index)
						selected = index;
					else
						openChild();
				}
				if (PointerInput.consumeLeftSoftTap()) {
					openChild();
					return;
				}
				if (PointerInput.consumeRightSoftTap())
					goBack();
				break;
			case 2:
				if (PointerInput.isUpButton()) {
					if (scrollOffset > 0)
						scrollOffset -= lineStep;
				} else if (PointerInput.isDownButton()) {
					if (scrollOffset + lineStep < textBody.lineCount())
						scrollOffset += lineStep;
				}
				// 返回上一级
				if (PointerInput.consumeLeftSoftTap() || PointerInput.consumeRightSoftTap()) {
					goBack();
					scrollOffset = 0;
				}
				break;
		}
	}

	public final void paint(Graphics g) {
		switch (type) {
			case 0:
				view.draw(g);
				break;
			case 1: {
				// 最上方标题显示本级选择页
				String string = parent == null ? "F.A.Q." : parent.getLabel();
				UiUtil.drawHeader(string, g);
				UiUtil.drawScrollableList(25, 340, GameData.fontHeight + 6, "", labels, selected, g, true);
				// 绘制左返回
				GameData.drawLeftArrow(g);
				break;
			}
			case 2: {
				// 最上方标题显示本级选择页
				String string = parent == null ? "F.A.Q." : parent.getLabel();
				UiUtil.drawHeader(string, g);
				// Rows from scrollOffset through scrollOffset+lineStep-1 are drawn, capped at
				// lineCount.
				textBody.drawRows(5, 38, scrollOffset, scrollOffset + lineStep - 1 > textBody.lineCount() ? textBody.lineCount()
						: scrollOffset + lineStep - 1, g, -1);

				// 当前页
				UiUtil.drawNumber(170, 323, scrollOffset / lineStep + 1, g);
				// 最大页
				if (textBody.lineCount() <= lineStep) {
					UiUtil.drawNumber(190, 323, 1, g);
				} else {
					// The total is lineCount/lineStep rounded up and is at least 1: 40 lines at 15
					// per screen show page 3 of 3 at offset 30.
					if (textBody.lineCount() % lineStep == 0)
						UiUtil.drawNumber(190, 323, textBody.lineCount() / lineStep, g);
					else
						UiUtil.drawNumber(190, 323, textBody.lineCount() / lineStep + 1, g);
				}
				// 绘制分隔线
				g.setColor(GameData.colorWhite);
				// A short diagonal between the two numbers separates the current page from the
				// total.
				g.drawLine(180, 328, 185, 323);

				// 绘制左返回
				GameData.drawLeftArrow(g);
				break;
			}
		}
	}

	// 找到对应下一页
	private void openChild() {
		// 如果该节点已经被设置
		if (children[selected] != null) {
			// 转到对应的下一个页面
			current = children[selected];
		}
		// 下级菜单未设置，则叶子节点，发送数据
		else {
			int id = ids[selected];
			screen.game.requestMenuItem(id);
		}
	}

	private void goBack() {
		// 如果是初始菜单 => 返回上一级游戏控制
		if (parent == null) {
			screen.setScreen((byte) 11, true);
			release();
		} else
			current = parent;
	}

	/**
	 * Child pages use this as their title, giving the label of the item selected here, or an empty
	 * string when that label is null.
	 */
	private String getLabel() {
		if (labels[selected] != null)
			return labels[selected];
		else
			return "";
	}
}
