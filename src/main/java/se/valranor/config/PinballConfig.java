package se.valranor.config;

/**
 * The score server and the key its requests are signed with. The server's address is read from the
 * system property "pinball.server" when the class loads.
 */
public class PinballConfig {
    public static final String nenaSigKey = "valranor-pinball-lite";

    public static final String server = System.getProperty("pinball.server", "http://localhost:8080");
    public static final String nena_submit_uri = server + "/highscore/submit";
    public static final String nena_toplist_uri = server + "/highscore/toplist";
}
