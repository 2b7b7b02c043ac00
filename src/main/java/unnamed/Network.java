package unnamed;

/**
 * An IM network of the gateway, such as "icq". The type is the network's row in the icon sheets.
 */
public final class Network
{
    /**
     * Network names by type; type 4 is the own network, also used for unknown names.
     */
    private static final String[] NAMES = { "aim", "icq", "msn", "yahoo", "wmp", "gtalk", "skype" };

    public String name;
    public int type = 4;
    public boolean enabled;
    public boolean secure;
    public String prefix;

    public Network(String name)
    {
        setName(name);
    }

    public final void setName(String name)
    {
        this.name = name;
        this.type = getNetworkType(name);
    }

    /**
     * Takes the network from the text before the first '/', or from the whole text: "skype/bob"
     * and "skype" give 6, "bob" gives 4.
     */
    public static int getNetworkType(String id)
    {
        int pos = id.indexOf('/');
        String network = (pos != -1 ? id.substring(0, pos) : id).toLowerCase();

        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(network)) {
                return i;
            }
        }
        return 4;
    }

    public final boolean equals(Object obj)
    {
        return (obj instanceof Network) && ((Network) obj).name.toLowerCase().equals(name.toLowerCase());
    }

    public final int hashCode()
    {
        return name.toLowerCase().hashCode();
    }
}
