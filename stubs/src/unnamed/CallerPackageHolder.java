// Stand-in for the engine's record of the package behind the current binder call, per thread.
package unnamed;

public class CallerPackageHolder {
    public static final CallerPackageHolder instance = new CallerPackageHolder();

    private final ThreadLocal<Caller> current = ThreadLocal.withInitial(Caller::new);

    /** The caller of the binder call being served. */
    public static class Caller {
        public String callingPackage;
    }

    public Caller get() {
        return current.get();
    }
}
