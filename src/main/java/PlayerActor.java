/*
 * Implements the player's character sprite, which moves by direction keys, along a tapped path, or
 * by following another actor, and reports its position through game.session. The per-frame driver
 * is begin(). In walk phase 1 it steps a directly controlled player itself, or it lets stepMove
 * finish a queued move and then acts on the stage code that beginWalk, loadPath or earlier frames
 * left behind. In phase 0, with following on, it calls beginWalk again. So stage, substage,
 * pendingItem and the anchor point are shared state that must be set before begin reads them. When
 * controlled, each accepted step also moves the camera and the tile layer viewport, while the
 * paint methods draw equipment particles and an overhead label.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 玩家角色精灵
 * 支持跟随移动、自动寻路、装备特效与头顶标签
 */
public final class PlayerActor extends Actor
{

    // 跟随状态 (0=未跟随, 1=跟随中)
    byte followState = 0;

    public int stepSize = 20;
    public int maxSteps = 100;

    // 装备系统
    public EquippedItem[] items = new EquippedItem[14];  // 装备项目数组
    /**
     * Each of the 14 queues holds short[] entries that paintEffects reads as emitter parameters,
     * an interval and a running counter.
     */
    public Vector[] effectQueues = new Vector[14];  // 每个装备位的特效队列

    // 属性
    public byte skinVariant;
    /**
     * Indexes GameData.skinSheetIds and, together with skinVariant, the default codes in
     * GameData.slotCodes.
     */
    public byte skinIndex;  // 皮肤索引
    public short tileSize = 10;

    public long timer;

    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int pathX;
    public int pathY;
    public byte pathStep;
    public boolean pathActive = false;

    public String playerName = "\u0418\u0433\u0440\u043e\u043a";
    public String noneLabel = "\u041d\u0435\u0442";
    public String titlePrefix = "";  // 显示名前缀，非空时以 [前缀] 形式显示
    public String subtitle = "\u041d\u0435\u0442";
    public String description = "";
    public boolean selected = false;

    // 头顶标签
    public String labelText;  // 标签文字
    private byte labelColor;  // 标签颜色索引
    /**
     * Starts at -1, so the first setLabel call with any other id always triggers an icon load.
     */
    private int labelId = -1;  // 标签图标ID
    private Image labelImage;  // 标签图标

    /**
     * Emptied by clearCaches; nothing else in this class reads or writes it.
     */
    public Hashtable imageCache = new Hashtable();

    public int hits;
    public byte level;

    // 斜向移动的分量
    private int diagonalStepY = baseSpeed * 9 / 10;  // 斜向移动纵向分量
    /**
     * Set once from baseSpeed at construction, then recomputed by updateSpeed from baseSpeed and
     * by setMode from moveStep. The horizontal part is twice the vertical part, so a diagonal step
     * covers more x than y.
     */
    private int diagonalStepX = baseSpeed * 18 / 10;  // 斜向移动横向分量

    public int[][] waypoints = new int[59][2];
    
    /**
     * Left null here and never touched by this class's methods.
     */
    public NamedEntryTable pending = null;
    
    /** 是否被玩家控制 */
    public boolean controlled = false;
    
    /** 最后移动方向 */
    private byte lastDir = -1;
    
    /** 移动锚点X */
    private short anchorX;
    
    /** 移动锚点Y */
    private short anchorY;
    
    /** 跟随目标 */
    public Actor followTarget = null;
    
    /** 路径数组 (自动寻路路径) */
    private int[] path = null;
    
    /** 路径长度 */
    private int pathLength = 0;
    
    /** 当前路径点索引 */
    private int pathIndex = 0;

    /**
     * 构造函数
     */
    public PlayerActor()
    {
        // Fixed identity values for a player sprite, passed through the inherited fields.
        this.layer = 3;
        this.group = 1;
        this.priority = 1;
        this.kind = 3;

        // 初始化装备与特效队列
        for (int i = 0; i < items.length; i++)
        {
            items[i] = null;
            // Every slot gets an empty queue, because paintEffects and clearCaches call methods on
            // each queue without a null check.
            effectQueues[i] = new Vector();
        }

        // 初始化游戏状态相关
        this.stage = 0;
        this.waiting = 0;
    }

    /**
     * 设置皮肤
     */
    public final void setSkin(byte skinIndex)
    {
        // The sheet for this skin comes from ResourceCache and replaces the current frameSheet.
        // setSlotItem later stores that same frameSheet in slotGrid[0][5].
        this.skinIndex = skinIndex;
        // 加载对应皮肤的动画数据
        frameSheet = (FrameSheet) ResourceCache.acquire(ResourceCache.TYPE_SHEET, GameData.skinSheetIds[skinIndex], true);
    }

