/*
 * Runs the client side of a game connection on its own thread: it sends a join request with the
 * protocol version, then loops reading server messages into shared static lists of players,
 * structures, bullets and blood splatts. In idle moments it sends what other threads have queued:
 * fired bullets, a chat message and damage reports. Lists touched from several threads are guarded
 * by synchronizing on the list itself, so producers must lock the same list. A silence counter
 * drives a keep-alive ping and a give-up; on exit the socket is closed and endGame is set, which
 * the resource downloader loop also watches.
 */
package melrobex.sbw2d.networking;

import melrobex.sbw2d.ClientMain;
import melrobex.sbw2d.game.BloodSplatt;
import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.service.ChatLogger;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Settings;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class ClientEntity implements Runnable {

	private Socket connectionSocket;
	private Settings settings;
	
	/**
	 * Indexed by player ID as sent by the server; removed players leave a null slot so later IDs
	 * keep their positions.
	 */
	public static ArrayList<Player> playersList = new ArrayList<Player>();
	public static ArrayList<Structure> structuresList = new ArrayList<Structure>();
	public static ArrayList<Bullet> bulletsList = new ArrayList<Bullet>();
	public static ArrayList<Bullet> assignedBulletsList = new ArrayList<Bullet>();
	public static ArrayList<BloodSplatt> bloodSplattsList = new ArrayList<BloodSplatt>();
	public static ArrayList<Bullet> uploadingBulletsList = new ArrayList<Bullet>();
	public static ArrayList<int[]> uploadingDamagesList = new ArrayList<int[]>();
	public static String uploadingMessage = null;
	public Player thisPlayer;
	
	public static boolean endGame = false;
	
	public ClientEntity(Socket connectionSocket, Settings settings) {
		
		this.connectionSocket = connectionSocket;
		this.settings = settings;
		
		// The thread starts inside the constructor, after both fields are set, so run can already
		// use them.
		Thread newThread = new Thread(this);
		newThread.start();
		
	}
	
	public void run() {
	
		// Idle loop passes since the last received message, about 50 ms each; any incoming request
		// resets it.
		int timeoutTicks = 0;
		
		byte commandCode;
		DataStream stream = null;
		boolean keepAlive = true;
		
		try {
	
			stream = new DataStream(connectionSocket);
			stream.postRequest(NetworkProtocol.REQUEST_JOIN);
			stream.postObject(NetworkProtocol.PROTOCOL_VERSION);
			stream.endRequest();
			
			while (keepAlive) {
	
				if (stream.isPendingRequest()) {
	
					commandCode = stream.getRequest();
	
					timeoutTicks = 0;
	
					if (Utilities.debugLevel >= 5)
						System.out.println("Debug: received '" + commandCode + "' commandCode...");
	
					switch (commandCode) {
						
						case NetworkProtocol.CONNECTION_CLOSE:
							
							keepAlive = false;
								
							break;
							
						case NetworkProtocol.WEAPON_FIRE:
							
							// A leading flag picks the list: assigned bullets go to
							// assignedBulletsList and the rest to bulletsList.
							boolean assignedBullet = stream.readBoolean();
							
							Bullet incomingBullet = (Bullet) stream.get(new Bullet());
							
							if(assignedBullet) {
								
								synchronized (assignedBulletsList) {

									assignedBulletsList.add(incomingBullet);
									
								}
								
							} else {
								
								synchronized (bulletsList) {

									bulletsList.add(incomingBullet);
									
								}
								
							}
							
							break;
								
						case NetworkProtocol.REQUEST_UPDATE_PLAYER:
							
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER);
							// Replies with this player's dynamic data; thisPlayer is set only by
							// ACCEPT_JOIN, so this needs the join to have been accepted.
							stream.postDynamic(thisPlayer);
							stream.endRequest();
		
							break;
						
						case NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER:
		
							int i = stream.readInt();
							
							Utilities.ensureValid(playersList, i);
							
							playersList.set(i, (Player) stream.getDynamic(playersList.get(i)));
							
							break;
						
						case NetworkProtocol.ACKNOWLEDGE_PLAYERS:
							
							// Read as a count followed by that many full Player objects, the
							// layout that ServerCommands.postPlayers writes.
							int size = stream.readInt();
							
							Utilities.ensureValid(playersList, size);
						
							for(int j = 0; j < size; j++) {
								
								playersList.set(j, (Player) stream.get(new Player()));
								
							}

							break;
						
						case NetworkProtocol.REQUEST_ONLINE_CONFIRM:
							
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM);
							stream.endRequest();
							break;
						
						case NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM:
							
							//Ignored, it only resets timeoutTicks
							break;
						
						case NetworkProtocol.REQUEST_REMOVE_PLAYER:
		
							try {
								
								// Nulls the slot instead of removing it so other players' IDs stay
								// valid; a bad ID is caught and only reported.
								playersList.set(stream.readInt(), null);
								
							} catch (Exception e) {
								
								System.out.println("Warning: server requested to remove a ghost!");
								
							}
							
							break;
						
						case NetworkProtocol.WEAPON_DAMAGE_PLAYER:
							
							Player player = playersList.get(stream.readInt());
							
							// Removed players are skipped; otherwise a blood splatt is placed at
							// the damaged player's current position.
							if(player == null) break;

							synchronized (bloodSplattsList) {
							
								bloodSplattsList.add(new BloodSplatt(player.x, player.y));
								
							}
							
							break;
						
						case NetworkProtocol.ACKNOWLEDGE_PLAYER_ENERGY:
							
							thisPlayer.energy = stream.readInt();
							
							break;
							
						case NetworkProtocol.ACKNOWLEDGE_MENU:
							
							ClientMain.openMenu = (Menu) stream.get(new Menu());
							
							break;
						
						case NetworkProtocol.ACCEPT_JOIN:
							
							int playerNumber = stream.readInt();
							
							// The slot must already hold a Player, received through
							// ACKNOWLEDGE_PLAYERS or ACKNOWLEDGE_STATIC_PLAYER, before it is
							// marked local and given the configured nickname.
							thisPlayer = playersList.get(playerNumber);
							thisPlayer.localPlayer = true;
							ClientMain.setPlayerData(thisPlayer);
							thisPlayer.nickname = settings.nickname;
							
							ClientMain.mainPlayer = thisPlayer;
							
							// The money flag follows the player number on the wire, so these reads
							// must stay in this order.
							ClientMain.moneyEnabled = stream.readBoolean();
							
							System.out.println("Player registred with number " + playerNumber + ".");
							
							System.out.println("Connection estabilished!");
							
							break;
						
						case NetworkProtocol.ACKNOWLEDGE_PLAYER_MONEY:
							
							thisPlayer.money = stream.readInt();
							
							break;
						
						case NetworkProtocol.DENY_JOIN:
						
							String error = stream.getObject();
							
							System.err.println("Connection denied: " + error);
							
							keepAlive = false;
							
							break;
							
						case NetworkProtocol.REQUEST_STATIC_PLAYER:
							
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER);
							stream.postStatic(thisPlayer);
							stream.endRequest();
							
							break;
						
						case NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER:
							
							int k = stream.readInt();
							
							Utilities.ensureValid(playersList, k+1);
							
							// A fresh Player is placed in an empty slot so getStatic has an object
							// to fill.
							if(playersList.get(k) == null)
								playersList.set(k, new Player());
							
							playersList.set(k, (Player) stream.getStatic(playersList.get(k)));
							
							break;
							
						case NetworkProtocol.ACKNOWLEDGE_STRUCTURES:
							
							size = stream.readInt();
							
							Utilities.ensureValid(structuresList, size);
							
							for(int j = 0; j < size; j++) {
								
								structuresList.set(j, (Structure) stream.get(new Structure()));
								
							}
								
							break;
							
						case NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE:
							
							ChatLogger.postMessage(stream.getObject());
							
							break;
							
						default:
							
							System.out.println("Invalid data received! (" + commandCode + ")");
							break;
							
					}
					
				} else {
	
					try {
				
						// Only reached when nothing is pending, so outgoing traffic goes out at
						// most about every 50 ms.
						Thread.sleep(50);
						++timeoutTicks;
						
						if (endGame) {
						
							stream.postRequest(NetworkProtocol.CONNECTION_CLOSE);
							stream.endRequest();
						
							break;
						
						}
	
						if (ClientMain.plannedMenu != -1) {
						
							stream.postRequest(NetworkProtocol.REQUEST_MENU);
							stream.writeInt(ClientMain.plannedMenu);
							stream.endRequest();
						
							ClientMain.plannedMenu = -1;
						
						}
		
						// The equality test sends one ping per silent stretch: with pingTicksDelay
						// 40 the ping goes after about 2 s of silence. The loop gives up once the
						// counter reaches kickTicksDelay.
						if (timeoutTicks == settings.pingTicksDelay) {
						
							stream.postRequest(NetworkProtocol.REQUEST_ONLINE_CONFIRM);
							stream.endRequest();
						
							if(Utilities.debugLevel >= 6)
								System.out.println("Debug: REQUEST_ONLINE_CONFIRM sent...");
							
						} else if (timeoutTicks >= settings.kickTicksDelay) {
						
							System.err.println("Server not responding!");
						
							break;
						
						}
						
						// Drained and cleared under the same lock Weapon.fire takes while adding,
						// so no bullet can be added between the send and the clear.
						synchronized (uploadingBulletsList) {
							
							for(Bullet bullet : uploadingBulletsList) {
							
								stream.postRequest(NetworkProtocol.WEAPON_FIRE);
								
								stream.post(bullet);
								
								stream.endRequest();
								
							}
							
							uploadingBulletsList.clear();
							
						}
						
						if(uploadingMessage != null) {
							
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE);
							stream.postObject(uploadingMessage);
							stream.endRequest();
							
							uploadingMessage = null;
							
						}
						
						synchronized (uploadingDamagesList) {
							
							// Each entry is a two-int array; both values go out in one
							// WEAPON_DAMAGE_PLAYER message, and the list is emptied afterwards.
							for(int[] collision : uploadingDamagesList) {
							
								stream.postRequest(NetworkProtocol.WEAPON_DAMAGE_PLAYER);
								
								stream.writeInt(collision[0]);  //Damaged player's ID
								stream.writeInt(collision[1]);
								
								stream.endRequest();
								
							}
							
							uploadingDamagesList.clear();
							
						}
						
					} catch (InterruptedException e) {}
	
				}
	
			}
		
		} catch (IOException e) {
			
			System.err.println("Error: connection lost!");
			
			e.printStackTrace();
			
		}
		
		// Runs after both a normal exit and a lost connection.
		try { Thread.sleep(300); // aspetta 300 millisecondi, per dare il tempo di terminare le
			// operazioni sui flussi
		} catch (InterruptedException e) {}

		try { // Chiude il socket
			connectionSocket.close();
			System.out.println("Disconnected succesfully!");
		} catch (IOException e) {
			System.err.println("Error closing connection socket!");
			e.printStackTrace();
		}
		
		// Set last so the resource downloader, which polls this flag, sends its own close and
		// stops.
		endGame = true;
		
	}
	
}
