/*
 * Command-line entry: given exactly one argument, the player count, it starts a SessionServer and
 * creates one session whose parameters are all null.
 */
package scm.server;

public class ScmServerMain {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("Usage: java " + ScmServerMain.class.getName() + " <playerCount>");
            return;
        }
        SessionServer ss = new SessionServer();
        ss.createSession(new SessionParams(null, null, null), Integer.parseInt(args[0]));
    }
}
