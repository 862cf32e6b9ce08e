/*
 * Carries out one HTTP exchange. execute opens url; for request types 0 and 6 it posts requestData
 * encoded by NetUtil.encode, and on a 200 reply it decodes the body into responseData with
 * NetUtil.decode. The outcome goes to resultCode: 0 on success, 40 without a url, 42 on any other
 * status or an IOException, 503 as received, and 203 on a SecurityException. Request type 3 gets
 * 404 on either exception, and 41 is set whenever errorText is set. stepCounter is reset on each
 * call and counts the steps reached; the static traffic and timing values are shared with
 * RequestWorker and NetUtil.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetRequest {
    private boolean readResponse = true;
    public byte requestType;
    public String url = null;
    public short requestId;
    public byte protocolVersion;
    private String errorText = null;
    public Hashtable requestData = new Hashtable();
    public Hashtable responseData = new Hashtable();
    public static final byte[] magic = new byte[]{69, 71, 78, 1, 3, 1, 4, 0, 0, 6};
    public int resultCode;
    public static final byte[] terminator;
    public static int openConnections = 0;
    public static int stepCounter = 0;

    static {
        terminator = new byte[]{-2, 0, 0, 0, 0, 1};
    }

    /**
     * Each request takes the next value of NetUtil.requestCounter as its id. reqData is stored
     * under KEY_REQUEST_DATA only when it is not null.
     */
    public NetRequest(String url, byte[] reqData, byte version) {
        this.url = url;
        this.protocolVersion = version;
        this.requestId = NetUtil.requestCounter++;
        if (reqData != null) {
            putParam(NetUtil.KEY_REQUEST_DATA, reqData);
        }
    }

    public final void putParam(Byte key, Object value) {
        this.requestData.put(key, value);
    }

    public final Object getResponse(Byte key) {
        return this.responseData.get(key);
    }

    /**
     * Returns the same value it leaves in resultCode.
     */
    public final int execute() {
        this.resultCode = 0;
        if (this.url == null) {
            this.resultCode = 40;
            return 40;
        }
        openConnections++;
        stepCounter = 0;
        InputStream is = null;
        OutputStream os = null;
        HttpConnection hc = null;
        try {
            hc = (HttpConnection) Connector.open(this.url);
            stepCounter++;
            switch (this.requestType) {
                case 0:
                case 6:
                    // The body is encoded before the connection is configured, because
                    // Content-Length has to be set from its length before the output stream is
                    // opened.
                    byte[] iData = NetUtil.encode(this.requestData, false, this.protocolVersion, this.requestId);
                    stepCounter++;
                    hc.setRequestMethod("POST");
                    hc.setRequestProperty("Content-Length", Integer.toString(iData.length));
                    if (NetUtil.useKeepAlive) {
                        hc.setRequestProperty("Connection", "Keep-Alive");
                    }
                    stepCounter++;
                    os = hc.openOutputStream();
                    stepCounter++;
                    os.write(iData);
                    // lastSendTime changes only when a body is sent. For other request types the
                    // time below is measured from an earlier send.
                    RequestWorker.lastSendTime = System.currentTimeMillis();
                    RequestWorker.bytesTransferred += iData.length;
                    stepCounter++;
                    break;
                default:
                    break;
            }
            int responseCode = hc.getResponseCode();
            // The elapsed milliseconds are cut to a short.
            NetUtil.lastResponseTime = (short) (System.currentTimeMillis() - RequestWorker.lastSendTime);
            stepCounter++;
            if (responseCode == 200) {
                // With readResponse false, a 200 returns 0 at once. The finally block still closes
                // the streams and connection, but the errorText and server-code checks after it
                // are skipped.
                if (!this.readResponse) {
                    this.resultCode = 0;
                    return 0;
                }
                stepCounter++;
                // getLength gives a negative value when the length is unknown, and that adds
                // nothing to the count.
                RequestWorker.bytesTransferred += (int) Math.max(0, hc.getLength());
                is = hc.openInputStream();
                switch (this.requestType) {
                    case 0:
                    case 6:
                        NetUtil.decode(is, this.responseData, true);
                        break;
                    default:
                        break;
                }
                stepCounter++;
            } else if (responseCode != 503) {
                this.resultCode = 42;
            } else {
                this.resultCode = 503;
                // Like the early return above, this skips the checks that follow the cleanup.
                return 503;
            }
        } catch (SecurityException sx) {
            if (this.requestType == 3) {
                this.resultCode = 404;
            } else {
                this.resultCode = 203;
            }
        } catch (IOException ex) {
            if (this.requestType == 3) {
                this.resultCode = 404;
            } else {
                this.resultCode = 42;
            }
        } finally {
            stepCounter++;
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
            try {
                if (hc != null) {
                    hc.close();
                }
                openConnections--;
            } catch (IOException e2) {
            }
        }
        if (this.errorText != null) {
            this.resultCode = 41;
        }
        // A server result code replaces only a 0, so a transport code such as 42 is kept. The
        // value under that key must be an Integer.
        if (this.resultCode == 0 && this.responseData.containsKey(NetUtil.KEY_RESULT_CODE)) {
            this.resultCode = ((Integer) this.responseData.get(NetUtil.KEY_RESULT_CODE)).intValue();
        }
        return this.resultCode;
    }
}
