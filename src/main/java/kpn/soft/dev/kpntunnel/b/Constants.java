package kpn.soft.dev.kpntunnel.b;

/** The files that BinaryInstallTask installs, and the core's validation data. */
public class Constants {

    /**
     * Same order in both arrays: redsocks, then pdnsd.
     */
    public static final String[] binaries = {"redsocks", "pdnsd"};
    public static final String[] scripts = {"redsocks.sh", "pdnsd.sh"};
    public static final String validationData = "validation-data";
}
