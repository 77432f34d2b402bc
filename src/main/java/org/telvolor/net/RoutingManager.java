package org.telvolor.net;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Routes the pebble operations to the servers.
 */
public interface RoutingManager {
	
	/** The routing status code. */
	int ROUTING_STATUS_CODE = 410;
	
	/** Get operation. */
	int GET = 0x01;
	/** Post operation. */
	int POST = 0x02;
	/** Delete operation. */
	int DELETE = 0x04;
	/** List operation. */
	int LIST = 0x08;
	
	/** Pebble information operation. */
	int PEBBLE = 0x10;
	/** Rating operation. */
	int RATING = 0x20;
	/** Image operation. */
	int IMAGE = 0x40;
	/** Review operation. */
	int REVIEW = 0x30;
	
	/** Gets the server for the specified pebble operation. */
	String getServer(int tileId, int categoryId, int type);

	/** Gets the pebble server selected randomly. */
	String getRandomServer();
	
	/** Gets the account server. */
	String getAccountServer();
	
	/** Gets the main pebble server. */
	String getMainServer();

	/** 
	 * Load and parse routing data for the specified operation.
	 * @param tileId the tile id
	 * @param categoryId the category id
	 * @param type the type of the operation
	 * @param server the server
	 * @param content the content of the routing data
	 * @return true, if the parse was successful. 
	 */
	boolean parseRouting(int tileId, int categoryId, int type, String server, InputStream content) throws IOException, XmlPullParserException;

	/** 
	 * Load and parse routing data.
	 * @param action the action
	 * @param server the server
	 * @param content the content of the routing data
	 * @return true, if the parse was successful. 
	 */
	boolean parseRouting(int action, String server, InputStream content) throws IOException, XmlPullParserException;
}
