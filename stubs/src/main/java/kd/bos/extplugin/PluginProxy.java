// Stand-in for the platform: the extension plug-in proxy; it loads implementations through ServiceLoader.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {

    private final String extPoint;
    private final List<T> plugins = new ArrayList<>();

    /**
     * The extPoint argument goes unused in this stub, while the platform picks plug-ins by that
     * extension point.
     */
    private PluginProxy(Class<T> type, String extPoint) {
        this.extPoint = extPoint;
        for (T plugin : ServiceLoader.load(type)) {
            plugins.add(plugin);
        }
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        return new PluginProxy<>(type, extPoint);
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