    /**
     * 更新位置，受控时同步摄像机和图层视口
     */
    protected final void updateView(int screenW, int screenH)
    {
        // The base class places the sprite first, so posX and posY are current before the camera
        // and viewport are recomputed.
        super.updateView(screenW, screenH);

        // 如果被控制，更新摄像机位置
        if (controlled)
        {
            // The camera gets the player's position relative to the current camera origin.
            game.setCamera(posX - game.camX, posY - game.camY);
            // 重新调整图层位置
            if (game.layoutIndex != -1)
            {
                TileLayer b = game.layout;
                // posX >> 2 turns the position into layer columns, four position units per column.
                int cx = (posX >> 2) - game.camX;
                int cy = (posY >> 2) - game.camY;
                // Nothing changes when the clamped column and row would equal the current view;
                // this avoids recomputing bounds every frame.
                if (cx != b.viewCol || cy != b.viewRow)
                {
                    // Keeps the view inside the map. With mapCols 100 and viewCols 20, a cx of 85
                    // becomes 79 and a cx of -3 becomes 0.
                    if (cx < 0)
                        cx = 0;
                    else if (cx >= b.mapCols - b.viewCols)
                        cx = b.mapCols - b.viewCols - 1;

                    if (cy < 0)
                        cy = 0;
                    else if (cy >= b.mapRows - b.viewRows)
                        cy = b.mapRows - b.viewRows - 1;

                    b.viewCol = cx;
                    b.viewRow = cy;
                    // The end column is viewCol + viewCols, capped at mapCols, so the visible
                    // range never runs past the map edge.
                    b.viewEndCol = (b.viewCol + b.viewCols > b.mapCols) ? b.mapCols : (b.viewCol + b.viewCols);
                    b.viewEndRow = (b.viewRow + b.viewRows > b.mapRows) ? b.mapRows : (b.viewRow + b.viewRows);
                    b.offsetCol = b.viewCol - b.originCol;
                    b.offsetRow = b.viewRow - b.originRow;

                    // The view position is converted from cells to blocks. Block bounds are
                    // recomputed only when the block under the view's corner changes.
                    cx = b.viewCol / b.cellWidth;
                    cy = b.viewRow / b.cellHeight;
                    if (cx != b.blockCol || cy != b.blockRow)
                    {
                        b.blockCol = cx;
                        b.blockRow = cy;
                        b.blockEndCol = (b.blockCol + b.blockViewCols > b.blockCols) ? b.blockCols : (b.blockCol + b.blockViewCols);
                        b.blockEndRow = (b.blockRow + b.blockViewRows > b.blockRows) ? b.blockRows : (b.blockRow + b.blockViewRows);
                    }
                }
            }
        }
    }

    /**
     * 开始跟随当前角色移动
     *
     * @param reset 是否重新记录锚点并进入跟随状态
     */
    public final void beginWalk(boolean reset)
    {
        // The followed actor defaults to the game's current actor. A live followTarget overrides
        // it and also moves the screen and followed layer to that target.
        Actor camera = game.currentActor();
        if (followTarget != null && followTarget.alive)
        {
            camera = followTarget;
            game.screenId = camera.mapId;
            game.followedLayer = camera.layer;
        }
        else
        {
            // With no live target, the current actor becomes the follow target, possibly null. In
            // that case the else branch at the end only stops the animation.
            followTarget = camera;
        }

        if (camera != null)
        {
            if (reset)
            {
                // On reset the player stops, enters follow state 1, and sends that state. The
                // current position becomes the anchor that later moves are measured from.
                substage = 0;
                setMode((byte) 0);
                setAnim((byte) 0, facing);
                followState = 1;
                if (game.session != null)
                {
                    game.session.sendFollow(followState);
                }
                anchorX = posX;
                anchorY = posY;
                game.session.beginFollow();
            }
            // 离开锚点范围则先返回锚点
            if (!UiUtil.inCircle(anchorX, anchorY, posX, posY, 100))
            {
                moveTo(anchorX, anchorY, (byte) 3);
                stage = 5;
                return;
            }
            // A pendingItem of -1 means there is no item to use, so the plain action is tried
            // instead of useItemOnTarget.
            if (pendingItem == -1)
            {
                // Called first with true; only if that returns true is the action repeated with
                // false and the session marked as waiting. Otherwise the player walks toward the
                // target.
                if (game.session.actOnTarget(true))
                {
                    setMode((byte) 0);
                    setAnim((byte) 0, facing);
                    game.session.actOnTarget(false);
                    game.session.waiting = true;
                    stage = 0;
                    substage = 0;
                    return;
                }
                // 走向跟随目标
                moveTo(camera.posX, camera.posY, (byte) 3);
                // Stage 3 means walking toward the target. begin repeats the session check
                // on arrival.
                stage = 3;
                pendingItem = -1;
                return;
            }
            // Same two-call pattern as actOnTarget, but for the pending item. Whether it succeeds
            // or the player walks on, the walk branch resets pendingItem to -1 afterwards.
            if (game.session.useItemOnTarget(pendingItem, true))
            {
                setMode((byte) 0);
                setAnim((byte) 0, facing);
                game.session.useItemOnTarget(pendingItem, false);
                game.session.waiting = true;
                stage = 0;
                substage = 0;
                return;
            }
            // 走向跟随目标
            moveTo(camera.posX, camera.posY, (byte) 3);
            stage = 3;
            pendingItem = -1;
        }
        else
        {
            substage = 0;
            setMode((byte) 0);
            setAnim((byte) 0, facing);
        }
    }

