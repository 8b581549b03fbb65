// Stand-in for the engine's process-name mapping: names stay as they are.
package unnamed;

public class ProcessNameMapper {
    public static final ProcessNameMapper mapper = new ProcessNameMapper();

    public String map(String packageName, String processName) {
        return processName != null ? processName : packageName;
    }
}
