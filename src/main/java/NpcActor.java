/*
 * Updates a non-player character each frame. It first finishes movement and any pending speed or
 * effect stage. Then, while placed and in view, it runs an optional wander-and-rest cycle and
 * fires a proximity trigger when the player comes within 60 pixels. setData picks the status icon
 * that drawBody shows above the character, and getText adds bracketed tags to its name. state
 * selects the AI, activate turns wandering into a pause, and reset returns to no AI and no
 * trigger.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcActor extends Actor {
	private byte		idleCounter	= 0;		// POS 待机时间计数
	public static Image	faceImage		= null;
	private int			stayTicks		= 0;
	public byte			state		= 0;			// 0- 没有AI;
												// 1- 走动
												// 2- 停留
	private short[]		points		= null;		// 走动时候的随机点

	public byte[]		dialogBytes	= null;		// 对话气泡
	public byte			trigger		= 0;		// 有触发器 (靠近触发)
	public byte			triggerState = -1;		// 触发器触发所需的状态, -1 : 无状态需要
	public short		triggerId	= -1;
	public short		triggerData	= -1;
	public String		dialogText = "";
	private boolean		inRange;
	private boolean		visible = true;
	public byte[]		rawData		= null;		// RPC数据

	/**
	 * On first use it builds five targets: the current position and points 10 pixels left, right,
	 * up and down. It then walks to one of them at random, and the targets are kept until points
	 * is cleared.
	 */
	private void pickWanderTarget() {
		if (points == null) {
			// 动态开辟坐标点数组
			points = new short[10];
			// 初始坐标点
			points[0] = this.posX;
			points[1] = this.posY;
			// 初始左侧点
			points[2] = (short) (this.posX - 10);
			points[3] = this.posY;
			// 初始右侧点
			points[4] = (short) (this.posX + 10);
			points[5] = this.posY;
			// 初始上方点
			points[6] = this.posX;
			points[7] = (short) (this.posY + 10);
			// 初始下方点
			points[8] = this.posX;
			points[9] = (short) (this.posY - 10);
		}
		// 将待机时间重置
		idleCounter = 0;
		// 状态切换到走动
		this.state = 1;
		// 随机获取坐标点
		int point = UiUtil.abs(UiUtil.randomInt(5));
		// 开始行走
		moveTo(points[point << 1], points[(point << 1) + 1], (byte) 3);
	}

	/**
	 * Only an NPC with AI pauses. The stay counter restarts, so it rests about 100 in-view updates
	 * before it wanders again from fresh targets around where it stopped.
	 */
	public final void activate() {
		if (this.state > 0) {
			this.state = 2;
			// 停留计数
			this.stayTicks = 0;
		}
	}

	/**
	 * 设置NPC数据，并由首字节决定气泡图标
	 * 
	 * @param data
	 *            NPC数据, 可为null
	 * */
	public final void setData(byte[] data) {
		this.rawData = data;
		this.dialogBytes = null;
		if (this.rawData != null) {
			// A first byte of 4 or less is an icon code, and only that byte is kept; otherwise the
			// whole array serves as dialog data.
			if (this.rawData[0] <= 4) {
				this.dialogBytes = new byte[1];
				this.dialogBytes[0] = this.rawData[0];
			} else {
				this.dialogBytes = this.rawData;
			}
		}
		this.hasDialog = this.dialogBytes != null;
	}

	public NpcActor() {
		this.kind = 2;
		this.group = 2;
		this.rawData = null;
	}

	public final byte begin() {
		// Action 1 is walking: when a step does not move, the NPC drops back to mode 0 and its
		// idle animation.
		if (this.action == 1) {
			stepMove();
			if (!this.moved) {
				setMode((byte) 0);
				setAnim((byte) 0, this.facing);
			}
			// Stage 6 restarts the effect with a delay of 50 only when effectTimer is not a
			// multiple of 20. Stage 4 applies pendingSpeed, and stages 4, 5 and 6 are reset to 0
			// once handled.
			if (this.stage == 6) {
				this.stage = 0;
				if (effectTimer % 20 > 0) {
					this.delay = 50;
					startEffect();
				}
			}

			if (stage == 4) {
				setSpeed(pendingSpeed, true, false);
				stage = 0;
			} else if (this.stage == 5) {
				stage = 0;
			}
		}
		super.begin();
		// Returns 0 when not placed or out of view, so the AI and trigger run only for placed,
		// in-view NPCs; visible mirrors inView for drawBody.
		if (this.phase != MapObject.STATE_PLACED)
			return 0;
		if (this.inView) {
			if (!visible)
				visible = true;
		} else if (visible)
			visible = false;
		if (!this.inView)
			return 0;
		if (this.state == 1) {
			// 走动状态的休息停留逻辑
			if (this.action == 0) {
				// While wandering, 30 idle updates in a row start a new walk unless flags[0] is
				// set.
				this.idleCounter++;
				// 待机超时
				if (this.idleCounter >= 30 && !this.flags[0])
					// 重新走动
					pickWanderTarget();
			}
		} else if (this.state == 2) {
			// 不走动时的停留计数
			if (this.stayTicks < 100)
				this.stayTicks++;
			// 不走动时的停留超时
			else if (!this.flags[0]) {
				// 重新生成坐标点
				points = null;
				// 重新走动
				pickWanderTarget();
			}
		}
		// The player counts as near inside a square reaching 60 pixels each way from the NPC,
		// edges included; inRange turns entering and leaving into one-time events.
		MapObject player;
		// POS 激活距离60像素
		if ((player = game.player).posX >= this.posX - 60 && player.posY >= this.posY - 60
				&& player.posX <= this.posX + 60 && player.posY <= this.posY + 60) {
			// 刚进入激活范围
			if (!this.inRange) {
				if (trigger == 1) {
					// 满足状态触发条件
					if (triggerState != -1 && action == 0) {
						this.setAnim(this.triggerState, facing);
					}
					// 有对话框
					if (!dialogText.equals("") && hasDialog) {
						String text = dialogText;
						// 以<pp/>开头的对话只在NPC图标上飘气泡，取出<pp/>以后的字符串
						if (dialogText.length() > 5
								&& dialogText.substring(0, 5).equals("<pp/>")) {
							// A <pp/> prefix puts the rest of the text in a bubble over the actor
							// found by idText. Because text then differs from dialogText, no chat
							// message is sent.
							Actor actor = game.findActor(Integer.parseInt(idText),
									(byte) 2);
							// 取出实际对话内容
							text = dialogText.substring(5);
							if (actor != null) {
								// 在一个NPC的图标上飘一个气泡
								actor.bubbleFlag = 1;
								actor.bubbleTime = UiUtil.nowMillis();
								actor.bubbleText = text;
							}
						}
						// 普通对话作为消息发送
						if (text.equals(dialogText)) {
							ChatMessage message = new ChatMessage();
							message.kind = 7;
							message.sender = name;
							message.setChannel(0);
							message.setText(text);
							game.session.addChatMessage(message.kind,
									message);
						}
					}
				}
				// 进入激活范围
				inRange = true;
			}
		}
		// 准备离开激活范围
		else if (inRange) {
			// On leaving, the idle animation comes back only if the NPC is still in its trigger
			// action.
			if (trigger == 1 && this.triggerState != -1
					&& this.action == this.triggerState) {
				this.setAnim((byte) 0, this.facing);
			}
			inRange = false;
		}
		if (this.moved)
			this.moved = false;
		return 1;
	}

	public final void drawFocus(Graphics g) {
		super.drawFocus(g);
		if (this.phase != MapObject.STATE_PLACED)
			return;
	}

	public final String getText() {
		String text = this.name;
		if (this.rawData == null)
			return text;
		// Each byte above 5 adds its altNames entry in brackets, so bytes 6 and 9 turn the name
		// into name[altNames[6]][altNames[9]].
		for (int i = 0; i < this.rawData.length; ++i)
			if (this.rawData[i] > 5)
				text = new StringBuffer(String.valueOf(text)).append("[")
						.append(GameData.altNames[this.rawData[i]])
						.append("]").toString();
		return text;
	}

	public final void drawBody(Graphics g) {
		super.drawBody(g);
		int x = this.posX - game.offsetX;
		int y = this.posY - game.offsetY;

		if (visible) {
			// The icon is the 12x13 cell at x = 12 times the code in faceImage, shown only for a
			// single code of 4 or less.
			if (dialogBytes != null && dialogBytes.length == 1
					&& dialogBytes[0] <= 4) {
				int drawX = x - 6;
				int drawY = y + this.bodyHeight - 13;
				// POS 偏移量
				int yOffset = InGameCanvas.displayMode >= 2 ? 0 : 1;
				// Display modes below 2 raise the icon by one font height.
				drawY -= yOffset != 0 ? GameData.fontHeight : 0;
				int tagWidth = 0;
				// 制作npc外框
				if (game.detailLevel < 5) {
					// 类型2或0时，闪烁绘制外框和数字
					if (dialogBytes[0] == 2) {
						tagWidth = GameData.tagImage.getWidth() >> 2;
						// For codes 2 and 0, a frame holding the code blinks and shows on 3 of
						// every 8 frames, when frameCount mod 8 is 5 to 7. The icon then moves
						// left by tagWidth+6, where tagWidth is a quarter of tagImage's width for
						// these codes and 0 for others.
						if (game.session.frameCount % 8 > 4) {
							UiUtil.drawPatchFrame(drawX, drawY, tagWidth * 3 + 10,
									GameData.tagImage.getHeight() + 4, g);
							UiUtil.drawNumber(drawX + 5, drawY + 2,
									dialogBytes[0], g);
						}

					} else if (dialogBytes[0] == 0) {
						tagWidth = GameData.tagImage.getWidth() >> 2;
						if (game.session.frameCount % 8 > 4) {
							UiUtil.drawPatchFrame(drawX, drawY, tagWidth * 3 + 10,
									GameData.tagImage.getHeight() + 4, g);
							UiUtil.drawNumber(drawX + 5, drawY + 2,
									dialogBytes[0], g);
						}

					}
					// 绘制气泡图标
					UiUtil.drawImageClipped(faceImage, drawX - tagWidth - 6, drawY, 12
							* dialogBytes[0], 0, 12, 13, g);
				}
				// 绘制图标
				else
					UiUtil.drawImageClipped(faceImage, drawX, drawY, 12
							* this.dialogBytes[0], 0, 12, 13, g);
			}
			this.drawBubble(g, this.bubbleText);
		}
	}

	public final void reset() {
		super.reset();
		this.points = null;
		this.dialogBytes = null;
		this.rawData = null;
		this.state = 0;
		this.trigger = 0;
		this.triggerState = -1;
		this.triggerId = -1;
		this.triggerData = -1;
		this.dialogText = "";
		this.inRange = false;
	}

}
