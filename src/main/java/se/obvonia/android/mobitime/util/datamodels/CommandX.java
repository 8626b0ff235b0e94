/*
 * Holds one command as an integer action code with a label and description, all public and set
 * once by the constructor.
 */
package se.obvonia.android.mobitime.util.datamodels;

public class CommandX {
    public int action;
    public String label;
    public String desc;

    public CommandX(int action, String label, String desc) {
        this.action = action;
        this.label = label;
        this.desc = desc;
    }

}
