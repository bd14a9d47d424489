/*
 * Creates players for audio streams and keeps the set of realized ones. createPlayer makes sure
 * the stream supports mark/reset, detects AMR by its header when no type is given, normalises the
 * type and checks it against the supported list. Players add themselves on realize and remove
 * themselves on close. closeAll closes them all and empties the set.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

public final class PlayerManager {
    private static boolean shuttingDown;
    private static final String[] supportedTypes;
    protected static final PlayerFactory factory;
    public static String toneUrl = "device://tone";
    private static final String[] protocols;
    private static final String[][] schemesByType;
    private static final HashSet players;

    public static Player createPlayer(InputStream stream, String type) throws PlayerException {
        // Mark/reset lets isAmrStream peek at the header without consuming bytes the player needs
        // later.
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }

        if (type == null) {
            type = detectContentType(stream);
        }

        if (type == null) {
            throw new PlayerException("Media could not be recognized.");
        } else {
            // " Audio/MPEG " becomes "audio/mpeg" before matching.
            type = type.trim().toLowerCase();

            int i;
            for (i = 0; i < supportedTypes.length; ++i) {
                if (supportedTypes[i].equals(type)) {
                    return new AndroidPlayer(stream, type);
                }
            }

            throw new PlayerException("Cannot create player - content type \"" + type + "\" is not supported.");
        }
    }

    /**
     * Only AMR can be recognised; an I/O error or any other content gives null, and createPlayer
     * then throws.
     */
    private static final String detectContentType(InputStream stream) {
        assert (stream.markSupported());

        String contentType = null;

        try {
            if (isAmrStream(stream)) {
                contentType = "audio/amr";
            }
        } catch (IOException e) {
        }

        return contentType;
    }

    public static void closeAll() {
        synchronized (players) {
            // close calls removePlayer, which would change the set during iteration; the flag
            // makes removePlayer skip, and clear runs afterwards. The lock is reentrant, so those
            // nested calls do not block.
            shuttingDown = true;
            Iterator iter = players.iterator();

            while (iter.hasNext()) {
                Player player = (Player) iter.next();
                player.close();
            }

            players.clear();
            shuttingDown = false;
        }
    }

    protected static void addPlayer(Player player) {
        synchronized (players) {
            players.add(player);
        }
    }

    protected static void removePlayer(Player player) {
        synchronized (players) {
            if (!shuttingDown) {
                players.remove(player);
            }

        }
    }

    /**
     * Marks and reads 15 bytes, the length of the longest header, then resets. A stream that ends
     * before 15 bytes is reported as not AMR. The shorter headers match as prefixes of the bytes
     * read.
     */
    private static final boolean isAmrStream(InputStream instream) throws IOException {
        instream.mark("#!AMR-WB_MC1.0\n".length());
        byte[] buf = new byte["#!AMR-WB_MC1.0\n".length()];

        for (int i = 0; i < buf.length; ++i) {
            int b = instream.read();
            if (b == -1) {
                instream.reset();
                return false;
            }

            buf[i] = (byte) b;
        }

        instream.reset();
        String header = new String(buf);
        return header.startsWith("#!AMR\n") || header.startsWith("#!AMR-WB\n") || header.startsWith("#!AMR_MC1.0\n") || header.startsWith("#!AMR-WB_MC1.0\n");
    }

    static {
        supportedTypes = new String[]{"audio/midi", "audio/x-wav", "audio/mpeg", "audio/amr"};
        factory = new DefaultPlayerFactory();
        protocols = new String[]{"http"};
        schemesByType = new String[][]{new String[]{"http"}, new String[]{"http"}, new String[]{"http"}, new String[]{"http"}};
        players = new HashSet();
    }
}
