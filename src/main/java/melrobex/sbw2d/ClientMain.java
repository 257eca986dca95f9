/*
 * Runs the game client. It loads settings and opens two sockets to the same server port, one for
 * ClientEntity and one for ResourceDownloader. It then sets up an 800 by 600 LWJGL window with one
 * GL unit per pixel and loops at 20 ticks a second. Once mainPlayer is set, each tick reads keys
 * and mouse, moves and aims the local player, advances bullets and queues hits. Every tick draws
 * the world around mainPlayer and the text overlays. The static fields and ClientEntity's lists
 * are shared with the network side: uploadingMessage, plannedMenu and uploadingDamagesList carry
 * the player's requests out to it.
 */
package melrobex.sbw2d;

import melrobex.sbw2d.game.BloodSplatt;
import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.networking.ClientEntity;
import melrobex.sbw2d.networking.ResourceDownloader;
import melrobex.sbw2d.service.ChatLogger;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Settings;
import melrobex.sbw2d.service.Utilities;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.TrueTypeFont;
import org.newdawn.slick.util.BufferedImageUtil;

public final class ClientMain
{
	/**
	 * Null until the network side sets it after joining; while null, the loop skips input and
	 * updates, and render shows only "Joining...".
	 */
	public static Player	mainPlayer		= null;
	/**
	 * Menu drawn on the right; Escape or picking one of its numbered buttons sets it back to null.
	 */
	public static Menu		openMenu		= null;
	public static int		plannedMenu		= -1;			//link id to request, -1: none
	/**
	 * When true, the overlay adds a money line under the energy.
	 */
	public static boolean	moneyEnabled	= false;
	
	private static final int	PLAYER_SPEED	= 8;		//pixels a tick
	private static String		typingMessage	= null;		//chat line being written, null: none
	/**
	 * Created in main before the loop starts; drawText needs it.
	 */
	private static TrueTypeFont	font;
	
