/*
 * Checks Branches as a registry keyed by branch code, without network access. The tests cover
 * lookup, existence checks, the full collection, null input, adding and removing addresses by host
 * and port, and the text listings of addresses per branch and for all branches.
 */
package fenreno.nbs.remoteapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class BranchesTest {
    private static final String TEMPLATE = "http://%s:%d/ping";

    @Test
    void looksUpBranchesByCode() {
        Branch a = new Branch("A", "NameA", null);
        // A HashSet gives no order, which does not matter because lookups go by code.
        Branches branches = new Branches(TEMPLATE, new HashSet<>(Arrays.asList(a, new Branch("B", "NameB", null))));

        assertEquals(TEMPLATE, branches.getTestUrl());
        assertSame(a, branches.get("A"));
        assertTrue(branches.exists("B"));
        assertFalse(branches.exists("C"));
        assertNull(branches.get("C"));
        assertEquals(2, branches.getAll().size());
    }

    @Test
    void builtFromNullIsEmpty() {
        // A null set yields an empty registry instead of failing on later lookups.
        Branches branches = new Branches(TEMPLATE, null);

        assertTrue(branches.getAll().isEmpty());
        assertFalse(branches.exists("A"));
        assertNull(branches.get("A"));
    }

    @Test
    void addsAndRemovesAddressesMatchingTheHostName() {
        Branch a = new Branch("A", "NameA", new HashSet<>());
        Branches branches = new Branches(TEMPLATE, Collections.singleton(a));
        branches.addHostPortToBranch("A", "127.0.0.1", 8080);
        assertEquals(Collections.singleton(new InetSocketAddress("127.0.0.1", 8080)), a.getSockets());

        branches.removeAddressFromBranch("A", "127.0.0.1", 8080);
        assertEquals(1, a.getSockets().size());
        branches.removeAddressFromBranch("A", "localhost", 8080);
        assertTrue(a.getSockets().isEmpty());

        Branches nullSockets = new Branches(TEMPLATE, Collections.singleton(new Branch("N", "NameN", null)));
        // A branch built with null sockets rejects additions with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> nullSockets.addHostPortToBranch("N", "127.0.0.1", 8080));
    }

    @Test
    void listsTheAddressesOfABranchAndOfAll() {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 8080);
        Branches branches = new Branches(TEMPLATE,
                Collections.singleton(new Branch("A", "NameA", Collections.singleton(address))));

        // Each address is followed by ",\n". The full listing prefixes each branch with
        // "code:name-->" and ends its block with one more "\n".
        assertEquals(address + ",\n", branches.getHostList("A"));
        assertEquals("A:NameA-->" + address + ",\n\n", branches.getHostList());
    }
}
