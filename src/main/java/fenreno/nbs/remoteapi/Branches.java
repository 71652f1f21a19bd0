/*
 * Holds a fixed group of branches indexed by code and lets package code edit their socket
 * addresses or list them as text. The constructor hands every branch the shared test URL and fills
 * both the code map and the set. The add, remove and list helpers look a branch up by code and
 * work on the live socket set that Branch exposes, so changes reach that branch's next probe.
 */
package fenreno.nbs.remoteapi;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Branches implements Serializable {
    /**
     * Re-check interval read by Branch.checkOnline: 300000 ms (5 min).
     */
    static final long VALID_INTERVAL = 5 * 60 * 1000;

    /**
     * Lookup by branch code; a later branch with the same code replaces an earlier one.
     */
    protected Map<String, Branch> all;

    /**
     * Stays null when the constructor got null; getAll then returns an empty set.
     */
    protected Set<Branch> set;

    protected String testUrl;

    public Branches(String testUrl, Set<Branch> branches) {
        this.testUrl = testUrl;
        if (null == branches) {
            // A null input leaves an empty immutable map and no set.
            this.all = Collections.EMPTY_MAP;
        } else {
            this.set = new HashSet<>();
            this.all = new HashMap<>(branches.size());
            for (Branch branch : branches) {
                // Every branch gets the same test URL, which its checkOnline and no-argument
                // testConnect use.
                branch.setTestUrl(testUrl);
                this.all.put(branch.getCode(), branch);
            }
            this.set.addAll(branches);
        }
    }

    public String getTestUrl() {
        return testUrl;
    }

    public Set<Branch> getAll() {
        if (null == this.set) {
            return Collections.EMPTY_SET;
        }
        return Collections.unmodifiableSet(this.set);
    }

    public Branch get(String code) {
        return (null == this.all) ? null : this.all.get(code);
    }

    public boolean exists(String code) {
        return (null != this.all) ? this.all.containsKey(code) : false;
    }

    void addHostPortToBranch(String branchCode, String host, int port) {
        // branchCode must name a known branch. The InetSocketAddress constructor resolves the host
        // at once.
        Branch branch = this.all.get(branchCode);
        Set<InetSocketAddress> modifiableSockets = branch.getModifiableSockets();
        modifiableSockets.add(new InetSocketAddress(host, port));
    }

    void removeAddressFromBranch(String branchCode, String host, int port) {
        Branch branch = this.all.get(branchCode);
        Set<InetSocketAddress> modifiableSockets = branch.getModifiableSockets();
        InetSocketAddress found = null;
        // Matches by host name and port; if several match, the last one found is removed. Removal
        // happens after the loop so the set is not changed while it is being iterated.
        for (InetSocketAddress each : modifiableSockets) {
            if (each.getHostName().equals(host) && each.getPort() == port) {
                found = each;
            }
        }
        if (found != null) {
            modifiableSockets.remove(found);
        }
    }

    String getHostList(String branchCode) {
        Branch branch = this.all.get(branchCode);
        Set<InetSocketAddress> modifiableSockets = branch.getModifiableSockets();
        StringBuilder sb = new StringBuilder();
        for (InetSocketAddress each : modifiableSockets) {
            // Each address ends with a comma and a newline, including the last one.
            sb.append(each).append(",\n");
        }
        return sb.toString();
    }

    String getHostList() {
        StringBuilder sb = new StringBuilder();
        // Lines come in HashMap order, one per branch, as code:name--> followed by that branch's
        // address list.
        for (Map.Entry<String, Branch> each : this.all.entrySet()) {
            Branch br = each.getValue();
            sb.append(br.getCode()).append(":").append(br.getName()).append("-->").append(this.getHostList(br.getCode()));
            sb.append("\n");
        }
        return sb.toString();
    }
}