    /**
     * 取消跟随
     */
    public final void cancelWalk()
    {
        // Has an effect only while following is on. The state is cleared and sent, and the player
        // returns to standing with stage 0.
        if (followState == 1)
        {
            followTarget = null;
            followState = 0;
            if (game.session != null)
            {
                game.session.sendFollow(followState);
            }
            stage = 0;
            substage = 0;
            setMode((byte) 0);
            setAnim((byte) 0, facing);
        }
    }

    /**
     * 清空路径并重置移动状态
     */
    private void resetPath()
    {
        path = null;
        pathIndex = 0;
        pathLength = 0;
        stage = 0;
        moved = false;
        substage = 0;
        // Every reset also reports the position, so the session sees where the path ended or was
        // dropped.
        game.session.sendPosition(this);
    }

    /**
     * 解析逗号分隔的路径坐标串，只保留方向变化处的拐点
     * 
     * @param pathStr 形如 "x,y,x,y..." 的坐标串
     * @param offsetX 横坐标偏移
     * @param offsetY 纵坐标偏移
     */
    public final void loadPath(String pathStr, int offsetX, int offsetY)
    {
        if (pathStr == null)
        {
            return;
        }
        // Any earlier path is dropped before parsing, and the position is sent.
        resetPath();
        // Phase 1 is the phase in which begin drives movement. Stage 99 marks it as travel
        // along a loaded path.
        walkPhase = 1;

        int direction;
        int lastDirection;
        int index;
        stage = 99;
        index = 0;
        // Each number is built digit by digit in values[count], and a comma advances count. The
        // array has as many slots as the string has characters, which is always enough. Characters
        // other than digits and commas are not checked.
        int[] values = new int[pathStr.length()];
        int count = 0;
        while (index < pathStr.length())
        {
            char c = pathStr.charAt(index);
            if (',' != c)
            {
                values[count] = values[count] * 10 + (c - '0');
            }
            else
            {
                count++;
            }
            index++;
        }
        // 最后一个数值后没有逗号
        count++;
        direction = 0;
        lastDirection = -1;
        // path has one slot per parsed number. At most count - 2 values are kept as turning
        // points, which leaves the 2 slots needed for the tapped point.
        path = new int[count];
        // Points are read as x,y pairs. Each pair is compared with the pair after it to get the
        // direction of that step; the last pair has none after it.
        for (index = 0; index < count - 2; index += 2)
        {
            // Each step compares the next pair (index + 2, index + 3) with the current pair. A
            // step with both coordinates equal matches no branch and keeps the previous direction.
            if (values[index + 2] == values[index] && values[index + 2 + 1] < values[index + 1])
            {
                direction = Actor.DIR_NORTH;
            }
            else if (values[index + 2] > values[index] && values[index + 2 + 1] < values[index + 1])
            {
                direction = Actor.DIR_NORTHEAST;
            }
            else if (values[index + 2] > values[index] && values[index + 2 + 1] == values[index + 1])
            {
                direction = Actor.DIR_EAST;
            }
            else if (values[index + 2] > values[index] && values[index + 2 + 1] > values[index + 1])
            {
                direction = Actor.DIR_SOUTHEAST;
            }
            else if (values[index + 2] == values[index] && values[index + 2 + 1] > values[index + 1])
            {
                direction = Actor.DIR_SOUTH;
            }
            else if (values[index + 2] < values[index] && values[index + 2 + 1] > values[index + 1])
            {
                direction = Actor.DIR_SOUTHWEST;
            }
            else if (values[index + 2] < values[index] && values[index + 2 + 1] == values[index + 1])
            {
                direction = Actor.DIR_WEST;
            }
            else if (values[index + 2] < values[index] && values[index + 2 + 1] < values[index + 1])
            {
                direction = Actor.DIR_NORTHWEST;
            }
            // 方向改变时记录拐点
            if (lastDirection != direction)
            {
                lastDirection = direction;
                path[pathLength++] = values[index];
                path[pathLength++] = values[index + 1];
            }
        }
        // Even slots are x and odd slots are y. Each is multiplied by 16 and offset, so (0,2) with
        // offsets 8,8 becomes (8,40).
        for (index = 0; index < pathLength; index++)
        {
            if (index % 2 != 0)
            {
                path[index] = (path[index] << 4) + offsetY;
            }
            else
            {
                path[index] = (path[index] << 4) + offsetX;
            }
        }
        // The last waypoint is the point tapped, already in map pixels; it takes the place of the
        // final pair, which the loop above never stores.
        path[pathLength++] = MapCursor.x;
        path[pathLength++] = MapCursor.y;
        // 起点即当前位置时跳过
        if (path[0] / 16 == col && path[1] / 16 == row)
        {
            pathIndex = 2;
        }
    }

