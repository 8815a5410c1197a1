// Stand-in for the web renderer's CommandLine (not served by any registry): the switches it was
// given, as "--name=value" or "--name".
package org.chromium.content.common;

import java.util.HashMap;

public class CommandLine {
    private static CommandLine sInstance = new CommandLine(new String[0]);

    private final HashMap<String, String> mSwitches = new HashMap<String, String>();

    private CommandLine(String[] args) {
        for (String arg : args) {
            if (!arg.startsWith("--")) continue;
            int equals = arg.indexOf('=');
            if (equals < 0) {
                mSwitches.put(arg.substring(2), "");
            } else {
                mSwitches.put(arg.substring(2, equals), arg.substring(equals + 1));
            }
        }
    }

    public static void init(String[] args) {
        sInstance = new CommandLine(args);
    }

    public static CommandLine getInstance() {
        return sInstance;
    }

    /**
     * @return the value of the switch, or null when it was not given.
     */
    public String getSwitchValue(String name) {
        return mSwitches.get(name);
    }
}
