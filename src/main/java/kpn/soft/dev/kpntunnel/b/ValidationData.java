package kpn.soft.dev.kpntunnel.b;

public class ValidationData {

    public static final String prefix = "validation-prefix";
    public static final String suffix = "validation-suffix";
}
