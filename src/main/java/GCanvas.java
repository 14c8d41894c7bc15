/*
 * A full-screen canvas runs the whole game: a maze in which the player lays out a ball's path and
 * the ball then runs back along it, killing the monsters it touches. A background thread calls
 * repaint about every 80 ms, and paint dispatches on gameState to one screen handler per frame:
 * logo, sound prompt, menus, help and about text, level select, high-score table, name entry, shop
 * and play. keyPressed turns key codes into bit flags that collect in pressedKey; each screen
 * handler reads them through isKey and then empties them with clearKey. During play the player
 * moves on a 12-pixel grid, and the corners of the route walked after the first fire are stored in
 * bxlist. The second fire sends the ball back along those corners, killing monsters it touches;
 * reaching npcNumber kills ends the level, and turnNextGate picks the next scene. Lives, speed-ups
 * and the fast-ball flag go to the "state" RecordStore, and the ten-entry high-score table goes to
 * "TopList".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class GCanvas extends Canvas implements Runnable ,PlayerListener,CommandListener
{
	/**
	 * Scene ids follow the text order of the names, so 地图10 is 1 and 地图2 is 11. The level value
	 * used by turnNextGate, loadRes and the maplist in onOld is one of these ids, not the level
	 * number shown to the player.
	 */
	static final  int SCENE_地图1 = 0;
	static final  int SCENE_地图10 = 1;
	static final  int SCENE_地图11 = 2;
	static final  int SCENE_地图12 = 3;
	static final  int SCENE_地图13 = 4;
	static final  int SCENE_地图14 = 5;
	static final  int SCENE_地图15 = 6;
	static final  int SCENE_地图16 = 7;
	static final  int SCENE_地图17 = 8;
	static final  int SCENE_地图18 = 9;
	static final  int SCENE_地图19 = 10;
	static final  int SCENE_地图2 = 11;
	static final  int SCENE_地图20 = 12;
	static final  int SCENE_地图21 = 13;
	static final  int SCENE_地图22 = 14;
	static final  int SCENE_地图23 = 15;
	static final  int SCENE_地图24 = 16;
	static final  int SCENE_地图25 = 17;
	static final  int SCENE_地图26 = 18;
	static final  int SCENE_地图27 = 19;
	static final  int SCENE_地图28 = 20;
	static final  int SCENE_地图29 = 21;
	static final  int SCENE_地图3 = 22;
	static final  int SCENE_地图30 = 23;
	static final  int SCENE_地图4 = 24;
	static final  int SCENE_地图5 = 25;
	static final  int SCENE_地图6 = 26;
	static final  int SCENE_地图7 = 27;
	static final  int SCENE_地图8 = 28;
	static final  int SCENE_地图9 = 29;
	/**
	 * Image ids passed to TileMap.drawTile and markDirty. Some share a value: IMG_主菜单提示 and
	 * IMG_主提示 are both 256, and IMG_choiceback1 and IMG_choicenum are both 288, so each pair draws
	 * the same tile.
	 */
	static final  int IMG_旧回忆 = 1632;
	static final  int IMG_返回 = 48;
	static final  int IMG_透明点 = 8;
	static final  int IMG_否 = 24;
	static final  int IMG_主菜单提示 = 256;
	static final  int IMG_买人物加速高亮 = 1544;
	static final  int IMG_小球已经释放 = 1032;
	static final  int IMG_第几关数字1 = 1408;
	static final  int IMG_确定 = 56;
	static final  int IMG_第几关 = 1584;
	static final  int IMG_num = 960;
	static final  int IMG_小球 = 1008;
	static final  int IMG_状态栏 = 1040;
	static final  int IMG_提示 = 992;
	static final  int IMG_左箭头 = 136;
	static final  int IMG_买生命高亮 = 1560;
	static final  int IMG_买生命 = 1536;
	static final  int IMG_choicenumber = 1400;
	static final  int IMG_choiceback1 = 288;
	static final  int IMG_高亮小图标 = 144;
	static final  int IMG_x = 128;
	static final  int IMG_人物加速图标 = 1624;
	static final  int IMG_胜利 = 1576;
	static final  int IMG_choicenum = 288;
	static final  int IMG_右箭头 = 138;
	static final  int IMG_第几关数字 = 1416;
	static final  int IMG_可以释放小球 = 1024;
	static final  int IMG_失败 = 1568;
	static final  int IMG_买球加速 = 1528;
	static final  int IMG_苹果 = 944;
	static final  int IMG_是 = 32;
	static final  int IMG_球加速图标 = 1616;
	static final  int IMG_底板 = 984;
	static final  int IMG_买人物加速 = 1520;
	static final  int IMG_买球加速高亮 = 1552;
	static final  int IMG_主提示 = 256;
	static final  int IMG_蘑菇 = 752;
	static final  int IMG_排行榜 = 1640;
	/**
	 * Animation ids passed to TileMap.drawCell and markAnimationDirty. The monster tables below
	 * index them by npcType 0 to 3.
	 */
	static final  int ACT_怪2正走 = 0;
	static final  int ACT_怪3正走 = 1;
	static final  int ACT_怪1正走死 = 2;
	static final  int ACT_怪3发火 = 3;
	static final  int ACT_主角后站 = 4;
	static final  int ACT_爆花 = 5;
	static final  int ACT_怪4死亡 = 6;
	static final  int ACT_怪3侧走 = 7;
	static final  int ACT_主角侧面站 = 8;
	static final  int ACT_怪1侧走 = 9;
	static final  int ACT_怪3背走 = 10;
	static final  int ACT_左 = 11;
	static final  int ACT_主角死亡 = 12;
	static final  int ACT_上 = 13;
	static final  int ACT_右 = 14;
	static final  int ACT_主角胜利 = 15;
	static final  int ACT_怪3死亡 = 16;
	static final  int ACT_怪4侧走 = 17;
	static final  int ACT_主角背面走 = 18;
	static final  int ACT_下 = 19;
	static final  int ACT_怪2死 = 20;
	static final  int ACT_怪4背走 = 21;
	static final  int ACT_怪2侧走 = 22;
	static final  int ACT_怪2背走 = 23;
	static final  int ACT_主角正面走 = 24;
	static final  int ACT_主角被火烧死 = 25;
	static final  int ACT_怪1正走 = 26;
	static final  int ACT_怪4正走 = 27;
	static final  int ACT_怪1背走 = 28;
	static final  int ACT_主角正面站 = 29;
	static final  int ACT_主角侧面走 = 30;
	/**
	 * Cell attribute codes read from TileMap.tileRows. ATTR_GO marks walkable cells for the
	 * movement tests, ATTR_随机 marks cells where a monster may choose a new direction, and ATTR_1
	 * to ATTR_4 spawn monster types 0 to 3 in playInit.
	 */
	static final  int ATTR_随机 = 0;
	static final  int ATTR_3 = 1;
	static final  int ATTR_复活点P = 2;
	static final  int ATTR_桃子 = 3;
	static final  int ATTR_1 = 4;
	static final  int ATTR_复活点N = 5;
	static final  int ATTR_2 = 6;
	static final  int ATTR_GO = 7;
	static final  int ATTR_4 = 8;
	static final  int ATTR_蘑菇 = 9;
	private static final boolean OK_LEFT = true ;
	private static final int SCREENH = 160;
	private static final int SCREENW = 128;
	private static int flagNo;
	private static int winRightX;
	private static int currMaxX = 0;
	private static int currMinX = 1000;
	private static boolean gameFirst = true;
	private static boolean pauseGame;
	private static boolean isInGame;
	private static boolean isSound;
	private static int previousKey;
	private static int currentKey;
	private static int released_key;
	private static int menuNo;
	private static int lives = 3;
	private static int gameState;
	/**
	 * onPlay shows the low-magic message only while this counter is below 30 and counts it up each
	 * frame, so a starting value of 100 shows nothing.
	 */
	private static int noMgcTime = 100;
	private static nThread th;
	private static GCanvas instance;
	protected static int loop;
	private static int[] screenFlag;
	private static final int hitAreaY = 9;
	private static int hitAreaX = 30;
	private static int hitPower = 18;
	private static int magic = 100;
	private static int lifeblood = 180;
	private static int frameNo;
	private static int addX = 3;
	private static int addY = 3;
	private static int hitType;
	private static int playerX;
	private static int playerY;
	private static boolean noLives = false;
	/**
	 * NpcCount counts monsters spawned so far and npcNumber is the kill target for the current
	 * scene. When killNumber reaches npcNumber, updateNPC switches the player to STATE_WIN.
	 */
	private static int NpcCount = 0;
	private static int npcNumber = 0;
	private static int killNumber = 0;
	private static int relivePX = 0;
	private static int relivePY = 0;
	private static int reliveNX = 0;
	private static int reliveNY = 0;
	private static int AureDy = 0;
	private static boolean anomalism = false;
	private static boolean CanSet = false;
	private static boolean CanHarvest = false;
	private static boolean screenRoll = false;
	private static int pSpeedup = 0;
	private static int bSpeedup = 0;
	private static int effectTimeP = 0;
	private static int effectTimeB = 0;
	private static int effectTimeS = 0;
	private static int flip;
	private static int imageID;
	private static int preImage;
	private static int bickerTime;
	private static boolean threeFire;
	private static boolean geneHited;
	private static boolean isLashFire;
	private static boolean bicker;
	private static boolean keyDeal;
	/**
	 * Effect sprite drawn by drawPlayer. It is dropped once drawCell wraps its frame number back
	 * to 0, so it plays through a single time.
	 */
	private static Aureole aureole;
	private static NPC tmpNpc;
	private static int score = 0;
	private static boolean bossDeaded = false;
	private static int randState;
	private static Random random;
	private static int compDistX;
	private static int compDistY;
	private static int compDistBx;
	private static int compDistBy;
	private static int npcNum;
	private static int actNpcNum;
	private static int bsFullBlood = 250;
	private static int npctype;
	private static boolean showBBlood;
	/**
	 * Holds at most 30 monsters. updateNPC keeps the array ordered by Y, with the largest Y at
	 * index 0, and a slot becomes null once its monster finishes dying.
	 */
	private static NPC[] activeNPC;
	private static Aureole[] eatable;
	/**
	 * Player states handled by the switch in updatePlayer. STATE_Can is set after a fire press and
	 * just holds frame 0.
	 */
	private static final int STATE_STEPPED = 0;
	private static final int STATE_STAND = 1;
	private static final int STATE_FALLDOWN = 2;
	private static final int STATE_Can = 3;
	private static final int STATE_RESET = 6;
	private static final int STATE_OVER = 7;
	private static final int STATE_WIN = 8;
	private static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final Font fntSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * playerAct lists every animation id the player needs, and loadRes marks each one dirty so its
	 * frames load with the level. The monster tables are indexed by npcType, so a new monster type
	 * needs an entry in each of them.
	 */
	private static final int[] playerAct = {ACT_主角正面站, ACT_主角正面走, ACT_主角死亡, ACT_主角后站, ACT_主角背面走,
			ACT_主角侧面站, ACT_主角侧面走, ACT_主角胜利, ACT_爆花, ACT_主角被火烧死, ACT_上, ACT_下, ACT_右, ACT_左};
	private static final int[] monstZMAct = {ACT_怪1正走, ACT_怪2正走, ACT_怪3正走, ACT_怪4正走};
	private static final int[] monstCMAct = {ACT_怪1侧走, ACT_怪2侧走, ACT_怪3侧走, ACT_怪4侧走};
	private static final int[] monstBMAct = {ACT_怪1背走, ACT_怪2背走, ACT_怪3背走, ACT_怪4背走};
	private static final int[] monstFall = {ACT_怪1正走死, ACT_怪2死, ACT_怪3死亡, ACT_怪4死亡};
	private static final int[] monstAttack = {ACT_怪3发火};
	private static int bossStand;
	private static int bossGo;
	private static int bossFall;
	private static int bossGeneAtt;
	private static int bossEspeAtt;
	private static int bossBeAtted;
	private static int playState = STATE_STAND;
	private static boolean lifeInfinite = false;
	private static boolean magicInfinite;
	private static boolean invincible;
	private static boolean arrowCleft;
	/**
	 * The repaint thread starts here, so paint can run as soon as the constructor returns. ST_LOGO
	 * is 0, the same as the default value of gameState.
	 */
	GCanvas()
	{
		setFullScreenMode(true);
		instance = this;
		new Thread( this ).start();

		random = new Random();
		TileMap.loadMap();
        gameState = ST_LOGO;
	}
	/**
	 * While pauseGame is true, paint returns at once, so nothing is drawn and no input is handled.
	 * The canvas is shown again in either case.
	 */
	final static void pause(boolean on)
	{
		pauseGame = on;
		Display.getDisplay(HMIDlet.instance).setCurrent(instance);
	}

	/**
	 * Runs when the canvas goes to the background. During play (only after the level has loaded)
	 * and on the level-end screen it switches to the menu, so the player comes back to a menu
	 * rather than straight into the action. The menu music player is closed and dropped because
	 * playLogoMusic creates a new one.
	 */
	protected void hideNotify()
	{//进入后台时回到菜单，并关闭菜单音乐
		if(gameState == ST_PLAY)
			if(loaded)
			{
				initMenu();
				menuNo = 0;
			}
		if(gameState == ST_END)
		{
			initMenu();
			menuNo = 0;
			}
		if(bossDeaded)
		{
			actCyc =0;
		}
		if(MenuSound != null)
		{
			try{
				MenuSound.close();
				MenuSound = null;
			}catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		if(OldBG != null)
		{
			OldBG.close();
		}
	}
	/**
	 * The first two entries of both menus are rebuilt on every call so their text matches whether
	 * a game is in progress and whether sound is on. The call also always switches to ST_MENU.
	 */
	static final void initMenu()
	{
		GAME_MENU[0] =  isInGame ? "继续游戏" : "开始游戏" ;
        LOGO_MENU[0] =  isInGame ? "继续游戏" : "开始游戏" ;
        GAME_MENU[1] =  isSound ? "音效: 开" : "音效: 关";
        LOGO_MENU[1] =  isSound ? "音效: 开" : "音效: 关";
		gameState = ST_MENU;
	}

	/**
	 * Each call draws one frame. Any Throwable from a screen handler goes to Debuger.onErr with a
	 * tag built from the current state, so the repaint loop keeps running.
	 */
	protected void paint(Graphics g)
	{
        try{
		if (pauseGame)
			return;
        loop ++;
		switch (gameState)
		{
			case ST_LOGO:
				onLogo(g);
				break;
			case ST_ASKSOUND:
				onAskSound(g);
				break;
			case ST_MENU:
				onMenu(g);
				break;
			case ST_ASKEXIT:
				onAskExit(g);
				break;
			case ST_PLAY:
				// On the first frames of a level only initLevel runs; it draws the loading bar
				// until loadRes has set loaded. It returns early without clearing keys, so keys
				// pressed while loading stay pending.
				if(gameFirst)
				{
					clearKey();
					initLevel(g,level);
					isInGame = true;
                    return ;
				}
				onPlay(g);
                // currentKey is tested here because onPlay has already emptied pressedKey. During
                // play, keyPressed sets currentKey to MENU when the left soft key is pressed.
                if((currentKey & MENU) != 0)
                {
                	clearKey();
                	initMenu();
				}
				clearKey();
				break;
			case ST_ABOUT:
			{
	    		final String about = "[游戏名称]:仙 境 之 旅 \n" +
	    		"[容量]:110k\n[版本号]:1.0.0\n"+
	    		"[提供商]:示例公司 \n \n \n ..";
	    		showText(g,about, "关于游戏");
	            drawBgAndBtn(g);
			}
				break;
			case ST_HELP:
			{
            	final String help=
            		"[游戏规则]:\n"+
            		"游戏共30关，玩家共有3次重生的机会。" +
            		"\n按5键,放下球,再按5键,把球收回来," +
            		"在收球过程中,"+
            		"球所碰到的怪物,都会被消灭。"+
            		"\n胜利条件是消灭所有敌人。"+
            		"\n\n[操作说明]:\n" +
            		"2/ 向上走\n" +
            		"4/ 向左走\n" +
            		"6/ 向右走\n" +
            		"8/ 向下走\n" +
            		"5/放收球\n"+
            		"左软键弹出菜单\n" +
					"中间键确定\n" +
					"右软键返回。\n" +
            		"   注  意 : \n"+
            		"在发送信息时请稍等,\n"+
            		"让其自动返回游戏小菜单.\n"+
            		" \n ..";
	    		showText(g,help,"游戏帮助");
	            drawBgAndBtn(g);
				break;
			}
			case ST_PASS:
				onPass(g);
				break;
			case ST_END:
				turnNextGate();
				break;
			// The score store is read again on every frame while the table is shown, so the table
			// always reflects the latest writeRecord.
			case ST_TIER:
				loadScore();
				onTier(g);
			break;
			case ST_ASKRETURN:
				onAskReturn(g);
				break;
			case ST_IMPORT:
				rendImportFrame(g);
			break;
			case ST_OLD:
            	try{
				onOld(g,levellist[0]);
            	}catch(Throwable ex)
            	{
            		Debuger.onErr(ex, "old"+gameState);
            	}
				break;
			case ST_SHOPPING:
				onShopping(g);	
			break;
		}
        }catch(Throwable t)
        {
        	Debuger.onErr(t, "ok"+gameState);
        }
	}
	/**
	 * ShopChoice indexes the three shop items. ChoiceY is the y of the highlighted row: 25, 55 or
	 * 85, matching the rows drawn below.
	 */
	private static int ShopChoice = 0;
	private static int ChoiceY = 25;
	/**
	 * Each frame of the shop screen draws the items and the highlight. It then handles at most one
	 * action, in this order: down or right, up or left, OK, cancel. OK sends the purchase message
	 * and returns to play whether or not the send succeeds, and only a successful send grants the
	 * item.
	 */
	private void onShopping(Graphics g)
	{
		int[] ShopList = {IMG_买人物加速高亮,IMG_买球加速高亮,IMG_买生命高亮};
		// The 2-pixel tile is repeated 65 times, from x 0 to x 128, to cover the top strip.
		for(int i = 0;i<=128;i+=2)
		TileMap.drawTile(g, IMG_透明点, i, 0, Graphics.TOP|Graphics.LEFT);
		TileMap.drawTile(g, IMG_买人物加速, 30, 25, Graphics.TOP|Graphics.LEFT);
		TileMap.drawTile(g, IMG_买球加速, 30, 55, Graphics.TOP|Graphics.LEFT);
		TileMap.drawTile(g, IMG_买生命, 30, 85, Graphics.TOP|Graphics.LEFT);
		TileMap.drawTile(g, ShopList[ShopChoice], 30, ChoiceY, Graphics.TOP|Graphics.LEFT);
		for(int i = 0;i<=128;i+=2)
		TileMap.drawTile(g, IMG_底板, i, 110, Graphics.TOP|Graphics.LEFT);
		// The nested tests give down or right priority over up or left, and both over OK and
		// cancel. Moving the selection never buys anything in the same frame.
		if (!isKey(DOWN) && !isKey(RIGHT))
		{
			if (!isKey(UP) && !isKey(LEFT))
			{
				if (isKey(OK))
				{
					TileMap.drawTile(g, IMG_底板, 0, 108, Graphics.TOP|Graphics.LEFT);
					switch(ShopChoice)
					{
						case 0:
							// A successful send adds 1 to pSpeedup. playKey adds it to the base
							// step of 4, so one purchase moves the player 5 pixels per frame.
							if(sendSMS("123456789", "PRODUCT_CODE_1"+strLine))
							{
								g.setColor(0xff0000);
								g.drawString("正在发送中....", 40, 130, Graphics.TOP|Graphics.LEFT);
								pSpeedup+=1;
								Display.getDisplay(HMIDlet.instance).setCurrent(instance);
						        gameState = ST_PLAY;
							}else
							{
								Display.getDisplay(HMIDlet.instance).setCurrent(instance);
						        gameState = ST_PLAY;
							}
							break;
						case 1:
							// The fast ball can be bought only once: while speed is true this
							// branch just shows a message. With speed set, rendBall moves the ball
							// one path point per frame instead of two steps per point.
							if(speed == false)
							{
								if(sendSMS("123456789", "PRODUCT_CODE_1"+strLine))
								{
									g.setColor(0xff0000);
									g.drawString("正在发送中....", 40, 130, Graphics.TOP|Graphics.LEFT);
									speed = true;
							        gameState = ST_PLAY;
									Display.getDisplay(HMIDlet.instance).setCurrent(instance);
								}else
								{
									Display.getDisplay(HMIDlet.instance).setCurrent(instance);
							        gameState = ST_PLAY;
								}
								System.out.println("asdf654as65d4f");
							}else
							{
								g.setColor(0xff0000);
								g.drawString("您已经购买了.谢谢!", 40, 130, Graphics.TOP|Graphics.LEFT);
								Display.getDisplay(HMIDlet.instance).setCurrent(instance);
						        gameState = ST_PLAY;
							}
							System.out.println("bbbbbbbbbbb");
							break;
						case 2:
							if(sendSMS("123456789", "PRODUCT_CODE_2"+strLine))
							{
								g.setColor(0xff0000);
								g.drawString("正在发送中....", 40, 130, Graphics.TOP|Graphics.LEFT);
								// Four lives are added, and noLives is cleared so onPlay stops
								// drawing the failure banner.
								lives+=4;
								if(lives >0)
								noLives  = false;
						        gameState = ST_PLAY;
								Display.getDisplay(HMIDlet.instance).setCurrent(instance);
							}else
							{
								Display.getDisplay(HMIDlet.instance).setCurrent(instance);
						        gameState = ST_PLAY;
							}
							break;											
					}
					// State is saved after every OK press, whether or not the send worked. The
					// saved lives, speed-ups and fast-ball flag then reload through loadSave at
					// the next level load.
					saveState();
		    	}else if(isKey(CANCEL))
				{
					gameState = ST_PLAY;
				}
			} else if (ShopChoice > 0)
			{
				ShopChoice --;
			}
		} else if (ShopChoice < (ShopList.length - 1)) {
			ShopChoice++;
		}
		// ChoiceY is set here, after the highlight has already been drawn, so a moved selection
		// shows its new highlight image this frame and its new position on the next one.
		if (ShopChoice == 0)
		{
			ChoiceY = 25;
			g.setColor(0);
			g.drawString("说明:提升人物行动速度.",4, 115, Graphics.TOP|Graphics.LEFT);
			g.setColor(0x55ff);
			g.drawString("资费:2元( 永远使用 )",4, 130, Graphics.TOP|Graphics.LEFT);
		} else if (ShopChoice == 1)
		{
			ChoiceY = 55;
			g.setColor(0);
			g.drawString("说明:提升球的移动速度.",4, 115, Graphics.TOP|Graphics.LEFT);
			g.setColor(0x55ff);
			g.drawString("资费:2元( 永远使用 )",4, 130, Graphics.TOP|Graphics.LEFT);
			g.drawString("( 此物品只能够买一只. )",6, 145, Graphics.TOP|Graphics.LEFT);			
		} else if (ShopChoice == 2)
		{
			ChoiceY = 85;
			g.setColor(0);
			g.drawString("说明:提升人物生命总数.",4, 115, Graphics.TOP|Graphics.LEFT);
			g.setColor(0x55ff);
			g.drawString("资费:2元( 永远使用 )",4, 130, Graphics.TOP|Graphics.LEFT);
		 }
		TileMap.drawTile(g, IMG_确定, 0, 160, Graphics.LEFT|Graphics.BOTTOM);
		TileMap.drawTile(g, IMG_返回, 128, 160, Graphics.RIGHT|Graphics.BOTTOM);
		clearKey();
	}
	/**
	 * Level-select screen. aclist holds the x row and the y row of 30 map icons, and maplist turns
	 * a 1-based level number into a scene id; for example, choiceLevel 2 gives maplist[1] = 11,
	 * which is SCENE_地图2. Icons are lit for levels below toplevel, and the selection is limited to
	 * 1 through toplevel.
	 */
	private void onOld(Graphics g,int toplevel)
	{
		int a = 0;
		int[][] aclist ={
				{  3,19,34,43,56,77,89,106,110, 92, 72, 54, 56, 75, 98,116,112,100,113,96,73,52,34,16, 1,16,37,46,27,5} , 
				{ 52,45,51,39,27,26,15, 21, 39, 47,56, 65, 80, 81, 70,82,100,114,129,137,130,126,138,141,129,116,114,102,95,100	}				
		};
		int[] maplist = {0,11,22,24,25,26,27,28,29,1,2,3,4,5,6,7,8,9,10,12,13,14,15,16,17,18,19,20,21,23};
		try	{
			TileMap.drawTile(g,IMG_旧回忆, 0, 0, Graphics.TOP|Graphics.LEFT);
		}catch(Throwable ex)
		{
			Debuger.onErr(ex, "odrawI"+gameState);
		}
		// menuLoopDisp bounces between 0 and 2. Counting up, it reaches 2 and flips direction;
		// counting down, it reaches 0 and flips again. This makes the ball marker bob by up to 2
		// pixels.
		if (arrowCleft && --menuLoopDisp <= 0 || !arrowCleft && ++menuLoopDisp >= 2) 
		{
			arrowCleft = !arrowCleft;
		}
		try
		{
			for(a = 0;a < toplevel;a++)
			{
				TileMap.drawTile(g, IMG_高亮小图标, aclist[0][a], aclist[1][a], Graphics.TOP|Graphics.LEFT);
			}
				// choiceLevel must be at least 1 here. onMenu sets it from levellist[0], which
				// loadScore fills with 1 when the store is empty.
				TileMap.drawTile(g, IMG_小球, aclist[0][choiceLevel-1]-2, aclist[1][choiceLevel-1]-18-menuLoopDisp, Graphics.TOP|Graphics.LEFT);
		}catch(Throwable ex)
		{
			Debuger.onErr(ex, "odI"+gameState);
		}
		if (isKey(UP)|| isKey(LEFT))
        {
                if (choiceLevel > 1)
                {
                        choiceLevel--;
                }
        } else if (isKey(DOWN)|| isKey(RIGHT))
        {
                if (choiceLevel < toplevel)
                {
                        choiceLevel++;
                }
        }
		try
		{
			TileMap.drawTile(g, IMG_确定, 0, 160, Graphics.LEFT|Graphics.BOTTOM);
			TileMap.drawTile(g, IMG_返回, 128, 160, Graphics.RIGHT|Graphics.BOTTOM);
		}catch(Throwable ex)
		{
			Debuger.onErr(ex, "odIsure"+gameState);
		}
		drawNumber(g,choiceLevel,IMG_choiceback1,0,15,6,8, 8);
		if (isKey(OK))//确定
		{
			// Only the scene and the level number are set here. The actual load happens on later
			// ST_PLAY frames through initLevel, which runs while gameFirst is true.
			level = maplist[choiceLevel-1];
			levelNumber = choiceLevel;
			score = 0;
	        gameState = ST_PLAY;
			try {
				if (OldBG != null)
					OldBG.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}else if (isKey(CANCEL))
		{
			gameState = ST_MENU;
			try {
				if (OldBG != null)
					OldBG.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		clearKey();
	}
	/**
	 * Draws each decimal digit of num from a horizontal strip of digit images. The clip is set to
	 * a w by h window, and the strip is shifted left by n times w so digit n falls inside the
	 * window. For num 12, w 8 and x 15, digit 1 is drawn with the strip at x 7 in window 15, and
	 * digit 2 with the strip at x 7 in window 23. The full clip is restored at the end.
	 */
	private static final void drawNumber(Graphics g,int num,int imageid,int dis,int x,int y,int w,int h)
	{
		int nx = x;
		String s =num+"";
		int i = 0;
		for(; i < s.length();)
		{
			// Reading substring(i++, i) takes one character and advances i, so the loop needs no
			// increment clause.
			int n = Integer.parseInt(s.substring(i++, i));
			g.setClip(nx,y,w,h);
			TileMap.drawTile(g, imageid, nx-n*w, y, Graphics.TOP|Graphics.LEFT);
			nx = nx + w + dis;
		}
		g.setClip(0, 0, 128, 160);
	}
	private TextField nameTextField;
	private Command okCommand;
	/**
	 * Builds a name-entry form that accepts at most 4 characters and shows it in place of the
	 * canvas. commandAction handles the two commands: saving the score or returning to the menu.
	 */
	private void rendImportFrame(Graphics g)
	{
        Form f = new Form("开始记录");
        nameTextField = new TextField("输入姓名", "", 4, TextField.ANY);
        f.append(nameTextField);
        okCommand = new Command("确认", Command.OK,1);
        f.addCommand(okCommand);
        f.addCommand(new Command("不保存", Command.CANCEL,2));
        f.setCommandListener(this);
        Display.getDisplay(HMIDlet.instance).setCurrent(f);
	}
	private static int place;
	private static int glint;
	/**
	 * High-score table. The rows are 16 pixels apart, and OK returns to the menu. The row at
	 * place, the 1-based rank set by saveRecord, is outlined on every other frame so it blinks.
	 */
	private void onTier(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		TileMap.drawTile(g, IMG_排行榜, 0, 0, Graphics.TOP|Graphics.LEFT);
		TileMap.drawTile(g, IMG_返回, 0, 160, Graphics.LEFT|Graphics.BOTTOM);
		if(isKey(OK))
			initMenu();
		g.setColor(0xff00ff);
		if(place>0&&place<9)
		if(glint++ % 2 == 0)
		g.drawRect(2, 13+16*place, 127, 16);
		for(int i=0;i<8;i++)
		{
			if(scorelist1 !=null)
			{
				g.setColor(0x2121ef);
				g.drawString(namelist1[i], 48, 41+16*i, Graphics.BASELINE|Graphics.HCENTER);
				drawNum(scorelist1[i], 78, 31+16*i, 6, g, IMG_num);
			}
		}
		clearKey();
	}
	/**
	 * OK ends the current game. Tiles are unloaded and level, levelNumber and the per-game flags
	 * are reset, so the next start reloads the first scene and onMenu reloads its images and
	 * resets lives to 3.
	 */
	private static void onAskReturn(Graphics g)
	{
		drawBgAndBtn(g);

		if (isKey(OK))
		{	
			TileMap.unloadClean();
			System.gc();
			isloaded = false;
			level = 0;
			levelNumber = 1;
        	menuNo = 0;
			actCyc = 0;
			allNPCs = null;
			activeNPC = null;
			eatable =null;
			gameFirst = true;
			loaded = false;
			newThread = false;
			isInGame = false;
			bossDeaded = false;
			speed = false;
			initMenu();
		} else if (isKey(CANCEL))
		{
			gameState = ST_MENU;
		}

		clearKey();
	}

	/**
	 * pressedKey keeps every key pressed since the last clearKey, so more than one bit can be set
	 * in the same frame.
	 */
	protected static final boolean isKey(int key)
	{
		return (pressedKey & key) != 0;
	}
	/**
	 * Clearing loaded and setting gameFirst makes the next ST_PLAY frame load the current level
	 * again from scratch.
	 */
	private static void onPass(Graphics g)
	{
		gameFirst = true;
		loaded = false;
		newThread = false;
		gameState = ST_PLAY;
	}
	private static Image img = null;
	private static Image back = null;
	static long FirstRunTime;
	private static long currentTime;
	private static long previousTime;
	private static long fireTime;
	/**
	 * Paced by the global frame counter loop, which paint increments before dispatching. With step
	 * 10 and two names, an image loads at loop 1 and loop 11, and the screen moves on to the sound
	 * prompt at loop 14.
	 */
	private static final void onLogo(Graphics g)
	{
		String[] LOGO_NAME = {"/logo.png", "/logo.png"};
		final int step = 10;
		final int n = LOGO_NAME.length;
		if (loop >= n * step - 6 )
		{
			LOGO_NAME = null;
			gameState = ST_ASKSOUND;
		} else
		{
			if (loop % step == 1)//每次实现加载一张图片
			{
				int tn = loop / step;
				img = getImage(LOGO_NAME[tn]);
			}
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 160);
			g.drawImage(img, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
		}
		clearKey();
	}
	private static int fireCount;
	/**
	 * Toggles sound on or off, creates or closes the players through setSoundPlay, and rebuilds
	 * the menu labels so the sound entry shows the new setting.
	 */
	private final void setSound()
	{
		isSound = !isSound;
		setSoundPlay(isSound);
		initMenu();
	}
	/**
	 * The menu tiles are marked dirty and loaded on every frame while this prompt is shown. OK
	 * turns sound on, because isSound starts false, and starts the logo music; cancel goes to the
	 * menu with sound off.
	 */
	private final void onAskSound(Graphics g)
	{
    	TileMap.markDirty(IMG_确定);
    	TileMap.markDirty(IMG_返回);
    	TileMap.markDirty(IMG_右箭头);
    	TileMap.markDirty(IMG_左箭头);
    	TileMap.markDirty(IMG_排行榜);
    	TileMap.markDirty(IMG_num);
    	TileMap.markDirty(IMG_小球);
    	TileMap.markDirty(IMG_choicenum);
    	TileMap.markDirty(IMG_旧回忆);
    	TileMap.markDirty(IMG_高亮小图标);
    	TileMap.markDirty(IMG_choicenum);
    	TileMap.loadDirtyTiles();
        back = getImage("/back.png");
		try {
			drawBgAndBtn(g);
	   	}catch(Throwable e)
    	{
    		Debuger.onErr(e, "drawBg");
    	}
    	try{
		if (isKey(OK))//打开关闭声音
		{
			setSound();
			//如果打开声音立即播放音乐
			playLogoMusic();
			initMenu();
		} else if (isKey(CANCEL))//直接进主菜单
		{
			initMenu();
		}
		clearKey();
    	}catch(Throwable e)
    	{
    		Debuger.onErr(e, "ok cancel");
    	}
	}

	/**
	 * Any failure, such as a missing resource, gives null. Callers check for null only before
	 * caching the result.
	 */
	final static Image getImage(String name)
	{
		try
		{
			return Image.createImage(name);
		} catch (Throwable ex)
		{
		}
		return null;
	}

	/**
	 * Draws the background and soft-key labels for the current state. back.png is tiled every 8
	 * pixels across the top. For the yes/no prompts, the question text and the 是 and 否 characters
	 * are drawn in the bottom corners.
	 */
	private static void drawBgAndBtn(Graphics g)
	{
		if(gameState ==ST_MENU)
		{
			if(isInGame||showCipherMenu)
			{
				if(back == null)
    				back = getImage("/back.png");
				for (int background = 0; background < SCREENW; background += 8)
				g.drawImage(back,background, 0,Graphics.TOP|Graphics.LEFT);
				TileMap.drawTile(g, IMG_返回, 128, 160, Graphics.RIGHT|Graphics.BOTTOM);
        	}
			TileMap.drawTile(g, IMG_确定, 0, 160, Graphics.LEFT|Graphics.BOTTOM);
    	}else if(gameState ==ST_PLAY)
		{
			if(back == null)
				back = getImage("/back.png");
			for (int background = 0; background < SCREENW; background += 8)
				g.drawImage(back,background, 0,Graphics.TOP|Graphics.LEFT);
		}else if(gameState == ST_HELP ||gameState == ST_ABOUT)
		{
			TileMap.drawTile(g, IMG_返回, 118, 160, Graphics.RIGHT|Graphics.BOTTOM);
		}
    	else{
			String strMessage = "";
			if(back == null)
				back = getImage("/back.png");
				for (int background = 0; background < SCREENW; background += 8)
				g.drawImage(back,background, 0,Graphics.TOP|Graphics.LEFT);
			if (gameState == ST_ASKSOUND)
			{
				strMessage = "是否打开音效?";
			} else if (gameState == ST_ASKEXIT)
			{
				strMessage = "是否离开游戏?";
			} else if (gameState == ST_ASKRETURN)
			{
				strMessage = "是否结束当前游戏?";
			} 
			g.setColor(0xbb00ff);
			g.drawString(strMessage, 64, 80, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawChar('是', 0, 160, Graphics.LEFT|Graphics.BOTTOM);
			g.drawChar('否', 128, 160, Graphics.RIGHT|Graphics.BOTTOM);
		}
	}

	private static final void onAskExit(Graphics g)
	{
		g.setColor(0x000);
		g.fillRect(0, 0, SCREENW, SCREENH);
		drawBgAndBtn(g);

		if (isKey(OK))
		{
			HMIDlet.quitApp();
		} else if (isKey(CANCEL))
		{
			gameState = ST_MENU;}
		clearKey();
	}

	/**
	 * End-of-level screen, run for ST_END. actCyc starts at 0 after STATE_WIN, and the first call
	 * puts every monster into the dying state 6. actCyc rises by 2 each frame, so after about 10
	 * frames it passes 20. From then on any key, or actCyc reaching 100 (it also rises by 1 more
	 * each frame while no key is down), loads the next scene.
	 */
	private static void turnNextGate()
	{
		if (pauseGame)
			return;

		if (actCyc++ == 0)
		{
			keyDeal = false;
			if (activeNPC != null)
			{
				for (int i = 0; i < activeNPC.length; i++)
				{
					if (activeNPC[i] != null)
					{
						activeNPC[i].state = 6;
						activeNPC[i].actCyc = 1;
						// Types below 9 use their own death animation from monstFall; any other
						// type uses bossFall.
						if (activeNPC[i].npcType < 9)
						{
							activeNPC[i].imageID = monstFall[activeNPC[i].npcType];
						} else
						{
							activeNPC[i].imageID = bossFall;
						}
					}
				}
			}
		}
		// Scene 23 is SCENE_地图30, the last level in play order, so the victory image is skipped
		// there and the congratulation text is shown instead.
		if (level != 23)
		TileMap.drawTile(gb, IMG_胜利, 64, 80, Graphics.HCENTER | Graphics.VCENTER);

		if (actCyc++ > 20)
		{
			if(level != 23)
			{
				if (pressedKey !=0 || actCyc++ >=100)
				{
					// The chain follows maplist in onOld: scene ids 0, 11, 22, 24 to 29, 1 to 10,
					// 12 to 21 and 23 are levels 1 to 30. The kill target npcNumber rises by 4
					// every five levels, from 8 up to 28. loadRes holds the same table, so keep
					// the two in step.
					if(level==0)
					{
						level = 11;
						NpcCount = 6;
						npcNumber = 8;
						levelNumber=2;
					}else if(level==11)
					{
						level = 22;
						NpcCount = 6;
						npcNumber = 8;
						levelNumber=3;
					}else if(level==22)
					{
						level = 24;
						NpcCount = 6;
						npcNumber = 8;
						levelNumber=4;
					}else if(level==24)
					{
						level = 25;
						NpcCount = 6;
						npcNumber = 8;
						levelNumber=5;
					}else if(level==25)
					{
						level = 26;
						NpcCount = 6;
						npcNumber = 12;
						levelNumber=6;
					}else if(level==26)
					{
						level = 27;
						NpcCount = 6;
						npcNumber = 12;
						levelNumber=7;
					}else if(level==27)
					{
						level = 28;
						NpcCount = 6;
						npcNumber = 12;
						levelNumber=8;
					}else if(level==28)
					{
						level = 29;
						NpcCount = 6;
						npcNumber = 12;
						levelNumber=9;
					}else if(level==29)
					{
						level = 1;
						NpcCount = 6;
						npcNumber = 12;
						levelNumber=10;
					}else if(level==1)
					{
						level = 2;
						NpcCount = 6;
						npcNumber = 16;
						levelNumber=11;
					}else if(level==2)
					{
						level = 3;
						NpcCount = 6;
						npcNumber = 16;
						levelNumber=12;
					}else if(level==3)
					{
						level = 4;
						NpcCount = 6;
						npcNumber = 16;
						levelNumber=13;
					}else if(level==4)
					{
						level = 5;
						NpcCount = 6;
						npcNumber = 16;
						levelNumber=14;
					}else if(level==5)
					{
						level = 6;
						NpcCount = 6;
						npcNumber = 16;
						levelNumber=15;
					}else if(level==6)
					{
						level = 7;
						NpcCount = 6;
						npcNumber = 20;
						levelNumber=16;
					}else if(level==7)
					{
						level = 8;
						NpcCount = 6;
						npcNumber = 20;
						levelNumber=17;
					}else if(level==8)
					{
						level = 9;
						NpcCount = 6;
						npcNumber = 20;
						levelNumber=18;
					}else if(level==9)
					{
						level = 10;
						NpcCount = 6;
						npcNumber = 20;
						levelNumber=19;
					}else if(level==10)
					{
						level = 12;
						NpcCount = 6;
						npcNumber = 20;
						levelNumber=20;
					}else if(level==12)
					{
						level = 13;
						NpcCount = 6;
						npcNumber = 24;
						levelNumber=21;
					}else if(level==13)
					{
						level = 14;
						NpcCount = 6;
						npcNumber = 24;
						levelNumber=22;
					}else if(level==14)
					{
						level = 15;
						NpcCount = 6;
						npcNumber = 24;
						levelNumber=23;
					}else if(level==15)
					{
						level = 16;
						NpcCount = 6;
						npcNumber = 24;
						levelNumber=24;
					}else if(level==16)
					{
						level = 17;
						NpcCount = 6;
						npcNumber = 24;
						levelNumber=25;
					}else if(level==17)
					{
						level = 18;
						NpcCount = 6;
						npcNumber = 28;
						levelNumber=26;
					}else if(level==18)
					{
						level = 19;
						NpcCount = 6;
						npcNumber = 28;
						levelNumber=27;
					}else if(level==19)
					{
						level = 20;
						NpcCount = 6;
						npcNumber = 28;
						levelNumber=28;
					}else if(level==20)
					{
						level = 21;
						NpcCount = 6;
						npcNumber = 28;
						levelNumber=29;
					}else if(level==21)
					{
						level = 23;
						NpcCount = 6;
						npcNumber = 28;
						levelNumber=30;
					}
					actCyc = 0;
					System.gc();
					gameFirst = true;
					loaded = false;
					newThread = false;
					TileMap.scrollX = 8;
					TileMap.scrollY = -16;
					gameState = ST_PLAY;
				}
			}else{
				// After the last level, any key resets lives and per-game flags and moves to
				// ST_IMPORT, where the player enters a name for the high-score table.
				paintMessage("您通关了!!", 0, 40);
				paintMessage("恭喜...", 0, 60);
				if (pressedKey !=0)
				{
					level = 0;
					lives = 3;
					activeNPC = null;
					eatable =null;
					isInGame = false;
					gameFirst = true;
					loaded = false;
					newThread = false;
					bossDeaded = false;	
					keyDeal = true;
					actCyc = 0;
					TileMap.scrollX = 8;
					TileMap.scrollY = -16;
					gameState = ST_IMPORT;
				}
			}
		}
		clearKey();
	}

	/**
	 * mctime counts how many keys of the menu key sequence have matched so far.
	 */
	private static int mctime = 0;
	private static boolean check = true;
	private static int pressedKey;
	private static int releasedKey;
	/**
	 * Bit flags for the logical keys. The centre key and the 5 key set both OK and FIRE, so one
	 * press can confirm in a menu and fire during play.
	 */
	final static int MENU = 1;
	final static int CANCEL = 2;
	final static int OK = 4;
	final static int UP = 8;
	final static int DOWN = 16;
	final static int LEFT = 32;
	final static int RIGHT = 64;
	final static int FIRE = 128;
	final static int WANG_FIRE = 256;
	final static int START = 512;
	final static int POUND = 1024;
	final static int STAR = 2048;
	final static int WELL = 4096;

	/**
	 * Maps the raw key code to flags and records it. On the menu, the key sequence *, #, 1, 0, 2,
	 * 6 opens the extra menu; any wrong key resets the count to the start.
	 */
	protected void keyPressed(int code)
	{
		int act = getAction(code);
	// The STAR test reads pressedKey before this press is added, so it reacts to a star that is
	// still pending from an earlier press in the same frame.
	if (isKey(STAR))
   { 
   
		      Debuger.show();
   	
   }
		check = true;
		//隐藏功能，秘籍
		if(gameState == ST_MENU)
		if(check == true)
		{
			// Digit, star and pound key codes equal their character codes, so casting the code to
			// char gives the symbol to compare.
			String mcode = ""+(char)code;
			if(mctime == 0)
			{
				if(mcode.equals("*"))
				{
					mctime++;
				}else{
					check = false;
					mctime = 0;
				}}else if(mctime == 1)
				{
					if(mcode.equals("#"))
					{
						mctime++;
					}else{
						check = false;
						mctime = 0;
					}
				}else if(mctime == 2)
				{
					if(mcode.equals("1"))
					{
						mctime++;
					}else{
						check = false;
						mctime = 0;
					}
				}else if(mctime == 3)
				{
					if(mcode.equals("0"))
					{
						mctime++;
					}else{
						check = false;
						mctime = 0;
					}
				}else if(mctime == 4)
				{
					if(mcode.equals("2"))
					{
						mctime++;
					}else{
						check = false;
						mctime = 0;
					}
				}else if(mctime == 5)
				{
					if(mcode.equals("6"))
					{
						showCipherMenu = true;
						menuNo = 0;
						mctime =0;
					}else{
						check = false;
						mctime = 0;
					}
				}
			}

		currentKey = act;
		// released_key is set to a mask of many flags, which never equals a single direction flag.
		// updatePlayer keeps walking while released_key differs from currentKey. For example,
		// pressing RIGHT (64) leaves the mask, so the player moves; releasing it sets released_key
		// to 64 and the player stops.
		released_key = MENU | CANCEL | OK | UP | DOWN | LEFT | RIGHT | WANG_FIRE | START | POUND;

		pressedKey |= act;
	}

	protected void keyReleased(int code)
	{
		int act = getAction(code);
		released_key = act;
		releasedKey |= act;
	}

	/**
	 * Both the negative navigation and soft-key codes and the digit keys 2, 8, 4 and 6 map to the
	 * same directions. The left soft key (-6) gives MENU during play and OK elsewhere, so one key
	 * both opens the pause menu and confirms choices.
	 */
	final private static int getAction(int code)
	{
		switch (code)
		{
			case -6:
				if (gameState == ST_PLAY)
				{
					return MENU;
				}
				return OK;
			case -1:
			case 50:
				return UP;
			case -2:
			case 56:
				return DOWN;
			case -3:
			case 52:
				return LEFT;
			case -4:
			case 54:
				return RIGHT;
			case -5:
			case 53:
				return OK | FIRE;
			case -7: 
				return CANCEL;
			case 51: 
				return WANG_FIRE;
			case 35:
				return POUND;
			case 42:
				return STAR;
			default:
				break;
		}

		return 0;
	}

	protected final static void clearKey()
	{
		pressedKey = 0;
		releasedKey = 0;
	}

	/**
	 * The loop sleeps 80 ms between repaint requests, which gives about 12 frames per second.
	 * repaint only queues a paint, so game logic runs on the display thread inside paint.
	 */
	public void run()
	{
		setFullScreenMode(true);
		while (true)
		{
			try
			{
				Thread.sleep(80);
			} catch (Throwable ex)
			{}

			repaint();
		}
	}
	/**
	 * Screen states that paint dispatches on.
	 */
	private static final int ST_LOGO = 0;
	private static final int ST_ASKSOUND = 1;
	private static final int ST_MENU = 2;
	private static final int ST_ASKEXIT = 3;
	private static final int ST_PLAY = 4;
	private static final int ST_ABOUT = 5;
	private static final int ST_HELP = 6;
	private static final int ST_PASS = 7;
	private static final int ST_END = 8;
	private static final int ST_TIER =9;
	private static final int ST_ASKRETURN=10;
	private static final int ST_IMPORT=11;
	private static final int ST_OLD=12;
	private static final int ST_SHOPPING=13;
	private static int level = 0;
	private static int choiceLevel;
	private static int levelNumber = 1;
	private static boolean loaded;
	/**
	 * The first two entries are filled by initMenu. The switch in onMenu acts on the position of
	 * each entry, so reordering these arrays also needs that switch changed.
	 */
	private static final String[] LOGO_MENU ={"","", "旧回忆", "排行榜", "帮助", "关于", "退出游戏"};
	private static final String[] GAME_MENU ={"","", "帮助", "返回主菜单", "退出游戏"};
	private static final String[] CIPHER_MENU ={"无限生命", " 绝对会败 ", "返回菜单"};
	static private String[] menuItems;
	private static Image imgGameLogo;
	private static boolean dealCipher;
	private static boolean showCipherMenu;
	static private int cipherTimes;
	private static int menuLoopDisp;
	private static boolean isloaded = false;
	/**
	 * Holds up to 32 bytes read by readTXT; it is appended to the purchase message text.
	 */
	private static String strLine ;
	/**
	 * Menu screen. On the first call after startup, or after a game is abandoned, it loads menu
	 * tiles and resets lives to 3. In game, or in the extra menu, every entry is listed with a
	 * marker; otherwise one entry at a time is shown between bouncing arrows. OK runs the action
	 * for the entry at menuNo.
	 */
	private final void onMenu(Graphics g)
	{
		if (!isloaded)
		{
	    	TileMap.markDirty(IMG_确定);
	    	TileMap.markDirty(IMG_返回);
	    	TileMap.markDirty(IMG_右箭头);
	    	TileMap.markDirty(IMG_左箭头);
	    	TileMap.markDirty(IMG_排行榜);
	    	TileMap.markDirty(IMG_num);
	    	TileMap.markDirty(IMG_小球);
	    	TileMap.markDirty(IMG_旧回忆);
	    	TileMap.markDirty(IMG_高亮小图标);
	    	TileMap.markDirty(IMG_choicenum);
	    	TileMap.markDirty(IMG_choicenum);
	    	TileMap.loadDirtyTiles();
			lives = 3;
			isloaded = true;
			System.out.println("Menu load IMG");
		}
		if(showCipherMenu)
			menuItems = CIPHER_MENU;
		else
			if (isInGame)
			menuItems = GAME_MENU;
		else
			menuItems = LOGO_MENU;
		int stringWidth = menuFont.stringWidth(menuItems[menuNo]) + 2;
		int stringHeight = menuFont.getHeight() + 2;
		// Same bounce as in onOld, but between 0 and 4, giving a wider arrow swing.
		if (arrowCleft && --menuLoopDisp <= 0 || !arrowCleft && ++menuLoopDisp >= 4) 
		{
			arrowCleft = !arrowCleft;
		}
		int x, y;
		if (isInGame || showCipherMenu)
		{
			drawBgAndBtn(g);
			if (isKey(UP))
				menuNo--;
			else if (isKey(DOWN))
			{
				menuNo++;
			}
			// The selection wraps around: going up from 0 selects the last entry, and going down
			// past the end selects entry 0.
			if (menuNo < 0)
			{
				menuNo = menuItems.length - 1;
			} else if (menuNo >= menuItems.length)
			{
				menuNo = 0;
			}
			x = SCREENW / 2;
			y = 32;
			for (int i = 0; i < menuItems.length; i++)
			{
				drawColorStr(g, menuItems[i], x, y + stringHeight * i);
			}
			if(showCipherMenu)
			{
				g.setColor(0x1945f8);
				if(lifeInfinite)
				g.drawRect(x-menuFont.stringWidth(menuItems[0])/2, y+0*stringHeight-1,menuFont.stringWidth(menuItems[0]), stringHeight-2);
				if(invincibility)
				g.drawRect(x-menuFont.stringWidth(menuItems[1])/2, y+1*stringHeight-1,menuFont.stringWidth(menuItems[1]), stringHeight-2);
			}
			y = y + menuNo * stringHeight;
		}else
		do{
			g.setColor(0);
			g.fillRect(0, 0, SCREENW , 128 );

			if(imgGameLogo == null)
				imgGameLogo = getImage("/logo.png");
				g.drawImage(imgGameLogo,0, 0,Graphics.LEFT|Graphics.TOP);
			if (isKey(UP) || isKey(LEFT))
			{
				menuNo--;
			} else if (isKey(DOWN) || isKey(RIGHT))
			{
				menuNo++;
			}
			if (menuNo < 0)
			{
				menuNo = menuItems.length - 1;
			} else if (menuNo >= menuItems.length)
			{
				menuNo = 0;
			}
			x = SCREENW / 2;
			y = SCREENH - 25;
			drawColorStr(g, menuItems[menuNo], x, y);
			if(showCipherMenu&&(lifeInfinite&&menuNo==0||invincibility&&menuNo ==1||invincible && menuNo==2))
			g.drawRect(x-stringWidth/2, y-1, stringWidth, 20);
			drawBgAndBtn(g);
		}while(false);
		// The arrows sit 5 pixels outside the text width and move toward it by menuLoopDisp, so
		// they pulse in and out around the entry.
		int leftX = x - stringWidth / 2 - 5;
		int rightX = x + stringWidth / 2 + 5;
		if(menuItems == LOGO_MENU)
		{
			TileMap.drawTile(g, IMG_右箭头, leftX+menuLoopDisp, y + (stringHeight-2)/2, Graphics.RIGHT|Graphics.VCENTER);
			TileMap.drawTile(g, IMG_左箭头, rightX - menuLoopDisp , y + (stringHeight-2)/2  , Graphics.LEFT|Graphics.VCENTER);
		}else
		{
			TileMap.drawTile(g, IMG_小球, leftX +menuLoopDisp , y + (stringHeight-2)/2 , Graphics.RIGHT|Graphics.VCENTER);
		}
		if(dealCipher&&cipherTimes == 4)
		{
			dealCipher = false;	
			cipherTimes = 0;
		menuNo = 0;
			showCipherMenu = true;
			clearKey();
			return;
		}
		if (isKey(OK))
		{

			// In the extra menu, entry 0 toggles lifeInfinite, which keeps lives from dropping in
			// STATE_OVER. Entry 1 toggles invincibility, which skips contact deaths in updateNPC.
			// The active ones are outlined when drawn.
			if(showCipherMenu)
			{
				switch(menuNo)
				{
					case 0:
					lifeInfinite= !lifeInfinite;
					break;
					case 1:
					invincibility = !invincibility;				
					break;
					case 2:
					menuNo =0;
					gameState =ST_MENU;
					showCipherMenu = false;
					break;
				}
			}
			else
			{
					if (isInGame)
				{
					switch (menuNo)
					{
						case 0:
							initPlay();
						break;
						case 1:
							setSound();
						break;
						case 2:
							gameState = ST_HELP;
						break;
						case 3:
							gameState = ST_ASKRETURN;
							break;
						case 4:
							gameState = ST_ASKEXIT;
							break;
					}
				} else
				{
					switch (menuNo)
					{
						case 0:
							if(imgGameLogo != null)
							imgGameLogo =null;
							if(bossDeaded)
							{
								actCyc =0;
							}
							score = 0;
							initPlay();
							break;
						case 1:
							setSound();
							break;
						case 2:
							try{
							loadScore();
							}catch(Throwable ex){
								Debuger.onErr(ex, "loadScore"+gameState);
							}
							// The level of the first high-score entry sets both the starting
							// selection and the highest level onOld allows.
							choiceLevel = levellist[0];
							gameState = ST_OLD;
							break;
						case 3:
							gameState = ST_TIER;
							break;
						case 4:
							gameState = ST_HELP;
							break;
						case 5:
							gameState = ST_ABOUT;
							break;
						case 6:
							gameState = ST_ASKEXIT;
							break;
					}
				}
				cipherTimes = 0;
				dealCipher = false;
			}
		} else if (isKey(CANCEL))
		{
			if (showCipherMenu)
			{
				gameState = ST_MENU;
				showCipherMenu = false;
				menuNo = 0;
			}else if (isInGame)
			{
				initPlay();
				menuNo = 0;
			}
		}
		clearKey();
	}
	/**
	 * The string is drawn at the eight surrounding one-pixel offsets in the outline colour and
	 * then in the centre in the fill colour, which gives outlined text.
	 */
	private static void drawColorStr(Graphics g, String str, int x, int y)
	{
		if (menuItems == LOGO_MENU)
		{
			g.setColor(0x0000ff00);
		} else
		{

			g.setColor(0x00ee00ee);
		}
		g.setFont(menuFont);
		g.drawString(str, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x + 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(str, x - 1, y, Graphics.TOP | Graphics.HCENTER);
		if (menuItems == LOGO_MENU)
		{
			g.setColor(0x00000000);
		} else
		{
			g.setColor(0x00ffffaa);
		}

		g.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Prepares a level. It frees the old tiles, sets npcNumber for the scene (the same table as
	 * turnNextGate, so levels chosen in onOld get the same target), and marks player, monster and
	 * interface images dirty. It then loads the section and tiles and reads the stores. Setting
	 * loaded last is what lets initLevel continue.
	 */
	protected static void loadRes()
	{
		int[] loadImg=
		{	IMG_状态栏,IMG_小球,IMG_人物加速图标,IMG_小球已经释放,IMG_可以释放小球,IMG_排行榜,IMG_球加速图标,
			IMG_主菜单提示,IMG_确定,IMG_右箭头,IMG_左箭头,IMG_返回,
			IMG_num,IMG_蘑菇,IMG_苹果,IMG_第几关,
			IMG_第几关数字1,IMG_胜利,IMG_失败,IMG_小球,
			IMG_choicenum,IMG_choicenum,IMG_x,IMG_底板,
			IMG_买人物加速,IMG_买人物加速高亮,IMG_买球加速,IMG_买球加速高亮,
			IMG_买生命,IMG_买生命高亮,IMG_透明点,IMG_提示,IMG_旧回忆,IMG_高亮小图标
		};

		TileMap.unloadClean();
		System.gc();
		System.out.println("Run "+Runtime.getRuntime().freeMemory());
		// NpcCount starts at 6. updateNPC calls respawnNpc only while NpcCount is below npcNumber,
		// so each respawn counts against the target.
		NpcCount = 6;
		if (level==0)
		{
			levelNumber =1;
			npcNumber =8;
		}else if(level==11)
		{
			npcNumber =8;
		}else if(level==22)
		{
			npcNumber =8;
		}else if(level==24)
		{
			npcNumber =8;
		}else if(level==25)
		{
			npcNumber =8;
		}else if(level==26)
		{
			npcNumber =12;
		}else if(level==27)
		{
			npcNumber =12;
		}else if(level==28)
		{
			npcNumber =12;
		}else if(level==29)
		{
			npcNumber =12;
		}else if(level==1)
		{
			npcNumber =12;
		}else if(level==2)
		{
			npcNumber =16;
		}else if(level==3)
		{
			npcNumber =16;
		}else if(level==4)
		{
			npcNumber =16;
		}else if(level==5)
		{
			npcNumber =16;
		}else if(level==6)
		{
			npcNumber =16;
		}else if(level==7)
		{
			npcNumber =20;
		}else if(level==8)
		{
			npcNumber =20;
		}else if(level==9)
		{
			npcNumber =20;
		}else if(level==10)
		{
			npcNumber =20;
		}else if(level==12)
		{
			npcNumber=20;		
		}else if(level==13)
		{
			npcNumber =24;
		}else if(level==14)
		{
			npcNumber =24;
		}else if(level==15)
		{
			npcNumber =24;
		}else if(level==16)
		{
			npcNumber =24;
		}else if(level==17)
		{
			npcNumber =24;
		}else if(level==18)
		{
			npcNumber =28;
		}else if(level==19)
		{
			npcNumber =28;
		}else if(level==20)
		{
			npcNumber =28;
		}else if(level==21)
		{
			npcNumber =28;
		}else if(level==23)
		{
			npcNumber =28;
		}
		for (int i = 0; i < playerAct.length; i++)
		{
			TileMap.markAnimationDirty(playerAct[i]);
		}
		for (int i = 0; i < monstZMAct.length; i++)
		{
			TileMap.markAnimationDirty(monstZMAct[i]);
		}
		for (int i = 0; i < monstBMAct.length; i++)
		{
			TileMap.markAnimationDirty(monstBMAct[i]);
		}
		for (int i = 0; i < monstCMAct.length; i++)
		{
			TileMap.markAnimationDirty(monstCMAct[i]);
		}
		for (int i = 0; i < monstFall.length; i++)
		{
			TileMap.markAnimationDirty(monstFall[i]);
		}
		for (int i = 0; i < monstAttack.length; i++)
		{
			TileMap.markAnimationDirty(monstAttack[i]);
		}

		// The section must be loaded before loadSave and before playInit runs, because playInit
		// reads TileMap.tileRows and the map size.
		TileMap.loadSection(level);
		loadScore();
		loadSave();
		for(int i = 0;i < loadImg.length;i++)
		{
			TileMap.markDirty(loadImg[i]);
		}
		TileMap.loadDirtyTiles();
		readTXT();
		loaded = true;
	}
	
	/**
	 * A single read call takes at most 32 bytes from /read.txt, and that is all strLine ever
	 * holds.
	 */
	public static void readTXT()
	{
        InputStream ins = "".getClass().getResourceAsStream("/read.txt");
        int len;
        byte[] preByte = new byte[32];
        try {
			len = ins.read(preByte);
			strLine= new String(preByte, 0, len);
		} catch (IOException e)
		{
		} finally
		{
			try
			{
				if (ins != null)
				{
					ins.close();
				}
			} catch (IOException e1)
			{
			}
		}
	  }
	private static boolean savedFastBall;
	private static int savedSpeedups;
	private static int savedLives;
	/**
	 * The "state" record is a boolean and two ints, 9 bytes. An empty store sets defaults in the
	 * saved fields and returns before the copy at the end, so speed, pSpeedup and lives keep their
	 * current values. A record shorter than 5 bytes is also ignored.
	 */
	private static void loadSave(){
		try{
			RecordStore rc=RecordStore.openRecordStore("state",true);
			int n=rc.getNumRecords();
			if(n<1){
				savedFastBall=false;
				savedSpeedups=4;
				savedLives=4;
				rc.closeRecordStore();
				return;
			}
			byte[] t=rc.getRecord(1);
			rc.closeRecordStore();
			if(t==null||t.length<5)
				return;

			DataInputStream di=new DataInputStream(
					new ByteArrayInputStream(t));
			savedFastBall=di.readBoolean();
			savedSpeedups=di.readInt();
			savedLives=di.readInt();
		}catch(Exception e){
			System.out.println("   loadSave err   !!!!");
			e.printStackTrace();
		}
		// The values read back replace the live game values, so a level load restores whatever
		// saveState last wrote.
		speed = savedFastBall;
		pSpeedup = savedSpeedups;
        lives  = savedLives;
	}

	private static String[] namelist1;
	private static int[] scorelist1;
	private static int[] levellist;
	/**
	 * Reads ten entries, each a UTF name followed by a score and a level. An empty store gives
	 * names of one space, scores of 0 and levels of 1. A record shorter than 90 bytes leaves the
	 * newly allocated arrays unfilled.
	 */
	private static void loadScore()
	{
		namelist1= new String[10];
		scorelist1 = new int[10];
		levellist =new int[10];
		try{
			RecordStore rec=RecordStore.openRecordStore("TopList",true);
			int n=rec.getNumRecords();
			if(n<1){
				for(int i=0;i<10; i++){
					namelist1[i]=" ";
					scorelist1[i]=0;
					levellist[i]=1;
					}
				rec.closeRecordStore();
				return;
			}
			byte[] t=rec.getRecord(1);
			rec.closeRecordStore();
			System.out.println(t.length);
			if(t==null||t.length<90)
				return;

			DataInputStream di=new DataInputStream(
					new ByteArrayInputStream(t));
			for(int i=0;i<10;i++){
				namelist1[i]=di.readUTF();
				scorelist1[i]=di.readInt();
				levellist[i]=di.readInt();
			}
		}catch(Exception e){
			System.out.println("   loadScore err   !!!!");
			e.printStackTrace();
		}
	}
	/**
	 * Returns to play, turning key handling back on and clearing the blink flag.
	 */
	private static final void initPlay()
	{
		keyDeal = true;
		bicker = false;
		gameState = ST_PLAY;
	}
	/**
	 * The TextBox is built on the first frame with the given text and kept after that. Cancel sets
	 * it back to null, so help and about, which share tb, each rebuild it with their own text on
	 * the next visit.
	 */
	private static final void showText(Graphics g, String s,String title)
	{
		g.setColor(0xff,0xff,0xff);
		g.fillRect(0, 0, 128, 160+12);
		if (tb == null)
		{
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			tb = new TextBox(font, s, 0, 20, SCREENW, SCREENH);
		}
		if (isKey(UP))
		{
			tb.up();
		}
		if (isKey(DOWN))
		{
			tb.down();
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 160+12);
		g.setColor(0);
		g.drawString(title, SCREENW / 2, 18, Graphics.HCENTER | Graphics.BOTTOM);
		tb.draw(g, 0);
		if (isKey(CANCEL))
		{
			gameState = ST_MENU;
			tb = null;
		}
		clearKey();
	}


	private static TextBox tb;
	private static boolean canPlaySound = false;
	private static Class resourceClass;
	private static Player MenuSound, EatSound, NPCDSound, acceptBall, playerDS, WinMusic, LostMusic,SetBall,OldBG;
	/**
	 * Does nothing when the state is unchanged. Turning sound on creates the players; turning it
	 * off closes each player and drops the reference to it.
	 */
	private final void setSoundPlay(boolean b)
	{
		if (b == canPlaySound)
		{
			return;
		}
		canPlaySound = b;

		if (b)
		{
			resourceClass = "".getClass();
			initSound();
		} else
		{
			resourceClass = null;
			if (EatSound != null)
			{
				try
				{
					EatSound.close();
					EatSound = null;
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			if (OldBG != null)
			{
				try
				{
					OldBG.close();
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			if (WinMusic != null)
			{
				try
				{
					WinMusic.close();
					WinMusic = null;
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			if (MenuSound != null)
			{
				try
				{
					MenuSound.close();
					MenuSound = null;
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			if (acceptBall != null)
			{
				try
				{
					acceptBall.close();
					acceptBall = null;
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			if (LostMusic != null)
			{
				try
				{
					LostMusic.close();
					LostMusic = null;
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			if (NPCDSound != null)
			{
				try
				{
					NPCDSound.close();
					NPCDSound = null;
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			if (SetBall != null)
			{
				try
				{
					SetBall.close();
					SetBall = null;
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			if (acceptBall != null)
			{
				try
				{
					acceptBall.close();
					acceptBall = null;
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			if (playerDS != null)
			{
				try
				{
					playerDS.close();
					playerDS = null;
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * All players are created in one try block, so a failure on one resource leaves every player
	 * after it null. play returns quietly for a null player.
	 */
	private final static void initSound()
	{
		try
		{
			SetBall = Manager.createPlayer(resourceClass.getResourceAsStream("/set.wav"), "audio/x-wav");
			acceptBall = Manager.createPlayer(resourceClass.getResourceAsStream("/accept.wav"), "audio/x-wav");
			EatSound = Manager.createPlayer(resourceClass.getResourceAsStream("/eat.wav"), "audio/x-wav");
			WinMusic = Manager.createPlayer(resourceClass.getResourceAsStream("/win.mid"), "audio/midi");
			LostMusic = Manager.createPlayer(resourceClass.getResourceAsStream("/lost.mid"), "audio/midi");
			NPCDSound = Manager.createPlayer(resourceClass.getResourceAsStream("/npcdead.wav"), "audio/x-wav");
			playerDS = Manager.createPlayer(resourceClass.getResourceAsStream("/playerD.wav"), "audio/x-wav");
			OldBG = Manager.createPlayer(resourceClass.getResourceAsStream("/OldBG.mid"),"audio/midi");
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static Player prePlayer;

	/**
	 * Stops the player that was started most recently, so a new sound cuts off the previous one.
	 */
	protected final static void stopPlayer()
	{
		if (prePlayer != null)
		{
			try
			{
				prePlayer.stop();
				prePlayer = null;
			} catch (MediaException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	/**
	 * The listener registered here closes MenuSound when it ends or is stopped, so a new player is
	 * created each time the logo music is wanted.
	 */
	private final void playLogoMusic()
	{
		try{
			MenuSound = Manager.createPlayer(resourceClass.getResourceAsStream("/logo.mid"),"audio/midi");
				MenuSound.addPlayerListener(this);
				MenuSound.prefetch();
	        playMenuS();
		}catch (Exception ex)
		{}
	}
	private final static void playMenuS()
	{
		play(MenuSound, 1);
	}
	private final static void playEatS()
	{
		play(EatSound, 1);
	}
	private final static void playNpcDS()
	{
		play(NPCDSound, 1);
	}
	private final static void playSetBallS()
	{
		play(SetBall, 1);
	}
	private final static void playAcceptBallS()
	{
		play(acceptBall, 1);
	}
	private final static void playWinS()
	{
		play(WinMusic, 1);
	}
	private final static void playLostS()
	{
		play(LostMusic, 1);
	}
	private final static void playPDS()
	{
		play(playerDS, 1);
	}
	private final static void playOldBGS()
	{
		play(OldBG, -1);
	}
	/**
	 * Does nothing while sound is off or the player is null. The previous player is stopped unless
	 * this one is still unrealized. The loop count is set only when the player is already
	 * PREFETCHED; for MMAPI, -1 means loop forever.
	 */
	private final static void play(Player sound, int loopCount)
	{
		if (!canPlaySound ||sound == null)
		{
			return;
		}
		if (sound.getState() != Player.UNREALIZED)
		{
			stopPlayer();
		}
		prePlayer = sound;
		{
			try
			{
				if (sound.getState() == Player.PREFETCHED)
				{
					sound.setLoopCount(loopCount);
				}
				sound.start();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return;
		}
	}
	/**
	 * Only MenuSound registers this listener, so the end or stop of the logo music closes and
	 * frees it.
	 */
	public  void playerUpdate(Player player, String event, Object data)
	{
		if (event==PlayerListener.END_OF_MEDIA||event == PlayerListener.STOPPED)
		{
			try {
				MenuSound.close();
				MenuSound = null;
			} catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}
	private static int imgMove ;
	private static int numberMove;
	private static int setoutTimer;
	/**
	 * One frame of play. The order is background, a 36-frame level banner, then input, ball path,
	 * pickups, player state, ball, monsters with the player drawn between them by depth, status
	 * bar, scroll catch-up, front layer, failure banner and score. The ball is drawn after the
	 * monsters only when drawBall is set, which moving up does, so it appears in front.
	 */
	private final static void onPlay(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, SCREENW, SCREENH);
		gb = g;
		setoutTimer++;
		TileMap.drawBack(g);
		if(setoutTimer<36)
		{
			drawSetout(g);
		}else{
			playKey();
			if(CanHarvest)
			{
			rendPath(g);
			}
			if (eatable != null)
			{
				updateEatable();
				drawEatable(g);
			}
			updatePlayer();
			if(!drawBall)
				rendBall(g);
			if (activeNPC != null)
			{
				updateNPC();
				drawNPC(g);
			} else
			{
				drawPlayer(g);
			}
			if(drawBall)
				rendBall(g);
		}
		drawStatus(g);
		// After a respawn, the view moves 9 pixels per frame toward the position that centres the
		// player. scrollX is clamped at 8 and scrollY at -12.
		if (screenRoll)
        {
        	if(TileMap.scrollX > playerX - 64 + 8)
        	{
	    		TileMap.scrollX -= 9;       	
        	}else if(TileMap.scrollX <= 8)
        	{
				TileMap.scrollX = 8;
			}
        	if(TileMap.scrollX < playerX - 64 + 8)
			TileMap.scrollX += 9;
				else if(TileMap.scrollX <= 8)
				TileMap.scrollX = 8;
			if(TileMap.scrollY > playerY - 80 - 12)
	    		TileMap.scrollY -= 9;
			else if(TileMap.scrollY <= -12)
				TileMap.scrollY = -12;
			if(TileMap.scrollY < playerY - 80 - 12)
				TileMap.scrollY += 9;
			else if(TileMap.scrollY <= -12)
				TileMap.scrollY = -12;
        }
		// The catch-up stops once the view is within a window around the player: 30 pixels behind
		// to 20 ahead on x, and 30 either way on y.
		if(TileMap.scrollX - 12 >= playerX - 64 -30 && TileMap.scrollX - 12 <= playerX - 64 +20)
		if(TileMap.scrollY + 6  <= playerY - 80 + 30 && TileMap.scrollY + 6 >= playerY - 80 - 30 )
		{
			screenRoll = false;
		}
		if (noMgcTime < 30)
		{
			paintMessage("魔法不足", 70, (noMgcTime>3?3:noMgcTime) * 10);
			noMgcTime++;
		}
		TileMap.drawFront(g);
		if (noLives && !lifeInfinite)
		{
			TileMap.drawTile(gb, IMG_失败, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
		}
		drawNum(score, 70, 2, 6, g, IMG_num);
		clearKey();
	}
	/**
	 * The banner slides in 4 pixels per frame and settles at x 30. It goes 0, 4, … 28, 32, then
	 * 30, so the level digits, drawn only at exactly 30, appear on the frame after the overshoot.
	 * Two-digit numbers start 16 pixels further left so the pair stays centred.
	 */
	private static void drawSetout(Graphics g)
	{
		if(imgMove < 30)
			imgMove += 4;
		else
			imgMove = 30;
		TileMap.drawTile(g, IMG_第几关,imgMove, 30, Graphics.TOP|Graphics.LEFT);
		if(imgMove==30)
			if (levelNumber > 9)
				drawNumber(g,levelNumber,IMG_第几关数字1,0,45,70,16, 22);
			else
				drawNumber(g,levelNumber,IMG_第几关数字1,0,61,70,16, 22);
				
		g.setClip(0, 0, 128, 160);
	}
	private static int actCyc;
	private static boolean Regress = false;
	/**
	 * While CanSet is true, the ball is held by the player and drawn at the facing offset that
	 * playKey sets.
	 */
	private static void rendBall(Graphics g)
	{
		if(CanSet)
			TileMap.drawCell(g, BallAct, BallFlip, BallActFrame, playerX+excursionX, playerY+excursionY);
	}
	private static int BallAct;
	private static int BallFlip;
	private static int BallActFrame;
	private static int BallX;
	private static int BallY;
	private static int px = 3;
	private static int py = 3;
	private static int share = 2;
	private static int shareY = 0;
	private static int step = 0;
	private static int excursionX;
	private static int excursionY;
	/**
	 * One path point per row. Column 0 is the direction code (1 left, 2 right, 3 up, 4 down), and
	 * columns 1 and 2 are the cell-centre coordinates. Row 0 is the drop point set on the first
	 * fire, so linexy, the next free row, starts at 1.
	 */
	private static int[][] bxlist = new int[1000][4];
	private static int linexy = 1;
	private static int incept = 0;
	/**
	 * Draws the yellow route through the stored corners, plus an L-shaped piece from the last
	 * corner to the player. Before the run the ball waits at the drop point. During the run only
	 * the part not yet travelled, from incept + 1 on, is drawn, and the ball advances along it.
	 */
	private static void rendPath(Graphics g)
	{
		int i = 0;
		if(!BallRun)
		{
			g.setColor(0xffff00);
			for (i = 0; i <= linexy - 3; i++)
			{
				g.drawLine(bxlist[i][1]-TileMap.scrollX, bxlist[i][2]-TileMap.scrollY, bxlist[i + 1][1]-TileMap.scrollX, bxlist[i + 1][2]-TileMap.scrollY);
	            if(bxlist[linexy - 2][0] == 1||bxlist[linexy - 2][0] == 2)
				{
	    			g.drawLine(bxlist[linexy - 2][1]-TileMap.scrollX,bxlist[linexy - 2][2]-TileMap.scrollY,playerX-TileMap.scrollX,bxlist[linexy - 2][2]-TileMap.scrollY);
	    			g.drawLine(playerX-TileMap.scrollX,bxlist[linexy - 2][2]-TileMap.scrollY,playerX-TileMap.scrollX,playerY-TileMap.scrollY);
				}
	            if(bxlist[linexy - 2][0] == 3||bxlist[linexy - 2][0] == 4)
				{
	            	g.drawLine(bxlist[linexy - 2][1]-TileMap.scrollX,bxlist[linexy - 2][2]-TileMap.scrollY,bxlist[linexy - 2][1]-TileMap.scrollX,playerY-TileMap.scrollY);
	            	g.drawLine(bxlist[linexy - 2][1]-TileMap.scrollX,playerY-TileMap.scrollY,playerX-TileMap.scrollX,playerY-TileMap.scrollY);
				}
			}
			TileMap.drawCell(g, BallAct, BallFlip, BallActFrame, BallX, BallY);		
		}
		if(BallRun)
		{
			g.setColor(0xffff00);
			for (i = incept + 1; i <= linexy - 3; i++)
			{
				g.drawLine(bxlist[i][1]-TileMap.scrollX, bxlist[i][2]-TileMap.scrollY, bxlist[i + 1][1]-TileMap.scrollX, bxlist[i + 1][2]-TileMap.scrollY);
	            if(bxlist[linexy - 2][0] == 1||bxlist[linexy - 2][0] == 2)
				{
	    			g.drawLine(bxlist[linexy - 2][1]-TileMap.scrollX,bxlist[linexy - 2][2]-TileMap.scrollY,playerX-TileMap.scrollX,bxlist[linexy - 2][2]-TileMap.scrollY);
	    			g.drawLine(playerX-TileMap.scrollX,bxlist[linexy - 2][2]-TileMap.scrollY,playerX-TileMap.scrollX,playerY-TileMap.scrollY);
				}
	            if(bxlist[linexy - 2][0] == 3||bxlist[linexy - 2][0] == 4)
				{
	            	g.drawLine(bxlist[linexy - 2][1]-TileMap.scrollX,bxlist[linexy - 2][2]-TileMap.scrollY,bxlist[linexy - 2][1]-TileMap.scrollX,playerY-TileMap.scrollY);
	            	g.drawLine(bxlist[linexy - 2][1]-TileMap.scrollX,playerY-TileMap.scrollY,playerX-TileMap.scrollX,playerY-TileMap.scrollY);
				}
			}
			// The roll animation counts up and returns to 0 when it reaches 6.
			if(BallActFrame <=6)
				BallActFrame++;
			if(BallActFrame>=6)
				BallActFrame = 0;
			// The ball faces the direction stored for the segment it is about to travel.
			if(bxlist[incept+2][0] ==1 )
				BallAct = ACT_左;
			else if(bxlist[incept+2][0] ==2 )
				BallAct = ACT_右;
			else if(bxlist[incept+2][0] ==3 )
				BallAct = ACT_上;
			else if(bxlist[incept+2][0] ==4 )
				BallAct = ACT_下;
			// Without the fast ball, each segment takes share (2) frames, at p1 + (p2 - p1) / 2 *
			// step. For points 30 and 42 the ball is drawn at 30, then at 36, and then incept
			// moves to the next point. With the fast ball it jumps one whole point per frame.
			if(!speed)
			{
				TileMap.drawCell(g, BallAct, BallFlip, BallActFrame, bxlist[incept+1][1]+(bxlist[incept+2][1]-bxlist[incept+1][1])/share*step, bxlist[incept+1][2]+(bxlist[incept+2][2]-bxlist[incept+1][2])/share*step++);			
				if(step == share)
				step = 0;
				if(step == 0)
				incept++;
			}else{
				TileMap.drawCell(g, BallAct, BallFlip, BallActFrame, bxlist[incept+1][1], bxlist[incept+1][2]);	
				incept++;				
			}
			// When the ball reaches the last stored point, the path is cleared, linexy goes back
			// to 1, and the ball returns to the player's hand ready for a new drop.
			if (incept >= linexy - 2)
			{
				CanSet = true;
				CanHarvest = false;
				for (i = 0; i < linexy; i++)
				{
					bxlist[i][0] = 0;
					bxlist[i][1] = 0;
					bxlist[i][2] = 0;
				}
				linexy = 1;
				incept = 0;
				Fires = 0;
				BallAct = ACT_右;
				BallActFrame = 6;
				BallRun = false;
			}
		}
	}
	private static int amendX = 0;
	private static int amendY = 0;
	/**
	 * The bar grows by actCyc * 100 / 47 pixels, capped at the 60-pixel width. For example, actCyc
	 * 28 gives 59 pixels. actCyc is also advanced here.
	 */
	static private void drawProcess(Graphics g)
	{
		g.setColor(0x666666);// 进度条边框颜色
		g.drawRect(18, 101, 61, 4);
		int present = actCyc++ * 100 / 47;
		g.setColor(0x0000ff);
		g.fillRect(19, 102, present > 60 ? 60 : present, 3);
		g.setColor(0x0000ff);
		g.drawString("加 载 中 . . . ", 64, 80,
		Graphics.HCENTER | Graphics.BOTTOM);
	}
	private static boolean drawBall = false;
	/**
	 * Keys are read only while keyDeal is true. Each direction sets the step (4 plus pSpeedup) and
	 * the ball offset. fadd is the look-ahead for the walkability test: -12 checks the cell to the
	 * left or above, and 8 checks the cell to the right or below. Fire drops the ball on the first
	 * press and starts its run on the second; pound opens the shop.
	 */
	private static void playKey()
	{
		if(keyDeal)
		{
			if (isKey(LEFT))
			{
				drawBall = false;
				excursionX = 6;
				excursionY = -4;
				flip = 2;
				fadd = -12;
				currentKey = LEFT;
				playState = STATE_STEPPED;
				imageID = ACT_主角侧面走;
				addX = -(4+pSpeedup);
				drawBall = false;
			} else if (isKey(RIGHT))
			{
				drawBall = false;
				excursionX = -8;
				excursionY = -4;
				flip = 0;
				fadd = 8;
				currentKey = RIGHT;
				playState = STATE_STEPPED;
				imageID = ACT_主角侧面走;
				addX = 4+pSpeedup;
			} else if (isKey(UP))
			{
				drawBall = true;
				excursionX = -2;
				excursionY = 0;
				fadd = -12;
				currentKey = UP;
				playState = STATE_STEPPED;
				imageID = ACT_主角背面走;
				addY = -(4+pSpeedup);
			} else if (isKey(DOWN))
			{
				drawBall = false;
				excursionX = -2;
				excursionY = -12;
				fadd = 8;
				currentKey = DOWN;
				playState = STATE_STEPPED;
				imageID = ACT_主角正面走;
				addY = 4+pSpeedup;
			}else if(isKey(FIRE))
			{
				// Fires counts presses since the last reset. Only the counts 1 and 2 do anything,
				// and rendPath sets it back to 0 when the run ends.
				Fires ++ ;
				if (Fires == 1)
				{
					//第一次发射
					bxlist[0][1] = BallX = playerX+excursionX;
					bxlist[0][2] = BallY = playerY+excursionY;
					CanSet = false;
					CanHarvest = true;
					if(isSound)
					playSetBallS();
				}
				if(Fires ==2)
				{
					//第二次发射
					BallRun = true;
					if(isSound)
					playAcceptBallS();
				}
				playState = STATE_Can;
			}else if(isKey(POUND))
			{
				gameState = ST_SHOPPING;
			}
		}
		clearKey();
	}

	private static int Fires = 0;
	private static boolean secondFire = false;
	private static boolean BallRun = false;
	private static int[][] allNPCs;
	/**
	 * Resets the view, the ball and the counters, then scans every attribute layer cell by cell. A
	 * cell index j gives x = j % mapWidth * tileWidth and y = j / mapWidth * tileHeight; for
	 * example, with mapWidth 20, j 45 is column 5, row 2. Spawn markers fill allNPCs (46 slots),
	 * pickups fill eatable (8 slots), and respawn markers give positions offset by 6 into their
	 * cell.
	 */
	private final static void playInit()
	{
		TileMap.scrollY = -16;
		TileMap.scrollX = 8;
		flagNo = 0;
		npcNum = 0;
		int eataNum = 0;
		activeNPC = null;
		activeNPC = new NPC[30];
		allNPCs = null;
		allNPCs = new int[46][3];
		eatable = null;
		eatable = new Aureole[8];
		playState = STATE_Can;
		CanSet = true;
		CanHarvest = false;
		BallAct = ACT_右;
		BallFlip = 0;
		BallActFrame = 6;
		excursionX = -1;
		excursionY = -12;
		drawBall = false;
		effectTimeP = 0;
		effectTimeB = 0;
		effectTimeS = 0;
		killNumber = 0;
		setoutTimer = 0;
		imgMove = 0;
		Fires = 0;
		secondFire = false;
		goMask = TileMap.tileRows[0];
		randomMask = TileMap.tileRows[1];
		int npcX;
		int npcY;
		int length;
		// Layer 0 is kept as goMask for walkability and layer 1 as randomMask for turning points,
		// but every layer is scanned for markers.
		for (int i = 0; i < TileMap.tileRows.length; i++)
		{
			byte[] mask = TileMap.tileRows[i];
			//进行属性实例化
			length = mask.length;
			for (int j = 0; j < length; j++)
			{
				npcX = j % TileMap.mapWidth * TileMap.tileWidth;
				npcY = j / TileMap.mapWidth * TileMap.tileHeight;
				if(TileMap.tileRows[i][j]==ATTR_1)
				{
					allNPCs[npcNum][0] = 0;
					allNPCs[npcNum][1] = npcX;
					allNPCs[npcNum++][2] = npcY;
				}else if(TileMap.tileRows[i][j]==ATTR_2)
				{
					allNPCs[npcNum][0] = 1;
					allNPCs[npcNum][1] = npcX;
					allNPCs[npcNum++][2] = npcY;
				}else if(TileMap.tileRows[i][j]==ATTR_3)
				{
					allNPCs[npcNum][0] = 2;
					allNPCs[npcNum][1] = npcX;
					allNPCs[npcNum++][2] = npcY;
				}else if(TileMap.tileRows[i][j]==ATTR_4)
				{
					allNPCs[npcNum][0] = 3;
					allNPCs[npcNum][1] = npcX;
					allNPCs[npcNum++][2] = npcY;
				}else if(TileMap.tileRows[i][j]==ATTR_复活点N)
				{
					reliveNX = npcX+6;
					reliveNY = npcY+6;
				}else if(TileMap.tileRows[i][j]==ATTR_复活点P)
				{
					relivePX = npcX+6;
					relivePY = npcY+6;
				}else if(TileMap.tileRows[i][j]==ATTR_蘑菇)
				{
					eatable[eataNum++] = new Aureole(npcX, npcY, IMG_蘑菇);
				}else if(TileMap.tileRows[i][j]==ATTR_桃子)
				{
					eatable[eataNum++] = new Aureole(npcX, npcY, IMG_苹果);
				}
			}
		}
		flagNo = 0;
		// The player starts at the player respawn point, 4 pixels lower, and turnNextFlag then
		// turns allNPCs into live monsters.
		playerX = relivePX;
		playerY = relivePY+4;
		turnNextFlag();
	}
	private static int preBossBlood = 62;
	private static boolean newThread;
	private static boolean speed;
	/**
	 * Draws the status bar, the lives count, whether the ball is held or dropped, the fast-ball
	 * icon, and the speed-up count when there is one. It also steps the bounce of the hint tile at
	 * the bottom.
	 */
	private static void drawStatus(Graphics g)
	{
		TileMap.drawTile(g, IMG_状态栏, 0, 0, Graphics.TOP|Graphics.LEFT);
		drawNumber(g,lives,IMG_choicenum,3,35,5,8, 8);
		if(CanHarvest)
			TileMap.drawTile(g, IMG_小球已经释放, 0, 15, Graphics.TOP|Graphics.LEFT);	
		if(CanSet)
			TileMap.drawTile(g, IMG_可以释放小球, 0, 15, Graphics.TOP|Graphics.LEFT);		
		if(speed)
			TileMap.drawTile(g, IMG_球加速图标, 46, 15, Graphics.TOP|Graphics.LEFT);		
		if(pSpeedup >= 1)
		{
			TileMap.drawTile(g, IMG_人物加速图标, 94, 15, Graphics.TOP|Graphics.LEFT);		
			TileMap.drawTile(g, IMG_x, 126, 15, Graphics.TOP|Graphics.LEFT);		
			drawNumber(g,pSpeedup,IMG_choicenum,3,140,15,8, 8);								
		}
		if (arrowCleft && --menuLoopDisp <= 0 || !arrowCleft && ++menuLoopDisp >= 2) 
		{
			arrowCleft = !arrowCleft;
		}
		TileMap.drawTile(g, IMG_主提示, 2, 160-menuLoopDisp, Graphics.LEFT|Graphics.BOTTOM);
		TileMap.drawTile(g, IMG_提示, 128, 160, Graphics.RIGHT|Graphics.BOTTOM);		
	}
	/**
	 * Draws exactly len digits from right to left, padded with zeros, each 8 pixels wide; n << 3
	 * shifts the digit strip by n times 8. For example, a score of 1200 with len 6 shows 001200,
	 * and a higher digit beyond len is dropped.
	 */
	private static void drawNum(int num, int x, int y, int len, Graphics g,int imgid)
	{
		x += (len-1)*8;
		while(--len >= 0)
		{
			int n = num%10;
			num /= 10;
			g.setClip(x, y, 8, 9);
			TileMap.drawTile(g, imgid, x-(n<<3), y, Graphics.TOP|Graphics.LEFT);
			x -= 8;
		}
		g.setClip(0, 0, 128, 160);
	}
	private static Graphics gb;
	/**
	 * Runs on each ST_PLAY frame while gameFirst is true. An nThread is created once per load, and
	 * load is called on every frame until loadRes sets loaded. After that, the player values are
	 * reset and playInit builds the level.
	 */
	private static void initLevel(Graphics g,int lev)
	{
		drawBgAndBtn(g);
		drawProcess(g);
			if(newThread == false)
			{
				newThread = true;
				th = new nThread();
			}
			th.load();
			if(!loaded)
			{
				return;
			}
		keyDeal = true;
		gameFirst = false;
		bicker =false;
		showBBlood = false;
		TileMap.scrollX =0;
		magic = 100;
		lifeblood = 180;
		noLives = false;
		imageID = ACT_主角正面站;
		playState = STATE_STAND;
		flip = 0;
		playInit();
	}
	private static void drawEatable(Graphics g)
	{
		for (int i = eatable.length-1; i >= 0; i--)
		{
			if (eatable[i] != null)
			{
				TileMap.drawTile(g, eatable[i].imageID, eatable[i].aureoleX+6-TileMap.scrollX, eatable[i].aureoleY+6-TileMap.scrollY, Graphics.HCENTER|Graphics.VCENTER);
			}
		}
	}
	/**
	 * Checks only pickups up to 36 pixels past the right edge of the screen. A pickup is collected
	 * when it lies within 13 pixels of the player on both axes: 100 points for a mushroom, 200 for
	 * a peach. Nothing is collected while the player is down, dying or respawning.
	 */
	private static void updateEatable()
	{
		winRightX = TileMap.scrollX + SCREENW + 36;
		for (int i = eatable.length-1; i >= 0; i--)
		{
			if (eatable[i] != null && eatable[i].aureoleX<=winRightX)
			{
				compDistX = Math.abs(playerX - eatable[i].aureoleX);
				compDistY = Math.abs(playerY - eatable[i].aureoleY);
				if (compDistX < 13 && compDistY < 13)
				{
					if(playState == STATE_FALLDOWN||playState == STATE_OVER ||playState == STATE_RESET)
					{
					}else{
						if(eatable[i].imageID == IMG_蘑菇)
						{
							score += 100;
							eatable[i] = null;
							if(isSound)
							playEatS();
						}else if(eatable[i].imageID == IMG_苹果)
						{
							score += 200;
							eatable[i] = null;
							if(isSound)
							playEatS();
						}
					}
				}
			}
		}
	}
	private static int fadd = 0;
	private static int flingX;
	private static int flingY;
	/**
	 * Player state machine, run once per frame. actCyc is the shared counter for the timed states:
	 * it counts down in STATE_FALLDOWN and STATE_OVER and up in STATE_WIN.
	 */
	private static void updatePlayer()
	{
		switch (playState)
		{
			case STATE_STEPPED:
				// Walking goes on while the key is held. isLevelCanGo also requires the player to
				// be on a row centre. When the move is refused, the player snaps to the centre of
				// the current cell, x - x % 12 + 6; for example, x 50 becomes 54.
				if(released_key !=currentKey&&(currentKey == LEFT||currentKey == RIGHT))
				{
					if (isLevelCanGo(playerX, playerY, fadd))
					{
						 playerX+=addX;
						 rollScreen();
					}else{
						playerX = playerX - playerX % 12
                    	+ 6;
						playerY = playerY - playerY % 12
                    	+ 6;
					}
// While the ball is dropped, the cell centre is stored as a new path point each time the column
// changes. Stepping back onto the point before the last one removes the last point, so retracing
// erases the route.
if(CanHarvest)
{
px = playerX - playerX % 12
				+ 6;
py = playerY - playerY % 12
				+ 6;
if(linexy - 2>0)
if(px == bxlist[linexy-2][1] && py == bxlist[linexy-2][2])
{
	linexy--;
}
if(currentKey == RIGHT)
bxlist[linexy][0] = 2;//BallAct = ACT_右;
if(currentKey == LEFT)
bxlist[linexy][0] = 1;//BallAct = ACT_左;
if(bxlist[linexy-1][1] != px)
{
	bxlist[linexy][1] = px;
	bxlist[linexy++][2] = py;
	// Once the path reaches 834 points (1000 minus 166), the run starts on its own, so the array
	// cannot fill up.
	if(linexy >= bxlist.length - 166)
	{
		BallRun = true;
		Fires = 2;
	}
}
}
					break;
				}
			
				// Vertical walking mirrors the horizontal case: isPlumbCanGo requires a column
				// centre, and a new point is stored each time the row changes.
				if(released_key !=currentKey&&(currentKey == UP||currentKey == DOWN))
				{
					if (isPlumbCanGo(playerX, playerY, fadd))
					{
						playerY += addY;
						rollScreen();
					}else{
						playerX = playerX - playerX % 12
                    	+ 6;
						playerY = playerY - playerY % 12
                    	+ 6;						
					}
if(CanHarvest)
{
px = playerX - playerX % 12
				+ 6;
py = playerY - playerY % 12
				+ 6;
if(linexy - 2>0)
if(px == bxlist[linexy-2][1] && py == bxlist[linexy-2][2])
{
	linexy--;
}
if(currentKey == DOWN)
bxlist[linexy][0] = 4;//BallAct = ACT_下;
if(currentKey == UP)
bxlist[linexy][0] = 3;//BallAct = ACT_上;
if(bxlist[linexy-1][2] != py)
{
	bxlist[linexy][1] = px;
	bxlist[linexy++][2] = py;
	if(linexy >= bxlist.length - 166)
	{
		BallRun = true;
		Fires = 2;
	}
}
}
					break;
				}
				// No direction is active any more, so the player stands.
				playState = STATE_STAND;

				break;
			case STATE_STAND:
				frameNo = 0;
				break;

			case STATE_FALLDOWN:
				if (actCyc == 30)
				{
					clearKey();
					isLashFire = false;
					keyDeal = false;
					hitType = 0;
					if (lifeblood < 1)
					{
						playState = STATE_OVER;
					} else
					{
						aureole = new Aureole(playerX, playerY - 45);
					}
				} else if (actCyc == 0)
				{
					imageID = ACT_主角正面站;
					frameNo = 0;
					keyDeal = true;
					playState = STATE_STAND;
				}
				actCyc--;
				break;
			case STATE_Can:
				frameNo = 0;break;
			// Respawn: the player and the held ball are placed at the respawn point and the route
			// is discarded. bickerTime 60 gives 60 frames of blinking, and updateNPC ignores
			// contact while bickerTime is not 0.
			case STATE_RESET:
				clearKey();
				Fires = 0 ;
				bickerTime = 60;
				keyDeal = true;
				playerX = relivePX;
				playerY = relivePY ;
                screenRoll = true;
                CanSet = true;
				BallX = playerX+excursionX+4;
				BallY = playerY+excursionY-8;
				CanHarvest = false;
				share = 2;
				step = 0;
				imageID = ACT_主角正面站;
				frameNo = 0;
				playState = STATE_STAND;
				break;
			// Death sequence, counting actCyc down from 30, which updateNPC sets on a hit. At 30
			// the state is saved, and the shop opens with the lives item selected if no lives are
			// left. From 26 down to 1 the death pose is shown. At 0 a life is used and the player
			// respawns; with no lives left, the game goes back to scene 0 and name entry.
			case STATE_OVER:
				keyDeal = false;
for(int i = 0; i < linexy; i++)
{
	bxlist[i][0] = 0;
	bxlist[i][1] = 0;
	bxlist[i][2] = 0;
}
linexy = 1;
incept = 0;
				if (actCyc == 30)
				{
					aureole =
					new Aureole(playerX, playerY - 25);
					//保存数据
					saveState();
					if (lives <= 0)
					{
						ShopChoice = 2;
						gameState = ST_SHOPPING;
					}
					if (lives == 0)
					{
						noLives = true;
					} else
					{
						noLives = false;
					}
					frameNo = 0;
					clearKey();
				} else if (actCyc > 0 && actCyc < 27)
				{
					keyDeal = false;
					imageID = ACT_主角死亡;
					frameNo = 5;
				}else if(actCyc == 0)
				{
					// lifeInfinite skips the lives decrement. Otherwise lives-- > 0 compares the
					// old value, so with 1 life the player respawns with 0, and a later death ends
					// the game.
					if(lifeInfinite)
					{
						playState = STATE_RESET;
					}else if(lives-- > 0)
					{
						playState = STATE_RESET;
						frameNo = 3;
					}else {//回到0关
						if(isSound)
						playLostS();
						level = 0;
						lives = 0;
						playState = STATE_STAND;
						preBossBlood = 62;
						activeNPC = null;
						eatable =null;
						isInGame = false;
						flagNo = 0;
						gameFirst = true;
						loaded = false;
						newThread = false;
						keyDeal = true;
						gameState = ST_IMPORT;
					}
				}
				actCyc --;
				break;
			// Victory: the win music plays and the state is saved when actCyc reaches 36. After 42
			// the path is cleared, the level is marked for reload, and the state moves to ST_END
			// with actCyc at 0, which turnNextGate expects.
			case STATE_WIN:
				//胜利
				if (actCyc == 36)
				{
					if (isSound)
					playWinS();
					saveState();
				}
				keyDeal = false;
				if (actCyc>36)
				frameNo = 11;
				if (actCyc>42)
				{
					actCyc = 0;
					System.gc();
					gameFirst = true;
					loaded = false;
					newThread = false;
					bossDeaded = false;
for(int i = 0; i < linexy; i++)
{
	bxlist[i][0] = 0;
	bxlist[i][1] = 0;
	bxlist[i][2] = 0;
}
linexy = 1;
incept = 0;
Fires = 0;
share = 2;
step = 0;
					gameState = ST_END;
					}
			actCyc++;
			break;
	}
		// bicker flips every frame while bickerTime counts down, and drawPlayer skips drawing on
		// bicker frames, which makes the player blink.
		if (bickerTime>0)
		{
			if (bickerTime %2 ==0)
			{
				bicker = true;
			}else
			{
				bicker = false;
			}
			bickerTime --;
		}
	}
	/**
	 * The view follows the player only while x is between 68 and 175 and y between 72 and 140, so
	 * the view stops at the map edges.
	 */
	private static void rollScreen()
	{
		if(playerX>=68&&playerX<=175)
        TileMap.scrollX = playerX - 64;
        if(playerY>=72&&playerY<=140)
        TileMap.scrollY = playerY-80;
	}
	private static byte[] goMask;
	private static byte[] randomMask;
	private static int npcAmendX;
	private static int npcAmendY;
	/**
	 * Updates every monster. It first checks the kill target, then orders the array by Y with the
	 * largest at index 0; drawNPC walks from the end, so monsters further down the screen are
	 * drawn on top. Each monster is woken when it comes within 36 pixels of the right edge, then
	 * tested against the running ball and the player, turned at marked cells, and moved according
	 * to its state.
	 */
	private static void updateNPC()
	{
		winRightX = TileMap.scrollX + SCREENW + 36;
		if(killNumber == npcNumber)
		{
			//通关
			imageID = ACT_主角胜利;
			playState = STATE_WIN;
		}
		for (int i = activeNPC.length-1; i >0 ; i--)
		{
			if (activeNPC[i] != null)
			{
				for (int j = i-1; j >=0  ; j--)
				{
					if(activeNPC[j] != null)
						if (activeNPC[j].npcY < activeNPC[i].npcY)
						{
							tmpNpc = activeNPC[j];
							activeNPC[j] = activeNPC[i];
							activeNPC[i] = tmpNpc;
						}
				}
			}
		}
		for (int i = activeNPC.length-1; i >= 0; i--)
		{
			if (activeNPC[i] == null)
			continue;
			tmpNpc = activeNPC[i];
			if(tmpNpc.activity !=true)
			{//考虑移动到右面敌人显现
					if(tmpNpc.npcX < winRightX)
					{
						tmpNpc.activity =true;
						if (tmpNpc.npcType>9)
						showBBlood = true;					
					} else{
						continue;
					}										
			}
			compDistX = Math.abs(playerX - tmpNpc.npcX);
			compDistY = Math.abs(playerY - tmpNpc.npcY);
			// Ball contact is measured from bxlist[incept], the start of the segment the ball is
			// on, within 15 pixels on both axes.
			compDistBx = Math.abs(bxlist[incept][1] - tmpNpc.npcX);
			compDistBy = Math.abs(bxlist[incept][2] - tmpNpc.npcY);
			npctype = tmpNpc.npcType;
			if (npctype<10&&npctype>-1)
			{
				// random.nextInt() % 20 can be negative, so a killed monster is thrown up to 19
				// pixels either way on x; the same scatter, up to 17 pixels, applies on y.
				if(BallRun&&compDistBx < 15 && compDistBy < 15 && tmpNpc.state != 6)
				{
					flingX = random.nextInt()%20;
					flingY = random.nextInt()%18;
				tmpNpc.actCyc = 0;
				tmpNpc.state = 6;
				}
				
				// Contact within 12 pixels kills the player unless invincibility is on, the player
				// is blinking, the player is already down, or the monster is dying or blinking.
				if (!invincibility &&
				compDistX < 12 && compDistY < 12  && bickerTime == 0 &&
				isCanBeAtted() &&tmpNpc.state != 6 && tmpNpc.bickTime == 0)
				{
					actCyc =30;
					imageID = ACT_主角死亡;
					playState = STATE_OVER;
					keyDeal =false;
					if(isSound)
					playPDS();
				}
				// Only at a marked turning cell with the monster centred on both axes does
				// findpath pick a new direction, and only while the player can be hit.
				if (tmpNpc.state != 4 && tmpNpc.state != 6 && isPlumbRandom(tmpNpc.npcX, tmpNpc.npcY, 0))
				{ //地面随机转往标志
					if (isCanBeAtted())
					{tmpNpc.state = findpath(tmpNpc);}
					changeState(tmpNpc);
				}
				if (tmpNpc.bickTime>0)
				{
					if (tmpNpc.bickTime-- %2 ==0)
					{
						tmpNpc.bicker = true;
					}else
					{
						tmpNpc.bicker = false;
					}
				}
				// Monster states are 0 down, 1 left, 2 right and 3 up. State 4 is the fire attack,
				// which only type 2 can draw (random % 5 yields 4 only for that type), 5 is
				// frozen, and 6 is dying. A blocked move picks a new random direction.
				switch (tmpNpc.state)
				{
					case 0:
						if (isPlumbCanGo(tmpNpc.npcX + npcAmendX,
								tmpNpc.npcY + npcAmendY, tmpNpc.fadd))
						{
							tmpNpc.npcY += tmpNpc.downAddY;
						} else
						{
							{	//看看是否是杀手
								if(tmpNpc.npcType ==2)
								{
									tmpNpc.state = Math.abs(random.nextInt() % 5);
								}else{
									tmpNpc.state = Math.abs(random.nextInt() % 4);
								}
							}
							changeState(tmpNpc);
						}
						break;
					case 1:
						if (isLevelCanGo(tmpNpc.npcX + npcAmendX,
							tmpNpc.npcY + npcAmendY, tmpNpc.fadd))
						{
							tmpNpc.npcX += tmpNpc.leftAddX;
						} else
						{
							{	//看看是否是杀手
								if(tmpNpc.npcType ==2)
								{
									tmpNpc.state = Math.abs(random.nextInt() % 5);
								}else{
									tmpNpc.state = Math.abs(random.nextInt() % 4);
								}
							}
							changeState(tmpNpc);
						}
						break;
					case 2:
						if (isLevelCanGo(tmpNpc.npcX + npcAmendX,
							tmpNpc.npcY + npcAmendY, tmpNpc.fadd))
						{
							tmpNpc.npcX += tmpNpc.rightAddX;
						} else
						{
							{	//看看是否是杀手
								if(tmpNpc.npcType ==2)
								{
									tmpNpc.state = Math.abs(random.nextInt() % 5);
								}else{
									tmpNpc.state = Math.abs(random.nextInt() % 4);
								}
							}
							changeState(tmpNpc);
						}
						break;
					case 3:
						if (isPlumbCanGo(tmpNpc.npcX +npcAmendX,
							tmpNpc.npcY + npcAmendY, tmpNpc.fadd))
						{
							tmpNpc.npcY += tmpNpc.upAddY;
						} else
						{
							{	//看看是否是杀手
								if(tmpNpc.npcType ==2)
								{
									tmpNpc.state = Math.abs(random.nextInt() % 5);
								}else{
									tmpNpc.state = Math.abs(random.nextInt() % 4);
								}
							}
							changeState(tmpNpc);
						}
						break;
					// Attack: frame 0 stops the monster and shows the fire animation. Frame 2
					// kills the player if within 20 pixels of a point 15 pixels ahead and within 6
					// pixels on y. Frame 12 resumes walking in a random direction.
					case 4:
						{
							//攻击
							if(tmpNpc.actCyc++ == 0)
							{
								{
								tmpNpc.imageID = monstAttack[0];
								tmpNpc.setAddValued(0, 0, 0, 0);
								tmpNpc.frameNo = 0;
								}
							}else if(tmpNpc.actCyc == 2)
							{
								int compDistFX;
								if(tmpNpc.flip == 2)
									compDistFX = Math.abs(playerX - tmpNpc.npcX+15);
								else
									compDistFX = Math.abs(playerX - tmpNpc.npcX-15);
								if(

								compDistFX<20 && compDistY<6 && bickerTime == 0
								 && isCanBeAtted())
								{
									actCyc = 30;
									imageID = ACT_主角被火烧死;
									playState = STATE_OVER;
								}
							}else if(tmpNpc.actCyc == 12)
							{
								tmpNpc.state = Math.abs(random.nextInt() % 4);
								tmpNpc.setAddValued(-3, 3, 3, -3);
								changeState(tmpNpc);
								tmpNpc.actCyc = 0;
							}
						}
						break;
					// effectTimeS is one counter shared by all monsters, so only the first monster
					// in state 5 gets the stop and the blink. After 150 frames every monster in
					// this state resumes walking.
					case 5:
						{
							if(effectTimeS++  == 0)
							{
								tmpNpc.setAddValued(0, 0, 0, 0);
								tmpNpc.setbickTime(25);
							}else{
								if(effectTimeS >150)
								{
									tmpNpc.state = Math.abs(random.nextInt() % 4);
									changeState(tmpNpc);
									tmpNpc.setAddValued(-3, 3, 3, -3);
								}
							}
						}
						break;
					// Dying takes four frames: a score of 100 and the effect, then three frames of
					// being thrown. On the fourth the slot is cleared, the kill counted, and a
					// replacement spawned while the spawn count is below the target.
					case 6://死亡
					{
						if (tmpNpc.actCyc++ == 0)
						{
							tmpNpc.imageID = monstFall[npctype];
							tmpNpc.aureole = new Aureole(tmpNpc.npcX, tmpNpc.npcY-20);
							//加分
							score += 100;
							if(isSound)
							playNpcDS();
						} else if (tmpNpc.actCyc > 0 && tmpNpc.actCyc < 4 )
						{
							tmpNpc.npcX += flingX;
							tmpNpc.npcY += flingY;
						} else if (tmpNpc.actCyc == 4 )
						{
							activeNPC[i] = null;
							killNumber ++;
							if(NpcCount <npcNumber)	
								respawnNpc();
							System.out.println("killNumber = "+killNumber);							
						}
					}
					break;
				}
			}
		}
	}
	private static boolean playerDrawn;
	/**
	 * Snaps the monster to its cell centre and sets its facing, its look-ahead offset and its walk
	 * animation for the new state. For example, npcX 50 becomes 54.
	 */
	private static void changeState(NPC npc)
	{
		npc.actCyc = 0;
		npc.frameNo = 0;
		switch (npc.state)
		{
			case 0:
				npc.fadd = 8;
				npc.flip = 0;
				npc.imageID = monstZMAct[npc.npcType];
				npc.npcX = npc.npcX - npc.npcX % 12 + 6;
				npc.npcY = npc.npcY - npc.npcY % 12 + 6;
				break;
			case 1:
				npc.fadd = -12;
				npc.npcX = npc.npcX - npc.npcX % 12 + 6;
				npc.npcY = npc.npcY - npc.npcY % 12 + 6;
				npc.flip = 2;
				npc.imageID = monstCMAct[npc.npcType];
				break;
			case 2:
				npc.fadd = 8;
				npc.npcX = npc.npcX - npc.npcX % 12 + 6;
				npc.npcY = npc.npcY - npc.npcY % 12 + 6;
				npc.flip = 0;
				npc.imageID = monstCMAct[npc.npcType];
				break;
			case 3:
				npc.fadd = -12;
				npc.npcX = npc.npcX - npc.npcX % 12 + 6;
				npc.npcY = npc.npcY - npc.npcY % 12 + 6;
				npc.flip = 0;
				npc.imageID = monstBMAct[npc.npcType];
				break;
		}
	}
	/**
	 * Draws awake monsters from the smallest Y to the largest and draws the player once, just
	 * before the first monster lower on screen than the player. If no monster is lower, the player
	 * is drawn last. A blinking monster is skipped on its blink frames.
	 */
	private static void drawNPC(Graphics g)
	{
		for (int i = activeNPC.length-1; i >= 0; i--)
		{
			if (activeNPC[i] != null && activeNPC[i].activity)
			{
				tmpNpc = activeNPC[i];
				if (!playerDrawn && playerY < tmpNpc.npcY)
				{
					drawPlayer(g);
					playerDrawn = true;
				}
				if (!tmpNpc.bicker)
				{
					if (tmpNpc.preImage != tmpNpc.imageID)
					{
						tmpNpc.frameNo = 0;
					}
					if (tmpNpc.state == 8)
					{
						tmpNpc.frameNo = 
						TileMap.drawCell(g, tmpNpc.imageID, tmpNpc.flip, tmpNpc.frameNo, tmpNpc.npcX, tmpNpc.npcY+AureDy);
					} else
					{
						tmpNpc.frameNo = 
						TileMap.drawCell(g, tmpNpc.imageID, tmpNpc.flip, tmpNpc.frameNo, tmpNpc.npcX, tmpNpc.npcY);
					}
					tmpNpc.preImage = tmpNpc.imageID;
					if (tmpNpc.aureole != null)
					{
						tmpNpc.aureole.frameNo = TileMap.drawCell(g, tmpNpc.aureole.imageID, 0, tmpNpc.aureole.frameNo, tmpNpc.aureole.aureoleX, tmpNpc.aureole.aureoleY);
						if (tmpNpc.aureole.frameNo == 0)
						{
							tmpNpc.aureole = null;
						}
					}
				}
			}
		}
		if (!playerDrawn)
		{
			drawPlayer(g);
		} else
		{
			playerDrawn = false;
		}
	}
	/**
	 * drawCell returns the next frame number. Switching to a different animation resets the frame
	 * to 0 so the new animation starts from its first frame.
	 */
	private static void drawPlayer(Graphics g)
	{
		if(!bicker)
		{
			if (preImage != imageID)
			{
				frameNo = 0;
			}
			frameNo =
			TileMap.drawCell(g, imageID, flip, frameNo, playerX, playerY);
			if (aureole != null)
			{
				aureole.frameNo = TileMap.drawCell(g, aureole.imageID,
				0, aureole.frameNo,
				aureole.aureoleX, aureole.aureoleY);
				if (aureole.frameNo == 0)
				{
					aureole = null;
				}
			}
			preImage = imageID;
		}
	}

	/**
	 * Draws with gb, the Graphics object that onPlay stored, so this must not run before the first
	 * play frame. turnNextGate also depends on this.
	 */
	static void paintMessage(String msg, int x, int y)
	{
		Font pFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		gb.setColor(0xff55ff);
		gb.setFont(pFont);
		gb.drawString(msg, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void paintTxtBg(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0);
		g.fillRect(0, 0, SCREENW, 68);
		g.fillRect(0, 92, SCREENW, 68);
	}

	static boolean isCanBeAtted()
	{
		if (playState == STATE_FALLDOWN
			|| playState == STATE_OVER
			|| playState == STATE_RESET)
			return false;
		return true;
	}


	/**
	 * Tests the goMask cell at x + aX on the same row, and also requires y to be a cell centre.
	 * For example, y 54 passes because 54 - 54 % 12 + 6 = 54, while y 57 fails because it gives
	 * 54.
	 */
	static boolean isLevelCanGo(int pX, int pY, int aX)
	{
		if (goMask[pY / TileMap.tileHeight * TileMap.mapWidth + (pX + aX) / TileMap.tileWidth] == ATTR_GO&& pY==pY-pY%12+6)
		{
			return true;
		}
		return false;
	}

	static boolean isLevelIsGo(int pX, int pY, int aX)
	{
		if (goMask[pY / TileMap.tileHeight * TileMap.mapWidth + (pX + aX) / TileMap.tileWidth] == ATTR_GO)
		{
			return true;
		}
		return false;
	}

	/**
	 * The vertical version of the test: it checks the cell at y + aY and requires x to be a column
	 * centre.
	 */
	static boolean isPlumbCanGo(int pX, int pY, int aY)
	{
		if (goMask[(pY + aY) / TileMap.tileHeight * TileMap.mapWidth + pX / TileMap.tileWidth] == ATTR_GO&&pX==pX-pX%12 +6)
		{
			return true;
		}
		return false;
	}

	static boolean isPlumbIsGo(int pX, int pY, int aY)
	{
		if (goMask[(pY + aY) / TileMap.tileHeight * TileMap.mapWidth + pX / TileMap.tileWidth] == ATTR_GO)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Matches only at a randomMask turning cell when the position is centred on both axes, so a
	 * monster turns once per visit rather than on every frame.
	 */
	static boolean isLevelRandom(int pX, int pY, int aX)
	{
		if (randomMask[pY / TileMap.tileHeight * TileMap.mapWidth + (pX + aX) / TileMap.tileWidth] == ATTR_随机&&pY==pY-pY%12+6&&pX==pX-pX%12+6)
		{
			return true;
		}
		return false;
	}

	static boolean isPlumbRandom(int pX, int pY, int aY)
	{
		if (randomMask[(pY + aY) / TileMap.tileHeight * TileMap.mapWidth + pX / TileMap.tileWidth] == ATTR_随机&&pX==pX-pX%12+6&&pY==pY-pY%12+6)
		{
			return true;
		}
		return false;
	}

	static void changeAttedFilp(int npcFlip)
	{
		if (flip == npcFlip)
		{
			flip = 2 - flip;
			hitType = 0;
		}
	}

	/**
	 * Rebuilds the live monsters from allNPCs. Each one gets speed 3 on all four axes and a random
	 * starting direction from 0 to 3.
	 */
	static void turnNextFlag()
	{
		actNpcNum = 0;
		for (int i = activeNPC.length - 1; i >= 0 ;i--)
		{
			activeNPC[i] = null;
		}
		int x;
		int y;
		int type ;
		for (int i = 0; i < npcNum;i++)
		{
			x = allNPCs[i][1];
			type = allNPCs[i][0];
			y = allNPCs[i][2];
			switch (type)
			{
				case 0:
					activeNPC[actNpcNum] = new NPC(0, x, y,ACT_怪1正走);
					activeNPC[actNpcNum++].setAddValued(-3, 3, 3, -3);
					break;
				case 1:
					activeNPC[actNpcNum] = new NPC(1, x, y, ACT_怪2正走);
					activeNPC[actNpcNum++].setAddValued(-3, 3, 3, -3);
					break;
				case 2:
					activeNPC[actNpcNum] = new NPC(2, x, y, ACT_怪3正走);
					activeNPC[actNpcNum++].setAddValued(-3, 3, 3, -3);
					break;
				case 3:
					activeNPC[actNpcNum] = new NPC(3, x, y, ACT_怪4正走);
					activeNPC[actNpcNum++].setAddValued(-3, 3, 3, -3);
					break;
				default:break;
			}
			activeNPC[actNpcNum - 1].state =Math.abs(random.nextInt() % 4);
		}
	}
	/**
	 * Adds a monster of the same type as the one that just died, at the monster respawn point, in
	 * the next free slot after the initial ones, and counts the spawn.
	 */
	private static void respawnNpc()
	{
		switch (tmpNpc.npcType)
		{
			//重新刷新
			case 0:
				activeNPC[actNpcNum++] = new NPC(0, reliveNX, reliveNY, ACT_怪1侧走);NpcCount++;
				break;
			case 1:
				activeNPC[actNpcNum++] = new NPC(1, reliveNX, reliveNY, ACT_怪2侧走);NpcCount++;
				break;
			case 2:
				activeNPC[actNpcNum++] = new NPC(2, reliveNX, reliveNY, ACT_怪3侧走);NpcCount++;
				break;
			case 3:
				activeNPC[actNpcNum++] = new NPC(3, reliveNX, reliveNY, ACT_怪4侧走);NpcCount++;
				break;
		}
	}
	/**
	 * Looks at the four cells 8 pixels away. For each walkable one, a 1-in-5 chance takes a random
	 * state; otherwise the direction whose neighbour is closest to the player, by squared
	 * distance, is kept. The result is -1 when no neighbour is walkable, and neither changeState
	 * nor the movement switch has a case for -1.
	 */
	private static int findpath(NPC npc)
	{
//下0,左1,右2,上3,
		int r = -1;
		int x, y;
		int td, d = 999999;
		int[] xd =
		{
				0, -8, 8, 0};
		int[] yd =
		{
				8, 0, 0, -8};

		for (int i = 0; i < 4;i++)
		{
			x = npc.npcX + xd[i];
			y = npc.npcY + yd[i];
			if (goMask[y / TileMap.tileHeight * TileMap.mapWidth + x / TileMap.tileWidth] == ATTR_GO)
			{
				int rand =
				Math.abs(random.nextInt() % 5);
				if (rand > 3)
				{
					{	//看看是否是杀手
						if(npc.npcType ==2)
						{
							r = Math.abs(random.nextInt() % 5);
						}else{
							r = Math.abs(random.nextInt() % 4);
						}
					}
				} else
				{
					td =
					(playerX - x) * (playerX - x) + (playerY - y) * (playerY - y);
					if (td < d)
					{
						d = td;
						r = i;
					}
				}
			}
		}
		return r;
	}

	private static boolean invincibility = false;
    /**
     * OK saves the entered name with the current score and shows the table; any other command goes
     * back to the menu without saving.
     */
    public  void commandAction(Command c, Displayable d)
    {
           if (c == okCommand) 
          {
                	saveRecord(nameTextField.getString(),score);
                    Display.getDisplay(HMIDlet.instance).setCurrent(instance);
                    gameState = ST_TIER;
           } 
           else{
        	   Display.getDisplay(HMIDlet.instance).setCurrent(instance);
               initMenu();
           }
    }

	/**
	 * Nothing happens for a score of 0 or below, or one that beats none of the ten entries.
	 * Otherwise the new entry goes into slot 9 and a bubble sort orders the table in descending
	 * order. Only slot 9 is out of order, so every swap moves the new entry up one place, and
	 * place ends as its 1-based rank; for example, beating the third score gives place 3. The
	 * table is then written to the store.
	 */
	private void saveRecord(String playerName,int score)
	{
		if(score<=0)
			return;
		int i=0;

		for(i=0;i<10;i++)
			if(scorelist1[i]<score)
				break;
		if(i>=10)
			return;

		for(i=0;i<10;i++){
			if(i==9){
				namelist1[i]=playerName;
				scorelist1[i]=score;
				levellist[i]=levelNumber;
			}
		}
		for(int pass=0;pass<scorelist1.length-1;pass++)
		{
			for(int idx=0;idx<scorelist1.length-1;idx++)
			{
				if(scorelist1[idx]<scorelist1[idx+1])
				{
					int p_score = scorelist1[idx];
					String p_name = namelist1[idx];
					int p_level = levellist[idx];
					// 置换分数
					scorelist1[idx] = scorelist1[idx+1];
					// 置换名字
					namelist1[idx] = namelist1[idx+1];
					levellist[idx] = levellist[idx+1];
					// 交换上下位的内容
					scorelist1[idx+1] = p_score;
					namelist1[idx+1] = p_name;
					levellist[idx+1] = p_level;
					place = idx+1;
				}
			}
		}
		writeRecord();
	}
	/**
	 * Serializes all ten entries in the format loadScore reads and stores them as record 1 of
	 * "TopList": added when the store is empty, overwritten otherwise.
	 */
	private void writeRecord()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		try{
			for(int i = 0;i < 10;i++)
			{
				os.writeUTF(namelist1[i]);
				os.writeInt(scorelist1[i]);
				os.writeInt(levellist[i]);
			}
			byte[] t=baos.toByteArray();
			RecordStore rec=RecordStore.openRecordStore("TopList",true);
			int n=rec.getNumRecords();
			if(n<1)
				rec.addRecord(t,0,t.length);
			else
				rec.setRecord(1,t,0,t.length);
			rec.closeRecordStore();
		}catch(Exception e){
			System.out.println("writeRecord  err  !!");
			e.printStackTrace();
		}
	}
	/**
	 * Copies the live values into the saved fields and writes them as the 9-byte record 1 of
	 * "state", in the order loadSave reads them.
	 */
	private static void saveState()
	{
		savedFastBall = speed;
		savedSpeedups = pSpeedup;
		savedLives = lives; 
		ByteArrayOutputStream bs=new ByteArrayOutputStream();
		DataOutputStream ds=new DataOutputStream(bs);
		try{
			ds.writeBoolean(savedFastBall);
			ds.writeInt(savedSpeedups);
			ds.writeInt(savedLives);

			byte[] data=bs.toByteArray();
			RecordStore r=RecordStore.openRecordStore("state",true);
			int count=r.getNumRecords();
			if(count<1)
				r.addRecord(data,0,data.length);
			else
				r.setRecord(1,data,0,data.length);
			r.closeRecordStore();
		}catch(Exception e){
			System.out.println("saveState  err  !!");
			e.printStackTrace();
		}
		System.out.println("Savestate!");
	}
	
	/**
	 * Opens a message connection to the sms address and sends the text. The method calls itself
	 * again when no message object is returned or an IOException occurs. It returns the result
	 * only after the connection closes, and false if the connection never opened or closing
	 * failed.
	 */
	public boolean sendSMS( String objectNumber,String sms)
	{
	    boolean isOK=true;   
	    MessageConnection conn=null;
	    try{   
	    	final String address = "sms://" + objectNumber ;
	          conn=(MessageConnection)Connector.open(address);    
	       if(conn.newMessage( MessageConnection.TEXT_MESSAGE) == null) {
	        	return sendSMS(objectNumber, sms);
	    }
	          TextMessage txtmessage=(TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
	          txtmessage.setAddress(address);	    
	          txtmessage.setPayloadText(""+sms);	      
	          conn.send(txtmessage);
	     }catch(IOException e){
	    	 return sendSMS( objectNumber,sms);
	     }catch(Throwable t)
	     {
	    	 isOK=false;
	     }
	    	if(conn!=null)
	      try{   
	    	  conn.close();
		      return isOK;
	      }catch(Exception ioe)
	      {
	    	  
	      }
		return false;
	}
}
