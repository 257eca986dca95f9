/*
 * Runs one client connection on its own thread: it polls the socket for one-byte command codes,
 * answers each by protocol, and, while no input waits, sleeps in 50 ms ticks that drive periodic
 * player updates, pay, ping and a timeout kick. A client must send REQUEST_JOIN first; that claims
 * a slot in the static playersList shared by all connection threads and registers the stream with
 * NetworkManager for broadcasts. When the loop ends, by close, denial, timeout or I/O error, the
 * slot is freed, the other clients are told to remove the player, and the socket is closed.
 */
package melrobex.sbw2d.networking;

import melrobex.sbw2d.ServerMain;
import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.game.Weapon;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.Linkable;
import melrobex.sbw2d.service.NetworkManager;
import melrobex.sbw2d.service.ResourcesManager;
import melrobex.sbw2d.service.Settings;
import melrobex.sbw2d.service.Utilities;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public final class ServerEntity implements Runnable
{
	private Socket			connectionSocket;
	private Settings		settings;
	
	/**
	 * Counts kills made by this connection's player only; each connection keeps its own count.
	 */
	public int killsNumber = 0;
	
	/**
	 * Shared by every connection thread; the index is the player id and a null entry is a free
	 * slot, and changes to slots are made while synchronized on this list.
	 */
	public static ArrayList<Player> 	playersList 	= new ArrayList<Player>();
	/**
	 * Sent whole to each client as it joins.
	 */
	public static ArrayList<Structure> 	structuresList 	= new ArrayList<Structure>();
	
	public DataStream stream;
	/**
	 * Passed with every backslash chat command to ServerMain.processCommand.
	 */
	public boolean administrator = false;
	public Player thisPlayer;
	/**
	 * playerId indexes playersList and streamId indexes NetworkManager's slots; both are set on a
	 * successful join and used again at disconnect.
	 */
	public int playerId, streamId;

	
	/**
	 * The thread starts at once, so the fields are assigned before start() to be visible to run().
	 */
	public ServerEntity(Socket socket, Settings settings)
	{
		this.connectionSocket	= socket;
		this.settings			= settings;
		
		Thread newThread = new Thread(this);
	    newThread.start();
	}
	
	@Override
	public void run()
	{
		// All three counters count 50 ms sleeps; with pingTicksDelay 100, a ping goes out after 5
		// s without any incoming command, since any received command resets timeoutTicks.
		int timeoutTicks = 0, lastPlayerUpdateTick = 0, lastPayTick = 0;
		byte commandCode;
		// safeExit only chooses the final log line; registred gates the periodic duties and the
		// slot cleanup after the loop.
		boolean stayin = true, safeExit = false, registred = false;
		String receivedString;
		
		try
	    {
			stream = new DataStream(connectionSocket);
			
			while(stayin)
			{
				// available() does not block, so an idle client falls through to the tick branch.
				if(stream.isPendingRequest())
		        {
					commandCode = stream.getRequest();
					timeoutTicks = 0;
					
					if(Utilities.debugLevel >= 5) System.out.println("Debug: received '" + commandCode + "' commandCode...");
					
					switch(commandCode) 
				    {
				    	case NetworkProtocol.CONNECTION_CLOSE: //disconnect
			    			stayin = false;
			    			safeExit = true;
							break;
						case NetworkProtocol.REQUEST_JOIN: //initialize
							receivedString = stream.getObject();
							
							// A version mismatch gets a DENY_JOIN with the reason, then
							// CONNECTION_CLOSE, and ends the session.
							if(!receivedString.equals(NetworkProtocol.PROTOCOL_VERSION))
							{
								stream.postRequest(NetworkProtocol.DENY_JOIN);
								stream.postObject("you are using a game version that is not compatible with this server!\nPlease use \"" + NetworkProtocol.PROTOCOL_VERSION + "\" instead of \"" + receivedString + "\"!");
								stream.endRequest();
								
								stream.postRequest(NetworkProtocol.CONNECTION_CLOSE);
								stream.endRequest();
								
								stayin = false;
								safeExit = true;
								break;
							}
							
							// Occupied slots are the list size minus free slots: size 8 with 3
							// nulls counts as 5 players.
							if((playersList.size() - Utilities.emptySpaces(playersList)) >= this.settings.maxPlayersNumber)
							{
								stream.postRequest(NetworkProtocol.DENY_JOIN);
								stream.postObject("server is full!");
								stream.endRequest();
								
								stream.postRequest(NetworkProtocol.CONNECTION_CLOSE);
								stream.endRequest();
								
								stayin = false;
								safeExit = true;
								break;
							}
							
							thisPlayer = new Player();
							thisPlayer.holdingWeapon = null;
							
							// Picking and filling the slot under one lock keeps two joining
							// threads from taking the same id.
							synchronized(playersList)
							{
								this.playerId = Utilities.firstEmpty(playersList);
								playersList.set(this.playerId, thisPlayer);
								
								this.streamId = NetworkManager.registerClient(stream);
							}
							
							// The newcomer first gets the current players, then its own id and the
							// money flag, then is asked for its static data, before the chat
							// notices and structures follow.
							ServerCommands.postPlayers(stream, playersList);
							
							stream.postRequest(NetworkProtocol.ACCEPT_JOIN);
							stream.writeInt(playerId);
							stream.writeBoolean(this.settings.moneyEnabled);
							stream.endRequest();
							
							stream.postRequest(NetworkProtocol.REQUEST_STATIC_PLAYER);
							stream.endRequest();
							
							ServerCommands.postChatMessage(NetworkManager.getStreamsList(), "New player joined!");
							if(!"".equals(this.settings.messageOfTheDay)) ServerCommands.postChatMessage(stream, this.settings.messageOfTheDay);
							
							ServerCommands.postStructures(stream, structuresList);
							
							registred = true;
							
							System.out.println("Player registred successfully!");
							
							break;
						case NetworkProtocol.WEAPON_FIRE: //fire bullet
							Bullet firedBullet = (Bullet) stream.get(new Bullet());
							
							// The same bullet goes to every registered stream, the sender
							// included; the boolean lets each client know whether it fired it.
							for(DataStream out: NetworkManager.getStreamsList())
							{
								out.postRequest(NetworkProtocol.WEAPON_FIRE);
								out.writeBoolean(out.equals(stream));
								out.post(firedBullet);
								out.endRequest();
							}
							
							break;
						case NetworkProtocol.REQUEST_PLAYERS: //send all players
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_PLAYERS);
							// The count is followed by every dynamic part and then every static
							// part; a free slot is sent as a single false flag in each pass.
							stream.writeInt(playersList.size());
							
							for(Player player: playersList)
								stream.postDynamic(player);
							
							for(Player player: playersList)
								stream.postStatic(player);
							
							stream.endRequest();
							break;
						case NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER: //dynamic player update
							// The update is read into thisPlayer in place; the sender only gets
							// its energy back, while the others get its dynamic state.
							thisPlayer = (Player)stream.getDynamic(thisPlayer);
							
							for(DataStream out: NetworkManager.getStreamsList())
							{
								if(out.equals(stream))
								{
									out.postRequest(NetworkProtocol.ACKNOWLEDGE_PLAYER_ENERGY);
									out.writeInt(thisPlayer.energy);
									out.endRequest();
								}
								else ServerCommands.postDynamicPlayer(out, thisPlayer, playerId);
							}
							
							break;
						case NetworkProtocol.REQUEST_ONLINE_CONFIRM: //online confirm request
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM);
							stream.endRequest();
							break;
						// Needs no reply: receiving it already reset timeoutTicks.
						case NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM: //online confirm answer
							break;
						case NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER: //static player update
							thisPlayer = (Player)stream.getStatic(thisPlayer);
							ServerCommands.postStaticPlayer(NetworkManager.getStreamsList(), thisPlayer, playerId);
							break;
						case NetworkProtocol.WEAPON_DAMAGE_PLAYER: //hit
							int hittedPlayerId = stream.readInt();
							int damageValue = stream.readInt();
							
							// Ids outside the list or pointing at a free slot are dropped without
							// a reply.
							if(hittedPlayerId < 0 || hittedPlayerId >= playersList.size()) break;
							
							Player hittedPlayer = playersList.get(hittedPlayerId);
							
							if(hittedPlayer == null) break;
							
							ServerCommands.damagePlayer(NetworkManager.getStreamsList(), hittedPlayer, hittedPlayerId, damageValue);
							
							if(hittedPlayer.energy <= 0)
							{
								ServerCommands.killPlayer(NetworkManager.getStreamsList(), hittedPlayer, hittedPlayerId, thisPlayer);
								ServerCommands.postChatMessage(NetworkManager.getStreamsList(), thisPlayer.nickname + " killed " + hittedPlayer.nickname + "!");
								killsNumber++;
								
								
								System.out.println(thisPlayer.nickname + " killed " + hittedPlayer.nickname + ", total kills: " + killsNumber + ".");
							}
							
							break;
						case NetworkProtocol.REQUEST_MENU: //menu button
							int menuId = stream.readInt();
							
							Menu newMenu = null;
							boolean updatePlayer = false;
							// The id is looked up in the global Linkable registry: a Menu is sent
							// back with the player's money filled in, an affordable Weapon is
							// bought and equipped, and anything else gets no reply.
							Linkable requested = Linkable.getLinkable(menuId);
							
							if(requested instanceof Menu)
								newMenu = (Menu)requested;
							else if((requested instanceof Weapon) && thisPlayer.money >= ((Weapon)requested).cost)
							{
								thisPlayer.money -= ((Weapon)requested).cost;
								thisPlayer.holdingWeapon = (Weapon)requested;
								updatePlayer = true;
							}
							
							if(newMenu != null)
							{
								stream.postRequest(NetworkProtocol.ACKNOWLEDGE_MENU);
								
								newMenu.requestMoney = thisPlayer.money;
								stream.post(newMenu);
								stream.endRequest();
							}
							
							if(updatePlayer)
								ServerCommands.postStaticPlayer(NetworkManager.getStreamsList(), thisPlayer, playerId);
							
							break;
						case NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE: //chat message
							// The text is read before the registration check so the stream stays
							// aligned on the next command even when the message is ignored.
							receivedString = stream.getObject();
							if(!registred) break;
							System.out.println(thisPlayer.nickname + " said: " + receivedString);
							
							if(receivedString.length() <= 0) break;
							
							// A leading backslash turns the rest of the text into a server command
							// run with this connection's admin flag; for example "\kick" runs
							// "kick".
							if(receivedString.charAt(0) == '\\')
							{
								receivedString = receivedString.substring(1);
								ServerMain.processCommand(receivedString, this, this.administrator);
							}
							else ServerCommands.postChatMessage(NetworkManager.getStreamsList(), thisPlayer.nickname + ": " + receivedString);
							
							break;
						case NetworkProtocol.RESOURCE_GET: //resource request
							receivedString = stream.getObject();
							
							// A name that is not an existing file under res gets RESOURCE_NULL
							// instead of a body.
							if(ResourcesManager.isValidResource(receivedString))
							{
								System.out.println("Uploading resource \"" + receivedString + "\"!");
								stream.postRequest(NetworkProtocol.RESOURCE_POST);
								ResourcesManager.uploadResource(stream, receivedString);
								stream.endRequest();
							}
							else
							{
								stream.postRequest(NetworkProtocol.RESOURCE_NULL);
								stream.endRequest();
								
								System.out.println("Client requested invalid resource \"" + receivedString + "\"!");
							}
							
							break;
				    	default:
				    		// Only the command byte is consumed, so any payload that came with an
				    		// unknown code is read next as if it were commands.
				    		System.out.println("Invalid data received! (" + commandCode + ")");
				    }
				}
				else
				{
					try
					{
						Thread.sleep(50);
						
						timeoutTicks++;
						lastPlayerUpdateTick++;
						lastPayTick++;
						
						// Asks the client for its dynamic state every updateTicksDelay ticks.
						if(registred && (thisPlayer != null) && lastPlayerUpdateTick >= settings.updateTicksDelay)
						{
							lastPlayerUpdateTick = 0;
							stream.postRequest(NetworkProtocol.REQUEST_UPDATE_PLAYER);
							stream.endRequest();
						}
						
						if(registred && (lastPayTick >= settings.payTicksDelay))
						{
							lastPayTick = 0;
							// Pay is added on the server first, and then the new total is sent, so
							// the server's value decides the amount.
							thisPlayer.money += settings.payAmount;
							
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_PLAYER_MONEY);
							stream.writeInt(thisPlayer.money);
							stream.endRequest();
						}
						
						// The ping is sent once, on the exact tick; if silence goes on up to
						// kickTicksDelay, the break leaves the while loop with safeExit false.
						if(timeoutTicks == settings.pingTicksDelay)
						{
							stream.postRequest(NetworkProtocol.REQUEST_ONLINE_CONFIRM);
							stream.endRequest();
							
							if(Utilities.debugLevel >= 6) System.out.println("Debug: REQUEST_ONLINE_CONFIRM sent...");
						}
						else if(timeoutTicks >= settings.kickTicksDelay)
						{
							System.err.println("Warning: a player has been kicked for timeout!");
							break;
						}
					}
					catch(InterruptedException ex){}
				}
		   	}
	    }
	    catch(IOException e)
	    {
	    	System.err.println("Warning: a player lost connection!");
	    }
		
		if(registred)
		{
			// The slot is freed and the stream unregistered before the broadcast below, so the
			// leaving client is not in the list it iterates.
			synchronized(playersList)
			{
				playersList.set(playerId, null);
				NetworkManager.unregisterClient(this.streamId);
			}
		}
		
		if(registred)
		{
			for(DataStream out: NetworkManager.getStreamsList())
			{
				// Each send has its own catch, so one broken client does not stop the notice from
				// reaching the rest.
				try
				{
					out.postRequest(NetworkProtocol.REQUEST_REMOVE_PLAYER);
					out.writeInt(this.playerId);
					out.endRequest();
				}
				catch(IOException e){}
			}
		}
		
		try
		{
			connectionSocket.close();
			
			if(safeExit)
			{
				if(registred)
					System.out.println("Registred client "+ thisPlayer.nickname +" disconnected successfully!");
				else
					System.out.println("Client disconnected successfully!");
			}
			else System.out.println("Socket force-closed!");
		}
		catch(IOException e)
		{
			System.err.println("Error closing a socket!");
			e.printStackTrace();
		}
	}
}
