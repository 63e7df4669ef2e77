package app.text;

/** Which scanned BLE devices are taken: the Daydream controller, by the name it advertises. */
public final class NameFilter {
    public static boolean accepts(String name) {
        return "Daydream controller".equals(name);
    }
}
