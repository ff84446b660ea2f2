package com.qihoo360.replugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RePlugin plug-in framework (not served): the host installs a plug-in under its
 * name and version, and the plug-in reads its own version back.
 */
public class RePlugin {
    private static final Map<String, PluginInfo> plugins = new HashMap<>();

    /**
     * Unlike RePlugin, whose install takes a plug-in APK path, this only records the given name
     * and version.
     */
    public static synchronized PluginInfo install(String pluginName, int version) {
        PluginInfo info = new PluginInfo(version);
        plugins.put(pluginName, info);
        return info;
    }

    public static synchronized PluginInfo getPluginInfo(String pluginName) {
        return plugins.get(pluginName);
    }

    public static class PluginInfo {
        private final int version;

        PluginInfo(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }
}
