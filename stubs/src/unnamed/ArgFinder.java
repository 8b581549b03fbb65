// Stand-in for the engine's argument lookup: index of the first argument of a type, or -1.
package unnamed;

public final class ArgFinder {
    private ArgFinder() {
    }

    public static int findArgIndex(Object[] args, Class<?> type) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (type.isInstance(args[i])) {
                return i;
            }
        }
        return -1;
    }
}
