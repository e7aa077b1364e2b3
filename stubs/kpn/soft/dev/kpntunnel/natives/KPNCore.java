package kpn.soft.dev.kpntunnel.natives;

/** Stand-in for the native core library: hands back its argument, decoding nothing. */
public class KPNCore {

    public static String parseValidate(String data) {
        return data;
    }
}
