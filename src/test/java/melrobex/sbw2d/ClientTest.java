/*
 * Tests the client against a live server. One ClientEntity joins before all tests; the tests then
 * drive ClientMain's shared static fields and ClientEntity's lists and check the effects on both
 * ClientEntity and ServerEntity. waitFor polls because the network work runs on other threads. The
 * ordering only pins the connection-close test last.
 */
package melrobex.sbw2d;

import static org.junit.jupiter.api.Assertions.*;

import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Weapon;
import melrobex.sbw2d.networking.ClientEntity;
import melrobex.sbw2d.networking.NetworkProtocol;
import melrobex.sbw2d.networking.ResourceDownloader;
import melrobex.sbw2d.networking.ServerEntity;
import melrobex.sbw2d.service.ChatLogger;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Settings;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client's work, through ClientEntity (one for the class: its lists are static) against a real ServerEntity.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientTest
{
	/**
	 * This player's index in ClientEntity.playersList, also its slot in ServerEntity.playersList.
	 */
	static int playerId;
	
	/**
	 * Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts once more, so a timeout
	 * fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		
		assertTrue(condition.getAsBoolean());
	}
	
	@BeforeAll
	static void join() throws Exception
	{
		Settings settings = new Settings();
		settings.nickname = "Carol";
		new ClientEntity(new Socket(InetAddress.getLoopbackAddress(), TestClient.port), settings);
		
		waitFor(() -> ClientMain.mainPlayer != null);
		playerId = ClientEntity.playersList.indexOf(ClientMain.mainPlayer);
		// The server showing the nickname in the same slot shows that both sides agree on the
		// player's index.
		waitFor(() -> "Carol".equals(ServerEntity.playersList.get(playerId).nickname));
	}
	
	@AfterAll
	static void quit() throws Exception
	{
		// Leaving is confirmed by the server's slot returning to null.
		ClientEntity.endGame = true;
		waitFor(() -> ServerEntity.playersList.get(playerId) == null);
	}
	
	@Test
	void joinSetsTheMainPlayer()
	{
		assertTrue(ClientMain.mainPlayer.localPlayer);
		assertEquals("Carol", ClientMain.mainPlayer.nickname);
		assertTrue(ClientMain.moneyEnabled);
	}
	
	@Test
	void plannedMenuBuysTheWeaponThatThePlayerCanPayFor() throws Exception
	{
		Weapon pistol = TestClient.gameMode.weapons.get(0);
		// Money equal to the pistol's cost checks that buying leaves exactly zero.
		ServerEntity.playersList.get(playerId).money = pistol.cost;
		
		// A link id in plannedMenu makes the client request it, as a menu key would.
		ClientMain.plannedMenu = pistol.getLinkId();
		waitFor(() -> ClientMain.mainPlayer.holdingWeapon != null);
		assertEquals(pistol.resourceName, ClientMain.mainPlayer.holdingWeapon.resourceName);
		assertEquals(0, ClientMain.mainPlayer.money);
	}
	
	@Test
	void uploadingMessageComesBackAsAChatLine() throws Exception
	{
		ClientEntity.uploadingMessage = "anyone here?";
		// The server sends the line back prefixed with the nickname.
		waitFor(() -> "Carol: anyone here?".equals(ChatLogger.lastMessage()));
	}
	
	@Test
	void ownBulletThatReachesAnotherPlayerSendsItsDamage() throws Exception
	{
		try(TestClient dave = TestClient.join("Dave"))
		{
			waitFor(() -> ClientEntity.playersList.size() > dave.id && ClientEntity.playersList.get(dave.id) != null);
			Player target = ClientEntity.playersList.get(dave.id);
			// Moved locally so bullets made at (1000, 0) sit within its 32-pixel hit range.
			target.x = 1000;
			
			Bullet template = TestClient.gameMode.bullets.get(0);
			// own lies on the target; stranger does too, but bulletsList is never checked for
			// hits. spent is already at the end of its life, and mine starts on the local player,
			// whom hitPlayer skips.
			Bullet own = template.newShoot(1000, 0, 0, 0, 0), stranger = template.newShoot(1000, 0, 0, 0, 0);
			Bullet spent = template.newShoot(1000, 0, 0, 0, 0), mine = template.newShoot(ClientMain.mainPlayer.x, ClientMain.mainPlayer.y, 0, 0, 0);
			spent.age = spent.life;
			ClientEntity.bulletsList.add(stranger);
			ClientEntity.assignedBulletsList.add(spent);
			ClientEntity.assignedBulletsList.add(mine);
			ClientEntity.assignedBulletsList.add(own);
			
			ClientMain.updateBullets();
			assertFalse(ClientEntity.assignedBulletsList.contains(own));
			assertFalse(ClientEntity.assignedBulletsList.contains(spent));
			assertTrue(ClientEntity.assignedBulletsList.contains(mine));
			assertTrue(ClientEntity.bulletsList.contains(stranger));
			
			// The second client receives the damage addressed to its own id, and its server-side
			// energy has dropped.
			dave.next(NetworkProtocol.WEAPON_DAMAGE_PLAYER);
			assertEquals(dave.id, dave.number);
			assertTrue(ServerEntity.playersList.get(dave.id).energy < 100);
			// The hit also leaves exactly one blood splatt on this client.
			waitFor(() -> ClientEntity.bloodSplattsList.size() == 1);
			// The lists are static, so they are cleared for later tests.
			ClientEntity.assignedBulletsList.clear();
			ClientEntity.bulletsList.clear();
		}
	}
	
	@Test
	void resourceDownloaderSavesTheSpriteInRes() throws Exception
	{
		//the server's res/ is this folder's too: a server of the test's own sends a sprite of another name
		File sprite = new File("res/downloaded-test.png");
		
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// The downloader asks for this name; the test's server then answers with a 3-byte
			// body.
			ResourceDownloader.gettingResource = sprite.getName();
			new ResourceDownloader(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
			DataStream stream = new DataStream(server.accept());
			
			assertEquals(NetworkProtocol.RESOURCE_GET, stream.getRequest());
			assertEquals(sprite.getName(), stream.getObject());
			stream.postRequest(NetworkProtocol.RESOURCE_POST);
			stream.postObject(sprite.getName());
			// The body's length goes first as a long.
			stream.writeLong(3);
			stream.writeBytes("png");
			stream.endRequest();
			
			// gettingResource returning to null marks the download as done.
			waitFor(() -> ResourceDownloader.gettingResource == null);
			assertEquals("png", new String(Files.readAllBytes(sprite.toPath())));
		}
		finally
		{
			// Deleted even on failure, so res/ keeps only the server's own files.
			sprite.delete();
		}
	}
	
	@Test
	@Order(Integer.MAX_VALUE)		//the game's end reaches this class's client too, so it runs last
	void connectionCloseFromTheServerEndsTheGame() throws Exception
	{
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// A second client joins a bare test server that answers the join only with
			// CONNECTION_CLOSE.
			new ClientEntity(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()), new Settings());
			DataStream stream = new DataStream(server.accept());
			
			// A join opens with REQUEST_JOIN and then the protocol version string.
			assertEquals(NetworkProtocol.REQUEST_JOIN, stream.getRequest());
			assertEquals(NetworkProtocol.PROTOCOL_VERSION, stream.getObject());
			stream.postRequest(NetworkProtocol.CONNECTION_CLOSE);
			stream.endRequest();
			
			waitFor(() -> ClientEntity.endGame);
		}
	}
}
