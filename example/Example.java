/*
 * Reads a check URL template and branch specifications from the command line and builds a Branches
 * from them. For each branch it prints the code, the name, the online flag and the address that
 * answers, or the exception message when no address answers. Malformed input prints the usage line
 * and ends the process.
 */
import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.Set;

import fenreno.nbs.remoteapi.Branch;
import fenreno.nbs.remoteapi.Branches;

/**
 * Example of the public calls: builds a Branches from the arguments and, for each branch, prints
 * whether it is online and which of its addresses answers.
 */
public class Example {
    private static final String USAGE = "usage: Example CHECK_TEMPLATE CODE:NAME=host:port[,host:port...]...";

    public static void main(String[] args) {
        // The template plus at least one branch are needed. usage() exits, so execution never
        // continues with too few arguments.
        if (args.length < 2) {
            usage();
        }
        Set<Branch> set = new LinkedHashSet<>();
        for (int i = 1; i < args.length; i++) {
            set.add(parse(args[i]));
        }
        Branches branches = new Branches(args[0], set);
        for (Branch branch : branches.getAll()) {
            String active;
            try {
                // Uses the template held by branches. On failure, the exception message is printed
                // in place of an address.
                active = String.valueOf(branch.getActiveSocket(branches.getTestUrl()));
            } catch (Exception none) {
                active = none.getMessage();
            }
            System.out.println(branch.getCode() + ":" + branch.getName() + " online=" + branch.checkOnline() + " " + active);
        }
    }

    private static Branch parse(String arg) {
        // The limit of 2 keeps any later '=' in the address part. Without '=' or ':', the split
        // yields one element and usage() is called.
        String[] branch = arg.split("=", 2);
        String[] codeName = branch[0].split(":", 2);
        if (branch.length < 2 || codeName.length < 2) {
            usage();
        }
        Set<InetSocketAddress> sockets = new LinkedHashSet<>();
        try {
            for (String hostPort : branch[1].split(",")) {
                // Splitting at the last colon lets hosts contain colons: "::1:8080" gives host
                // "::1", port 8080. With no colon, substring(0, -1) throws and is caught below, as
                // are bad port numbers.
                int colon = hostPort.lastIndexOf(':');
                sockets.add(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))));
            }
        } catch (RuntimeException malformed) {
            usage();
        }
        return new Branch(codeName[0], codeName[1], sockets);
    }

    private static void usage() {
        System.err.println(USAGE);
        // Exit status 2 marks bad arguments.
        System.exit(2);
    }
}
