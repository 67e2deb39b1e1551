/*
 * Runs the clan screens: a paged member list with an action menu, a clan info view with news and
 * skills, the skill learning and upgrade trees, and the clan creation form. Key and pointer
 * handlers change a small state machine. Many actions send a numbered request through
 * host.connection; the matching on* reply handler then reads host.reader in a fixed field order
 * and updates the same fields the draw methods read. Members are kept as String[12] rows in
 * members, and skills are kept twice, as skillRows and as the skills table. The field selected
 * indexes members and is shared by every member action, every reply handler and drawMemberInfo.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ClanMenu {

	/**
	 * Header rows of the clan info table, rebuilt by each buildInfoRows call. Key code 48 in state
	 * 5 and drawClanInfo use its length of 7 to tell stat rows from skill rows, so it is null
	 * until the info view has been drawn once.
	 */
	public static String[][] statItems;

	/**
	 * Labels of the member action menu. Their positions are the choice numbers handled in
	 * handleKey and handlePointer, and buildFlags marks entries 0 and 5 by position.
	 */
	private String[] menuLabels;

	/**
	 * Labels of the management submenu opened in state 4. Their positions are the subChoice
	 * numbers handled there.
	 */
	private String[] optionLabels;

	public GameSession host;
	private InGameCanvas ui;
	/**
	 * Skill layout used by drawSkills, drawUpgrade and the cursor methods. resetClan sets it to
	 * null.
	 */
	public NamedEntryTable skillTree;
	/**
	 * Top offset of the create form. Its fields start at rowOffset + 15, which is 40.
	 */
	private short rowOffset;
	public String clanName;
	public String clanSymbol;
	public int clanLevel;
	public int treasury;
	public short memberCount;
	public int techLevel;
	public String newsText;
	/**
	 * Member rows from the last member list reply. Each row is a String[12]: 0 id, 1 name, 2
	 * level, 3 class index, 4 and 5 text fields, 6 rank, 7 contribution, 8 flag, 9 hours with a
	 * suffix, 10 online, 11 weekly contribution.
	 */
	public Vector members;
	/**
	 * Zero-based page of the member list that is sent with request 99. It is kept between 0 and
	 * lastPage.
	 */
	private int page;
	/**
	 * Member screen mode: 0 list, 1 action menu, 3 member info, 4 management submenu, 5 clan info,
	 * 6 leave confirmation. drawMembers picks its overlay from this value.
	 */
	private int state;
	private short choice;
	private short subChoice;
	/**
	 * Row in members that every member action and reply handler works on. Paging and removal reset
	 * it.
	 */
	public int selected;
	/**
	 * Highlighted row of the clan info table. Rows at index 7 and above are skill rows.
	 */
	public int listIndex;
	/**
	 * Rows last drawn by drawClanInfo. The Down key in state 5 uses infoRows.length as its limit.
	 */
	public String[][] infoRows;
	public int newsScroll;
	public String[] newsLines;
	/**
	 * Y of the contribution and treasury text under the skill trees, one font height above the 333
	 * pixel content bottom.
	 */
	private int bottomY;
	/**
	 * Upgrade screen mode: 0 shows the two-entry menu, 1 shows the skill tree.
	 */
	private int subState;
	private int subSelected;
	/**
	 * Last page index reported by the server. The footer shows lastPage + 1 as the page count.
	 */
	private int lastPage;
	/**
	 * Skill info by skill id string, filled together with skillRows in readSkills. The learn path
	 * reads it to tell learned skills from others.
	 */
	private Hashtable skills;
	private String learnMessage;

	private String updateMessage;
	/**
	 * Raw skill rows: 0 id, 1 name, 2 level, 3 kind, 4 icon id.
	 */
	public String[][] skillRows;
	/**
	 * Id string of the skill under the cursor. It is the key into skills and skillTree.byName.
	 */
	public String selectedKey;
	/**
	 * Tree node for selectedKey. The cursor methods look it up again after every move.
	 */
	public SkillNode selectedCell;
	public String nameInput;
	public String codeInput;
	private int formField;
	/**
	 * Id and key from the last invite, sent back unchanged by answerInvite. onInvite must have run
	 * first.
	 */
	public int inviteId;
	private int inviteKey;
	public String inviteTitle;
	public String inviteDetail;

	/**
	 * Starts with no clan data and an empty member list. ui is taken from host.screen, so the host
	 * must already own its screen.
	 */
	public ClanMenu(GameSession host) {
		rowOffset = 25;
		clanName = "";
		clanSymbol = "";
		clanLevel = 1;
		memberCount = 0;
		techLevel = 0;
		members = new Vector();
		lastPage = 0;
		state = 0;
		choice = 0;
		subChoice = 0;
		selected = 0;
		subState = 0;
		subSelected = 0;
		learnMessage = "";
		updateMessage = "";
		menuLabels = (new String[]{
				"\u041f\u0440\u0438\u043d\u044f\u0442\u044c", "\u041b\u0438\u0447\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", "\u041f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u0442\u044c \u0432 \u043a\u043e\u043c\u0430\u043d\u0434\u0443", "\u0418\u043d\u0444\u043e \u0438\u0433\u0440\u043e\u043a\u0430", "\u0418\u043d\u0444\u043e \u043a\u043b\u0430\u043d\u0430", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435", "\u0412\u044b\u0445\u043e\u0434 \u0438\u0437 \u043a\u043b\u0430\u043d\u0430", "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432 \u0434\u0440\u0443\u0437\u044c\u044f",
				"\u0427\u0435\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a"
		});
		optionLabels = (new String[]{
				"\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043c\u043e\u0447\u044c \u0431\u043e\u0440\u044c\u0431\u0435 \u0441", "\u041f\u043e\u043e\u0449\u0440\u0435\u043d\u0438\u044f", "\u041f\u043e\u043d\u0438\u0437\u0438\u0442\u044c \u0432 \u0434\u043e\u043b\u0436\u043d\u043e\u0441\u0442\u0438", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c", "Tuiweirangxian"
		});
		skills = null;
		// For example, with a font height of 16 this is 317.
		bottomY = 333 - GameData.fontHeight;
		page = 0;
		selectedCell = null;
		nameInput = "";
		codeInput = "";
		formField = 0;
		this.host = host;
		ui = host.screen;
	}

	/**
	 * Drops clan info and both skill structures, clears host.cache and empties the cursor. Called
	 * when leaving the skill and upgrade screens.
	 */
	private void resetClan() {
		clanName = "";
		clanLevel = 0;
		memberCount = 0;
		treasury = 0;
		techLevel = 0;
		learnMessage = "";
		updateMessage = "";
		skillRows = null;
		host.cache.clear();
		skillTree = null;
		skills = null;
		selectedKey = "";
		selectedCell = null;
	}

	/**
	 * Returns the 7 stat rows, plus one name and level row per skill when skillRows is set. For
	 * example, with 3 skills the result has 10 rows and skill 0 sits at index 7. Each call also
	 * replaces the static statItems.
	 */
	private String[][] buildInfoRows() {
		statItems = (new String[][] {
		{
			"\u041d\u0438\u043a\u0438", clanName
		}, {
			"\u041a\u043b\u0430\u043d \u0441\u0438\u0432\u043e\u043b", clanSymbol
		}, {
			"\u0420\u0435\u0439\u0442\u0438\u043d\u0433", (new StringBuffer(String.valueOf(clanLevel))).append("\u0423\u0440 ").toString()
		}, {
			"\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a", (new StringBuffer(String.valueOf(memberCount))).append("\u041b\u044e\u0434\u0438").toString()
		}, {
			"\u0421\u0440\u0435\u0434\u0441\u0442\u0432", String.valueOf(treasury)
		}, {
			"\u0422\u0435\u0445. \u043e\u0431\u0441\u043b. \u0441\u0440-\u0432", String.valueOf(techLevel)
		},
		{
			"--\u041d\u0430\u0432\u044b\u043a\u0438-- ", ""
		}
		});
		String[][] ri;
		if ((ri = buildSkillRows()) == null) {
			return statItems;
		} else {
			// Copies only the row references, so the rows are shared with statItems and the skill
			// rows.
			String ai[][] = new String[statItems.length + ri.length][2];
			System.arraycopy(statItems, 0, ai, 0, statItems.length);
			System.arraycopy(ri, 0, ai, statItems.length, ri.length);
			return ai;
		}
	}

	/**
	 * The row accessors below parse skillRows columns 0 (id), 2 (level) and 4 (icon id). They
	 * throw if the row is missing or not numeric.
	 */
	public final int getSkillId(int row) {
		return Integer.parseInt(skillRows[row][0]);
	}

	public final int getSkillLevel(int row) {
		return Integer.parseInt(skillRows[row][2]);
	}

	public final int getSkillIconId(int row) {
		return Integer.parseInt(skillRows[row][4]);
	}

	/**
	 * Turns each raw skill row into a two-cell display row, name and "Lv." plus level. A level of
	 * 4 gives "Lv.4".
	 */
	private String[][] buildSkillRows() {
		if (skillRows == null) {
			return null;
		}
		String ai[][] = new String[skillRows.length][2];
		for (int i = 0; i < ai.length; i++) {
			ai[i][0] = skillRows[i][1];
			ai[i][1] = (new StringBuffer("Lv.")).append(getSkillLevel(i)).toString();
		}
		return ai;
	}

	/**
	 * Smaller rank numbers outrank larger ones. This returns true for every rank below 2 except
	 * -1, so ranks 0 and 1 may use the accept and management entries.
	 */
	private static boolean isOfficerRank(int rank) {
		if (rank == -1 || rank >= 2) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns null only when the list is empty. A row outside the list makes Vector.elementAt
	 * throw.
	 */
	private String[] getMember(int row) {
		if (isMemberListEmpty()) {
			return null;
		} else {
			return (String[])members.elementAt(row);
		}
	}

	/**
	 * Member column 6 holds the rank number, which indexes GameData.rankNames.
	 */
	private String getDutyName(int row) {
		return GameData.rankNames[Integer.parseInt(getMember(row)[6])];
	}

	/**
	 * Column 8 equal to 1 gives one of two texts, and any other value gives the other.
	 * onToggleResult writes this column.
	 */
	private String getYesNoText(int row) {
		if (Integer.parseInt(getMember(row)[8]) == 1) {
			return "\u0414\u0430";
		} else {
			return "\u041d\u0435\u0442";
		}
	}

	private boolean isMemberListEmpty() {
		if (members == null || members.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gives the player the new clan id, title and code, and resets level to 1, treasury to 0 and
	 * contribution to 0. onCreateResult calls it after a successful create.
	 */
	public final void applyClanState(int clanId, int j, int k, String title, String code, int l) {
		clanLevel = 1;
		treasury = 0;
		host.player.clanId = clanId;
		host.player.clanTitle = title;
		host.player.clanCode = code;
		host.player.contribution = 0;
	}

	/**
	 * Resets the player's clan fields to the no-clan values (id -1, empty title and code), empties
	 * members and switches the host to state 10. Used when the list comes back empty, on leave and
	 * on disband.
	 */
	private void clearClan() {
		clanLevel = 0;
		treasury = 0;
		host.player.clanId = -1;
		host.player.clanTitle = "";
		host.player.clanCode = "";
		host.player.contribution = 0;
		members.removeAllElements();
		host.setState((byte) 10);
	}

	/**
	 * Builds the four display columns per member: name, rank name, flag text and level. For
	 * example, level 12 gives "(12" plus a suffix and ")". Returns null for an empty list.
	 */
	public final String[][] buildMemberTable() {
		if (isMemberListEmpty()) {
			return null;
		}
		String ai[][] = new String[members.size()][4];
		for (int i = 0; i < ai.length; i++) {
			ai[i][0] = getMember(i)[1];
			ai[i][1] = getDutyName(i);
			ai[i][2] = getYesNoText(i);
			ai[i][3] = (new StringBuffer("(")).append(getMember(i)[2]).append("\u0423\u0440)").toString();
		}
		return ai;
	}

	/**
	 * The flag argument is not used; the screen change always passes true.
	 */
	private void showScreen(byte state, boolean flag) {
		ui.setScreen(state, true);
	}

	/**
	 * Handles key codes for the member screen by state. -7 is back, -1 and -2 move up and down, -3
	 * and -4 turn pages, and -5 or -6 select. In state 0 the key first goes to the table panel in
	 * ui.host, and then this method applies it to its own selection.
	 */
	public final void handleKey(int keyCode) {
		if (state == 0)
		{
			if (ui.host == null) {
				return;
			}
			ui.host.handleEvent(keyCode);
			switch (keyCode) {
			case -7: //Назад
				selected = 0;
				page = 0;
				// Back clears the table panel and drops it. The early return on a null ui.host
				// keeps later keys from reaching a dropped panel.
				ui.host.clearChildren();
				ui.host = null;
				showScreen((byte) 10, true);
				return;

			case -2: // Down
				int rowCount;
				// The Down limit is the member count minus one. For example, with 5 members
				// selected stops at 4.
				if(isMemberListEmpty())
				rowCount = 0;
				else
				rowCount = members.size();
				if(selected< rowCount -1)
				{
					selected++;
				}
				return;


			case -1: //Up
				if(selected>0)
				{
					selected--;
				}
				return;

			case -4: // Right
				turnPage(1);
				return;

			case -3: // Left
				turnPage(0);
				return;
				
				
			// Select opens the action menu only when there are members. buildFlags then marks the
			// entries that need officer rank.
			case -6:
			case -5:
				if(!isMemberListEmpty())
				{
					state = 1;
					ui.menu = new Menu(menuLabels);
					ui.menu.setColorIndexes(buildFlags());
					return;
				}
			break;
			}
		}else
		if(state==1)
		{
			if(ui.menu == null)
			{
				return;
			}else{
				// takeCommand gives -1 while nothing is chosen, -2 on cancel, or the chosen index.
				// clearCommand at the end lets the same choice not repeat on the next key.
				ui.menu.onKey(keyCode);
				choice = ui.menu.takeCommand();
				if(choice != -1)
				{
					if(choice != -2)
					{
						if(isMemberListEmpty())
						{
							return;
						}else{	
							switch(choice)
							{
							case 0:
								if(isOfficerRank(host.player.clanRank) && choice == 0)
								{
									ui.showDialog(12, false, null, 0);
								}else
								{
									host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
								}	
								break;
								
							case 1:
								openPrivateMessage(selected);
								break;
							
							case 2:
								// Names come from host.clan's member list, which is this menu's own
								// members, so selected indexes it.
								String team = host.clan.getMember(selected)[1];
								// Team invites to one's own name are refused with a notice before
								// anything is sent.
								if(host.player.name.equals(team))
								{
									host.showNotice("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u044c \u0441\u0432\u043e\u044e \u043a\u043e\u043c\u0430\u043d\u0434\u0443!");
								}else{
									host.sendTeamInvite(team);
								}
								break;
							
							case 3:
								state = 3;
								break;
								
							case 4:
								// The request goes out first. State 5 then shows the info view,
								// which fills in when onClanInfo arrives.
								requestClanInfo();
								state = 5;
								break;
								
							case 5:
								if(isOfficerRank(host.player.clanRank))
								{
									ui.menu = new Menu(optionLabels);
									state = 4;
								}else{
									host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
								}
								break;
							// Leaving goes through state 6. ui.subState 1 shows the confirmation
							// dialog drawn by drawMembers.
							case 6:
								state = 6;
								ui.subState = 1;
								break;
							
							case 7:
								choice = 0;
								state = 0;
								host.addFriend(true, host.clan.getMember(selected)[1]);
								break;
							
							case 8:
								choice = 0;
								state = 0;
								host.addToBlacklist(true, host.clan.getMember(selected)[1]);
								break;
							case 9:
								choice = 0;
								state = 0;
								break;
								
							}
						}
					}else
					{
						choice = 0;
						state = 0;
					}
				}
				ui.menu.clearCommand();
			}
		}else
		if(state==3)
		{
			switch(keyCode)
			{
			default:
				break;
			case -7:
				state = 1;
				break;
			}
		}else
		if(state==4)
		{
			// The submenu acts on the member at selected. Cancel and the last entry both rebuild
			// the action menu and go back to state 1.
			ui.menu.onKey(keyCode);
			subChoice = ui.menu.takeCommand();
			if(subChoice != -1)
			{
				if(subChoice == -2)
				{
					subChoice = 0;
					state = 1;
					ui.menu = new Menu(menuLabels);
				}else
				{
					String member[] = getMember(selected);
					switch (subChoice) {
					default:
						break;

					case 0:
						requestToggle(selected);
						break;

					case 1:
						requestPromote(selected);
						break;

					case 2:
						requestDemote(selected);
						break;

					case 3: 
					{
						// Removal needs a target whose rank number is above the player's. For
						// example, a player of rank 1 may remove a rank 2 member but not another
						// rank 1 member.
						if(Integer.parseInt(member[6]) <= host.player.clanRank)
						{
							host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
						}else {
							// The confirmation code 102 is the same number as the remove request
							// sent by requestRemove.
							host.addEntry("\u0425\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c?", 102);
						}
					}
						break;
					case 4:
						// Transfer needs rank 0 and another member as the target. Its confirmation
						// code 276 is the same number as requestTransfer's request.
						if (host.player.clanRank > 0)
							host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
						else if (host.player.idText.equals(member[0]))
							host.showNotice("\u041d\u0435 \u0434\u043b\u044f \u0441\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0445 \u043d\u0443\u0436\u0434");
						else
							host.addEntry((new StringBuffer("\u0425\u043e\u0442\u0438\u0442\u0435 \u3010\u0431\u0438\u0442?")).append(member[1]).append("\u0421\u0430\u043c\u043e\u043b\u0435\u0442?").toString(), 276);
						break;

					case 5:
						subChoice = 0;
						state = 1;
						ui.menu = new Menu(menuLabels);
						break;
					}
				}
			}
			ui.menu.clearCommand();
		}else if(state== 5)
		{
			// While the detail popup is open, keys scroll its lines through
			// InGameCanvas.popupLine, from 0 to detailLines.size() - 1, and Back closes it.
			if(host.detailOpen)
			{
				switch (keyCode) {
				
				case -2: // Down
					if(InGameCanvas.popupLine < host.detailLines.size()-1)
					{
						InGameCanvas.popupLine++;
					}else
					{
						return;
					}
					break;
				case -1: //Up
					if(InGameCanvas.popupLine>0)
					{
						InGameCanvas.popupLine--;
					}else
					{
						return;
					}
					break;
					
				case -7: // Back
					InGameCanvas.popupLine = 0;
					host.detailOpen = false;
					return;
					
				default:
					return;
				} 
			}else
			{

				switch(keyCode)
				{
				
					
				default:
					break;
					
					
				case -7: // Back
					listIndex = 0;
					state = 1;
					infoRows = null;
					return;
				
					
				case -1: //Up
					if(newsLines != null)
					{
						if(newsScroll>0)
						{
							newsScroll--;
						}else 
						if(listIndex>0)
						{
							listIndex--;
						}
					}
					return;
					
				case -2: // Down
					if(newsLines != null)
					{
						// Down moves through the table first and then scrolls the news. Up scrolls
						// the news back first and then moves the table. Both are ignored until
						// newsLines has been set by a draw.
						if(listIndex < infoRows.length -1)
						{
							listIndex++;
						}else
						if(newsScroll< newsLines.length - 1)
						{
							newsScroll++;
						}
					}
					return;
					
				case -6:
				case -5:
					// listMode 47 disables editing here. The soft key label is also hidden then in
					// drawClanInfo.
					if(host.screen.listMode != 47)
					{
						if(isOfficerRank(host.player.clanRank))
						{
							ui.showDialog(10, false, null, 0);
						}else{
							host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
						}
					}
						return;
					
					
				// Key 48 is the 0 key. With statItems at 7 rows, listIndex 7 gives skill row 0,
				// and stat rows give a negative number and do nothing.
				case 48: // Show details of the selected skill row
					int skillRow;
					if((skillRow = listIndex - statItems.length) >= 0)
					{
						int skillId =  getSkillId(skillRow);
						int iconId = getSkillIconId(skillRow);
						// Asks for the detail of the skill at level 1 and loads its icon into slot
						// 5. The popup opens once host.detailOpen is set.
						host.requestSkillDetail((short) skillId, (short) 1);
						host.loadIcon((byte) 5, (short) iconId);
						host.detailIconId = iconId;
						return;
					}
					break;
				}
			}
		}else
		if(state == 6)
		{
			// In state 6, Back closes the dialog and select puts up the leave confirmation with
			// code 105, the same number as requestLeave. Both then return to state 1; other keys
			// and a select with the dialog already closed keep state 6.
			switch (keyCode) 
			{
				
			case -7: // Back
				if(ui.subState == 1)
				{
					ui.subState = 0;
				}
				break;
				
				
			case -6:
			case -5:
				if(ui.subState == 1)
				{
					host.addEntry("\u041f\u0440\u0438 \u0432\u044b\u0445\u043e\u0434\u0435 \u0438\u0437 \u043a\u043b\u0430\u043d\u0430 \u0432\u0430\u0448 \u0432\u043a\u043b\u0430\u0434 \u0431\u0443\u0434\u0435\u0442 \u043e\u0447\u0438\u0449\u0435\u043d, \u0412\u044b\u0439\u0442\u0438?", 105);
					ui.subState = 0;
				}else
				{
					return;
				}
				break;
				
			default:
				return;
		}
			state = 1;
		}
	}

	/**
	 * Mirrors handleKey for taps. Soft key taps stand in for select and back, and the up and down
	 * buttons stand in for the arrow keys. The PointerInput consume calls clear the tap they
	 * report, so the order of checks decides which action wins.
	 */
	public final void handlePointer()
	{
		if (state == 0) {
            if (ui.host == null) {
                return;
            }
            if (PointerInput.consumeLeftSoftTap()) {
            	if(!isMemberListEmpty())
            	{
                state = 1;
                ui.menu = new Menu(menuLabels);
                ui.menu.setColorIndexes(buildFlags());
	            	return;
            	}
            } else {
                if (PointerInput.consumeRightSoftTap()) {
                    selected = 0;
                    page = 0;
                    ui.host.clearChildren();
                    ui.host = null;
                    showScreen((byte) 10, true);
                    return;
                }
                // Other taps go to the table panel, and the row it selects becomes selected.
                ui.host.pointerEvent(PointerInput.pointerX, PointerInput.pointerY);
                TableView table = (TableView) ui.host.getChild(ui.host.selectedId);
                selected = table.getSelectedRow();
                if (ui.host != null) {
                    ui.host.clearFocus();
                }
            }
            return;
        }
        if (state == 1) {
            if (ui.menu == null) {
                return;
            }
            ui.menu.handlePointer();
            choice = ui.menu.takeCommand();
            if (choice != -1) {
                if (choice == -2) {
                    choice = 0;
                    state = 0;
                } else {
                    if (isMemberListEmpty()) {
                        return;
                    }
                    switch (choice) {
                        case 0:
                            if (isOfficerRank(host.player.clanRank) && choice == 0) {
                                ui.showDialog(12, false, null, 0);
                            } else {
                                host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
                            }
                            break;
                        case 1:
                            openPrivateMessage(selected);
                            break;
                        case 2:
                            String team = host.clan.getMember(selected)[1];
                            if (host.player.name.equals(team)) {
                                host.showNotice("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u0442\u044c \u0441\u0432\u043e\u044e \u043a\u043e\u043c\u0430\u043d\u0434\u0443!");
                            } else {
                                host.sendTeamInvite(team);
                            }
                            break;
                        case 3:
                            state = 3;
                            break;
                        case 4:
                            requestClanInfo();
                            state = 5;
                            break;
                        case 5:
                            if (isOfficerRank(host.player.clanRank)) {
                                ui.menu = new Menu(optionLabels);
                                state = 4;
                            } else {
                                host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
                            }
                            break;
                        // Here the leave entry puts up the confirmation with code 105 at once,
                        // without the state 6 dialog.
                        case 6:
                            host.addEntry("\u0412\u044b\u0439\u0442\u0438?", 105);
                            break;
                        case 7:
                            choice = 0;
                            state = 0;
                            host.addFriend(true, host.clan.getMember(selected)[1]);
                            break;
                        case 8:
                            choice = 0;
                            state = 0;
                            host.addToBlacklist(true, host.clan.getMember(selected)[1]);
                            break;
                        case 9:
                            choice = 0;
                            state = 0;
                            break;
                    }
                }
            }
            ui.menu.clearCommand();
            return;
        }
        if (state == 3) {
            if (PointerInput.consumeRightSoftTap()) {
                state = 1;
            }
            return;
        }
        if (state == 4) {
            ui.menu.handlePointer();
            subChoice = ui.menu.takeCommand();
            if (subChoice != -1) {
                if (subChoice == -2) {
                    subChoice = 0;
                    state = 1;
                    ui.menu = new Menu(menuLabels);
                } else {
                    String member[] = getMember(selected);
                    switch (subChoice) {
                        case 0:
                            requestToggle(selected);
                            break;
                        case 1:
                            requestPromote(selected);
                            break;
                        case 2:
                            requestDemote(selected);
                            break;
                        case 3:
                            if (Integer.parseInt(member[6]) <= host.player.clanRank) {
                                host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
                            } else {
                                host.addEntry("\u0425\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c?", 102);
                            }
                            break;
                        case 4:
                            if (host.player.clanRank > 0) {
                                host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
                            } else if (host.player.idText.equals(member[0])) {
                                host.showNotice("\u041d\u0435 \u0434\u043b\u044f \u0441\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0445 \u043d\u0443\u0436\u0434");
                            } else {
                                host.addEntry(new StringBuffer("\u0425\u043e\u0442\u0438\u0442\u0435 \u3010\u0431\u0438\u0442?").append(member[1]).append("\u0421\u0430\u043c\u043e\u043b\u0435\u0442?").toString(), 276);
                            }
                            break;
                        case 5:
                            subChoice = 0;
                            state = 1;
                            ui.menu = new Menu(menuLabels);
                            break;
                        default:
                            break;
                    }
                }
            }
            ui.menu.clearCommand();
            return;
        }
        if (state == 5) {
            if (host.detailOpen) {
                if (PointerInput.isUpButton()) {
                    if (InGameCanvas.popupLine <= 0) {
                        return;
                    }
                    InGameCanvas.popupLine--;
                } else {
                    if (!PointerInput.isDownButton()) {
                        if (PointerInput.consumeRightSoftTap()) {
                            InGameCanvas.popupLine = 0;
                            host.detailOpen = false;
                        }
                        return;
                    }
                    if (InGameCanvas.popupLine >= host.detailLines.size() - 1) {
                        return;
                    }
                    InGameCanvas.popupLine++;
                }
            } else if (PointerInput.isUpButton()) {
                if (newsLines != null) {
                    if (newsScroll > 0) {
                        newsScroll--;
                        return;
                    }
                    if (listIndex > 0) {
                        listIndex--;
                        return;
                    }
                }
            } else if (PointerInput.isDownButton()) {
                if (newsLines != null) {
                    if (listIndex < infoRows.length - 1) {
                        listIndex++;
                        return;
                    }
                    if (newsScroll < newsLines.length - 1) {
                        newsScroll++;
                        return;
                    }
                }
            } else if (PointerInput.consumeLeftSoftTap()) {
                if (host.screen.listMode != 47) {
                    if (isOfficerRank(host.player.clanRank)) {
                        ui.showDialog(10, false, null, 0);
                        return;
                    }
                    host.showNotice("\u0423 \u0432\u0430\u0441 \u043d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f");
                    return;
                }
            } else {
                if (PointerInput.consumeRightSoftTap()) {
                    listIndex = 0;
                    state = 1;
                    infoRows = null;
                    return;
                }
                int skillRow;
                // Uses host.clan's rows, which are this object's own skillRows, as the key path does.
                if (PointerInput.consumeFirstTap() && (skillRow = listIndex - statItems.length) >= 0) {
                    int skillId = host.clan.getSkillId(skillRow);
                    int iconId = host.clan.getSkillIconId(skillRow);
                    host.requestSkillDetail((short) skillId, (short) 1);
                    host.loadIcon((byte) 5, (short) iconId);
                    host.detailIconId = iconId;
                }
            }
            return;
        }
        if (state == 6) {
            // A left soft tap or hit A counts as select and a right soft tap or hit B counts as
            // back, as in the key path.
            if (!PointerInput.consumeLeftSoftTap() && !PointerInput.consumeHitA()) {
                if (!PointerInput.consumeRightSoftTap() && !PointerInput.consumeHitB()) {
                    return;
                }
                if (ui.subState == 1) {
                    ui.subState = 0;
                }
            } else {
                if (ui.subState != 1) {
                    return;
                }
                host.addEntry("\u041f\u0440\u0438 \u0432\u044b\u0445\u043e\u0434\u0435 \u0438\u0437 \u043a\u043b\u0430\u043d\u0430 \u0432\u0430\u0448 \u0432\u043a\u043b\u0430\u0434 \u0431\u0443\u0434\u0435\u0442 \u043e\u0447\u0438\u0449\u0435\u043d, \u0412\u044b\u0439\u0442\u0438?", 105);
                ui.subState = 0;
            }
            state = 1;
        }
    }

	/**
	 * Direction 0 goes one page back and 1 goes one page forward, staying within 0 to lastPage.
	 * Each move requests the page and resets the selection to the first row.
	 */
	private void turnPage(int direction) {
		// For example, with page 1 and lastPage 2, direction 1 moves to page 2 and requests it,
		// and a second press does nothing.
		if (direction == 0) {
			if (page <= 0) {
				return;
			}
			page--;
			requestMembers();
			selected = 0;
			return;
		}
		if (direction == 1) {
			if (page >= lastPage) {
				return;
			}
			page++;
			requestMembers();
			selected = 0;
		}
	}

	/**
	 * Draws the info table, the news box, the detail popup and the footer. The draw also refreshes
	 * infoRows and newsLines from the current fields, so the state 5 key handling depends on a
	 * draw having happened.
	 */
	public final void drawClanInfo(Graphics graphics) {
		InGameCanvas.drawFrame("\u0418\u043d\u0444\u043e \u043a\u043b\u0430\u043d\u0430", graphics, 0, 0, 360, 210);
		infoRows = buildInfoRows();
		// Rows that fit in the 172 pixel table area, minus one. For example, a font height of 16
		// gives 10 - 1 = 9.
		byte visibleRows = (byte) (172 / GameData.fontHeight - 1);
		byte current = (byte) listIndex;
		String[][] rows = buildInfoRows();
		// One icon per table row: -1 for the 7 stat rows, then each skill's icon id in the same
		// order as buildSkillRows.
		short[] icons = new short[rows.length];
		for (int i = 0; i < statItems.length; i++) {
			icons[i] = -1;
		}
		if (skillRows != null) {
			for (int i = 0; i < skillRows.length; i++) {
				icons[i + statItems.length] = (short) getSkillIconId(i);
			}
		}
		ui.drawTable(graphics, (short) 10, (short) 30, current, visibleRows, true, infoRows, null, 80, icons);
		InGameCanvas.drawScrollBar(infoRows.length, visibleRows, listIndex, 355, 33, 166, graphics);
		InGameCanvas.drawFrame("\u041d\u043e\u0432\u043e\u0441\u0442\u044c", graphics, 0, 210, 360, 123);
		if (newsText != null) {
			newsLines = UiUtil.wrapText(newsText, 340, GameData.smallFont);
			int lineCount = newsLines.length;
			// Lines that fit in the 93 pixel news area, minus one. A font height of 16 gives 5 - 1
			// = 4.
			byte visibleLines = (byte) (93 / GameData.fontHeight - 1);
			int first = newsScroll;
			int last;
			if ((last = newsScroll + visibleLines) > lineCount) {
				last = lineCount;
			}
			for (int line = first; line < last; line++) {
				UiUtil.drawTextWithShadow(newsLines[line], 10, 240 + (line - first) * GameData.fontHeight, UiUtil.TOP_LEFT, 0, 16762624, graphics);
			}
			InGameCanvas.drawScrollBar(lineCount, visibleLines, newsScroll, 355, 242, 80, graphics);
		}
		if (host.detailOpen) {
			ui.drawPopup((short) 0, (short) 0, (short) 360, (short) 360, host.detailLines, graphics, host.detailColors, InGameCanvas.popupLine, host.detailIconId, true);
		}
		if (host.screen.listMode != 47) {
			UiUtil.drawFooter("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c", "\u041d\u0430\u0437\u0430\u0434", graphics);
		} else {
			UiUtil.drawFooter(null, "\u041d\u0430\u0437\u0430\u0434", graphics);
		}
		// The hint appears only while a skill row is highlighted.
		if (listIndex > statItems.length - 1) {
			InGameCanvas.drawHint(ui.hint, graphics);
		}
	}

	/**
	 * Opens dialog 2 with the member's name, unless the name is the player's own, which gives a
	 * notice.
	 */
	private void openPrivateMessage(int row) {
		String name = getMember(row)[1];
		if (host.player.name.equals(name)) {
			host.showNotice("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043e\u0431\u0449\u0430\u0442\u044c\u0441\u044f \u0441 \u0441\u0435\u0431\u044f!");
			return;
		}
		ui.showDialog(2, false, name, 2);
	}

	/**
	 * Each member request below writes the member id from column 0 as an int, turns loading on and
	 * sends one request number: 296 here, 100 promote, 101 demote, 102 remove, 276 transfer. The
	 * matching reply handler turns loading off.
	 */
	private void requestToggle(int row) {
		int memberId = Integer.parseInt(getMember(row)[0]);
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(memberId);
		host.connection.send(296, host.writer.toBytes());
	}

	private void requestPromote(int row) {
		int memberId = Integer.parseInt(getMember(row)[0]);
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(memberId);
		host.connection.send(100, host.writer.toBytes());
	}

	private void requestDemote(int row) {
		int memberId = Integer.parseInt(getMember(row)[0]);
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(memberId);
		host.connection.send(101, host.writer.toBytes());
	}

	public final void requestRemove(int row) {
		int memberId = Integer.parseInt(getMember(row)[0]);
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(memberId);
		host.connection.send(102, host.writer.toBytes());
	}

	public final void requestTransfer(int row) {
		int memberId = Integer.parseInt(getMember(row)[0]);
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(memberId);
		host.connection.send(276, host.writer.toBytes());
	}

	/** Marks the accept and management entries for members without officer rank. */
	private byte[] buildFlags() {
		byte flags[] = new byte[menuLabels.length];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		if (!isOfficerRank(host.player.clanRank)) {
			flags[0] = 5;
			flags[5] = 5;
		}
		return flags;
	}

	/**
	 * Draws the header with the clan title in brackets, then the list panel, page counter and
	 * footer. After that it draws the overlay for the current state. Nothing past the header is
	 * drawn while the member list is empty.
	 */
	public final void drawMembers(UiPanel panel, Menu menu, Graphics graphics) {
		short top = UiUtil.topBarHeight;
		int height = 333 - top;
		String title = "";
		if (host.player.clanTitle != "") {
			title = new StringBuffer("[").append(host.player.clanTitle).append("]").toString();
		}
		UiUtil.drawHeader(new StringBuffer(String.valueOf(title))
				.append("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0438").toString(),
				graphics);
		if (isMemberListEmpty()) {
			return;
		}
		UiUtil.drawBox(0, top, 360, height, 0, graphics);
		if (panel == null) {
			return;
		}
		panel.paint(graphics);
		UiUtil.drawFooter("\u0424\u0443\u043d\u043a\u0446\u0438\u0438", "\u041d\u0430\u0437\u0430\u0434", graphics);
		graphics.setColor(16762624);
		// The counter shows page + 1 at x 170 and lastPage + 1 at x 190, with a short diagonal
		// line between them. For example, page 0 of lastPage 2 reads as 1 and 3.
		int pageY = 360 - GameData.fontHeight - 25;
		UiUtil.drawNumber(170, pageY, page + 1, graphics);
		UiUtil.drawNumber(190, pageY, lastPage + 1, graphics);
		graphics.setColor(ColorTable.color((byte) 2));
		graphics.drawLine(180, pageY + 5, 185, pageY + 0);
		if (state == 1) {
			if (menu == null) {
				return;
			}
			menu.draw(graphics);
			return;
		}
		if (state == 3) {
			drawMemberInfo(graphics);
			return;
		}
		if (state == 4) {
			if (menu == null) {
				return;
			}
			menu.draw(graphics);
			return;
		}
		if (state == 5) {
			drawClanInfo(graphics);
			GameData.drawHorizontalArrows(graphics);
			return;
		}
		if (state == 6 && ui.subState == 1) {
			UiUtil.drawDialog(graphics,
					"\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0432\u044b\u0439\u0442\u0438?",
					(byte) 3);
		}
	}

	/**
	 * Shows nine label and value pairs for the selected member, read from fixed columns, including
	 * class name by column 3, rank name by column 6 and hours from column 9.
	 */
	private void drawMemberInfo(Graphics graphics) {
		String[] member;
		if ((member = getMember(selected)) == null) {
			return;
		}
		String[][] rows = new String[9][];
		rows[0] = new String[]{"\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", getMember(selected)[1]};
		rows[1] = new String[]{"\u0423\u0440", getMember(selected)[2]};
		int classIndex = Integer.parseInt(getMember(selected)[3]);
		rows[2] = new String[]{"\u041a\u043b\u0430\u0441\u0441", GameTexts.classNames[classIndex]};
		rows[3] = new String[]{"\u0420\u0435\u043c\u043e\u043d\u0442", getMember(selected)[4]};
		rows[4] = new String[]{"Office", getMember(selected)[5]};
		rows[5] = new String[]{"\u041e\u0431\u044f\u0437\u0430\u043d\u043d\u043e\u0441\u0442\u0438", getDutyName(selected)};
		rows[6] = new String[]{"\u0412\u043a\u043b\u0430\u0434", member[7]};
		rows[7] = new String[]{"On \u0437\u0430 7 \u0434\u043d.", getMember(selected)[9]};
		rows[8] = new String[]{"\u0412\u043a\u043b\u0430\u0434 \u0437\u0430 7 \u0434\u043d.", member[11]};
		// The box is centred on y 180. With a font height of 16 it is 9 * 16 + 40 = 184 high and
		// starts at y 88.
		int boxHeight = rows.length * GameData.fontHeight + 40;
		int y = 180 - boxHeight / 2;
		InGameCanvas.drawFrame("\u0418\u043d\u0444\u043e \u0438\u0433\u0440\u043e\u043a\u0430", graphics, 25, y, 310, boxHeight);
		for (int row = 0; row < rows.length; row++) {
			int x = 45;
			for (int col = 0; col < 2; col++) {
				UiUtil.drawTextWithShadow(rows[row][col], x, y + 25, UiUtil.TOP_LEFT, -1, 16762624, graphics);
				x += 150;
			}
			y += GameData.fontHeight;
		}
	}

	/**
	 * Key handling for the learn skill tree. While the detail popup is open every key goes to it.
	 * Select asks to learn the skill under the cursor, but only if it is in skills, and other keys
	 * move the cursor.
	 */
	public final void handleSkillKey(int keyCode) {
		if (host.detailOpen) {
			ui.handlePopupKey();
			return;
		}
		if (keyCode == -7) {
			showScreen((byte) 17, true);
			// resetClan runs after the screen switch and drops skills and the skillTree, so the skill
			// tree must be loaded again before it is drawn.
			resetClan();
			return;
		}
		if (keyCode != -6 && keyCode != -5) {
			moveSkillCursor(keyCode);
			return;
		}
		if (skills.get(selectedKey) == null) {
			host.showNotice("\u041d\u0430\u0432\u044b\u043a\u0438 \u043e\u0431\u0443\u0447\u0435\u043d\u0438\u044f \u043d\u0435");
			return;
		}
		requestSkillLearn(selectedKey, (byte) 0);
	}

	/**
	 * Hit-tests the 18 by 18 pixel skill cells first, so a tap on a cell changes selectedKey
	 * before the soft key taps are checked.
	 */
	public final void handleSkillPointer() {
		for (int i = 0; i < ui.cellX.length; i++) {
			int[] bounds = {ui.cellX[i], ui.cellY[i], ui.cellX[i] + 18, ui.cellY[i] + 18};
			if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, bounds)) {
				PointerInput.resetPointer();
				selectedKey = ui.cellKeys[i];
				break;
			}
		}
		if (!host.detailOpen) {
			if (PointerInput.consumeRightSoftTap()) {
				showScreen((byte) 17, true);
				resetClan();
				return;
			}
			if (PointerInput.consumeLeftSoftTap()) {
				if (skills.get(selectedKey) == null) {
					host.showNotice("\u041d\u0430\u0432\u044b\u043a\u0438 \u043e\u0431\u0443\u0447\u0435\u043d\u0438\u044f \u043d\u0435");
					return;
				}
				requestSkillLearn(selectedKey, (byte) 0);
				return;
			}
			pointSkillCursor();
		}
	}

	/**
	 * Draws the learn tree against the player's level, the player's contribution, the cursor label
	 * and, when open, the detail popup. Nothing is drawn until both skillTree and skills are set.
	 */
	public final void drawSkills(Graphics graphics) {
		if (skillTree != null && skills != null) {
			ui.drawSkillTree(graphics, skillTree, skills, selectedKey, host.player.level);
			UiUtil.drawTextWithShadow(new StringBuffer("\u0412\u043a\u043b\u0430\u0434").append(host.player.contribution).toString(), 5, bottomY, UiUtil.TOP_LEFT, -1,
					GameData.colorWhite, graphics);
			if (ui.subState == 0) {
				if (ui.isCursorVisible()) {
					// The label sits under the node's grid cell: column * 20 + 18 across and row *
					// 20 + 50 down. Column 2, row 1 gives 58, 70.
					InGameCanvas.drawLabel(selectedCell.name, selectedCell.column * 20 + 20 - 2, selectedCell.row * 20 + 30 + 20, graphics, 16762624);
				}
				if (host.detailOpen) {
					int line;
					// Done once per detail reply: once the clan line is there, the re-added
					// "Требуемый ур:" line is left as it is.
					if (host.detailLines != null && !host.detailLines.isEmpty()
							&& findEventLine("\u041d\u0443\u0436\u0435\u043d \u0443\u0440 \u043a\u043b\u0430\u043d\u0430:") == -1
							&& (line = findEventLine("\u0422\u0440\u0435\u0431\u0443\u0435\u043c\u044b\u0439 \u0443\u0440:")) != -1) {
						// For example, requiredLevel 25 gives (25 - 1) / 10 = 2 and requiredLevel
						// 10 gives 0. The line turns status color 1 when the clan level is below
						// this.
						int neededLevel = (selectedCell.requiredLevel - 1) / 10;
						host.detailLines.setElementAt(new StringBuffer("\u041d\u0443\u0436\u0435\u043d \u0443\u0440 \u043a\u043b\u0430\u043d\u0430:")
								.append(neededLevel).toString(), line);
						host.detailColors.elementAt(line);
						if (clanLevel < neededLevel) {
							host.detailColors.setElementAt(new Integer(GameData.statusColors[1]), line);
						}
						// The required level line is added back, in status color 1 when the
						// player's level is below it and status color 0 otherwise.
						if (host.player.level < selectedCell.requiredLevel) {
							host.putLine(new StringBuffer("\u0422\u0440\u0435\u0431\u0443\u0435\u043c\u044b\u0439 \u0443\u0440:")
									.append(selectedCell.requiredLevel).toString(), GameData.statusColors[1]);
						} else {
							host.putLine(new StringBuffer("\u0422\u0440\u0435\u0431\u0443\u0435\u043c\u044b\u0439 \u0443\u0440:")
									.append(selectedCell.requiredLevel).toString(), GameData.statusColors[0]);
						}
					}
					ui.drawPopup((short) 0, (short) 0, (short) 360, (short) 360, host.detailLines, graphics, host.detailColors, InGameCanvas.popupLine, host.detailIconId, true);
				}
			}
		}
	}

	/**
	 * Key handling for the upgrade screen. subState 0 is a two-entry menu (skill tree, clan
	 * upgrade) and subState 1 is the upgrade skill tree. Back in subState 1 returns to the menu,
	 * and back in subState 0 leaves the screen and calls resetClan.
	 */
	public final void handleUpgradeKey(int keyCode) {
		if (subState == 0) {
			String[] entries = {"\u041a\u043b\u0430\u043d \u0441\u043a\u0438\u043b\u044b",
					"\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435"};
			switch (keyCode) {
				case -7:
					subState = 0;
					subSelected = 0;
					showScreen((byte) 17, true);
					resetClan();
					break;
				case -6:
				case -5:
					if (subSelected == 0) {
						requestSkills();
						// Waits for reply 14 before the tree in subState 1 can be drawn, because
						// the tree needs skillTree and skills.
						host.waitFor((short) GameSession.SKILL_TREE);
						subState = 1;
						return;
					}
					if (subSelected == 1) {
						// The clan upgrade is sent with confirm 0. onUpgrade may answer with a
						// confirmation entry under code 226.
						requestUpgrade((byte) 0);
						return;
					}
					break;
				// The menu wraps around: Down from entry 1 goes to 0, and Up from 0 goes to 1.
				case -2:
					if (subSelected < entries.length - 1) {
						subSelected++;
						return;
					}
					subSelected = 0;
					return;
				case -1:
					if (subSelected > 0) {
						subSelected--;
						return;
					}
					subSelected = entries.length - 1;
					return;
				default:
					break;
			}
			return;
		}
		if (subState == 1) {
			if (host.detailOpen) {
				ui.handlePopupKey();
				return;
			}
			if (keyCode == -7) {
				subState = 0;
				return;
			}
			if (keyCode == -6 || keyCode == -5) {
				// Select in the tree asks to upgrade the skill under the cursor with confirm 0.
				// Unlike the learn tree, it is not first checked against skills.
				requestSkillUpgrade(selectedKey, (byte) 0);
				return;
			}
			moveSkillCursor(keyCode);
		}
	}

	/**
	 * The pointer version of handleUpgradeKey. A tap on a menu row only moves the highlight, and
	 * the left soft tap confirms it.
	 */
	public final void handleUpgradePointer() {
		if (subState == 0) {
			byte row;
			// Relies on the list geometry set in drawUpgrade. pollZone returns -1 when no row was
			// hit.
			if ((row = PointerInput.pollZone(true)) != -1) {
				subSelected = row;
			}
			if (PointerInput.consumeLeftSoftTap()) {
				if (subSelected == 0) {
					requestSkills();
					host.waitFor((short) GameSession.SKILL_TREE);
					subState = 1;
					return;
				}
				if (subSelected == 1) {
					requestUpgrade((byte) 0);
					return;
				}
			} else if (PointerInput.consumeRightSoftTap()) {
				subState = 0;
				subSelected = 0;
				showScreen((byte) 17, true);
				resetClan();
			}
			return;
		}
		if (subState == 1) {
			if (host.detailOpen) {
				ui.handlePopupKey();
				return;
			}
			if (PointerInput.consumeRightSoftTap()) {
				subState = 0;
				return;
			}
			if (PointerInput.consumeLeftSoftTap()) {
				requestSkillUpgrade(selectedKey, (byte) 0);
				return;
			}
			pointSkillCursor();
		}
	}

	/**
	 * subState 0 draws the clan stats and the two-entry menu, and only while the player has a clan
	 * id. subState 1 draws the upgrade tree.
	 */
	public final void drawUpgrade(Graphics graphics) {
		if (subState == 0) {
			if (host.player.clanId != -1) {
				int y = 40;
				String[][] rows = {{"\u041d\u0438\u043a\u0438", clanName},
						{"\u0420\u0435\u0439\u0442\u0438\u043d\u0433", String.valueOf(clanLevel)},
						{"\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a", String.valueOf(memberCount)},
						{"\u0421\u0440\u0435\u0434\u0441\u0442\u0432", String.valueOf(treasury)},
						{"\u0422\u0435\u0445. \u043e\u0431\u0441\u043b. \u0441\u0440-\u0432", String.valueOf(techLevel)}};
				UiUtil.drawHeader("\u0421\u043e\u0437\u0434\u0430\u043d\u0438\u0435 \u043a\u043b\u0430\u043d\u0430", graphics);
				UiUtil.drawBox(0, 25, 360, 140, 0, graphics);
				for (int row = 0; row < rows.length; row++) {
					int x = 20;
					for (int col = 0; col < 2; col++) {
						UiUtil.drawTextWithShadow(rows[row][col], x, y, UiUtil.TOP_LEFT, -1, 16762624, graphics);
						x += 90;
					}
					// Stat rows are two pixels further apart than one font height. Labels start at
					// x 20 and values at x 110.
					y += GameData.fontHeight + 2;
				}
				int itemY = 165;
				UiUtil.drawBox(0, 165, 360, 195, 0, graphics);
				itemY += 20;
				String[] entries = {"\u041a\u043b\u0430\u043d \u0441\u043a\u0438\u043b\u044b",
						"\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435"};
				// This geometry must match the rows drawn below: 2 entries starting at y 185, each
				// 28 pixels high, for pollZone to work.
				PointerInput.zoneLeft = 10;
				PointerInput.zoneTop = 185;
				PointerInput.zoneW = 350;
				PointerInput.zoneStep = 28;
				PointerInput.zoneH = 28 * entries.length;
				for (int i = 0; i < entries.length; i++) {
					graphics.setColor(7753216);
					if (i == subSelected) {
						graphics.fillRect(10, itemY - 4, 340, 25);
					}
					UiUtil.drawTextWithShadow(entries[i], 20, itemY, UiUtil.TOP_LEFT, -1, 16762624, graphics);
					itemY += 28;
				}
				UiUtil.drawFooter("\u041e\u041a", "\u041d\u0430\u0437\u0430\u0434", graphics);
				return;
			}
			return;
		}
		if (subState == 1) {
			if (skillTree != null && skills != null) {
				// The tree is drawn against (clanLevel + 1) * 10 rather than the player's level.
				// Clan level 2 gives 30.
				ui.drawSkillTree(graphics, skillTree, skills, selectedKey, (short) ((host.clan.clanLevel + 1) * 10));
				UiUtil.drawTextWithShadow(new StringBuffer("\u0414\u0435\u043d\u044c\u0433\u0438").append(treasury).toString(), 5, bottomY, UiUtil.TOP_LEFT,
						-1, GameData.colorWhite, graphics);
				if (ui.subState == 0) {
					if (ui.isCursorVisible()) {
						InGameCanvas.drawLabel(selectedCell.name, selectedCell.column * 20 + 20 - 2, selectedCell.row * 20 + 30 + 20, graphics, 16762624);
					}
					if (host.detailOpen) {
						int line;
						if (host.detailLines != null && !host.detailLines.isEmpty()
								&& (line = findEventLine("\u0422\u0440\u0435\u0431\u0443\u0435\u043c\u044b\u0439 \u0443\u0440:"))
								!= -1) {
							int neededLevel = (selectedCell.requiredLevel - 1) / 10;
							host.detailLines.setElementAt(new StringBuffer("\u041d\u0443\u0436\u0435\u043d \u0443\u0440 \u043a\u043b\u0430\u043d\u0430:")
									.append(neededLevel).toString(), line);
							host.detailColors.elementAt(line);
							if (clanLevel < neededLevel) {
								host.detailColors.setElementAt(new Integer(GameData.statusColors[1]), line);
							}
						}
						ui.drawPopup((short) 0, (short) 0, (short) 360, (short) 360, host.detailLines, graphics, host.detailColors, InGameCanvas.popupLine,
								host.detailIconId, true);
					}
				}
			}
		}
	}

	/**
	 * Moves the cursor along the node's neighbor ids: index 0 is up, 1 right, 2 down and 3 left,
	 * and -1 means there is no node that way. Key 48 instead asks for the skill's detail, at its
	 * learned level when it is in skills and at level 1 otherwise, and resets the popup paging.
	 */
	private void moveSkillCursor(int keyCode) {
		if (keyCode == -1) {
			if (selectedCell.neighbors[0] != -1) {
				selectedKey = String.valueOf(selectedCell.neighbors[0]);
			}
		} else if (keyCode == -2) {
			if (selectedCell.neighbors[2] != -1) {
				selectedKey = String.valueOf(selectedCell.neighbors[2]);
			}
		} else if (keyCode == -3) {
			if (selectedCell.neighbors[3] != -1) {
				selectedKey = String.valueOf(selectedCell.neighbors[3]);
			}
		} else if (keyCode == -4) {
			if (selectedCell.neighbors[1] != -1) {
				selectedKey = String.valueOf(selectedCell.neighbors[1]);
			}
		} else if (keyCode == 48) {
			SkillInfo info = (SkillInfo) skills.get(selectedKey);
			selectedCell = (SkillNode) skillTree.byName.get(selectedKey);
			if (info != null) {
				host.requestSkillDetail(Short.parseShort(selectedKey), info.level);
			} else {
				host.requestSkillDetail(Short.parseShort(selectedKey), (short) 1);
			}
			host.itemKey = selectedKey;
			host.itemName = selectedCell.name;
			host.detailIconId = selectedCell.itemId;
			host.itemPage = 0;
			InGameCanvas.popupLine = 0;
		}
		// selectedCell is looked up again after any move, and the canvas is told about the new
		// selection.
		selectedCell = (SkillNode) skillTree.byName.get(selectedKey);
		ui.updateSelection();
	}

	/**
	 * The pointer version of moveSkillCursor. A tap on a cell selects it, and a first tap asks for
	 * the selected skill's detail.
	 */
	private void pointSkillCursor() {
		for (int i = 0; i < ui.cellX.length; i++) {
			int[] bounds = {ui.cellX[i], ui.cellY[i], ui.cellX[i] + 18, ui.cellY[i] + 18};
			if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, bounds)) {
				PointerInput.resetPointer();
				selectedKey = ui.cellKeys[i];
				break;
			}
		}
		if (PointerInput.consumeFirstTap()) {
			SkillInfo info = (SkillInfo) skills.get(selectedKey);
			selectedCell = (SkillNode) skillTree.byName.get(selectedKey);
			if (info != null) {
				host.requestSkillDetail(Short.parseShort(selectedKey), info.level);
			} else {
				host.requestSkillDetail(Short.parseShort(selectedKey), (short) 1);
			}
			host.itemKey = selectedKey;
			host.itemName = selectedCell.name;
			host.detailIconId = selectedCell.itemId;
			host.itemPage = 0;
			InGameCanvas.popupLine = 0;
		}
		selectedCell = (SkillNode) skillTree.byName.get(selectedKey);
		ui.updateSelection();
	}

	/** Returns the index of the first event line that starts with the prefix and is longer than it, or -1. */
	private int findEventLine(String prefix) {
		for (int i = 0; i < host.detailLines.size(); i++) {
			String line;
			if ((line = (String) host.detailLines.elementAt(i)).length() > prefix.length() && line.substring(0, prefix.length()).endsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Key handling for the create form, which has two fields, name and code. Up and Down move
	 * between fields, the 35 (#) key opens input dialog 13 for the name or 14 for the code, and -6
	 * submits. -5 is not handled here.
	 */
	public final void handleCreateKey(int keyCode) {
		String[] fields = {"\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", "\u041a\u043e\u0434\u0435\u043a\u0441"};
		switch (keyCode) {
			case -7:
				state = 0;
				showScreen((byte) 17, true);
				nameInput = "";
				codeInput = "";
				return;
			case -6:
				// The form is sent only when both inputs are set. It is then cleared and the
				// screen goes back to screen 17, whatever the reply will be.
				if (nameInput != "" && codeInput != "") {
					requestCreate(nameInput, codeInput);
					state = 0;
					nameInput = "";
					codeInput = "";
					showScreen((byte) 17, true);
				}
				break;
			case -2:
				if (formField < fields.length - 1) {
					formField++;
					return;
				}
				break;
			case -1:
				if (formField > 0) {
					formField--;
					return;
				}
				break;
			case 35:
				if (formField == 0) {
					ui.showDialog(13, false, null, 0);
					return;
				}
				if (formField == 1) {
					ui.showDialog(14, false, null, 0);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The tap boxes are corners in the same form as the skill cell bounds. The name box spans y 41
	 * to 55 and the code box y 69 to 83, near the two field rows at y 40 and 68.
	 */
	public final void handleCreatePointer() {
		int[] nameBox = {53, 41, 147, 55};
		int[] codeBox = {54, 69, 91, 83};
		if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, nameBox)) {
			formField = 0;
			ui.showDialog(13, false, null, 0);
			PointerInput.resetPointer();
			return;
		}
		if (PointerInput.inBox(PointerInput.pointerX, PointerInput.pointerY, codeBox)) {
			formField = 1;
			ui.showDialog(14, false, null, 0);
			PointerInput.resetPointer();
			return;
		}
		if (PointerInput.consumeLeftSoftTap()) {
			if (nameInput != "" && codeInput != "") {
				requestCreate(nameInput, codeInput);
				state = 0;
				nameInput = "";
				codeInput = "";
				showScreen((byte) 17, true);
				return;
			}
			return;
		}
		if (PointerInput.consumeRightSoftTap()) {
			state = 0;
			showScreen((byte) 17, true);
			nameInput = "";
			codeInput = "";
		}
	}

	/**
	 * Draws each field's label, a highlight on the current field, and a framed box with its text.
	 * The name box is GameData.limitValue - 15 wide and the code box is 40 wide.
	 */
	public final void drawCreate(Graphics graphics) {
		UiUtil.drawHeader("\u041d\u043e\u0432\u044b\u0435 \u0431\u0430\u043d\u0434\u044b", graphics);
		String[] suffixes = {"", ""};
		int y = rowOffset + 15;
		String[] fields = {"\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", "\u041a\u043e\u0434\u0435\u043a\u0441"};
		for (int i = 0; i < fields.length; i++) {
			graphics.setColor(7753216);
			if (i == formField) {
				graphics.fillRect(10, y - 4, 340, 25);
			}
			UiUtil.drawTextWithShadow(fields[i], 11, y, UiUtil.TOP_LEFT, -1, 16762624, graphics);
			int width;
			String text;
			if (i == 0) {
				width = GameData.limitValue - 15;
				text = nameInput;
			} else {
				width = 40;
				text = codeInput;
			}
			UiUtil.drawFramedLabel(graphics, text, 50, y - 2, width, GameData.lineHeight + 4, 0, 3);
			UiUtil.drawTextWithShadow(suffixes[i], width + 50 + 5, y, UiUtil.TOP_LEFT, -1, 16762624, graphics);
			y += 28;
		}
		UiUtil.drawWrappedTextBlock("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u043a\u043b\u0430\u043d\u0430 \u0434\u043e 6 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432. \u0418 \u0441 \u0432\u0430\u0441 \u0431\u0443\u0434\u0435\u0442 \u0441\u043d\u044f\u0442\u043e 200\u0437, \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c?",
				20, y + 10, 320, UiUtil.TOP_LEFT, -1, GameData.colorWhite, graphics);
		UiUtil.drawFooter("\u0421\u043e\u0437\u0434\u0430\u0442\u044c", "\u041d\u0430\u0437\u0430\u0434", graphics);
		UiUtil.drawFooterCenter("\u0429\u0435\u043b\u043a\u043d\u0438\u0442\u0435 \u043f\u043e\u043b\u0435 \u0432\u0432\u043e\u0434\u0430 \u0432\u0432\u0435\u0434\u0438\u0442\u0435",
				graphics);
	}

	private void setLoading(byte mode) {
		host.setLoading(mode);
	}

	private void notice(String text) {
		host.showNotice(text);
	}

	/**
	 * Request 96 carries the name and then the code as strings.
	 */
	private boolean requestCreate(String name, String code) {
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(name);
		host.writer.write(code);
		return host.connection.send(96, host.writer.toBytes());
	}

	/**
	 * A result byte of 1 is followed by clan id, title, code and the player's new money. Any other
	 * result is followed by a message string that is shown.
	 */
	public final void onCreateResult() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 1) {
			int clanId = host.reader.readInt();
			String title = host.reader.readString();
			String code = host.reader.readString();
			long gold = host.reader.readLong();
			applyClanState(clanId, 1, 0, title, code, 0);
			host.player.money = gold;
			notice("\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0441\u043e\u0437\u0434\u0430\u043d!");
			return;
		}
		notice(host.reader.readString());
	}

	/**
	 * Request 99 asks for the member list at page. Nothing is sent while the player has no clan
	 * code.
	 */
	public final boolean requestMembers() {
		if (host.player.clanCode == "") {
			notice("\u0412\u044b \u043d\u0435 \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u0430\u043d\u0434\u044b");
			return false;
		}
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		// The page is written as one byte.
		host.writer.write((byte) page);
		return host.connection.send(99, host.writer.toBytes());
	}

	/**
	 * A count of 0 means no clan and clears the clan state. Otherwise the reply carries clan id,
	 * title, the player's rank, the last page index and then count member records in a fixed
	 * order. Each record is kept as strings in members.
	 */
	public final void onMembers() {
		setLoading(GameSession.LOADING_OFF);
		short count;
		if ((count = host.reader.readShort()) == 0) {
			clearClan();
			return;
		}
		host.player.clanId = host.reader.readInt();
		host.player.clanTitle = host.reader.readString();
		host.player.clanRank = host.reader.readByte();
		lastPage = host.reader.readByte();
		members = new Vector(count);
		for (int i = 0; i < count; i++) {
			int memberId = host.reader.readInt();
			String name = host.reader.readString();
			short memberLevel = host.reader.readShort();
			byte classIndex = host.reader.readByte();
			String field4 = host.reader.readString();
			String field5 = host.reader.readString();
			int duty = host.reader.readInt();
			int contribution = host.reader.readInt();
			byte flag = host.reader.readByte();
			int hours = host.reader.readUnsignedShort();
			byte online = host.reader.readByte();
			int weekContribution = host.reader.readInt();
			String[] member = new String[12];
			member[0] = String.valueOf(memberId);
			member[1] = name;
			member[2] = String.valueOf(memberLevel);
			member[3] = String.valueOf(classIndex);
			member[4] = field4;
			member[5] = field5;
			member[6] = String.valueOf(duty);
			member[7] = String.valueOf(contribution);
			member[8] = String.valueOf(flag);
			// Hours are read as an unsigned short, so 0 to 65535, and stored with a text suffix.
			member[9] = new StringBuffer(String.valueOf(hours)).append("\u0427\u0430\u0441\u044b").toString();
			member[10] = String.valueOf(online);
			member[11] = String.valueOf(weekContribution);
			members.addElement(member);
		}
		if (ui.host == null) {
			return;
		}
		// Only in listMode 75 is the table rebuilt. Online members, whose column 10 is 1, are drawn
		// in white and the others in grey.
		if (ui.listMode == InGameCanvas.MODE_CLAN_LIST) {
			ui.host.clearFocus();
			TableView table;
			(table = (TableView) ui.host.getChild(ui.host.selectedId)).clearRows();
			String[][] rows = buildMemberTable();
			for (int i = 0; i < rows.length; i++) {
				byte online = Byte.parseByte(((String[]) members.elementAt(i))[10]);
				// White for online members and 8947848 for the rest.
				int[] colors = {online == 1 ? GameData.colorWhite : 8947848};
				TableCell[] cells = new TableCell[table.getColumnCount()];
				for (int col = 0; col < table.getColumnCount(); col++) {
					cells[col] = new TableCell();
					// Column 0 shows the name followed by the level text from column 3 of the
					// built table.
					cells[col].set(null, colors,
							new String[]{col == 0
							? new StringBuffer(String.valueOf(rows[i][col])).append(rows[i][3]).toString() : rows[i][col]},
							null, null, -1, null, col != 0);
				}
				table.addRow(cells);
			}
			// The panel's scroll length is the row count times the row height. For example, 10
			// rows of 20 pixels give 200.
			ui.host.contentSize = (short) (table.getRowCount() * table.rowHeight);
			ui.host.softKeyMode = 2;
		}
	}

	/**
	 * Request 98 carries the answer byte, then inviteId and inviteKey from the last onInvite.
	 */
	public final boolean answerInvite(byte answer) {
		host.writer.reset();
		host.writer.write(answer);
		host.writer.write(inviteId);
		host.writer.write(inviteKey);
		return host.connection.send(98, host.writer.toBytes());
	}

	/**
	 * Every field is read before the result is checked, so the reply layout is the same either
	 * way. A result of -1 only shows the text; anything else puts up a confirmation entry with
	 * code 98, the answerInvite request number.
	 */
	public final void onInvite() {
		byte result = host.reader.readByte();
		inviteId = host.reader.readInt();
		String text = host.reader.readString();
		inviteKey = host.reader.readInt();
		inviteTitle = host.reader.readString();
		inviteDetail = host.reader.readString();
		if (result == -1) {
			host.showNotice(text);
			return;
		}
		host.addEntry(text, 98);
	}

	/**
	 * Builds its packet in a new PacketBuffer rather than host.writer, and turns no loading on.
	 */
	public final void inviteToClan(String name) {
		PacketBuffer writer;
		(writer = new PacketBuffer()).reset();
		writer.write(name);
		host.connection.send(97, writer.toBytes());
	}

	public final void onInviteSent() {
		if (host.reader.readByte() == 0) {
			notice(host.reader.readString());
			return;
		}
		notice("\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0431\u044b\u043b\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e");
	}

	/**
	 * Request 103 carries the confirm byte.
	 */
	public final boolean requestDisband(byte confirm) {
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(confirm);
		return host.connection.send(103, host.writer.toBytes());
	}

	/**
	 * Result 1 with done 0 asks for confirmation under code 103. Result 1 with done set clears the
	 * clan. Any other result is followed by a message string.
	 */
	public final void onDisband() {
		setLoading(GameSession.LOADING_OFF);
		byte result = host.reader.readByte();
		byte done = host.reader.readByte();
		if (result == 1) {
			if (done == 0) {
				setLoading(GameSession.LOADING_OFF);
				host.addEntry("\u0420\u0430\u0441\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u0442\u044c?", 103);
				return;
			}
			clearClan();
			setLoading(GameSession.LOADING_OFF);
			notice("\u0420\u0430\u0441\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u043e");
			return;
		}
		String text = host.reader.readString();
		setLoading(GameSession.LOADING_OFF);
		notice(text);
	}

	/**
	 * Redraws the name, rank and flag cells of one table row in listMode 75. It keeps the existing
	 * online color.
	 */
	private void refreshMemberRow(int row) {
		if (ui.listMode == InGameCanvas.MODE_CLAN_LIST) {
			TableCell[] cells = ((TableView) ui.host.getChild((byte) 0)).getRow(row);
			int[] colors = {cells[0].colors[0]};
			String name = getMember(row)[1];
			String duty = getDutyName(row);
			String flag = getYesNoText(row);
			cells[0].set(null, colors, new String[]{name}, null, null, -1, null, false);
			cells[1].set(null, colors, new String[]{duty}, null, null, -1, null, true);
			cells[2].set(null, colors, new String[]{flag}, null, null, -1, null, true);
		}
	}

	/**
	 * A successful promote lowers the selected member's rank number by one, for example 2 to 1,
	 * and redraws the row. It assumes selected still points at the member the request was sent
	 * for.
	 */
	public final void onPromote() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 0) {
			notice(host.reader.readString());
			return;
		}
		String[] member;
		int duty = Integer.parseInt((member = getMember(selected))[6]);
		duty--;
		member[6] = String.valueOf(duty);
		refreshMemberRow(selected);
		notice("\u041f\u043e\u0432\u044b\u0448\u0435\u043d!");
	}

	/**
	 * A successful demote raises the rank number by one, for example 1 to 2.
	 */
	public final void onDemote() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 0) {
			notice(host.reader.readString());
			return;
		}
		String[] member;
		int duty = Integer.parseInt((member = getMember(selected))[6]);
		duty++;
		member[6] = String.valueOf(duty);
		refreshMemberRow(selected);
		notice("\u0423\u0441\u043f\u0435\u0448\u043d\u043e\u0435 \u043f\u043e\u043d\u0438\u0436\u0435\u043d\u0438\u0435");
	}

	/**
	 * Removes the selected member from both members and the table, then takes the table's new
	 * selection as selected so the two stay in step.
	 */
	public final void onRemove() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 0) {
			notice(host.reader.readString());
			return;
		}
		if (!isMemberListEmpty()) {
			members.removeElementAt(selected);
		}
		((TableView) ui.host.getChild((byte) 0)).removeRow((short) selected);
		selected = ((TableView) ui.host.getChild((byte) 0)).getSelectedRow();
		notice("\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0443\u0434\u0430\u043b\u0435\u043d");
	}

	public final void onTransfer() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 0) {
			notice(host.reader.readString());
			return;
		}
		notice("\u0423\u0441\u043f\u0435\u0448\u043d\u043e\u0435 \u043d\u0435\u043c\u043d\u043e\u0433\u043e \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0438");
	}

	/**
	 * Request 105 has an empty body.
	 */
	public final boolean requestLeave() {
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		return host.connection.send(105, host.writer.toBytes());
	}

	public final void onLeave() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 0) {
			notice("\u0411\u0440\u043e\u0441\u0438\u0442\u044c \u043a\u043b\u0430\u043d");
			return;
		}
		clearClan();
		notice("\u0412\u044b\u0448\u043b\u0438!");
	}

	public final void onNewsResult() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 1) {
			notice("\u0423\u0441\u043f\u0435\u0448\u043d\u043e!");
		}
	}

	private boolean requestClanInfo() {
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		return host.connection.send(252, host.writer.toBytes());
	}

	/**
	 * Result 1 is followed by name, level (byte), member count, treasury, tech level, news and the
	 * skill list. The symbol comes from the player's own clan code rather than the reply.
	 */
	public final void onClanInfo() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 1) {
			clanSymbol = host.player.clanCode;
			clanName = host.reader.readString();
			clanLevel = host.reader.readByte();
			memberCount = host.reader.readShort();
			treasury = host.reader.readInt();
			techLevel = host.reader.readInt();
			newsText = host.reader.readString();
			readSkills();
			return;
		}
		setLoading(GameSession.LOADING_OFF);
		notice(host.reader.readString());
	}

	public final boolean requestClanStats() {
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		return host.connection.send(107, host.writer.toBytes());
	}

	/**
	 * Same layout as onClanInfo up to tech level, with no news or skills. onUpgrade asks for it
	 * after a successful upgrade.
	 */
	public final void onClanStats() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 1) {
			clanName = host.reader.readString();
			clanLevel = host.reader.readByte();
			memberCount = host.reader.readShort();
			treasury = host.reader.readInt();
			techLevel = host.reader.readInt();
			return;
		}
		setLoading(GameSession.LOADING_OFF);
		notice(host.reader.readString());
	}

	private boolean requestSkills() {
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		return host.connection.send(225, host.writer.toBytes());
	}

	public final void onSkills() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 1) {
			readSkills();
			return;
		}
		notice("\u041d\u0435\u0442 \u043a\u043b\u0430\u043d \u0441\u043a\u0438\u043b\u043e\u0432");
	}

	public final boolean requestUpgrade(byte confirm) {
		updateMessage = "";
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(confirm);
		return host.connection.send(226, host.writer.toBytes());
	}

	/**
	 * Result 1 refreshes the stats. Otherwise a message follows: with done 0 it becomes a
	 * confirmation entry under code 226, and with done set it is only shown.
	 */
	public final void onUpgrade() {
		setLoading(GameSession.LOADING_OFF);
		byte result = host.reader.readByte();
		byte done = host.reader.readByte();
		if (result == 1) {
			notice("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e!");
			requestClanStats();
			return;
		}
		updateMessage = host.reader.readString();
		if (done == 0) {
			host.addEntry(updateMessage, 226);
			return;
		}
		notice(updateMessage);
	}

	/**
	 * Request 227 carries the skill id as an int and then the confirm byte. The key must be a
	 * numeric string.
	 */
	public final boolean requestSkillUpgrade(String key, byte confirm) {
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(Integer.parseInt(key));
		host.writer.write(confirm);
		return host.connection.send(227, host.writer.toBytes());
	}

	/**
	 * Follows onUpgrade's pattern with code 227. Success asks for the full clan info again, which
	 * reloads the skills.
	 */
	public final void onSkillUpgrade() {
		setLoading(GameSession.LOADING_OFF);
		byte result = host.reader.readByte();
		byte done = host.reader.readByte();
		if (result == 1) {
			notice("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e!");
			requestClanInfo();
			return;
		}
		learnMessage = host.reader.readString();
		if (done == 0) {
			host.addEntry(learnMessage, 227);
			return;
		}
		notice(learnMessage);
	}

	/**
	 * Request 228 carries id, confirm byte and the skill's current level as a short. The key must
	 * be in skills, which the callers check first.
	 */
	public final boolean requestSkillLearn(String key, byte confirm) {
		int skillId = Integer.parseInt(key);
		SkillInfo info = (SkillInfo) skills.get(key);
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		host.writer.write(skillId);
		host.writer.write(confirm);
		host.writer.writeShort(info.level);
		return host.connection.send(228, host.writer.toBytes());
	}

	/**
	 * Success reads the player's new money and a player update, then asks for the skill list
	 * again. A failure message becomes a confirmation entry under code 228 when done is 0.
	 */
	public final void onSkillLearn() {
		setLoading(GameSession.LOADING_OFF);
		byte result = host.reader.readByte();
		byte done = host.reader.readByte();
		if (result == 1) {
			host.player.money = host.reader.readLong();
			host.readPlayerUpdate(host.reader);
			notice("\u0412\u044b\u0443\u0447\u0435\u043d\u043e!");
			requestSkillList();
			return;
		}
		learnMessage = host.reader.readString();
		if (done == 0) {
			host.addEntry(learnMessage, 228);
			return;
		}
		notice(learnMessage);
	}

	/**
	 * Request 106 has an empty body. onSkillList reads its reply.
	 */
	public final boolean requestSkillList() {
		setLoading(GameSession.LOADING_ON);
		host.writer.reset();
		return host.connection.send(106, host.writer.toBytes());
	}

	/**
	 * count is a signed byte. skillRows and skills are both replaced together, so they always
	 * describe the same skills.
	 */
	private void readSkills() {
		// A negative count makes the array allocation throw NegativeArraySizeException.
		byte count = host.reader.readByte();
		skillRows = new String[count][5];
		skills = new Hashtable();
		for (int i = 0; i < count; i++) {
			int skillId = host.reader.readInt();
			String name = host.reader.readString();
			short skillLevel = host.reader.readShort();
			short kind = host.reader.readShort();
			short iconId = host.reader.readShort();
			skillRows[i][0] = String.valueOf(skillId);
			skillRows[i][1] = name;
			skillRows[i][2] = String.valueOf(skillLevel);
			skillRows[i][3] = String.valueOf(kind);
			skillRows[i][4] = String.valueOf(iconId);
			SkillInfo info;
			(info = new SkillInfo()).id = (short) skillId;
			info.name = name;
			// The level is narrowed to a byte and kind to a byte, while skillRows keeps the full
			// short values as text.
			info.level = (byte) skillLevel;
			info.kind = (byte) kind;
			info.iconId = iconId;
			skills.put(String.valueOf(info.id), info);
		}
		// Asks for the icons of every skill just read.
		applySkillIcons();
	}

	/**
	 * Here the clan level is read as a short and the player's contribution comes next, while
	 * onClanInfo and onClanStats read the level as a byte.
	 */
	public final void onSkillList() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 1) {
			clanLevel = host.reader.readShort();
			host.player.contribution = host.reader.readInt();
			readSkills();
			return;
		}
		setLoading(GameSession.LOADING_OFF);
		notice("\u041d\u0435\u0442 \u043a\u043b\u0430\u043d \u0441\u043a\u0438\u043b\u043e\u0432");
	}

	/**
	 * Collects column 4 of every skill row and asks host to load those icons into slot 5.
	 * skillRows must be set.
	 */
	public final void applySkillIcons() {
		short[] icons = new short[skillRows.length];
		for (int i = 0; i < skillRows.length; i++) {
			icons[i] = (short) getSkillIconId(i);
		}
		host.loadIcons((byte) 5, icons, true);
	}

	/**
	 * Reads the player's clan id, title, code, new rank and contribution. An id of -1 clears the
	 * clan. On the clan screen one notice is shown when the rank number falls and another when it
	 * rises; the new rank is stored only after this comparison, which needs the old value.
	 */
	public final void onClanUpdate() {
		host.player.clanId = host.reader.readInt();
		host.player.clanTitle = host.reader.readString();
		host.player.clanCode = host.reader.readString();
		byte rank = host.reader.readByte();
		host.player.contribution = host.reader.readInt();
		if (host.player.clanId == -1) {
			clearClan();
		}
		if (ui.screenId == InGameCanvas.SCREEN_CLAN) {
			if (host.player.clanRank > rank) {
				notice("\u0423\u043b\u0443\u0447\u0448\u0435\u043d\u0438\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u0439 \u044d\u043a\u0438\u043f\u0430\u0436\u0430");
			} else if (host.player.clanRank < rank) {
				notice("\u0412\u043d\u0438\u0437 \u0441\u0432\u043e\u0438 \u043f\u043e\u0437\u0438\u0446\u0438\u0438 \u044d\u043a\u0438\u043f\u0430\u0436\u0430");
			}
		}
		host.player.clanRank = rank;
	}

	/**
	 * A success result is followed by the member's new flag byte, which is written into column 8
	 * of the selected row and drawn by refreshMemberRow.
	 */
	public final void onToggleResult() {
		setLoading(GameSession.LOADING_OFF);
		if (host.reader.readByte() == 0) {
			notice(host.reader.readString());
			return;
		}
		byte flag = host.reader.readByte();
		getMember(selected)[8] = String.valueOf(flag);
		refreshMemberRow(selected);
	}
}