    /**
     * 每帧移动处理
     */
    public final byte begin()
    {
        // Phase 1 covers both direct control (stage 0) and queued moves driven by stepMove.
        if (walkPhase == 1)
        {
            if (controlled && stage == 0)
            {
                // 根据朝向依次尝试可行的移动方向
                byte[] dirTable = Actor.moveTables[facing];
                moved = false;
                for (byte dir = 0; dir < 5; dir++)
                {
                    if ((dir & 1) > 0 && !diagonal)
                        continue;

                    byte heading = dirTable[dir];
                    if (heading == Actor.DIR_NORTH)
                    {
                        dy = -moveStep;
                        dx = 0;
                    }
                    else if (heading == Actor.DIR_EAST)
                    {
                        dx = moveStep;
                        dy = 0;
                    }
                    else if (heading == Actor.DIR_SOUTH)
                    {
                        dx = 0;
                        dy = moveStep;
                    }
                    else if (heading == Actor.DIR_WEST)
                    {
                        dx = -moveStep;
                        dy = 0;
                    }
                    else if (heading == Actor.DIR_NORTHEAST)
                    {
                        dx = diagonalStepX;
                        dy = -diagonalStepY;
                    }
                    else if (heading == Actor.DIR_SOUTHWEST)
                    {
                        dx = -diagonalStepX;
                        dy = diagonalStepY;
                    }
                    else if (heading == Actor.DIR_NORTHWEST)
                    {
                        dx = -diagonalStepX;
                        dy = -diagonalStepY;
                    }
                    else if (heading == Actor.DIR_SOUTHEAST)
                    {
                        dx = diagonalStepX;
                        dy = diagonalStepY;
                    }
                    // dx and dy are percentages of Engine.frameMillis, rounded to the nearest whole
                    // number. For example, (75*20+50)/100 = 15.
                    dx = (Engine.frameMillis * dx + 50) / 100;
                    dy = (Engine.frameMillis * dy + 50) / 100;
                    // nextX and nextY hold the position in sixteenths; shifting right by 4 gives
                    // the values compared with posX and posY.
                    int newX = dx + nextX;
                    int newY = dy + nextY;
                    int nx = newX >> 4;
                    int ny = newY >> 4;
                    // 单步位移不超过 15
                    if (UiUtil.abs(nx - posX) > 15)
                    {
                        if (nx > posX)
                        {
                            nx = 15 + posX;
                        }
                        else
                        {
                            nx = posX - 15;
                        }
                        newX = nx << 4;
                    }
                    if (UiUtil.abs(ny - posY) > 15)
                    {
                        if (ny - posY > 0)
                        {
                            ny = 15 + posY;
                        }
                        else
                        {
                            ny = posY - 15;
                        }
                        newY = ny << 4;
                    }
                    // A result of 0 accepts the step. A result of 2 stops trying for this frame.
                    // Any other result moves on to the next heading in the table.
                    int ret = checkEncounter(nx, ny);
                    if (ret == 0)
                    {
                        // Success with the first heading turns diagonal tries on. Success with a
                        // later even entry turns them off, so diagonals are tried only while the
                        // direct heading keeps working.
                        if (dir == 0)
                        {
                            diagonal = true;
                        }
                        else if ((dir & 1) == 0 && diagonal)
                        {
                            diagonal = false;
                        }
                        moved = true;
                        nextX = newX;
                        nextY = newY;
                        // The accepted position goes to updateView, which also drives the camera
                        // when controlled.
                        updateView(nx, ny);
                        // A change of heading is reported at once and restarts the one-second sync
                        // timer.
                        if (lastDir != heading)
                        {
                            game.session.sendPosition(this);
                            millisSinceSent = 0;
                            lastDir = heading;
                        }
                        break;
                    }
                    if (ret != 2)
                    {
                        continue;
                    }
                    break;
                }
                // 每隔一秒同步一次位置
                millisSinceSent += Engine.frameMillis;
                if (millisSinceSent >= 1000)
                {
                    game.session.sendPosition(this);
                    millisSinceSent = 0;
                }
            }
            else
            {
                // Stage-driven branch: stepMove advances any queued moveTo. The code below runs
                // once that move has stopped.
                stepMove();
                if (!moved)
                {
                    setMode((byte) 0);
                    setAnim((byte) 0, facing);
                    // 自动寻路：前往下一个路径点
                    if (controlled && 99 == stage)
                    {
                        if (path != null && pathIndex < pathLength)
                        {
                            game.session.sendPosition(this);
                            moveTo(path[pathIndex], path[pathIndex + 1], (byte) 3);
                            pathIndex += 2;
                        }
                        else
                        {
                            resetPath();
                        }
                    }
                    // Stage 4 applies pendingSpeed once the move ends. Stage 5 is the return to
                    // the anchor and simply ends.
                    if (stage == 4)
                    {
                        updateSpeed(pendingSpeed, true);
                        stage = 0;
                    }
                    else if (stage == 5)
                    {
                        stage = 0;
                    }
                    if (stage == 6)
                    {
                        stage = 0;
                        // The wait starts only when effectTimer is not a multiple of 20.
                        if (effectTimer % 20 > 0)
                        {
                            delay = 50;
                            startEffect();
                        }
                    }
                }
                // Stage 1 is excluded from the periodic position sync.
                if (stage != 1 && controlled)
                {
                    // 每隔一秒同步一次位置
                    millisSinceSent += Engine.frameMillis;
                    if (millisSinceSent >= 1000)
                    {
                        game.session.sendPosition(this);
                        millisSinceSent = 0;
                    }
                }
                // While approaching (stage 3) on the camera's map, the target check runs every
                // frame. It stops the approach as soon as actOnTarget or useItemOnTarget accepts.
                if (stage == 3 && mapId == game.camera.mapId)
                {
                    if (pendingItem == -1)
                    {
                        if (game.session.actOnTarget(true))
                        {
                            setMode((byte) 0);
                            setAnim((byte) 0, facing);
                            game.session.sendPosition(this);
                            game.session.actOnTarget(false);
                            game.session.waiting = true;
                            stage = 0;
                            substage = 0;
                        }
                    }
                    else
                    {
                        if (game.session.useItemOnTarget(pendingItem, true))
                        {
                            setMode((byte) 0);
                            setAnim((byte) 0, facing);
                            game.session.sendPosition(this);
                            game.session.useItemOnTarget(pendingItem, false);
                            game.session.waiting = true;
                            stage = 0;
                            substage = 0;
                        }
                    }
                }
            }
        }
        else if (walkPhase == 0 && followState == 1 && controlled)
        {
            // 继续跟随
            if (game.screenId == mapId && game.followedLayer == 3)
            {
                // Within 5 units of the anchor on both axes, the follow cycle restarts without a
                // reset. Farther away, the player walks back to the anchor and the target is
                // cleared, so the next beginWalk picks the current actor.
                if (UiUtil.abs(anchorX - posX) <= 5 && UiUtil.abs(anchorY - posY) <= 5)
                {
                    beginWalk(false);
                }
                else
                {
                    moveTo(anchorX, anchorY, (byte) 3);
                    stage = 5;
                    followTarget = null;
                }
            }
            else
            {
                // On another screen or layer, the player restarts following only if the target
                // action is available. Otherwise the screen and layer are pointed back at the
                // player's own map.
                if (game.session.actOnTarget(true))
                {
                    beginWalk(false);
                }
                else
                {
                    game.screenId = mapId;
                    game.followedLayer = 3;
                }
            }
        }
        // The base step runs after the movement logic. The return value is 1 only for an active
        // actor whose phase is STATE_PLACED, and 0 otherwise.
        super.begin();

        if (phase != MapObject.STATE_PLACED)
        {
            return 0;
        }
        if (!active)
        {
            return 0;
        }
        return 1;
    }

