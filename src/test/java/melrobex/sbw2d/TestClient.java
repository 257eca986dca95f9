/*
 * Test helper that starts one server on a loopback port the first time the class loads, then gives
 * each test its own socket client speaking the protocol through DataStream. Outgoing requests are
 * written by send, chat, requestJoin and join. Incoming ones go through read, which decodes one
 * request by its code into the mutable fields; next and expectChat loop over read until the wanted
 * request arrives. One static Settings object is shared by the test code and every ServerEntity
 * the accept thread creates, so quiet() and later changes to it affect all of them.
 */
package melrobex.sbw2d;

import melrobex.sbw2d.game.Bullet;
import melrobex.sbw2d.game.Menu;
import melrobex.sbw2d.game.Player;
import melrobex.sbw2d.game.Structure;
import melrobex.sbw2d.networking.NetworkProtocol;
import melrobex.sbw2d.networking.ServerEntity;
import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.GameMode;
import melrobex.sbw2d.service.Settings;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A client that speaks the protocol through DataStream, against a server joined as ServerMain joins it.
 */
final class TestClient implements AutoCloseable
{
	static final Settings	settings	= new Settings();
	static final GameMode	gameMode	= new GameMode("gamemode.yml");
	/**
	 * Static fields initialise in order, so settings must stay above port: startServer calls
	 * quiet(), which writes into settings.
	 */
	static final int		port		= startServer();
	
	final Socket		socket;
	final DataStream	stream;
	/**
	 * These fields hold what the latest request of each kind carried; each read overwrites them,
	 * and number is reused by several codes.
	 */
	int					id, number;
	boolean				flag;
	String				text;
	byte[]				data;
	Player				player;
	Bullet				bullet;
	Menu				menu;
	ArrayList<Structure> structures = new ArrayList<Structure>();
	
	//Only the pings, pays and updates that a test asks for
	static void quiet()
	{
		// The chained assignment sets all three delays to 100000 ticks so those events don't fire
		// on their own during a test.
		settings.updateTicksDelay = settings.payTicksDelay = settings.pingTicksDelay = 100000;
		settings.kickTicksDelay = 200000;
		settings.maxPlayersNumber = 16;
		settings.payAmount = 0;
		settings.messageOfTheDay = "Hello!";
	}
	
	private static int startServer()
	{
		quiet();
		
		try
		{
			// Port 0 lets the OS pick a free port, with a backlog of 50, bound to loopback only.
			final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread acceptThread = new Thread(() -> {
				try
				{
					// Each accepted socket gets a new ServerEntity sharing the static settings;
					// the loop ends only when accept throws.
					while(true)
						new ServerEntity(serverSocket.accept(), settings);
				}
				catch(IOException e){}
			});
			
			// A daemon thread lets the JVM exit after the tests without stopping this loop.
			acceptThread.setDaemon(true);
			acceptThread.start();
			return serverSocket.getLocalPort();
		}
		catch(IOException e)
		{
			// A static initialiser can't throw a checked exception, so the failure is rethrown
			// unchecked and class loading fails.
			throw new RuntimeException(e);
		}
	}
	
	TestClient() throws IOException
	{
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		// With a 5000 ms read timeout, waiting for a code that never comes fails the test instead
		// of hanging it.
		socket.setSoTimeout(5000);
		stream = new DataStream(socket);
	}
	
	void requestJoin(String version) throws IOException
	{
		stream.postRequest(NetworkProtocol.REQUEST_JOIN);
		stream.postObject(version);
		stream.endRequest();
	}
	
