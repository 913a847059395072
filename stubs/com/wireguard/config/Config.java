// Stand-in for the WireGuard tunnel library's Config (not served by the registries here): a small wg-quick parser.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Config {
    private final Map<String, String> interfaceSection;
    private final List<Map<String, String>> peers;

    private Config(Map<String, String> interfaceSection, List<Map<String, String>> peers) {
        this.interfaceSection = interfaceSection;
        this.peers = peers;
    }

    /**
     * Reads one [Interface] section with a PrivateKey and any number of [Peer] sections with a PublicKey, each line
     * "Key = Value"; '#' starts a comment. Anything else is refused.
     */
    public static Config parse(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Map<String, String> iface = null;
        Map<String, String> section = null;
        List<Map<String, String>> peers = new ArrayList<>();
        String line;
        for (int number = 1; (line = reader.readLine()) != null; number++) {
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            int equals = line.indexOf('=');
            if (line.isEmpty()) {
                continue;
            } else if (line.equalsIgnoreCase("[Interface]") && iface == null) {
                section = iface = new LinkedHashMap<>();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = new LinkedHashMap<>();
                peers.add(section);
            } else if (section != null && equals > 0 && !line.substring(equals + 1).trim().isEmpty()) {
                // Any key is stored lower-cased with its value as plain text; the library's parser
                // rejects unknown keys, checks keys and addresses, and throws BadConfigException
                // rather than IllegalArgumentException.
                section.put(line.substring(0, equals).trim().toLowerCase(Locale.ROOT), line.substring(equals + 1).trim());
            } else {
                throw new IllegalArgumentException("Bad wg-quick config line " + number + ": " + line);
            }
        }
        if (iface == null || !iface.containsKey("privatekey")) {
            throw new IllegalArgumentException("Bad wg-quick config: no [Interface] with a PrivateKey");
        }
        for (Map<String, String> peer : peers) {
            if (!peer.containsKey("publickey")) {
                throw new IllegalArgumentException("Bad wg-quick config: a [Peer] without a PublicKey");
            }
        }
        return new Config(iface, peers);
    }
}