    /**
     * 方向键松开时停止移动
     */
    public final void directionReleased(int keyCode)
    {
        // Key codes -1 to -4 are the four direction keys. Release stops the player only when no
        // held move is latched and the walk phase is not 0.
        if ((keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4) && !game.session.heldMove
                && walkPhase != 0)
        {
            stage = 0;
            setMode((byte) 0);
            setAnim((byte) 0, facing);
            game.session.sendPosition(this);
        }
    }

    /**
     * 方向键按下时转向并开始移动
     */
    public final void directionPressed(int keyCode)
    {
        byte oldFacing = facing;
        // Only codes -1 to -4 set a facing; -5 is excluded below and changes nothing.
        byte newFacing = -1;
        if (keyCode == -1)
        {
            newFacing = Actor.DIR_NORTH;
        }
        else if (keyCode == -2)
        {
            newFacing = Actor.DIR_SOUTH;
        }
        else if (keyCode == -3)
        {
            newFacing = Actor.DIR_WEST;
        }
        else if (keyCode == -4)
        {
            newFacing = Actor.DIR_EAST;
        }
        if (keyCode != -5)
        {
            // Any direction press cancels the current stage and clears pending messages before
            // moving.
            stage = 0;
            substage = 0;
            messages.removeAllElements();
            // With a held move latched, the opposite key stops the player, a different key turns
            // and keeps walking, and the same key clears the latch.
            if (game.session.heldMove)
            {
                // 反方向按键则停下
                if (oldFacing == Actor.oppositeDirs[newFacing])
                {
                    game.session.heldMove = false;
                    setMode((byte) 0);
                    setAnim((byte) 0, facing);
                    game.session.sendPosition(this);
                    return;
                }
                if (oldFacing != newFacing)
                {
                    setMode((byte) 1);
                    setAnim((byte) 3, newFacing);
                    // Restarting the sync timer here lets begin's one-second send count from the
                    // turn.
                    millisSinceSent = 0;
                    game.session.sendPosition(this);
                }
                else
                {
                    game.session.heldMove = false;
                }
            }
            else
            {
                setMode((byte) 1);
                setAnim((byte) 3, newFacing);
                millisSinceSent = 0;
                game.session.sendPosition(this);
            }
        }
    }

