/*
 * Runs a second connection on its own thread that fetches textures. When gettingResource is set,
 * it requests that resource, then either stores the server's RESOURCE_POST reply, marks the
 * texture skipped on RESOURCE_NULL, or gives up after a timeout. Between messages it sleeps 50 ms,
 * answers pings, and stops once ClientEntity.endGame becomes true.
 */
package melrobex.sbw2d.networking;

import melrobex.sbw2d.service.DataStream;
import melrobex.sbw2d.service.ResourcesManager;

import java.io.IOException;
import java.net.Socket;

/**
 * Classe che gestisce lo scaricamento delle risorse necessarie (Texture) dal server.
 */
public final class ResourceDownloader implements Runnable {

	/**
	 * Name of the resource being fetched; null when none is wanted.
	 */
	public static String gettingResource = null;
	/**
	 * -1 means no request has been sent yet; otherwise it holds the idle ticks left before giving
	 * up.
	 */
	public static int requestSentTimeout = -1;
	private Socket connectionSocket;
	
	public ResourceDownloader(Socket socket) {
		
		connectionSocket = socket;
		
		Thread newThread = new Thread(this);
		newThread.start();
		
	}
	
	public void run() {
	
		boolean keepAlive = true;

		byte commandCode;
		
		DataStream stream = null;
		
		System.out.println("Resource downloader ready!");

		try {
			
			stream = new DataStream(connectionSocket);
			
			while(keepAlive) {
				
				if(stream.isPendingRequest()) {
					
					commandCode = stream.getRequest();
					
					switch(commandCode) {
					
						default:
							
							break;
							
						case NetworkProtocol.RESOURCE_POST:
							
							System.out.println("Downloading resource...");
							
							ResourcesManager.downloadResource(stream);
							
							System.out.println("...resource downloaded!");
							
							// Clearing both fields lets the next gettingResource value start a new
							// request.
							gettingResource = null;
							requestSentTimeout = -1;
						
							break;
							
						case NetworkProtocol.CONNECTION_CLOSE:
							
							keepAlive = false;
							
							// Returns straight away, so the closing message below is not printed.
							return;
							
						case NetworkProtocol.REQUEST_ONLINE_CONFIRM:
							
							stream.postRequest(NetworkProtocol.ACKNOWLEDGE_ONLINE_CONFIRM);
							stream.endRequest();
							
							break;
						
						case NetworkProtocol.RESOURCE_NULL:
							
							System.out.println("Server doesn't have requested resource!");
							
							ResourcesManager.skipTexture(gettingResource);
							
							gettingResource = null;
							requestSentTimeout = -1;
							
							break;
					
					}
					
				} else {
					
					try {
						
						Thread.sleep(50);
						
						if(ClientEntity.endGame) {
							
							stream.postRequest(NetworkProtocol.CONNECTION_CLOSE);
							stream.endRequest();
							
							break;
							
						}
						
						if(gettingResource != null) {
							
							// Worked case: the request goes out and the counter starts at 20. It
							// drops once per idle tick, and the tick after it reaches 0 skips the
							// texture, so the wait is about 21 ticks, a bit over 1 s.
							if(requestSentTimeout == -1) {
								
								requestSentTimeout = 20;
								
								ResourcesManager.requestResource(stream, gettingResource);
								
							} else 
								
							if(requestSentTimeout == 0) {
								
								System.out.println("Server didn't send requested resource!");
								
								requestSentTimeout = -1;
								
								ResourcesManager.skipTexture(gettingResource);
								
								gettingResource = null;
								
							} else {
								
								requestSentTimeout--;
								
							}
							
						}
						
					} catch (InterruptedException e) {
						
					}
					
				}
				
			}
				
		} catch (IOException e) {
		
			System.err.println("Error: resource downloader lost connection!");
			
			e.printStackTrace();
			
		}
		
		System.out.println("Resource downloader closed!");

	}

}
