// Stand-in for the engine's base class of a binder-interface hook.
package unnamed;

public abstract class ProxyHook {
}