    /**
     * 清除缓存
     */
    public final void clearCaches()
    {
        // Equipment and effect queues are emptied, but the queues themselves stay allocated for
        // paintEffects.
        super.clearCaches();
        imageCache.clear();
        // 清除装备数据
        for (byte i = 0; i < 14; i++)
        {
            items[i] = null;
            effectQueues[i].removeAllElements();
        }
        // 清除跟随目标引用
        followTarget = null;
    }

    /**
     * 清除状态
     */
    public final void clearState()
    {
        // 清除目标引用
        target = null;
        // Resets motion, position and sprite references, and leaves the actor inactive and not
        // moved.
        clearMotion();
        // 清除消息队列
        queue.removeAllElements();
        // 重置坐标
        posY = 0;
        posX = 0;
        row = 0;
        col = 0;
        // 释放图片引用
        spriteA = null;
        spriteB = null;
        imageA = null;
        imageB = null;
        // 设为不活动
        active = false;
        moved = false;
    }

    /**
     * 检查目标格是否可通行，受控时碰到地图标记则停下并通知会话
     */
    protected final int checkEncounter(int x, int y)
    {
        // The base result is kept unless the player is controlled and the cell is free.
        int ret = super.checkEncounter(x, y);
        if (ret == 0 && controlled)
        {
            // Pixel coordinates are divided by the game's cell size to find a map exit at that
            // cell.
            MapExit feature = game.exitAt(x / game.cellWidth, y / game.cellHeight);
            // Exits are ignored while following. Otherwise the latched move is dropped and the
            // result becomes 2, which makes begin stop trying other headings this frame.
            if (feature != null && followState != 1)
            {
                game.session.heldMove = false;
                // On session screen 40 the step is still blocked, but no stop, position send or
                // exit request happens.
                if (game.session.currentScreen != 40)
                {
                    // 停止移动
                    setMode((byte) 0);
                    setAnim((byte) 0, facing);
                    millisSinceSent = 0;
                    game.session.sendPosition(this);
                    game.session.requestExit(feature.exitId);
                }
                return 2;
            }
        }
        return ret;
    }