	//Joins, answers the static-player request and reads the join up to the structures
	static TestClient join(String nickname) throws IOException
	{
		TestClient client = new TestClient();
		
		client.requestJoin(NetworkProtocol.PROTOCOL_VERSION);
		client.next(NetworkProtocol.ACCEPT_JOIN);
		// The int sent with ACCEPT_JOIN is this client's own id; it is copied because number
		// changes with every later request.
		client.id = client.number;
		client.next(NetworkProtocol.REQUEST_STATIC_PLAYER);
		
		Player me = new Player();
		me.nickname = nickname;
		client.stream.postRequest(NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER);
		client.stream.postStatic(me);
		client.stream.endRequest();
		
		client.next(NetworkProtocol.ACKNOWLEDGE_STRUCTURES);
		
		// Static player records for other players may come first; with id 3, records numbered 1
		// and 2 are skipped until number equals 3.
		do client.next(NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER);
		while(client.number != client.id);
		
		return client;
	}
	
	void send(byte code, int... values) throws IOException
	{
		stream.postRequest(code);
		
		// Each value goes out as an int after the code; with no values only the code is sent.
		for(int value: values)
			stream.writeInt(value);
		
		stream.endRequest();
	}
	
	void chat(String line) throws IOException
	{
		stream.postRequest(NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE);
		stream.postObject(line);
		stream.endRequest();
	}
	
	//Reads chat lines until this one
	void expectChat(String line) throws IOException
	{
		do next(NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE);
		while(!line.equals(text));
	}
	
	//Reads requests until one with this code, keeping what they carry
	void next(byte code) throws IOException
	{
		while(read() != code);
	}
	
	byte read() throws IOException
	{
		byte code = stream.getRequest();
		
		switch(code)
		{
			case NetworkProtocol.WEAPON_FIRE:
				flag = stream.readBoolean();
				bullet = (Bullet) stream.get(new Bullet());
				break;
			case NetworkProtocol.ACKNOWLEDGE_UPDATE_PLAYER:
				number = stream.readInt();
				player = (Player) stream.getDynamic(new Player());
				break;
			case NetworkProtocol.ACKNOWLEDGE_STATIC_PLAYER:
				number = stream.readInt();
				player = (Player) stream.getStatic(new Player());
				break;
			case NetworkProtocol.ACKNOWLEDGE_PLAYERS:
				// The players are decoded and thrown away, only to keep the stream in step.
				for(int i = stream.readInt(); i > 0; i--)
					stream.get(new Player());
				break;
			case NetworkProtocol.ACCEPT_JOIN:
				number = stream.readInt();
				flag = stream.readBoolean();
				break;
			case NetworkProtocol.DENY_JOIN:
			case NetworkProtocol.ACKNOWLEDGE_CHATMESSAGE:
				text = stream.getObject();
				break;
			case NetworkProtocol.REQUEST_REMOVE_PLAYER:
			case NetworkProtocol.WEAPON_DAMAGE_PLAYER:
			case NetworkProtocol.ACKNOWLEDGE_PLAYER_ENERGY:
			case NetworkProtocol.ACKNOWLEDGE_PLAYER_MONEY:
				number = stream.readInt();
				break;
			case NetworkProtocol.ACKNOWLEDGE_MENU:
				menu = (Menu) stream.get(new Menu());
				break;
			case NetworkProtocol.ACKNOWLEDGE_STRUCTURES:
				// Cleared first, so the list holds only the latest set.
				structures.clear();
				
				for(int i = stream.readInt(); i > 0; i--)
					structures.add((Structure) stream.get(new Structure()));
				
				break;
			case NetworkProtocol.RESOURCE_POST:
				text = stream.getObject();
				// The length arrives as a long and is cast to int before the bytes are read one at
				// a time.
				data = new byte[(int) stream.readLong()];
				
				for(int i = 0; i < data.length; i++)
					data[i] = stream.readByte();
				
				break;
		}
		
		return code;
	}
	
	//Says goodbye and waits until the server has closed the socket (and so dropped the player)
	@Override
	public void close() throws IOException
	{
		try
		{
			send(NetworkProtocol.CONNECTION_CLOSE);
			
			// Every request is read and dropped until the server closes the connection; a read
			// timeout is not caught and propagates.
			while(true)
				read();
		}
		catch(EOFException | java.net.SocketException e){}
		finally
		{
			socket.close();
		}
	}
}
