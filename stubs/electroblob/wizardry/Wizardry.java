// Stand-in for Electroblob's Wizardry's Wizardry, written from this project's call sites; not the host's code.
package electroblob.wizardry;

public class Wizardry {

    public static CommonProxy proxy = new CommonProxy();
}