    /**
     * 设置装备槽的动作代码
     */
    public final void setSlotItem(short code, int slot)
    {
        if (slotGrid == null)
        {
            return;
        }
        if (slot >= slotRows.length || slot < 0)
        {
            return;
        }
        if (hasSlots)
        {
            // Slots 5 and 6 are never set through this method.
            if (slot == 1 + 4 || slot == 1 + 5)
            {
                return;
            }
            // In slot mode 0, slots 0 to 2 fall back to the skin's default code when the code is
            // -1. In slot mode 1, every slot except 4 is rejected.
            if (slotMode == 0)
            {
                // 无代码时使用皮肤默认代码
                if (slot == 0 || slot == 1 || slot == 2)
                {
                    if (code == -1)
                    {
                        code = GameData.slotCodes[skinIndex][skinVariant][slot];
                    }
                }
            }
            else if (slotMode == 1)
            {
                // 只允许设置槽位 4
                if (slot != 4)
                {
                    return;
                }
            }

            if (slot == 4)
            {
                // Slot 4 puts the player's frameSheet into slotGrid[0][5] for a code and clears it
                // for -1.
                if (code == -1)
                {
                    slotGrid[0][5] = null;
                }
                else
                {
                    slotGrid[0][5] = frameSheet;
                }
            }
            // Only reached when hasSlots is true.
            applySlotCode(code, slot);
        }
    }

    /**
     * 设置装备槽的动作代码（槽位 4 取自装备）
     */
    public final void setSlotItemChecked(short code, int slot)
    {
        if (slotGrid == null)
        {
            return;
        }
        if (slot >= slotRows.length)
        {
            return;
        }
        if (hasSlots)
        {
            if (slot == 1 + 4 || slot == 1 + 5)
            {
                return;
            }
            if (slotMode == 0)
            {
                // 无代码时使用皮肤默认代码
                if (slot == 0 || slot == 1 || slot == 2)
                {
                    if (code == -1)
                    {
                        code = GameData.slotCodes[skinIndex][skinVariant][slot];
                    }
                }
            }
            else if (slotMode == 1)
            {
                // In slot mode 1, slot 4 ignores the code passed in and uses the equipped item's
                // actionCode, or -1 when that slot is empty.
                if (slot == 4)
                {
                    EquippedItem item = items[slot];
                    if (item == null)
                    {
                        code = -1;
                    }
                    else
                    {
                        code = item.actionCode;
                    }
                }
            }

            if (slot == 4)
            {
                if (code == -1)
                {
                    slotGrid[0][5] = null;
                }
                else
                {
                    slotGrid[0][5] = frameSheet;
                }
            }
        }
        // Unlike setSlotItem, this runs even when hasSlots is false, and in slot mode 1 other
        // slots are not rejected.
        applySlotCode(code, slot);
    }

    /**
     * 获取显示名称
     */
    public final String getDisplayName()
    {
        String name = this.name;
        // An empty prefix returns the plain name. Otherwise the prefix is bracketed in front, so
        // "GM" and "Hero" give "[GM]Hero".
        if (titlePrefix.equals(""))
        {
            return name;
        }
        name = "[";
        name = name + titlePrefix;
        name += "]";
        name = name + this.name;
        return name;
    }

    /**
     * 更新移动速度
     */
    public final void updateSpeed(int speed, boolean isLocal)
    {
        // isLocal is not passed on; the base call always gets true and false.
        super.setSpeed(speed, true, false);
        // Diagonal parts derive from baseSpeed here. For a baseSpeed of 20 that is 18 vertical and
        // 36 horizontal.
        diagonalStepY = baseSpeed * 9 / 10;
        diagonalStepX = baseSpeed * 18 / 10;
    }

    /**
     * The diagonal components follow the step that setMode leaves, so a standing player (step 0)
     * takes no diagonal step either.
     */
    public final void setMode(byte state)
    {
        super.setMode(state);
        diagonalStepY = moveStep * 9 / 10;
        diagonalStepX = moveStep * 18 / 10;
    }

    /**
     * 处理菜单按键
     */
    public final void handleMenuKey(short mainPart, short subPart, short fullAction)
    {
        // A pending state of 2 means the previous key was left unhandled, so this key goes to the
        // base handler and the state and first flag are cleared.
        if (game.session.pendingState == 2)
        {
            super.handleMenuKey(mainPart, subPart, fullAction);
            game.session.pendingState = 0;
            game.session.flags[0] = false;
            return;
        }
        // Keys are ignored while the player is on a different map from the camera.
        if (mapId != game.camera.mapId)
        {
            return;
        }

        // Parts 2, 3 and 10 show hint 0, 4 and 5 and set state 1. Part 4 sets state 1 with no
        // hint.
        if (mainPart == 2)
        {
            game.session.showLevelUpHint((byte) 0);
            game.session.pendingState = 1;
        }
        else if (mainPart == 3)
        {
            game.session.showLevelUpHint((byte) 4);
            game.session.pendingState = 1;
        }
        else if (mainPart == 10)
        {
            game.session.showLevelUpHint((byte) 5);
            game.session.pendingState = 1;
        }
        if (mainPart == 4)
        {
            game.session.pendingState = 1;
        }

        // Any other part sets state 2, so the next key goes to the base handler. If state was
        // already 1, it stays 1.
        if (game.session.pendingState != 1)
        {
            game.session.pendingState = 2;
        }
    }

