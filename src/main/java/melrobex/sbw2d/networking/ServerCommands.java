package melrobex.sbw2d.networking;

import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.service.DataStream;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lista di operazioni fatte di frequente dal server mentre comunica con i client.
 */

public final class ServerCommands {
	
	/**
	 * Invia i dati statici di un player ad un client
	 * @param clientStream
	 * @param player Player da inviare
	 * @param playerID ID del player da inviare
	 * @throws IOException
	 */
	public static void postStaticPlayer(DataStream clientStream, Player player, int playerID) throws IOException {
		
		clientStream.postRequest(NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER);
		clientStream.writeInt(playerID);
		clientStream.postStatic(player);
		clientStream.endRequest();
		
	}
	
	/**
	 * Invia i dati statici di un player a tutti i client
	 * @param streamsList
	 * @param player Player da inviare
	 * @param playerID ID del player da inviare
	 * @throws IOException
	 */
	public static void postStaticPlayer(ArrayList<DataStream> streamsList, Player player, int playerID) throws IOException {
	
		for(DataStream clientStream : streamsList) {
		
			postStaticPlayer(clientStream, player, playerID);
			
		}
		
	}
	
	/**
	 * Invia un array di tutti I player ad un client
	 * @param clientStream
	 * @param playersList
	 * @throws IOException
	 */
	public static void postPlayers(DataStream clientStream, ArrayList<Player> playersList) throws IOException {
	
		clientStream.postRequest(NetworkProtocol.ACKNOWLEDGE_PLAYERS);
		clientStream.writeInt(playersList.size());
		
		for (Player player : playersList) {
		
			clientStream.post(player);
		
		}
	
		clientStream.endRequest();
	
	}
	
	/**
	 * Invia un array di tutte le strutture ad un client.
	 * @param clientStream
	 * @param structuresList
	 * @throws IOException
	 */
	public static void postStructures(DataStream clientStream, ArrayList<Structure> structuresList) throws IOException {
	
		clientStream.postRequest(NetworkProtocol.ACKNOWLEDGE_STRUCTURES);
		clientStream.writeInt(structuresList.size());
		
		for (Structure structure : structuresList) {
		
			clientStream.post(structure);
		
		}
	
		clientStream.endRequest();
	
	}
	
	/**
	 * Invia i dati dinamici di un player ad un client
	 * @param clientStream
	 * @param player Player da inviare
	 * @param playerID ID del player da inviare
	 * @throws IOException
	 */
	public static void postDynamicPlayer(DataStream clientStream, Player player, int playerID) throws IOException {
		
		clientStream.postRequest(NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER);
		clientStream.writeInt(playerID);
		clientStream.postDynamic(player);
		clientStream.endRequest();
		
	}
	
	/**
	 * Invia i dati dinamici di un player a tutti I client
	 * @param streamsList
	 * @param player Player da inviare
	 * @param playerID ID del player da inviare
	 * @throws IOException
	 */
	public static void postDynamicPlayer(ArrayList<DataStream> streamsList, Player player, int playerID) throws IOException {
	
		for(DataStream clientStream : streamsList) {
		
			postDynamicPlayer(clientStream, player, playerID);
			
		}
		
	}
	
	/**
	 * Uccide un player, inviando la notizia a tutti i client.
	 * @param streamsList
	 * @param killedPlayer Player da uccidere
	 * @param killedPlayerID ID del player da uccidere
	 * @param killerPlayer Player che uccide, può essere null.
	 * @throws IOException
	 */
	public static void killPlayer(ArrayList<DataStream> streamsList, Player killedPlayer, int killedPlayerID, Player killerPlayer) throws IOException {
	
		killedPlayer.x = (int) (Math.random() * 500 - 250);
		killedPlayer.y = (int) (Math.random() * 500 - 250);
		killedPlayer.energy = 100;
		killedPlayer.money = killedPlayer.money / 2;
		killedPlayer.holdingWeapon = null;
		
		if(killerPlayer != null) {
		
			killerPlayer.money += killedPlayer.money;
			
		}
		
		damagePlayer(streamsList, killedPlayer, killedPlayerID, 0);
		
		postDynamicPlayer(streamsList, killedPlayer, killedPlayerID);
		
		postStaticPlayer(streamsList, killedPlayer, killedPlayerID);
		
	}
	
	/**
	 * Danneggia un player e notifica il danno a tutti i client.
	 * @param streamsList
	 * @param damagedPlayer
	 * @param damagedPlayerID
	 * @param damageMultiplier
	 * @throws IOException
	 */
	public static void damagePlayer(ArrayList<DataStream> streamsList, Player damagedPlayer, int damagedPlayerID, int damageMultiplier) throws IOException {
	
		damagedPlayer.energy -= ((0.8 + Math.random() * 0.4) * damageMultiplier);
		
		for(DataStream clientStream : streamsList) {
		
			clientStream.postRequest(NetworkProtocol.WEAPON_DAMAGE_PLAYER);
			clientStream.writeInt(damagedPlayerID);
			clientStream.endRequest();
		
		}
		
	}

	public static void postChatMessage(DataStream clientStream, String chatMessage) throws IOException {
		
		clientStream.postRequest(NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE);
		clientStream.postObject(chatMessage);
		clientStream.endRequest();
		
	}

	public static void postChatMessage(ArrayList<DataStream> streamsList, String chatMessage) throws IOException {
		
		for(DataStream clientStream : streamsList) {
		
			postChatMessage(clientStream, chatMessage);
			
		}
		
	}

}
