/*
 * Byte codes for the message types the client and server exchange, plus the version string the
 * client sends when joining. Messages are opened with postRequest and one of these codes, and the
 * receiving loops switch on them.
 */
package melrobex.sbw2d.networking;

/**
 * Lista dei protocolli di comunicazione e di versioni di protocollo
 */

public class NetworkProtocol {

	/**
	 * Sent by ClientEntity right after REQUEST_JOIN.
	 */
	public static final String PROTOCOL_VERSION = "SandBox Wars 2D v0.99beta";
	
	// Connection close request
	
	public static final byte CONNECTION_CLOSE = 0;
	
	// Requests
	
	public static final byte REQUEST_JOIN = 1;
	/**
	 * Codes used as case labels in one switch must stay distinct, or that switch no longer
	 * compiles.
	 */
	public static final byte REQUEST_STATIC_PLAYER = 11;
	public static final byte REQUEST_UPDATE_PLAYER = 3;
	public static final byte REQUEST_PLAYERS = 4;
	public static final byte REQUEST_ONLINE_CONFIRM = 7;
	public static final byte REQUEST_REMOVE_PLAYER = 13;
	public static final byte REQUEST_MENU = 17;
	public static final byte REQUEST_STRUCTURES = 23;

	// Acknowledges
	
	public static final byte ACKNOWLEDGE_STATIC_PLAYER = 12;
	public static final byte ACKNOWLEDGE_UPDATE_PLAYER = 5;
	public static final byte ACKNOWLEDGE_PLAYERS = 6;
	public static final byte ACKNOWLEDGE_ONLINE_CONFIRM = 8;
	public static final byte ACKNOWLEDGE_PLAYER_ENERGY = 15;
	public static final byte ACKNOWLEDGE_PLAYER_MONEY = 16;
	public static final byte ACKNOWLEDGE_MENU = 18;
	public static final byte ACKNOWLEDGE_CHATMESSAGE = 19;
	public static final byte ACKNOWLEDGE_STRUCTURES = 24;
	@Deprecated
	public static final byte ACKNOWLEDGE_UPDATE_STRUCTURE = 25;
	@Deprecated
	public static final byte ACKNOWLEDGE_STATIC_STRUCTURE = 26;
	
	
	// Resource downloader client->server request
	
	public static final byte RESOURCE_GET = 20;
	
	// Resource downloader Server->Client request
	
	public static final byte RESOURCE_POST = 21;
	/**
	 * Sent in place of RESOURCE_POST; ResourceDownloader then skips the pending texture.
	 */
	public static final byte RESOURCE_NULL = 22;

	// Server->Client join answer

	public static final byte ACCEPT_JOIN = 9;
	public static final byte DENY_JOIN = 10;
	
	// Players interaction
	
	public static final byte WEAPON_FIRE = 2;
	/**
	 * Used in both directions: ClientEntity sends an ID and one more int, while
	 * ServerCommands.damagePlayer sends only the ID.
	 */
	public static final byte WEAPON_DAMAGE_PLAYER = 14;
	public static final byte WEAPON_DAMAGE_STRUCTURE = 27;
	@Deprecated
	public static final byte WEAPON_DAMAGE_VEHICLE = 28;
	
}