    /**
     * 绘制帧并播放装备特效
     */
    public final void paintEffects(Graphics g, FrameSheet animData, int animIndex, int frameIndex, int animCode, int animIndex2,
            int x, int y, byte flags)
    {
        super.paintEffects(g, animData, animIndex, frameIndex, animCode, animIndex2, x, y, flags);
        // Particles are skipped when blocked flag 6 is set, in slot mode 1, or while the cursor
        // mode is active.
        if (blocked[6])
        {
            return;
        }
        if (slotMode == 1)
        {
            return;
        }
        if (Engine.cursorMode > 0)
        {
            return;
        }
        // Maps the drawn part to an equipment slot; -1 means no slot.
        int targetIndex = GameData.partEffectSlots[animIndex];
        if (targetIndex == -1)
        {
            // 该帧没有对应的装备位
            return;
        }
        Vector effects = effectQueues[targetIndex];
        int size = effects.size();
        if (size == 0)
        {
            return;
        }
        // Flag bit 2 mirrors x and bit 1 mirrors y.
        boolean mirrorX = (flags & 2) != 0;
        boolean mirrorY = (flags & 1) != 0;
        // Each frame uses 6 bytes: byte 2 is height, byte 3 is width, and bytes 4 and 5 are the
        // offsets.
        int offsetX = frameIndex * 6;
        byte w = animData.frameData[offsetX + 3];
        byte h = animData.frameData[offsetX + 2];
        // Mirroring reflects the offset across the frame. Example: width 10 and offset 2 give -9 -
        // 2 = -11.
        int offX = mirrorX ? (-(w - 1) - animData.frameData[offsetX + 4]) : animData.frameData[offsetX + 4];
        int offY = mirrorY ? (-(h - 1) - animData.frameData[offsetX + 5]) : animData.frameData[offsetX + 5];
        // 每个特效: [0],[1] 发射参数, [2] 间隔, [3] 计数
        for (int i = 0; i < size; i++)
        {
            short[] points = (short[]) effects.elementAt(i);
            // The counter grows by one per paint, and an emitter spawns when it reaches the
            // interval. An interval of 5 fires on every fifth call.
            points[3]++;
            if (points[3] >= points[2])
            {
                ParticleEmitter emitter = spawnEmitter(points[0], points[1],
                        UiUtil.randomInt(10), 0, 0);
                if (emitter != null)
                {
                    emitter.flags = 1;
                    // The emitter covers the frame's on-screen box, offset by the sprite's draw
                    // position.
                    emitter.setRange(x + offX + drawX, y + offY + drawY, w, h);
                }
                points[3] = 0;
            }
        }
    }

    /**
     * 绘制头顶标签（图标和文字）
     */
    public final void paintLabel(Graphics g, int imgDarkColor, int imgLightColor)
    {
        if (labelText == null || labelText.equals(""))
        {
            return;
        }
        // 文字居中
        int btsX = imgDarkColor - (GameData.smallFont.stringWidth(labelText) >> 1);
        if (labelImage != null)
        {
            // 图标画在文字左侧
            int titleX = btsX - (labelImage.getWidth() >> 1);
            g.drawImage(labelImage, titleX, imgLightColor, 0);
            btsX = titleX + labelImage.getWidth();
        }
        // 颜色索引越界时使用默认值
        int alignIdx = 0;
        // An out-of-range color index uses entry 0 of both color tables.
        if (labelColor >= 0 && labelColor < GameData.labelColors.length)
        {
            alignIdx = labelColor;
        }
        UiUtil.drawTextWithShadow(labelText, btsX, imgLightColor, 0,
                GameData.labelShadowColors[alignIdx], GameData.labelColors[alignIdx], g);
    }

    /**
     * 设置头顶标签
     */
    public final void setLabel(String text, byte colorIndex, int iconId)
    {
        labelText = text;
        labelColor = colorIndex;

        // 图标变化时重新获取
        if (labelId != iconId)
        {
            labelId = iconId;
            game.session.loadLabelIcon(iconId);
            labelImage = (Image) game.session.labelIcons.get(String.valueOf(iconId));
        }
    }
}
