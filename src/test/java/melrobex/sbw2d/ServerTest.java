/*
 * Tests the server through TestClient connections. It covers joining and denial, player sync,
 * firing, damage and kills, menus and buying, chat and commands, resource serving, the timed pay,
 * ping and kick, and DataStream's UTF strings. Tests lower TestClient.settings limits and delays
 * as they run. restore puts the static state back after each test.
 */
package melrobex.sbw2d;

import static org.junit.jupiter.api.Assertions.*;

import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Weapon;
import melrobex.sbw2d.networking.NetworkProtocol;
import melrobex.sbw2d.networking.ServerEntity;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.Settings;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerTest
{
	@AfterEach
	void restore()
	{
		// Calls TestClient.quiet, clears the static structures list and restores default
		// ServerMain.settings, so no test sees another's changes.
		TestClient.quiet();
		ServerEntity.structuresList.clear();
		ServerMain.settings = new Settings();
	}
	
	@Test
	void startReadsSettingsAndGameMode()
	{
		// The test folder's settings.yml sets the message of the day; a missing file falls back to
		// the default port 7070.
		assertEquals("Welcome to the game!", Settings.load("settings.yml").messageOfTheDay);
		assertEquals(7070, Settings.load("missing.yml").serverPort);
		
		//menus first, then weapons, each weapon holding the bullet that its anchor names
		assertSame(TestClient.gameMode.menus.get(0), Linkable.getLinkable(0));
		// The first menu's first button links to id 1, the next linkable registered.
		assertEquals(1, TestClient.gameMode.menus.get(0).buttons.get(0).link);
		// Menus are registered first, so the first weapon's link id equals the number of menus.
		Weapon pistol = (Weapon) Linkable.getLinkable(TestClient.gameMode.menus.size());
		assertEquals("Pistol", pistol.name);
		assertSame(TestClient.gameMode.bullets.get(0), pistol.bullet);
	}
	
	@Test
	void joinIsAcceptedForTheProtocolVersion() throws Exception
	{
		try(TestClient alice = new TestClient())
		{
			// An accepted join sends ACCEPT_JOIN with the flag set and a player slot, then a
			// static player request, two chat lines and the structures.
			alice.requestJoin(NetworkProtocol.PROTOCOL_VERSION);
			alice.next(NetworkProtocol.ACCEPT_JOIN);
			assertTrue(alice.flag);
			assertNotNull(ServerEntity.playersList.get(alice.number));
			alice.next(NetworkProtocol.REQUEST_STATIC_PLAYER);
			alice.expectChat("New player joined!");
			alice.expectChat("Hello!");
			alice.next(NetworkProtocol.ACKNOWLEDGE_STRUCTURES);
		}
	}
	
	@Test
	void joinIsDeniedForAnotherVersionAndAFullServer() throws Exception
	{
		try(TestClient old = new TestClient(); TestClient alice = TestClient.join("Alice"); TestClient late = new TestClient())
		{
			// A wrong version gets DENY_JOIN naming that version, then CONNECTION_CLOSE, then end
			// of stream.
			old.requestJoin("an old version");
			assertEquals(NetworkProtocol.DENY_JOIN, old.read());
			assertTrue(old.text.contains("an old version"));
			assertEquals(NetworkProtocol.CONNECTION_CLOSE, old.read());
			assertThrows(EOFException.class, old::read);
			
			// With one player already joined, a limit of 1 makes the server full.
			TestClient.settings.maxPlayersNumber = 1;
			late.requestJoin(NetworkProtocol.PROTOCOL_VERSION);
			assertEquals(NetworkProtocol.DENY_JOIN, late.read());
			assertEquals("server is full!", late.text);
		}
	}
	
	@Test
	void playerSyncPassesPositionsAndAnswersEnergy() throws Exception
	{
		try(TestClient alice = TestClient.join("Alice"); TestClient bob = TestClient.join("Bob"))
		{
			// One-tick updates make the server ask for positions right away.
			TestClient.settings.updateTicksDelay = 1;
			alice.next(NetworkProtocol.REQUEST_UPDATE_PLAYER);
			
			Player moved = new Player();
			moved.x = 10;
			// Energy is not in the dynamic part, so the 5 never reaches the server and the answer
			// stays 100, while x 10 reaches the other client.
			moved.energy = 5;
			alice.stream.postRequest(NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER);
			alice.stream.postDynamic(moved);
			alice.stream.endRequest();
			
			alice.next(NetworkProtocol.ACKNOWLEDGE_PLAYER_ENERGY);
			assertEquals(100, alice.number);
			// Skips updates about other players until one for the sender's id arrives.
			do bob.next(NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER);
			while(bob.number != alice.id);
			assertEquals(10, bob.player.x);
			
			// A static update carries the new nickname to the other client under the sender's id.
			moved.nickname = "Alicia";
			alice.stream.postRequest(NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER);
			alice.stream.postStatic(moved);
			alice.stream.endRequest();
			bob.next(NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER);
			assertEquals(alice.id, bob.number);
			assertEquals("Alicia", bob.player.nickname);
		}
	}
	
	@Test
	void fireReachesEveryClientFlaggedOwnForTheShooter() throws Exception
	{
		try(TestClient alice = TestClient.join("Alice"); TestClient bob = TestClient.join("Bob"))
		{
			// The shooter gets the bullet back flagged as its own, the others get it unflagged,
			// with velocity and damage unchanged.
			Bullet shot = TestClient.gameMode.bullets.get(0).newShoot(5, 6, 90, 0, 0);
			alice.stream.postRequest(NetworkProtocol.WEAPON_FIRE);
			alice.stream.post(shot);
			alice.stream.endRequest();
			
			alice.next(NetworkProtocol.WEAPON_FIRE);
			assertTrue(alice.flag);
			bob.next(NetworkProtocol.WEAPON_FIRE);
			assertFalse(bob.flag);
			assertEquals(shot.xSpeed, bob.bullet.xSpeed);
			assertEquals(shot.damage, bob.bullet.damage);
		}
	}
	
	@Test
	void hitLowersEnergyAndAKillRespawnsAndPaysTheKiller() throws Exception
	{
		try(TestClient alice = TestClient.join("Alice"); TestClient bob = TestClient.join("Bob"))
		{
			Player bobPlayer = ServerEntity.playersList.get(bob.id);
			bobPlayer.money = 100;
			
			// The test accepts 8 to 12 energy lost for 10 damage sent.
			alice.send(NetworkProtocol.WEAPON_DAMAGE_PLAYER, bob.id, 10);
			bob.next(NetworkProtocol.WEAPON_DAMAGE_PLAYER);
			assertEquals(bob.id, bob.number);
			assertTrue(bobPlayer.energy >= 88 && bobPlayer.energy <= 92, "energy " + bobPlayer.energy);
			
			// 1000 damage kills: the victim returns to 100 energy and half of its 100 money moves
			// to the killer, leaving 50 each, and both see the kill line.
			alice.send(NetworkProtocol.WEAPON_DAMAGE_PLAYER, bob.id, 1000);
			bob.expectChat("Alice killed Bob!");
			assertEquals(100, bobPlayer.energy);
			assertEquals(50, bobPlayer.money);
			assertEquals(50, ServerEntity.playersList.get(alice.id).money);
			alice.expectChat("Alice killed Bob!");
		}
	}
	
	@Test
	void menuAnswersAndWeaponsAreBoughtOnlyWithEnoughMoney() throws Exception
	{
		try(TestClient alice = TestClient.join("Alice"))
		{
			Player player = ServerEntity.playersList.get(alice.id);
			// 250 buys the pistol and leaves 50, so it costs 200; 50 is then too little for the
			// rifle.
			player.money = 250;
			
			// Link 1 is the Weapons menu, answered with the player's money as requestMoney.
			alice.send(NetworkProtocol.REQUEST_MENU, 1);
			assertEquals(NetworkProtocol.ACKNOWLEDGE_MENU, alice.read());
			assertEquals("Weapons", alice.menu.title);
			assertEquals(250, alice.menu.requestMoney);
			
			Menu.Button pistol = alice.menu.buttons.get(0), rifle = alice.menu.buttons.get(1);
			alice.send(NetworkProtocol.REQUEST_MENU, pistol.link);
			// A purchase is answered with the player's new static part: the pistol and 50 money.
			assertEquals(NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER, alice.read());
			assertEquals("pistol.png", alice.player.holdingWeapon.resourceName);
			assertEquals(50, alice.player.money);
			
			// The rifle request gets no reply before the menu answer, and the player keeps the
			// pistol and 50.
			alice.send(NetworkProtocol.REQUEST_MENU, rifle.link);
			alice.send(NetworkProtocol.REQUEST_MENU, 0);
			assertEquals(NetworkProtocol.ACKNOWLEDGE_MENU, alice.read());
			assertEquals(50, alice.menu.requestMoney);
			assertSame(Linkable.getLinkable(pistol.link), player.holdingWeapon);
		}
	}
	
	@Test
	void chatReachesEveryoneAndCommandsAnswerTheirSender() throws Exception
	{
		try(TestClient alice = TestClient.join("Alice"); TestClient bob = TestClient.join("Bob"))
		{
			// Chat reaches every client, the sender included, prefixed with the nickname.
			alice.chat("hi");
			bob.expectChat("Alice: hi");
			alice.expectChat("Alice: hi");
			
			// A leading backslash makes the line a command, answered only to its sender.
			alice.chat("\\kill " + bob.id);
			alice.expectChat("You are not administrator!");
			// With no password set, any login is refused.
			alice.chat("\\login ");
			alice.expectChat("Wrong password!");
			alice.chat("\\dance");
			alice.expectChat("Unknown command \"dance\"!");
			
			ServerMain.settings.adminPassword = "secret";
			alice.chat("\\login nope");
			alice.expectChat("Wrong password!");
			alice.chat("\\login secret");
			alice.expectChat("You are now administrator!");
			
			// Low energy before the kill makes the reset to 100 visible in the victim's static
			// update.
			ServerEntity.playersList.get(bob.id).energy = 3;
			alice.chat("\\kill " + bob.id);
			alice.expectChat("Bob killed!");
			bob.next(NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER);
			assertEquals(100, bob.player.energy);
			
			// One structure comes from chat and one from the console with a null sender. Each
			// resends the whole list, so the second message holds both.
			alice.chat("\\structure 64 32 wall.png 100 10 20 45");
			alice.expectChat("Structure added!");
			ServerMain.processCommand("structure 64 64 wall.png 100 -50 0 0", null, true);
			bob.next(NetworkProtocol.ACKNOWLEDGE_STRUCTURES);
			bob.next(NetworkProtocol.ACKNOWLEDGE_STRUCTURES);
			assertEquals(2, bob.structures.size());
			assertEquals(45, bob.structures.get(0).rot);
			assertEquals(-50, bob.structures.get(1).x);
		}
	}
	
	@Test
	void resourcesAreServedFromResOnly() throws Exception
	{
		try(TestClient downloader = new TestClient())
		{
			downloader.stream.postRequest(NetworkProtocol.RESOURCE_GET);
			// A name inside res/ comes back with the file's exact bytes.
			downloader.stream.postObject("player.png");
			downloader.stream.endRequest();
			assertEquals(NetworkProtocol.RESOURCE_POST, downloader.read());
			assertEquals("player.png", downloader.text);
			assertArrayEquals(Files.readAllBytes(Paths.get("res/player.png")), downloader.data);
			
			//a name out of res/ gets the header and no file
			for(String name: new String[] {"../pom.xml", "missing.png"})
			{
				downloader.stream.postRequest(NetworkProtocol.RESOURCE_GET);
				downloader.stream.postObject(name);
				downloader.stream.endRequest();
			}
			
			// Both requests were sent before either answer was read; the answers arrive in the
			// same order.
			assertEquals(NetworkProtocol.RESOURCE_POST, downloader.stream.getRequest());
			assertEquals(NetworkProtocol.RESOURCE_NULL, downloader.stream.getRequest());
		}
	}
	
	@Test
	void payPingKickAndLeaving() throws Exception
	{
		TestClient alice = TestClient.join("Alice");
		TestClient bob = TestClient.join("Bob");
		
		// When a client leaves, the server tells the others to remove its id.
		bob.close();
		do alice.next(NetworkProtocol.REQUEST_REMOVE_PLAYER);
		while(alice.number != bob.id);
		
		// Pay every 2 ticks and a ping every 3; after one ping is answered, a 10-tick kick delay
		// with no further answers drops the player.
		TestClient.settings.payAmount = 7;
		TestClient.settings.payTicksDelay = 2;
		TestClient.settings.pingTicksDelay = 3;
		alice.send(NetworkProtocol.REQUEST_ONLINE_CONFIRM);
		alice.next(NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM);
		TestClient.settings.kickTicksDelay = 10;
		
		//pays and a ping until the silent player is dropped
		ArrayList<Integer> pays = new ArrayList<Integer>();
		boolean pinged = false;
		
		try
		{
			while(true)
			{
				// Reads until the server closes the connection, collecting the money total sent
				// with each pay.
				byte code = alice.read();
				pinged |= code == NetworkProtocol.REQUEST_ONLINE_CONFIRM;
				
				if(code == NetworkProtocol.ACKNOWLEDGE_PLAYER_MONEY)
					pays.add(alice.number);
			}
		}
		catch(EOFException e){}
		
		assertTrue(pinged);
		// Consecutive pays differ by the payAmount of 7.
		assertEquals(pays.get(0) + 7, pays.get(1));
		// Closed by hand, as this test opens its clients outside try-with-resources.
		alice.socket.close();
	}
	
	@Test
	void dataStreamReadsTheUTFStringThatItWrites() throws Exception
	{
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()); Socket accepted = server.accept())
		{
			// A non-ASCII character checks that writeUTF and readUTF agree across a real socket.
			new DataStream(socket).writeUTF("h\u00e9llo");
			assertEquals("h\u00e9llo", new DataStream(accepted).readUTF());
		}
	}
}
