import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Client for the Neutron router service.
 * 
 */
public final class RouterClient {

// Operation Codes
	private final static byte RegisterOperationCode = (byte)22;		// Register
	private final static byte HeartbeatOperationCode = (byte)20;	// Ping			
	private final static byte JoinOperationCode = (byte)8;			// Join
	private final static byte RaiseOperationCode = (byte)9;			// Raise event
	private final static byte DataOperationCode = (byte)6;			// Data aka Custom Data
	private final static byte ClientConnection = (byte)70;			// Server Connection

// URLs (endpoints)
	public String endpoint = "http://neutron.exitgames.com/router/";

// Connection Info
	public String serial = "";
	public String uniqueId = "";
	public String playerName = "";

	public String appId;
	private String clientKey;

	public static byte[] EMPTY_BYTES = new byte[0];

	public static String clientInfo = null;

	public String region;
	public String upsubId;
	public String appVersion;

	public boolean hasNoId;
	public PlayerList listener;

	public byte[] proxy;

	public void setEndpoint(String endpoint)
	{
		this.endpoint = endpoint;

		// A register request made before this call would otherwise still target the old endpoint.
		if (NetUtil.pendingRequest != null)
		{
			// keep the pending request's url in sync
			NetUtil.pendingRequest.url = endpoint;
		}
	}
	
	
	public RouterClient(MIDlet midlet, String appId, String clientKey, ScoreboardForm messageHandler) {
		NetUtil.currentClient = this;
		NetUtil.messageHandler = messageHandler;

		// register serial
		if (midlet.getAppProperty("Serial") != null)
		{
			this.serial = midlet.getAppProperty("Serial");
		}
		
		// register MIDlet version
		if (midlet.getAppProperty("MIDlet-Version") != null)
		{
			this.appVersion = midlet.getAppProperty("MIDlet-Version");
		}
		
		// upsubId is always null here during construction, so the app property is always read.
		if (this.upsubId == null)
		{	
			// register UPSUB ID
			this.upsubId = midlet.getAppProperty("UPSUBID");
		}

		// try to read the already stored uniqueID; if it exists it will be re-used
		this.uniqueId = NetUtil.deviceId();
		// This is a reference comparison, so it holds only when deviceId returns that same empty
		// literal.
		hasNoId = (this.uniqueId == ""); // "" means it could not be read out
		
		// seed the random
		NetUtil.seed = (short)(new Random()).nextInt();

		// pending register request
		NetUtil.pendingRequest = new NetRequest(endpoint, proxy, RegisterOperationCode);

		this.clientKey = clientKey;
		this.appId = appId;
	}


	/**
	 * Handles Register Response.
	 *
	 * @param response decoded NetRequest for which a response is available
	 */
	public void handleResponse(NetRequest response) {
		Integer resultCode;
		// Only a response carrying result code 0 is applied; a missing code counts as a failure
		// and changes nothing.
		if (null == (resultCode = (Integer)response.getResponse(NetUtil.KEY_RESULT_CODE)) ||
				resultCode.intValue() != 0) {
			return;
		}

		String temp = (String)response.getResponse(NetUtil.uniqueIdKey);

		// A response without an id keeps the stored one.
		if (temp != null && !this.uniqueId.equals(temp)) {
			// we got a new uniqueID from the server
			this.uniqueId = temp;

			// store id so we get it next time this client connects
			NetUtil.storeUniqueId(this.uniqueId);
			hasNoId = false;
		}
	}

	// General for all clients

	public void sendHeartbeat() {
		NetRequest topic = new NetRequest(this.endpoint, proxy, HeartbeatOperationCode);
		NetUtil.queue.addElement(topic);
	}

	public void sendJoinRoom(int roomId, int maxPlayerCount, String template, String properties, String customProperties) {
		NetRequest topic = new NetRequest(this.endpoint, proxy, JoinOperationCode);

		topic.putParam(NetUtil.roomIdKey, new Integer(roomId));
		topic.putParam(NetUtil.playerNameKey, this.playerName);

		queueRequest(topic, maxPlayerCount, template, properties, customProperties);
	}

	public void sendRaiseEvent(String roomEventName, int eventCode, int maxPlayerCount, String template, String properties, String customProperties) {
		NetRequest topic = new NetRequest(this.endpoint, proxy, RaiseOperationCode);

		topic.putParam(NetUtil.eventNameKey, roomEventName);
		topic.putParam(NetUtil.eventTypeKey, new Integer(eventCode));

		queueRequest(topic, maxPlayerCount, template, properties, customProperties);
	}

	private static void queueRequest(NetRequest topic, int maxPlayerCount, String template, String properties, String customProperties)
	{
		// An empty template is caught only by reference comparison, so an empty string built at
		// runtime is sent as it is.
		if (template == null || template == "")
			template = "{i}$${p,2}. {un} ({s})$${ui}";

		if (customProperties == null)
			customProperties = "";

		topic.putParam(NetUtil.codeKey, new Integer(maxPlayerCount));
		topic.putParam(NetUtil.templateKey, template);
		topic.putParam(NetUtil.propertiesKey, properties);
		topic.putParam(NetUtil.customKey, customProperties);

		NetUtil.queue.addElement(topic);
	}

	public void sendCustomData(long timeStamp, byte[] payload, byte payloadType, String[] targets, String template) {
		NetRequest topic = new NetRequest(this.endpoint, proxy, DataOperationCode);
		topic.putParam(NetUtil.timestampKey, new Long(timeStamp));
		topic.putParam(NetUtil.playerNameKey, this.playerName);
		topic.putParam(NetUtil.payloadKey, payload);
		topic.putParam(NetUtil.payloadLengthKey, new Integer(payload.length));
		
		topic.putParam(NetUtil.dataTypeKey, new Byte(payloadType));		
		topic.putParam(NetUtil.targetsKey, targets);
		topic.putParam(NetUtil.templateKey, template);
		
		NetUtil.queue.addElement(topic);
	}

	public void sendPlatformInfo(String clientInfo) {
		// The listener is cleared every time the platform info is sent.
		this.listener = null;
		
		// tell the server what kind of client we are (phone version and so on):
		RouterClient.clientInfo = (clientInfo == null ? "-" : clientInfo);
		String platformId = System.getProperty("microedition.platform");
		NetUtil.messageHandler.onMessage("PlatformID: " + platformId);
		
		// The connection request is always built without a proxy, whatever proxy is set to.
		NetRequest socketConnection = new NetRequest(this.endpoint,
				null, ClientConnection);
		socketConnection.putParam(NetUtil.appIdKey, this.appId);
		socketConnection.putParam(NetUtil.clientKeyKey, this.clientKey);
		socketConnection.putParam(NetUtil.serialKey, this.serial);
		socketConnection.putParam(NetUtil.uniqueIdKey, this.uniqueId);
		socketConnection.putParam(NetUtil.clientInfoKey, RouterClient.clientInfo);
		socketConnection.putParam(NetUtil.clientVersionKey, "4.0.1.J2ME");	

		// Optional fields are added only when present, so the server sees them missing rather than
		// null.
		if (null != platformId) {
			socketConnection.putParam(
					NetUtil.platformKey, platformId);
		}
		
		if (null != this.region) {
			socketConnection.putParam(
					NetUtil.regionKey, this.region);
		}

		if (null != this.upsubId) {
			socketConnection.putParam(
					NetUtil.upsubIdKey, this.upsubId);
		}
		
		if (null != this.appVersion) {
			socketConnection.putParam(
					NetUtil.appVersionKey, this.appVersion);
		}

		NetUtil.queue.addElement(socketConnection);
	}
}