	public static void main(String[] args) throws IOException, LWJGLException
	{
		// A missing settings.yml gives the defaults, so the client then connects to
		// localhost:7070.
		Settings settings = Settings.load("settings.yml");
		Utilities.debugLevel = settings.debugLevel;
		
		Socket gameSocket, resourceSocket;
		
		try
		{
			// Both connections use the same address and port; the second is handed only to
			// ResourceDownloader.
			gameSocket		= new Socket(settings.serverAddress, settings.serverPort);
			resourceSocket	= new Socket(settings.serverAddress, settings.serverPort);
		}
		catch(IOException e)
		{
			System.err.println("Can't reach the server at " + settings.serverAddress + ":" + settings.serverPort + "!");
			return;
		}
		
		Display.setDisplayMode(new DisplayMode(800, 600));
		Display.setTitle(settings.nickname);
		Display.create();
		
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		// Origin at the top-left with y growing downward, x 0..800 and y 0..600, matching the
		// display mode.
		GL11.glOrtho(0, 800, 600, 0, 1, -1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		// Standard alpha blending, so transparent parts of sprites let what is under them show.
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glClearColor(0.3f, 0.45f, 0.3f, 1);
		
		BufferedImage blank = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		blank.getGraphics().fillRect(0, 0, 4, 4);
		ResourcesManager.invalidTexture = BufferedImageUtil.getTexture("invalid", blank);
		font = new TrueTypeFont(new Font(Font.SANS_SERIF, Font.BOLD, 14), true);
		
		// The constructors take over their sockets; mainPlayer and the shared lists fill in while
		// this loop runs.
		new ClientEntity(gameSocket, settings);
		new ResourceDownloader(resourceSocket);
		
		// Ends on window close or when ClientEntity.endGame is set, e.g. after the server sends
		// CONNECTION_CLOSE.
		while(!Display.isCloseRequested() && !ClientEntity.endGame)
		{
			if(mainPlayer != null)
			{
				readInput();
				mainPlayer.update();
				updateBullets();
			}
			
			render();
			Display.update();
			Display.sync(20);		//20 ticks a second, as Weapon.fire counts its cooldown
		}
		
		ClientEntity.endGame = true;		//both threads say goodbye
		Display.destroy();
	}
	
	//Gives the local player its start, a random spawn point
	public static void setPlayerData(Player player)
	{
		// Math.random is in [0, 1), so each value before the cast is in [-250, 250); the cast
		// truncates toward zero, giving -250..249, e.g. 0.999 gives 249.5 and then 249.
		player.x = (int) (Math.random() * 500 - 250);
		player.y = (int) (Math.random() * 500 - 250);
	}
	
	/**
	 * Drains the keyboard event queue first. Then, unless a chat line is open, it polls held keys
	 * for movement and the mouse for aim and fire.
	 */
	private static void readInput()
	{
		while(Keyboard.next())
		{
			int key = Keyboard.getEventKey();
			
			// Only presses count; release events are skipped.
			if(!Keyboard.getEventKeyState())
				continue;
			
			// While typing, every key edits the chat line: Return sends it unless it is empty, and
			// Back on an empty line leaves it empty thanks to Math.max. Outside typing, B requests
			// link 0, which is the first registered menu.
			if(typingMessage != null)
			{
				if(key == Keyboard.KEY_RETURN)
				{
					if(!typingMessage.isEmpty()) ClientEntity.uploadingMessage = typingMessage;
					typingMessage = null;
				}
				else if(key == Keyboard.KEY_ESCAPE) typingMessage = null;
				else if(key == Keyboard.KEY_BACK) typingMessage = typingMessage.substring(0, Math.max(0, typingMessage.length() - 1));
				else if(Keyboard.getEventCharacter() >= ' ') typingMessage += Keyboard.getEventCharacter();
			}
			else if(key == Keyboard.KEY_T) typingMessage = "";
			else if(key == Keyboard.KEY_B) plannedMenu = 0;
			else if(key == Keyboard.KEY_ESCAPE) openMenu = null;
			else if(openMenu != null && key >= Keyboard.KEY_1 && key - Keyboard.KEY_1 < Math.min(9, openMenu.buttons.size()))
			{
				// Keys 1 to 9 pick buttons 0 to 8, e.g. key 3 picks buttons.get(2) when there are
				// at least three; buttons past the ninth can't be picked by key.
				plannedMenu = openMenu.buttons.get(key - Keyboard.KEY_1).link;
				openMenu = null;
			}
		}
		
		// An open chat line freezes the player: no movement, aim or fire this tick.
		if(typingMessage != null)
			return;
		
		// Opposite keys cancel out, e.g. W with S leaves ySpeed 0; a diagonal moves 8 on both
		// axes, about 11.3 pixels a tick.
		int xSpeed = 0, ySpeed = 0;
		
		if(Keyboard.isKeyDown(Keyboard.KEY_W) || Keyboard.isKeyDown(Keyboard.KEY_UP)) ySpeed -= PLAYER_SPEED;
		if(Keyboard.isKeyDown(Keyboard.KEY_S) || Keyboard.isKeyDown(Keyboard.KEY_DOWN)) ySpeed += PLAYER_SPEED;
		if(Keyboard.isKeyDown(Keyboard.KEY_A) || Keyboard.isKeyDown(Keyboard.KEY_LEFT)) xSpeed -= PLAYER_SPEED;
		if(Keyboard.isKeyDown(Keyboard.KEY_D) || Keyboard.isKeyDown(Keyboard.KEY_RIGHT)) xSpeed += PLAYER_SPEED;
		
		mainPlayer.x += xSpeed;
		mainPlayer.y += ySpeed;
		mainPlayer.lastXSpeed = xSpeed;
		mainPlayer.lastYSpeed = ySpeed;
		
		//Aims at the pointer (the player is at the window's centre, Mouse counts y from the bottom)
		mainPlayer.rot = (int) Math.toDegrees(Math.atan2(Mouse.getY() - Display.getHeight() / 2, Display.getWidth() / 2 - Mouse.getX())) + 90;
		
		// A held button calls fire once per tick; any spacing between shots is left to
		// Weapon.fire.
		if(Mouse.isButtonDown(0) && mainPlayer.holdingWeapon != null)
			mainPlayer.holdingWeapon.fire(mainPlayer);
	}
	
	//Bullets fly and expire, an own bullet that reaches another live player sends its damage and is gone
	public static void updateBullets()
	{
		// Each list is locked while it is filtered because the network side also uses it;
		// bulletsList only flies and expires, it is never checked for hits.
		synchronized(ClientEntity.bulletsList)
		{
			ClientEntity.bulletsList.removeIf(bullet -> !bullet.update());
		}
		
		synchronized(ClientEntity.assignedBulletsList)
		{
			// update runs first, so an expired bullet is removed without a hit check. E.g. a
			// bullet with age equal to life gets ++age above life, update returns false, and no
			// damage is sent.
			ClientEntity.assignedBulletsList.removeIf(bullet -> !bullet.update() || hitPlayer(bullet));
		}
	}
	
	/**
	 * Checks players in index order and reports only the first within 32 pixels, which is half the
	 * player sprite's 64. The index sent is the bullet's slot in ClientEntity.playersList, which
	 * the server also uses as the player id.
	 */
	private static boolean hitPlayer(Bullet bullet)
	{
		for(int i = 0; i < ClientEntity.playersList.size(); i++)
		{
			Player player = ClientEntity.playersList.get(i);
			
			// Skips empty slots, the local player and players with no energy, so a bullet here
			// never hits the local player; a bullet exactly on a player is 0 away and hits.
			if(player != null && player != mainPlayer && player.energy > 0 && Math.hypot(player.x - bullet.x, player.y - bullet.y) < 32)
			{
				synchronized(ClientEntity.uploadingDamagesList)
				{
					// Queued as {player index, damage} for the network side; the lock is there
					// because that side shares the list.
					ClientEntity.uploadingDamagesList.add(new int[] {i, bullet.damage});
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Clears the screen, then draws structures, blood splatts, players and both bullet lists in
	 * that order, each placed relative to mainPlayer. The text overlay comes last so it sits on
	 * top.
	 */
	private static void render()
	{
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		GL11.glLoadIdentity();
		
		// Remains the overlay's first line until mainPlayer is set.
		String text = "Joining...\n";
		
		if(mainPlayer != null)
		{
			//The network thread changes these lists: by index, and their empty slots skipped
			for(int i = 0; i < ClientEntity.structuresList.size(); i++)
				if(ClientEntity.structuresList.get(i) != null)
					ClientEntity.structuresList.get(i).render(mainPlayer);
			
			// Iterated with for-each, so the list stays locked for the whole pass.
			synchronized(ClientEntity.bloodSplattsList)
			{
				for(BloodSplatt bloodSplatt: ClientEntity.bloodSplattsList)
					bloodSplatt.render(mainPlayer);
			}
			
			for(int i = 0; i < ClientEntity.playersList.size(); i++)
				if(ClientEntity.playersList.get(i) != null)
					ClientEntity.playersList.get(i).render(mainPlayer);
			
			// Both bullet lists are drawn alike, each locked only while its own bullets are drawn.
			for(ArrayList<Bullet> bullets: Arrays.asList(ClientEntity.bulletsList, ClientEntity.assignedBulletsList))
			{
				synchronized(bullets)
				{
					for(Bullet bullet: bullets)
						bullet.render(mainPlayer);
				}
			}
			
			text = "Energy: " + mainPlayer.energy + "\n" + (moneyEnabled ? "Money: $" + mainPlayer.money + "\n" : "");
		}
		
		// Status lines, a blank line, the chat log, then the line being typed with "_" as its
		// cursor.
		drawText(text + "\n" + ChatLogger.getMessages() + (typingMessage != null ? "> " + typingMessage + "_" : ""), 10, 10);
		
		// Copied to a local so the null check and the drawing use the same menu even if openMenu
		// changes meanwhile.
		Menu menu = openMenu;
		
		if(menu != null)
		{
			text = menu.title + "\n";
			
			for(int i = 0; i < menu.buttons.size(); i++)
				text += (i + 1) + ". " + menu.buttons.get(i).label + "\n";
			
			// Starts at x 520 on the 800-pixel window; buttons are numbered from 1 to match the
			// keys readInput accepts.
			drawText(text + "\nMoney: $" + menu.requestMoney, 520, 10);
		}
	}
	
	/**
	 * Draws one line per "\n" piece, moving down by the font's line height. split drops trailing
	 * empty pieces, so "a\nb\n\n" draws two lines.
	 */
	private static void drawText(String text, int x, int y)
	{
		for(String line: text.split("\n"))
		{
			font.drawString(x, y, line);
			y += font.getLineHeight();
		}
	}
}
