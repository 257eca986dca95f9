package melrobex.sbw2d.service;

import java.io.IOException;

/**
 * Oggetto che viaggia su un DataStream: una parte statica (cambia di rado) e una dinamica (cambia di continuo).
 */
public interface Streamable
{
	public void postStatic(DataStream stream) throws IOException;
	
	public void postDynamic(DataStream stream) throws IOException;
	
	public void getStatic(DataStream stream) throws IOException;
	
	public void getDynamic(DataStream stream) throws IOException;
	
	public Streamable newInstance();
}
