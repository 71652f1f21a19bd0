/*
 * Tracks one remote branch's candidate socket addresses and decides whether the branch is
 * reachable by probing them over HTTP. getActiveSocket walks the addresses, formats a check URL
 * template with each host and port, and remembers the first one that answers 200 as workingSocket.
 * testConnect and checkOnline wrap that probe and cache the outcome in online, throttled by
 * lastCheck. Callers record failures and usage through setLastTimeFailure and setLastTimeUsed,
 * which decide whether workingSocket may be handed out again without a probe. Branches shares the
 * live socket set through getModifiableSockets and supplies the test URL.
 */
package fenreno.nbs.remoteapi;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.text.StrBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote branch representation
 */
public class Branch implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(Branch.class);
    /**
     * Connect and read timeout in milliseconds used when a caller gives none: 3000 ms.
     */
    private static final int TIMEOUT = 3 * 1000;
    /**
     * Minimum gap in milliseconds between two real probes in testConnect; calls closer together
     * than this return the cached online flag.
     */
    private static final long DURATION = 500;

    /**
     * Window of 600000 ms since lastTimeUsed within which workingSocket is reused without a probe.
     */
    protected final long LAST_TIME_USED_DURATION_MS = 1000*60*10; // 10 mins.

    protected String code, name;

    protected Set<InetSocketAddress> inetSockets;

    // Use this socket as much as we can
    protected InetSocketAddress workingSocket;

    protected boolean online;
    protected String testUrl;
    /**
     * Time of the last probe by testConnect; it is transient, so a deserialized branch starts at 0
     * and its next checkOnline probes again.
     */
    private transient long lastCheck;
    private String remoteAPIVersion;
    /**
     * When true, workingSocket is not trusted and every address is probed again.
     */
    private boolean lastTimeFailure = false;
    /**
     * Set only from outside through setLastTimeUsed; at 0 the reuse window has long passed, so the
     * first lookup always probes.
     */
    private long lastTimeUsed = 0;

    public Branch(String code, String name, Set<InetSocketAddress> sockets) {
        this.code = code;
        this.name = name;
        this.inetSockets = sockets;
    }


    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setTestUrl(String url) {
        this.testUrl = url;
    }

    public String getRemoteAPIVersion() {
        return remoteAPIVersion;
    }

    public void setRemoteAPIVersion(String version) {
        this.remoteAPIVersion = version;
    }

    public Set<InetSocketAddress> getSockets() {
        // Read-only view for callers; a null set reads as empty.
        return (null == inetSockets) ? Collections.EMPTY_SET : Collections.unmodifiableSet(inetSockets);
    }

    Set<InetSocketAddress> getModifiableSockets() {
        // Returns the live set so Branches can add and remove addresses in place; changes show up
        // in the next probe.
        return (null == inetSockets) ? Collections.EMPTY_SET : inetSockets;
    }

    /**
     * Probes with testUrl only when more than VALID_INTERVAL (5 min) has passed since lastCheck;
     * otherwise it returns the cached flag.
     */
    public boolean checkOnline() {
        // Re-test at most every 5 minutes
        if (this.lastCheck + Branches.VALID_INTERVAL < System.currentTimeMillis()) {
            this.testConnect();
        }
        return this.online;
    }

    public boolean isOnline() {
        return this.online;
    }

    public boolean isLastTimeFailure() {
        return lastTimeFailure;
    }

    public void setLastTimeFailure(boolean lastTimeFailure) {
        this.lastTimeFailure = lastTimeFailure;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public InetSocketAddress getWorkingSocket() {
        return this.workingSocket;
    }

    public InetSocketAddress getActiveSocket(String checkTemplate) throws Exception {
        return getActiveSocket(checkTemplate, TIMEOUT);
    }

    /**
     * Returns a socket whose check URL answered HTTP 200, or throws when none does, after clearing
     * workingSocket.
     */
    public InetSocketAddress getActiveSocket(String checkTemplate, int timeout) throws Exception {
        if (null != this.inetSockets && !this.inetSockets.isEmpty()) {
            List<InetSocketAddress> tmpSocketList = new ArrayList<>(inetSockets);
            if (this.workingSocket != null) {
                // workingSocket goes first so a known good address is tried before the rest; it
                // may then appear twice in the list.
                tmpSocketList.add(0, this.workingSocket);
            }
            if(this.workingSocket != null && !lastTimeFailure){
                // Example: use 4 min ago gives 240000 <= 600000, so the cached socket is returned;
                // use 11 min ago falls through to probing.
                if(System.currentTimeMillis() - lastTimeUsed <= LAST_TIME_USED_DURATION_MS){
                    //Reuse the socket that was OK last time, but only if it has been used recently.
                    LOG.debug("Using workingSocket {} because it has been OK for last time usage"
                            , this.workingSocket);
                    return this.workingSocket;
                }else{
                    LOG.debug("Not using last workingSocket({}) because it has not been used too long"
                            , this.workingSocket);
                }
            }

            for (InetSocketAddress addr : tmpSocketList) {
                HttpURLConnection con = null;
                try {
                    if(LOG.isDebugEnabled()){
                        LOG.debug(String.format("InetSocketAddress HostName: %1$s", addr.getAddress().getHostAddress()));
                    }
                    URL url = new URL(String.format(checkTemplate, addr.getAddress().getHostAddress(), addr.getPort()));
                    con = (HttpURLConnection) url.openConnection();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Connecting to {} ...", url);
                    }
                    con.setConnectTimeout(timeout);
                    con.setReadTimeout(timeout);
                    // Redirects are not followed, so a 3xx response counts as a failed address
                    // rather than leading elsewhere.
                    con.setInstanceFollowRedirects(false);
                    con.connect();
                    if (HttpURLConnection.HTTP_OK != con.getResponseCode()) {
                        continue;
                    }
                    // Remembered so later calls can skip probing while lastTimeFailure is false
                    // and the last use is recent.
                    this.workingSocket = addr;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(new StrBuilder("Connected ").append(url).toString());
                    }
                    return addr;
                } catch (Exception any) {
                } finally {
                    // Any error, such as a bad URL or a timeout, is swallowed by the empty catch
                    // so the loop tries the next address; the connection is still closed here.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }
        // Reached when no address answered 200 or when the socket set is null or empty.
        this.workingSocket = null;
        throw new Exception(new StrBuilder("No working socket for ").append(this.code).append(":").append(this.name).toString());
    }

    public boolean testConnect() {
        return testConnect(this.testUrl);
    }

    public boolean testConnect(String checkTemplate) {
        return testConnect(checkTemplate, TIMEOUT);
    }

    public boolean testConnect(String checkTemplate, int timeout) {
        if (null != this.inetSockets && !this.inetSockets.isEmpty()) {
            // Throttle: within 500 ms of the last probe, the previous result is returned
            // unchanged.
            if (this.lastCheck + DURATION < System.currentTimeMillis()) {
                try {
                    // getActiveSocket never returns null, so a found socket means online and any
                    // thrown exception means offline.
                    this.online = (null != getActiveSocket(checkTemplate, timeout));
                } catch (Exception any) {
                    this.online = false;
                }
                // Stamped after the probe, so both the 500 ms and the 5 min intervals count from
                // when probing finished.
                this.lastCheck = System.currentTimeMillis();
            }
        } else {
            // No addresses means offline; lastCheck is left untouched.
            this.online = false;
        }
        return this.online;
    }

    @Override
    public int hashCode() {
        // Identity is the branch code alone, matching equals; a null code hashes to 0.
        return (null == this.code) ? 0 : this.code.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        // A branch whose code is null equals nothing, not even itself.
        if (getClass().isInstance(that) && null != this.code) {
            return this.code.equals(((Branch) that).code);
        }
        return false;
    }
}
