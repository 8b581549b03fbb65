/*
 * Action names and extra keys that a sender and CloneInstallActivity must share; the package extra
 * must hold only letters, digits, dots and underscores, or the request is refused.
 */
package ru.fenranix.clonemanager.work;

/**
 * Actions and extras of install and removal requests.
 */
public final class WorkProfileProtocol {

    private WorkProfileProtocol() {}

    public static final String ACTION_INSTALL   = "ru.fenranix.clonemanager.action.INSTALL_CLONE";
    public static final String ACTION_UNINSTALL = "ru.fenranix.clonemanager.action.UNINSTALL_CLONE";
    public static final String EXTRA_PACKAGE    = "package_name";
    public static final String EXTRA_LABEL      = "app_label";
}
